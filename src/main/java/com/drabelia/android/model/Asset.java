/*
 * A customer asset stored in the ORMLite "asset" table through AssetDaoImpl and exchanged with the
 * server by Gson, which maps the JSON key "id" onto _id. fromJson is a separate manual parser that
 * fills only the id, name and customer id.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.AssetDaoImpl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "asset", daoClass = AssetDaoImpl.class)
public class Asset
{
	public static final String COLUMN_REMOTE_ID = "_id";
	public static final String COLUMN_CUSTOMER_ID = "customer_id";
	public static Type assetTypeToken = new TypeToken<List<Asset>>(){}.getType();

	/**
	 * The stored primary key comes from the server, not a generated one, and its column name is
	 * the COLUMN_REMOTE_ID value.
	 */
	@Expose @SerializedName("id") @DatabaseField(id = true) public long _id;
	@Expose @DatabaseField public Long customer_id;
	@Expose @DatabaseField public String name;

	@Expose @DatabaseField public String address;
	@Expose @DatabaseField public Float lat;
	@Expose @DatabaseField public Float lng;
	/**
	 * SERIALIZABLE stores the whole list as one serialized blob, so the ids can't be searched in
	 * SQL.
	 */
	@Expose @DatabaseField(dataType = DataType.SERIALIZABLE) public ArrayList<Long> group_ids;
	@Expose @DatabaseField public String third_party_id;

	/**
	 * Needs a non-empty address and at least one non-zero coordinate: "1 Main St" at 0,0 fails,
	 * while lat null with lng 2.3 passes.
	 */
	public boolean isGeocoded()
    {
        return this.address != null && !this.address.equals("")
                && ((this.lat != null && this.lat != 0) || (this.lng != null && this.lng != 0));
    }

	public static List<Asset> fromJson(String json) throws JSONException
	{
		List<Asset> filters = new ArrayList<>();

		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject obj = array.getJSONObject(i);
			Asset asset = new Asset();
			// getLong throws JSONException when the key is missing, so one element without id or
			// customer_id fails the whole parse.
			asset._id = obj.getLong("id");
			// optString gives "" and not null when the name is missing.
			asset.name = obj.optString("name");
			asset.customer_id = obj.getLong("customer_id");
			filters.add(asset);
		}
		return filters;
	}
}
