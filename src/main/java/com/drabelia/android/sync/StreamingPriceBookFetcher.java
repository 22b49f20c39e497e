/*
 * Streams each server pricebook as JSON and mirrors it into the local database, reading tokens one
 * at a time. fetch gets the pricebook list and hands it to refreshPricebooks. For each pricebook,
 * refreshPricebooks asks for a full body or only changes, upserts or deletes items as they are
 * read, saves the header, and prunes stale items. It then deletes local pricebooks the server no
 * longer lists.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.PricebookDao;
import com.drabelia.android.db.dao.PricebookItemDao;
import com.drabelia.android.model.Pricebook;
import com.drabelia.android.model.PricebookItem;
import com.drabelia.android.network.rest.VworkServiceInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

import retrofit.client.Response;

/**
 * I fetch pricebooks using a stream endpoint, parsing each response incrementally.
 */
public class StreamingPriceBookFetcher extends BaseFetcher {

  public StreamingPriceBookFetcher(Context context, SyncEvents syncEvents) {
    super(context, syncEvents);
  }
  
  @Override
  public void fetch(float pctStart, float pctEnd) throws SQLException, JSONException, IOException {
    List<Pricebook> remotePricebooks = VworkServiceInstance.get().getPricebooks(
        getPrefs().getAccessToken());
    // A null list skips refreshPricebooks, so no local pricebook is deleted either.
    if (remotePricebooks != null) {
      refreshPricebooks(remotePricebooks);
    }
  }
  
  private void refreshPricebooks(List<Pricebook> pricebooks)
      throws SQLException, JSONException, IOException {
    InputStream body = null;
    PricebookDao pricebookDao = (PricebookDao) Daos.get(Pricebook.class);
    PricebookItemDao pricebookItemDao = (PricebookItemDao) Daos.get(PricebookItem.class);
    HashSet<Long> goodRemoteIds = new HashSet<>();
    for (Pricebook pricebook : pricebooks) {
      Pricebook localPricebook = pricebookDao.queryForId(pricebook.id);
      // The id is recorded before the request, so a pricebook whose stream is null or served from
      // cache still counts as present and survives the final delete.
      goodRemoteIds.add(pricebook.id);
      // With a local copy, its updated_at goes out through ISO8601Serializer to ask only for
      // changes since then; with none, null asks for the whole pricebook.
      Response stream = (localPricebook != null)
          ? VworkServiceInstance.get().streamPricebook(pricebook.id,
              ISO8601Serializer.iso8601Date(localPricebook.updated_at),
              getPrefs().getAccessToken())
          : VworkServiceInstance.get().streamPricebook(pricebook.id, null,
              getPrefs().getAccessToken());
      if (stream == null) {
        continue;
      }
      if (VworkServiceInstance.responseIsFromCache(stream)) {
        // A cached response brings nothing new, so its body is only closed and the local rows stay
        // as they are.
        stream.getBody().in().close();
        continue;
      }
      body = stream.getBody().in();
      JsonReader reader = null;
      try {
        reader = new JsonReader(new InputStreamReader(body));
        HashSet<Long> goodItems = new HashSet<>();
        
        JsonParser parser = new JsonParser();
        JsonElement root;
        
        Pricebook rawPricebook = new Pricebook();
        reader.beginObject();
        while (reader.hasNext()) {
          String key;
          if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            continue;
          }
          key = reader.nextName();
          if (key.equals("id")) {
            rawPricebook.id = reader.nextLong();
          } else if (key.equals("is_delta")) {
            rawPricebook.is_delta = reader.nextBoolean();
          } else if (key.equals("updated_at")) {
            rawPricebook.updated_at = ISO8601Serializer.parseDate(reader.nextString());
          } else if (key.equals("description")) {
            if (reader.peek() != JsonToken.NULL) {
              rawPricebook.description = reader.nextString();
            } else {
              rawPricebook.description = null;
            }
          } else if (key.equals("name")) {
            rawPricebook.name = reader.nextString();
          } else if (key.equals("items")) {
            reader.beginArray();
            while (reader.hasNext()) {
              PricebookItem rawItem;
              // Each array element is read as one tree and mapped by the shared Gson instance, so
              // only the current item is held in memory.
              root = parser.parse(reader);
              rawItem = GsonInstance.getInstance().fromJson(root, PricebookItem.class);
              // Items carrying deleted_at are removed locally and kept out of goodItems; the rest
              // are upserted and their _id kept for the prune below.
              if (rawItem.deleted_at != null) {
                pricebookItemDao.delete(rawItem);
              } else {
                pricebookItemDao.createOrUpdate(rawItem);
                goodItems.add(rawItem._id);
              }
            }
            reader.endArray();
          } else {
            reader.skipValue();
          }
        }

        reader.endObject();

        // The header is written only after the whole object is read; an exception earlier leaves
        // it unsaved while items already upserted remain.
        pricebookDao.createOrUpdate(rawPricebook);

        // A non-delta body is a full snapshot: this pricebook's items whose _id was not streamed
        // are deleted, e.g. local 1, 2, 3 with 1 and 3 streamed removes 2.
        if (!rawPricebook.is_delta) {
          DeleteBuilder<PricebookItem, Long> builder = pricebookItemDao.deleteBuilder();
          builder.where().eq("pricebook_id", rawPricebook.id).and().notIn("_id", goodItems);
          pricebookItemDao.delete(builder.prepare());
        }

      } finally {
        if (reader != null) {
          reader.close();
        }
        if (body != null) {
          body.close();
        }
      }
    }
    // what's left is pricebooks that we need to delete, as they are no longer returned from server
    DeleteBuilder<Pricebook, Long> pbItemsBuilder = pricebookDao.deleteBuilder();
    // Example: server lists 3 and 7, local holds 3, 5 and 7, so 5 is deleted; an exception above
    // means this step never runs.
    pbItemsBuilder.where().notIn("id", goodRemoteIds);
    pricebookDao.delete(pbItemsBuilder.prepare());
  }

}
