/*
 * Builds login request parameters by nesting the email and password under "user_session", giving
 * {"user_session": {"email": ..., "password": ...}}.
 */
package com.drabelia.android.model;

import java.util.HashMap;
import java.util.Map;

public class Login {

    public static Map<String, Object> build(String login, String password) {
        Map<String, Object> params = new HashMap<>();

        Map<String, String> userSession = new HashMap<>();
        userSession.put("email", login);
        userSession.put("password", password);

        params.put("user_session", userSession);

        return params;
    }


}
