package com.drabelia.android.model;

/**
 * Pairs a matched SearchableItem with the snippet of text that matched and a priority used to sort
 * results.
 */
public class SearchResult implements Comparable<SearchResult> {

    public SearchableItem item;
    public String snippet;
    public int priority;
    
    public SearchResult(SearchableItem item, String snippet, int priority) {
        this.item = item;
        this.snippet = snippet;
        this.priority = priority;
    }
    
    @Override
    public int compareTo(SearchResult another) {
        // Sorts by ascending priority: priorities 2 and 5 give -3, so the result with priority 2
        // comes first.
        return priority - another.priority;
    }

}
