/*
 * Carries one output target: a file path, a maximum width and height, and a result flag. It is
 * Parcelable so targets can travel between components inside an Intent or Bundle.
 */
package com.drabelia.android.service;

import android.os.Parcel;
import android.os.Parcelable;

public class DestinationFormat implements Parcelable {
    public int maxX;
    public int maxY;
    public String fileName;
    public boolean useAsResult = false;

    public DestinationFormat() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * corrupts every field after the change.
     */
    public DestinationFormat(Parcel in) {
        fileName = in.readString();
        maxX = in.readInt();
        maxY = in.readInt();
        // The flag travels as an int, 1 for true and 0 for false.
        useAsResult = in.readInt() == 1;
    }

    @Override
    public String toString(){
        return String.format("%s[%s, max: %dx%d, useAsResult: %b]", getClass().getSimpleName(), fileName, maxX, maxY, useAsResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeInt(maxX);
        dest.writeInt(maxY);
        dest.writeInt(useAsResult ? 1 : 0);
    }

    public static final Parcelable.Creator<DestinationFormat> CREATOR = new Parcelable.Creator<DestinationFormat>(){

        @Override
        public DestinationFormat createFromParcel(Parcel parcel) {
            return new DestinationFormat(parcel);
        }

        @Override
        public DestinationFormat[] newArray(int i) {
            return new DestinationFormat[i];
        }
    };

}
