/*
 * Holds a Gson payload made of a header and a beacon list, both created non-null by the
 * constructor. The header is an inner class, so each one needs an enclosing Octane2 instance.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;

public class Octane2 {
    @Expose
    public Octane2Header header;

    @Expose
    public ArrayList<Beacon> beacons;

    public Octane2()
    {
        beacons = new ArrayList<>();
        header = new Octane2Header();
    }

    public class Octane2Header
    {
        @Expose
        public Date device_time;

        @Expose
        public String version;

        @Expose
        public String session;

        @Expose
        public String device_id;

        /**
         * Fixes the version and stamps the creation time; session and device_id start null.
         */
        public Octane2Header()
        {
            version = "2.0";
            device_time = new Date();
        }
    }
}
