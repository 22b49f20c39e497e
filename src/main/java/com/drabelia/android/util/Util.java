package com.drabelia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.drabelia.android.GsonInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import retrofit.RetrofitError;

/**
 * General util methods that don't find a home anywhere else.
 */
public class Util {

    public static final String SCAN_BARCODE_INTENT = "com.google.zxing.client.android.SCAN";
    private static DecimalFormat currencyFormat = new DecimalFormat("#,##0.00");

    private Util() {
    }

    /**
     * Escapes the text as HTML and wraps each case-insensitive match of any of the words (regular
     * expressions, already quoted by the caller) in bold underline. No words leaves it only escaped.
     */
    public static String highlightMatches(String text, String[] words) {
        StringBuilder sb = new StringBuilder();
        int last = 0;
        if (words != null && words.length > 0) {
            Matcher m = Pattern.compile("(?i)(" + TextUtils.join("|", words) + ")").matcher(text);
            while (m.find()) {
                sb.append(TextUtils.htmlEncode(text.substring(last, m.start())));
                sb.append("<b><u>").append(TextUtils.htmlEncode(m.group(1))).append("</u></b>");
                last = m.end();
            }
        }
        sb.append(TextUtils.htmlEncode(text.substring(last)));
        return sb.toString();
    }

    public static boolean isIntentAvailable(Context ctx, String action) {
        final PackageManager packageManager = ctx.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, so this is
        // true only when startActivity could resolve the intent.
        return list.size() > 0;
    }

    /**
     * returns the header letter for a given string to be used in
     * alphabetical lists
     * @param v String the string to retrieve the header letter for
     * @return char the header letter, or # if it starts with a number, and ? if it starts
     * with anything else
     */
    public static char alphabeticallistHeaderChar(String v) {
        // v must be non-null and non-empty, since charAt(0) throws on an empty string. Uppercasing
        // first means "apple" files under 'A'.
        char c = v.toUpperCase().charAt(0);
        if(Character.isDigit(c)){
            return '#';
        }
        else if(Character.isLetter(c)){
            return c;
        }

        return '?';
    }

    /**
     * An empty list returns null, not "". One element returns that element with no separator.
     */
    public static String joinStringList(List<String> listOfStrings, String seperator) {
        String ret = null;
        for(String str : listOfStrings) {
            // A null first element gets replaced by the next one, so ["", "a"] gives ",a" but
            // [null, "a"] gives "a".
            if(ret == null) {
                ret = str;
            }
            else {
                ret += seperator+str;
            }
        }
        return ret;
    }

