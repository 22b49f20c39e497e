package com.drabelia.android.model;

import com.google.gson.annotations.Expose;

/**
 * One customer from the server-side customer search. It has no database mapping; the delivery
 * location is given as address and coordinates.
 */
public class CustomerSearchResult
{
    @Expose public Long id;
    @Expose public String name;

    @Expose public String address;
    @Expose public Double lat;
    @Expose public Double lng;
}
