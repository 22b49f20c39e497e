/*
 * A stored canned reply text in the ORMLite "canned_response" table through CannedResponseDaoImpl.
 * It is filled either by Gson through the list type token or by the manual fromJson parser.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.CannedResponseDaoImpl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "canned_response", daoClass = CannedResponseDaoImpl.class)
public class CannedResponse
{
    public static final String COLUMN_ID = "id";

    public static Type cannedResponseTypeToken = new TypeToken<List<CannedResponse>>(){}.getType();

    /**
     * The server's id is the primary key, not generated, so saving the same id again targets the
     * same row.
     */
    @Expose @DatabaseField(id = true) public Long id;
    @Expose @DatabaseField public String value;

    public static List<CannedResponse> fromJson(String json) throws JSONException
    {
        List<CannedResponse> statuses = new ArrayList<>();

        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject obj = array.getJSONObject(i);
            CannedResponse status = new CannedResponse();
            // A missing id throws JSONException and stops the whole parse.
            status.id = obj.getLong("id");
            // fromJson reads the text from "name", while Gson reads a key named value; the two
            // paths take different JSON.
            status.value = obj.optString("name");
            statuses.add(status);
        }
        return statuses;
    }}