    /**
     * Expects a JSON object mapping keys to string arrays. Each key's messages become one line
     * joined by ", ", and the keys themselves are dropped.
     */
    public static String parseErrorCollection(String rawJson) {
        Type type = new TypeToken<HashMap<String, String[]>>() {}.getType();
        HashMap<String, String[]> errorHashMap = null;
        try {
            errorHashMap = GsonInstance.getInstance().fromJson(rawJson, type);
        } catch(JsonSyntaxException e) {

        }
        // Malformed JSON and a JSON null both end here, so callers get null rather than an empty
        // message.
        if(errorHashMap == null) return null;

        String rv = "";
        // Line order follows HashMap iteration, not the order in the JSON. An empty object "{}"
        // yields "".
        Iterator<HashMap.Entry<String, String[]>> iter = errorHashMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String[]> e = iter.next();
            String joined = joinStringList(Arrays.asList(e.getValue()), ", ");
            if(joined != null) rv += joined;
            rv += "\n";
        }
        return rv;
    }

    /**
     * Reads the error collection from the body of a RetrofitError
     * @param retrofitError RetrofitError
     * @return String of errors
     */
    public static String parseErrorCollection(RetrofitError retrofitError) {
        Type type = new TypeToken<HashMap<String, String[]>>() {}.getType();
        HashMap<String, String[]> errorHashMap = null;
        try {
            // Any failure to read or convert the body is swallowed and reported as a null return.
            errorHashMap = (HashMap<String, String[]>) retrofitError.getBodyAs(type);
        } catch(Exception e) {

        }
        if(errorHashMap == null) return null;

        StringBuilder errorText = new StringBuilder();
        Iterator<Map.Entry<String, String[]>> iter = errorHashMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String[]> e = iter.next();
            String[] errors = e.getValue();
            errorText.append(TextUtils.join(", ", errors));
            errorText.append("\n");
        }
        return errorText.toString();
    }

    /**
     * Takes a string resource id (from strings.xml) that has %s placeholders and formats it
     * with the other provided params
     * @param ctx Context context to access the resources table
     * @param resId int string resource id
     * @param params Object... where each param corresponds to a %s
     * @return String result of formatted string
     */
    public static String formatString(Context ctx, int resId, Object...params) {
        // getString(resId, params) already substitutes the placeholders into the resource text.
        return ctx.getResources().getString(resId,  params);
    }

    /**
     * Encodes as UTF-8, so decompress must decode with the same charset.
     */
    public static byte[] compress(String str) throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        gzos.write(bytes);
        // Closing the gzip stream before toByteArray writes the gzip trailer. Read earlier, the
        // bytes would be truncated.
        gzos.close();
        bytes = baos.toByteArray();
        baos.close();
        return bytes;
    }

    public static String decompress(byte[] buf) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        // Input that is not gzip data, including an empty array, throws IOException here when the
        // header is read.
        GZIPInputStream gzis = new GZIPInputStream(bais, 32);
        byte[] buffer = new byte[32];
        int len = 0;
        // collect all bytes first so multi-byte characters aren't split between chunks
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while((len = gzis.read(buffer)) != -1)
            out.write(buffer, 0, len);
        gzis.close();
        bais.close();
        return out.toString("UTF-8");
    }

    /**
     * Counts as empty: null, whitespace-only text, the literal text "null", Integer 0, and Double
     * 0 or NaN. Every other type, including Long 0, is not empty.
     */
    public static boolean isEmpty(Object value) {
        if(value == null) {
            return true;
        }

        if(value instanceof String) {
            String string = (String) value;
            return "".equals(string.trim()) || "null".equals(string);
        }

        if(value instanceof Integer) {
            return ((Integer) value) == 0;
        }

        if(value instanceof Double) {
            Double doubler = (Double) value;
            return doubler == 0 || doubler.isNaN();
        }

        return false;
    }

    /**
     * Null-safe, case-insensitive string comparison
     */
    public static boolean equals(String str1, String str2) {

        // True when exactly one side is null.
        if(str1 == null ^ str2 == null) {
            return false;
        }
        if(str1 == null && str2 == null) {
            return true;
        }

        return str1.equalsIgnoreCase(str2);
    }

    public static String latLngToString(LatLng latLng) {
        if(latLng == null) return "";
        // Uses Double.toString, e.g. latitude -36.8485 and longitude 174.7633 give
        // "-36.8485,174.7633".
        String string = latLng.latitude + "," + latLng.longitude;
        return string;
    }

    public static void disableSamsungExcessScroll(View v) {
        // Samsung devices: keep listviews from overscrolling with the glow effect getting in the way
        try {
            // Most views have no such method, so NoSuchMethodException is caught and the call does
            // nothing.
            Method m = v.getClass().getMethod("setEnableExcessScroll", boolean.class);
            m.invoke(v, false);
        } catch (SecurityException e) {
            // ignore
        } catch (NoSuchMethodException e) {
            // ignore
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // ignore
        }
    }

    /**
     * Null or unparseable input returns 0, which callers cannot tell apart from a real "0".
     */
    public static double parseDoubleSafely(String value) {
        double returnVal = 0;
        try {
            returnVal = Double.parseDouble(value);
        } catch(NullPointerException e) {

        } catch(NumberFormatException e) {

        }
        return returnVal;
    }

    /**
     * Example: "$" and 1234.5 give "$1,234.50". A null amount gives "$0.00", and a null symbol
     * gives "1,234.50". Separators follow the default locale.
     */
    public static String formatCurrency(String currencySymbol, Double dollars) {
        if(currencySymbol == null) {
            currencySymbol = "";
        }
        if(dollars == null) {
            return "" + currencySymbol + "0.00";
        }
        return currencySymbol + currencyFormat.format(dollars);
    }

    public static void setImageButtonEnabled(Context ctx, boolean isEnabled, ImageButton item, Drawable icon) {
        item.setEnabled(isEnabled);
        // mutate() stops the color filter from spreading to other drawables that share this icon's
        // state.
        Drawable d = icon.mutate();
        if(isEnabled) {
            d.setColorFilter(null);
        }
        else {
            // SRC_IN paints the icon's opaque pixels gray and keeps its shape.
            d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        item.setImageDrawable(d);
    }
}
