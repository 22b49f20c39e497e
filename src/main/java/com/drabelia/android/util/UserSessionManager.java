package com.drabelia.android.util;

import android.content.Context;

import com.drabelia.android.model.UserSession;

import java.util.Arrays;

/**
 * Keeps the preference-stored parts of the server's user session: the access token, the user, the
 * permissions, the upgrade notice and the account settings. The session's lists (workers, groups,
 * partners, messages, contacts, tags) go to the database in the callers.
 */
public class UserSessionManager {

    public static void saveUserSession(UserSession session, Context context) {
        PrefsHelper prefs = new PrefsHelper(context);

        // A session fetched with an existing token may leave the token out; the stored one is kept
        // then.
        if (session.single_access_token != null) {
            prefs.setAccessToken(session.single_access_token);
        }

        prefs.setUserId(session.remote_id);
        prefs.setUserFullName(session.name);
        prefs.setLastLoginEmail(session.email);
        prefs.setUserPermissions(session.permissions == null ? null : Arrays.asList(session.permissions));

        // No mobile_versions means no upgrade is needed, which clears any earlier notice.
        prefs.setUpgradeVersionInfo(session.mobile_versions);

        UserSession.Account account = session.account;
        if (account != null) {
            prefs.setAccountId(account.id);
            prefs.setAccountName(account.name);
            prefs.setAccountState(account.state);
            prefs.setIsAccountActive(account.is_account_active);
            prefs.setCurrencySymbol(account.currency_symbol);
            prefs.setDefaultTaxRate(account.default_tax_rate);
            prefs.setDefaultHazardDeclaration(account.hazard_declaration);
            prefs.setMobileLimitDuration(account.mobile_limit_duration);
        }
    }
}
