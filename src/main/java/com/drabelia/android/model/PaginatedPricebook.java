/*
 * Adds a pricebook field to what Paginated holds, for Gson to fill.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.drabelia.android.model.wrapper.Paginated;

public class PaginatedPricebook extends Paginated {
    @Expose
    public Pricebook pricebook;
}
