/*
 * Serves as the Gson target for the login response. It holds the user's identity and access token,
 * app upgrade info and account settings. It also holds the workers, groups, partners, messages,
 * contacts and tags available to the user, plus a list of permission keys. The PERMISSION_
 * constants are values to look for in that list.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;

/**
 * Information about the logged-in user that the v-work mobile server provides upon authentication.
 *
 */
public class UserSession {

    // @formatter:off
    public static final String PERMISSION_MESSAGING = "messaging";
    public static final String PERMISSION_REASONS_FOR_DECLINE = "reasons_for_decline";
    public static final String PERMISSION_JOBS = "jobs";
    public static final String PERMISSION_ASSETS = "assets";
    public static final String PERMISSION_HAS_ASSETS = "mobile_jobs_assets";
    public static final String PERMISSION_CREATE_JOB = "mobile_jobs_create";
    public static final String PERMISSION_CONFIRM = "confirm_job";
    public static final String PERMISSION_WORKER_EDIT_JOB = "edit_job";
    public static final String PERMISSION_MOBILE_CUSTOMER_SEARCH = "mobile_customer_search";
    public static final String PERMISSION_ASSIGN_JOB = "mobile_jobs_assign";
    public static final String PERMISSION_MOBILE_ASSET_SEARCH = "mobile_asset_sync_disabled";
    public static final String PERMISSION_MOBILE_INVOICE = "mobile_invoice";
    public static final String PERMISSION_SHIFT_ON_OFF = "shift_on_off_enabled";
    public static final String PERMISSION_HEALTH_AND_SAFETY = "mobile_health_and_safety_enabled";
    // @formatter:on

    @Expose
    @SerializedName("id")
    public long remote_id;

    @Expose
    public String name;

    @Expose
    public String email;

    @Expose
    public String single_access_token;

    @Expose
    public AppUpgradeInfo mobile_versions;

    @Expose
    public Account account;

    @Expose
    public Collection<Worker> workers;

    @Expose
    public Collection<Group> groups;

    @Expose
    public Collection<Partner> partners;

    @Expose
    public Collection<Message> messages;

    @Expose
    public Collection<MessagingContact> messaging_contacts;

    @Expose
    public Collection<Tag> tags;

    /**
     * Permission keys granted to the user, to compare against the PERMISSION_ constants; this
     * stays null if the response omits it.
     */
    @Expose
    public String[] permissions;

    public Boolean messageAutoDeleteWarningFlag;

    /**
     * Account-level settings, read from the nested account object in the same response.
     */
    public static class Account {

        @Expose
        public long id;

        @Expose
        public String hazard_declaration;

        @Expose
        public String name;

        @Expose
        public String state;

        @Expose
        public boolean is_account_active;

        @Expose
        public String currency_symbol;

        @Expose
        public double default_tax_rate;

        @Expose
        public int mobile_limit_duration;
    }
}
