/*
 * A search hit for an asset, read by Gson. It has no database mapping, uses Double coordinates and
 * adds the customer's name.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class AssetSearchResult
{
    @Expose public Long id;
    @Expose public String name;

    @Expose public Long customer_id;
    @Expose public String customer_name;

    @Expose public String address;
    @Expose public Double lat;
    @Expose public Double lng;
    @Expose public ArrayList<Long> group_ids;
    @Expose public String third_party_id;
}
