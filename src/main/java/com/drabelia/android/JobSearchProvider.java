package com.drabelia.android;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Customer;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.SearchResult;
import com.drabelia.android.model.Step;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Content Provider for Android search interface
 * 
 */

public class JobSearchProvider extends ContentProvider {
  private static final String TAG = ConditionalLog.getTag(JobSearchProvider.class);

  /**
   * Column order must match the row arrays built in query: id, title, snippet, then the id again
   * as intent data so a chosen suggestion carries the job id.
   */
  private String[] columnNames = new String[] { BaseColumns._ID,
      SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
      SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

  /**
   * Return array of _id values for the Job model from the results of a single
   * query. Handles disposal of the JDBC connection wrapped by the result.
   * 
   * @param results
   *          Query results expected to contain a single column
   * @return Array of _id String values for the query results
   */
  private String[] idResultsArray(GenericRawResults<String[]> results) {
    try {
      // Only the first column of each row is kept, so each query passed in must select the id
      // first.
      List<String[]> allResults = results.getResults();
      String[] resultStrings = new String[allResults.size()];
      int i = 0;
      for (String[] singleResult : allResults) {
        resultStrings[i] = singleResult[0];
        i++;
      }
      return resultStrings;
    }
    catch (SQLException e) {
      e.printStackTrace();
    }

    // A failed read yields no ids, so that one sub-search adds nothing and the rest of the search
    // continues.
    return new String[] {};
  }

  /**
   * Collects the unique values for BaseModel._id from the results of running
   * the provided SQL query.
   * 
   * @param dao
   *          Data Access Object for the Model we are querying
   * @param sql
   *          Raw SQL string to run against the local database
   * @param queryFields
   *          Positional fields in the SQL query given, represented by question
   *          marks in the raw query. (Provide in same order.)
   * @return Array of String values which represent the _id values for each item
   *         returned by running the query.
   */
  private String[] idsForQuery(Dao dao, String sql,
      String... queryFields) {
    GenericRawResults<String[]> results = null;

    try {
      results = dao.queryRaw(sql, queryFields);
    }
    catch (SQLException e) {
      e.printStackTrace();
      return new String[] {};
    }

    String[] resultStrings = idResultsArray(results);
    ConditionalLog.i(TAG, "results: " + Arrays.toString(resultStrings));
    return resultStrings;
  }

  /**
   * Provides results based on a search query for jobs that are not prototypes
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    ConditionalLog.i(TAG, "query: uri=" + uri.toString() + " selection="
        + selection + " selectionArgs=" + Arrays.toString(selectionArgs)
        + " projection=" + Arrays.toString(projection));
    // Only the first selection argument is used, wrapped in % on both sides for substring
    // matching, so "12" matches "A120".
    String searchQuery = selectionArgs[0];
    List<Job> jobs = null;

    try {
      // Create a set of unique ids for the Job entries we want to include from our search
      Set<String> jobIds = new LinkedHashSet<String>();

      // Searching jobs by id and display_id (for external reference purposes)
      Collections.addAll(
          jobIds,
          idsForQuery(
              Daos.get(Job.class),
              "select distinct _id from jobs where _id like ? or display_id like ?;",
              "%" + searchQuery + "%",
              "%" + searchQuery + "%"));

      // Include job template names in the search as well
      Collections.addAll(
          jobIds,
          idsForQuery(Daos.get(Job.class),
              "select distinct _id from jobs where template_name like ?;",
              "%" + searchQuery + "%"));

      // Get a list of customer ids that are matched by the search
      String[] matchedCustIds = idsForQuery(Daos.get(Customer.class),
          "select _id from customers where name like ?;",
          "%" + searchQuery + "%");

      // Search for jobs with customer ids which are matched by the search
      Collections.addAll(
          jobIds,
          idsForQuery(Daos.get(Job.class),
              "select distinct _id from jobs where customer_id in ("
                  + StringUtils.join(matchedCustIds, ',') + ");"));

      // Find jobs with custom fields that match the search
      Collections.addAll(
          jobIds,
          idsForQuery(Daos.get(CustomField.class),
              "select distinct job_id from custom_fields where label like ? or value like ?;",
              "%" + searchQuery + "%",
              "%" + searchQuery + "%"));

      // Find jobs with steps matching the name or address fields
      Collections.addAll(
          jobIds,
          idsForQuery(Daos.get(Step.class),
              "select distinct job_id from steps where name like ? or formatted_address like ?;",
              "%" + searchQuery + "%",
              "%" + searchQuery + "%"));

      // Remove any null value collected from the model searches.
      jobIds.remove(null);

      // Query for full non-prototype jobs using all ids found in search
      QueryBuilder<Job, Long> qb = Daos.get(Job.class).queryBuilder();
      // The id set removes duplicates found by several sub-searches. Prototypes are excluded only
      // here, not in the sub-searches.
      qb.where().in("_id", jobIds).and().eq("is_prototype", false);
      // The limit applies before getSearchResult filtering and sorting, so fewer than 20 rows may
      // appear, and the sort only reorders the 20 fetched.
      qb.limit(20L);
      jobs = Daos.get(Job.class).query(qb.prepare());

    }
    catch (SQLException e) {
      // On failure jobs stays null and an empty cursor is returned.
      e.printStackTrace();
    }

    // Use a Matrix Cursor so that we can skip any jobs without a matching
    // search result
    MatrixCursor searchCursor = new MatrixCursor(columnNames);
    // Used to collect Search results so they can be sorted
    List<SearchResult> searchResults = new ArrayList<SearchResult>();

    if (jobs != null) {
      // Collect search results so they can be sorted
      for (Job job : jobs) {
        // A job whose id matched can still be dropped when getSearchResult returns null.
        SearchResult searchResult = job.getSearchResult(selectionArgs[0]);
        if (searchResult != null) {
          searchResults.add(searchResult);
        }
      }

      // Sort search results by their natural order
      Collections.sort(searchResults);
      // Add each result to the cursor
      for (SearchResult searchResult : searchResults) {
        // getSearchId fills both _ID and the intent data id columns.
        searchCursor.addRow(new Object[] { searchResult.item.getSearchId(),
            searchResult.item.getSearchTitle(), searchResult.snippet, searchResult.item.getSearchId() });
      }
    }

    return searchCursor;
  }

  @Override
  public String getType(Uri uri) {
    ConditionalLog.i(TAG, "getType");
    // The suggestion MIME type is returned for every uri.
    return SearchManager.SUGGEST_MIME_TYPE;
  }

  @Override
  public boolean onCreate() {
    // Nothing to set up; DAOs are fetched per query through Daos.get.
    return true;
  }

  /**
   * Do not allow inserting into the search results table
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  /**
   * Do not allow deleting from the search results table
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  /**
   * Do not allow updating the search results table
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
