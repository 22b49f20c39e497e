package com.drabelia.android.model;

/**
 * Model objects for JSON-wrapped content.
 */
public class HazardDeclaration {
    public String hazardDeclaration;
}
