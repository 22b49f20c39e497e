/*
 * Holds one signature sample as a pair of doubles and carries it across a Parcel: writeToParcel
 * writes x then y, and the Parcel constructor used by CREATOR reads them back in that same order.
 */
package com.drabelia.android.ui.component.signature;

import android.os.Parcel;
import android.os.Parcelable;

public class NormalizedPoint implements Parcelable {
    /**
     * SignatureData.getPaths multiplies this by the target width, so 0.5 lands at the horizontal
     * middle of a 200-wide box (100).
     */
    public double x;
    public double y;

    public NormalizedPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static Creator<NormalizedPoint> CREATOR = new Creator<NormalizedPoint>() {
        @Override
        public NormalizedPoint createFromParcel(Parcel source) {
            return new NormalizedPoint(source);
        }

        @Override
        public NormalizedPoint[] newArray(int size) {
            return new NormalizedPoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
    }

    NormalizedPoint(Parcel parcel) {
        x = parcel.readDouble();
        y = parcel.readDouble();
    }
}
