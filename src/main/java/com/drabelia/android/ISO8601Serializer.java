/*
 * Converts between Date and UTC timestamp text for Gson. Writing always uses the millisecond
 * pattern with a literal Z, so a time of 21:37:05.250 UTC ends in "T21:37:05.250Z". Reading
 * replaces each "Z" with "+00:00", tries the pattern without milliseconds, falls back to the one
 * with them, and returns null when neither parses.
 */
package com.drabelia.android;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ISO8601Serializer implements JsonSerializer<Date>, JsonDeserializer<Date>
{

	private final static String TAG = "ISO8601Serializer";

    private static SimpleDateFormat noMillis;
    private static SimpleDateFormat millis;
    private static SimpleDateFormat renderMillis;

	static {
        // SimpleDateFormat objects are not thread-safe, which is why the two static methods that
        // share these three are synchronized.
        noMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        millis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ", Locale.US);
        renderMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'", Locale.US);

        noMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
        millis.setTimeZone(TimeZone.getTimeZone("UTC"));
        renderMillis.setTimeZone(TimeZone.getTimeZone("UTC"));

	}

	@Override 
	public JsonElement serialize(final Date date, final Type type, final JsonSerializationContext context) {
		return new JsonPrimitive(iso8601Date(date));
	}

	@Override
	public Date deserialize(final JsonElement json, final Type pType, final JsonDeserializationContext pContext) throws JsonParseException {
        return parseDate(json.getAsString().replaceAll("Z", "+00:00"));
    }


    public static synchronized String iso8601Date(Date date) {
        return renderMillis.format(date);
    }

    /**
     * Both ParseExceptions are only printed, so callers, deserialize included, get null for text
     * that does not parse instead of an exception.
     */
    public static synchronized Date parseDate(String input) {
        input = input.replaceAll("Z", "+00:00");
        try {
            return noMillis.parse(input);
        } catch (ParseException e) {
            try {
                return millis.parse(input);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            e.printStackTrace();
        }

        return null;
    }
}
