/*
 * Writes and reads nullable values in an Android Parcel. Each value gets an int presence flag, 1
 * or 0, and the payload follows only when the flag is 1. Each write method has a read partner. A
 * reader must call the partners in the same order and with the same types the writer used, because
 * the Parcel stores no field names. For example, writeString(null) then writeInteger(5) leaves the
 * ints 0, 1, 5, which readString then readInteger turn back into null and 5. Booleans are the
 * exception: they take a single int and no presence flag.
 */
package com.drabelia.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.drabelia.android.ConditionalLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Parcels {

    public static final int TRUE_VAL = 1;
    public static final int FALSE_VAL = 0;

    /**
     * Always writes the flag, even for null, and returns whether the caller should now write the
     * payload.
     */
    private static boolean setPresent(@Nullable Object value, Parcel parcel) {
        int isPresent = value != null ? TRUE_VAL : FALSE_VAL;
        parcel.writeInt(isPresent);
        return isPresent == TRUE_VAL;
    }

    /**
     * Consumes the flag. Any int other than 1 is treated as absent, including one reached through
     * a mismatched read order.
     */
    private static boolean isPresent(Parcel parcel) {
        return parcel.readInt() == TRUE_VAL;
    }

    @SuppressWarnings("SameParameterValue") public static void writeString(@Nullable String value, Parcel parcel) {
        if (setPresent(value, parcel)) parcel.writeString(value);
    }

    @Nullable public static String readString(Parcel parcel) {
        if (isPresent(parcel))
            return parcel.readString();
        return null;
    }

    @SuppressWarnings("SameParameterValue") public static void writeDate(@Nullable Date date, Parcel parcel) {
        // date is non-null here because the flag came back true. Only the millisecond time is
        // stored, so readDate rebuilds a new Date from it.
        if (setPresent(date, parcel)) parcel.writeLong(date.getTime());
    }

    @Nullable public static Date readDate(Parcel parcel) {
        if (isPresent(parcel))
            return new Date(parcel.readLong());
        return null;
    }

    public static void writeTypedList(@Nullable List<? extends Parcelable> items, Parcel parcel) {
        if (setPresent(items, parcel)) parcel.writeTypedList(items);
    }

    @Nullable public static <T extends Parcelable> ArrayList<T> readTypedList(Parcel parcel, Parcelable.Creator<T> creator) {
        if (isPresent(parcel)) {
            // The list is filled through a raw type and then cast back. Its elements come from
            // creator, so they are of type T.
            List out = new ArrayList<>();
            parcel.readTypedList(out, creator);
            return (ArrayList<T>) out;
        } else
            return null;
    }

    public static void writeStringList(@Nullable List<String> strings, Parcel parcel) {
        if (setPresent(strings, parcel)) parcel.writeStringList(strings);
    }

    @Nullable public static List<String> readStringList(Parcel parcel) {
        // createStringArrayList returns a new list, whereas readTypedList fills a list passed in.
        if (isPresent(parcel)) return parcel.createStringArrayList();
        else return null;
    }

    public static void writeLongList(@Nullable List<Long> longs, Parcel parcel) {
        if (setPresent(longs, parcel)) parcel.writeList(longs);
    }

    @SuppressWarnings("unused")
    @Nullable public static ArrayList<Long> readLongArrayList(Parcel parcel) {
        if (isPresent(parcel)) {
            ArrayList<Long> out = new ArrayList<>();
            // A null class loader is passed, which is enough for the boxed Long values that
            // writeLongList stores.
            parcel.readList(out, null);
            return out;
        } else return null;
    }

    public static void writeLong(@Nullable Long number, Parcel parcel) {
        // number is unboxed only after setPresent has confirmed it is non-null.
        if (setPresent(number, parcel)) parcel.writeLong(number);
    }

    @Nullable public static Long readLong(Parcel parcel) {
        if (isPresent(parcel)) return parcel.readLong();
        else return null;
    }

    public static void writeInteger(@Nullable Integer number, Parcel parcel) {
        if (setPresent(number, parcel)) parcel.writeInt(number);
    }

    @Nullable public static Integer readInteger(Parcel parcel) {
        if (isPresent(parcel)) return parcel.readInt();
        else
            return null;
    }

    public static void writeDouble(@Nullable Double aDouble, Parcel parcel) {
        if (setPresent(aDouble, parcel)) parcel.writeDouble(aDouble);
    }

    @Nullable public static Double readDouble(Parcel parcel) {
        if (isPresent(parcel)) return parcel.readDouble();
        else
            return null;
    }

    /**
     * There is no presence flag, so the value takes exactly one int and cannot be null. It must be
     * read back with readBoolean, not with a flagged reader.
     */
    public static void writeBoolean(boolean b, Parcel parcel) {
        parcel.writeInt(b ? TRUE_VAL : FALSE_VAL);
    }

    public static boolean readBoolean(Parcel parcel) {
        // Any stored int other than 1 reads back as false.
        return parcel.readInt() == TRUE_VAL;
    }

    public static void writeParcelable(@Nullable Parcelable parcelable, Parcel parcel) {
        if (setPresent(parcelable, parcel)) {
            ConditionalLog.i("Parcels", String.format("Writing value to parcel: %s", parcelable));
            // Passing 0 as flags requests no special write-return handling.
            parcel.writeParcelable(parcelable, 0);
        } else
            ConditionalLog.i("Parcels", String.format("Not writing value to parcel: %s", parcelable));
    }

    @Nullable public static <T extends Parcelable> T readParcelable(Parcel parcel, ClassLoader classLoader) {
        if (isPresent(parcel)) {
            ConditionalLog.i("Parcels", String.format("Reading value from parcel"));
            // The class name stored by writeParcelable is resolved with classLoader, so that
            // loader must be able to load the concrete type that was written.
            return parcel.readParcelable(classLoader);
        } else
            ConditionalLog.i("Parcels", String.format("Not reading value from parcel"));
        return null;
    }

    public static void writeSerializable(@Nullable final Serializable serializable, final Parcel dest) {
           if (Parcels.setPresent(serializable, dest)) {
               ConditionalLog.i("Parcels", String.format("Writing value to parcel: %s", serializable));
               dest.writeSerializable(serializable);
           } else
               ConditionalLog.i("Parcels", String.format("Not writing value to parcel: %s", serializable));
       }

    public static Serializable readSerializable(final Parcel in) {
        if (Parcels.isPresent(in)) {
            ConditionalLog.i("Parcels", String.format("Reading value from parcel"));
            // The return type is plain Serializable, so the caller casts it to the type given to
            // writeSerializable.
            return in.readSerializable();
        } else
            ConditionalLog.i("Parcels", String.format("Not reading value from parcel"));
        return null;
    }
}
