package com.drabelia.android.model;

public interface SearchableItem {

    long getSearchId();
    
    String getSearchTitle();
    
    /**
     * Get information on whether and where this item contains (must match the full substring ignoring case) 
     * the given substring.  Return null if there is no match.
     * @param substring  Substring to match in lowercase
     * @return Object with the snippet of the text that matched and assigning a priority
     */
    SearchResult getSearchResult(String substring);
    
}
