/*
 * Holds the page number, page size, and total page and object counts.
 */
package com.drabelia.android.model.wrapper;

import com.google.gson.annotations.Expose;

public class Paginated {
	public class Pagination {
		@Expose
		public long page, per_page, total_pages, total_objects;
	}
	
	@Expose
	public Pagination pagination;
}
