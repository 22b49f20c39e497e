/*
 * Records a signature as strokes of points and replays them as Android Path objects or SVG path
 * strings scaled to a given box. Each stroke is started with addPath, which also creates the
 * stroke list on first use, and then filled by addPointToCurrentPath. That call needs addPath
 * first, because currentList starts null. Both renderers walk a stroke the same way: move to the
 * first point, bend through each middle point, and end at the last point. Signer and skip details
 * travel with the strokes through the Parcel.
 */
package com.drabelia.android.ui.component.signature;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SignatureData implements Parcelable {
    private List<List<NormalizedPoint>> pointLists;
    /**
     * Transient, so Gson skips it, and the Parcel constructor does not restore it; it aliases the
     * last list in pointLists, so adding points after rebuilding needs a fresh addPath.
     */
    private transient List<NormalizedPoint> currentList;
    private String signed_by;
    private Date signed_at;
    private Long skipped_by_user_id;
    private Date skipped_at;

    public List<List<NormalizedPoint>> getPointLists() {
        return pointLists;
    }

    public Date getSkippedAt() {
        return skipped_at;
    }

    public void setSkippedAt(Date skippedAt) {
        this.skipped_at = skippedAt;
    }

    public Long getSkippedByUserId() {
        return skipped_by_user_id;
    }

    public void setSkippedByUserId(Long skippedByUserId) {
        this.skipped_by_user_id = skippedByUserId;
    }

    public SignatureData() {
    }

    /**
     * Widens the floats to double; the point joins whichever stroke the latest addPath created.
     */
    public void addPointToCurrentPath(float fX, float fY) {
        currentList.add(new NormalizedPoint(fX, fY));
    }

    public void addPath() {
        if (pointLists == null)
            pointLists = new LinkedList<>();
        // The new list is added to pointLists before any point arrives, so a stroke that never
        // gets points still yields an empty Path in getPaths.
        currentList = new LinkedList<>();
        pointLists.add(currentList);
    }

    /**
     * Scales the normalized points by the given size and builds one smoothed path per stroke.
     */
    public List<Path> getPaths(int width, int height) {
        // Also covers data parsed from JSON that lacks pointLists.
        if (pointLists == null)
            return new LinkedList<>();

        List<Path> paths = new LinkedList<>();
        for (List<NormalizedPoint> list : pointLists) {
            int idx = 0;
            int sz = list.size();
            Path path = new Path();
            float prevX = 0, prevY = 0, x, y;
            for (NormalizedPoint point: list) {
                x = (float) (point.x * width);
                y = (float) (point.y * height);
                // Trace with width 100 and points (0,0),(0.2,0),(0.4,0): moveTo(0,0), then
                // quadTo(0,0,10,0) with prev becoming (20,0), then lineTo(40,0). A one-point
                // stroke takes only this branch, and a two-point stroke gets moveTo then lineTo.
                if (idx == 0) {
                    path.moveTo(x, y);
                    prevX = x;
                    prevY = y;
                } else if (idx == sz - 1) {
                    path.lineTo(x, y);
                } else {
                    // TODO Why is below required rather quadTo(x, y, x, y) ?
                    path.quadTo(prevX, prevY, (x + prevX) / 2, (y + prevY) / 2);
                    prevX = x;
                    prevY = y;
                }
                idx++;
            }
            paths.add(path);
        }
        return paths;
    }

    /**
     * Mirrors getPaths but emits one SVG path element per stroke. Locale.US keeps a dot as the
     * decimal separator whatever the device locale.
     */
    public List<String> getSvgPaths(int width, int height) {
        List<String> paths = new LinkedList<>();
        if (pointLists == null)
            return paths;
        for (List<NormalizedPoint> list : pointLists) {
            int idx = 0;
            int sz = list.size();
            StringBuilder sb = new StringBuilder("<path d=\"");
            float prevX = 0, prevY = 0, x, y;
            for (NormalizedPoint point: list) {
                x = (float) (point.x * width);
                y = (float) (point.y * height);
                if (idx == 0) {
                    // %f prints six decimals, so x=12.5 and y=3 give "M12.500000 3.000000".
                    sb.append(String.format(Locale.US, "M%f %f", x, y));
                    prevX = x;
                    prevY = y;
                } else if (idx == sz - 1) {
                    // SVG T draws a smooth quadratic whose control point is the reflection of the
                    // previous Q control, so this end segment can curve where getPaths draws a
                    // straight line.
                    sb.append(String.format(Locale.US, " T%f %f", x, y));
                } else {
                    // Same control point and midpoint as the quadTo in getPaths, written as SVG Q.
                    sb.append(String.format(Locale.US, " Q%f,%f %f,%f", prevX, prevY, (x+prevX)/2, (y+prevY)/2));
                    prevX = x;
                    prevY = y;
                }
                idx++;
            }
            sb.append("\" />");
            String path = sb.toString();
            paths.add(path);
        }
        return paths;
    }


    public String getSignedBy() {
        return signed_by;
    }

    public void setSignedBy(String signed_by) {
        this.signed_by = signed_by;
    }

    public Date getSignedAt() {
        return signed_at;
    }

    public void setSignedAt(Date signed_at) {
        this.signed_at = signed_at;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read these five values in this exact order. Dates go as
        // epoch milliseconds, with -1 written for a null Date.
        dest.writeList(this.pointLists);
        dest.writeString(this.signed_by);
        dest.writeLong(this.signed_at != null ? this.signed_at.getTime() : -1);
        // writeValue rather than writeLong, so a null Long survives the round trip.
        dest.writeValue(this.skipped_by_user_id);
        dest.writeLong(this.skipped_at != null ? this.skipped_at.getTime() : -1);
    }

    protected SignatureData(Parcel in) {
        this.pointLists = new LinkedList<>();
        // Passes the NormalizedPoint class loader so the nested points can be rebuilt from the
        // Parcel.
        in.readList(this.pointLists, NormalizedPoint.class.getClassLoader());
        this.signed_by = in.readString();
        long tmpSigned_at = in.readLong();
        this.signed_at = tmpSigned_at == -1 ? null : new Date(tmpSigned_at);
        this.skipped_by_user_id = (Long) in.readValue(Long.class.getClassLoader());
        long tmpSkipped_at = in.readLong();
        this.skipped_at = tmpSkipped_at == -1 ? null : new Date(tmpSkipped_at);
    }

    public static final Creator<SignatureData> CREATOR = new Creator<SignatureData>() {
        @Override
        public SignatureData createFromParcel(Parcel source) {
            return new SignatureData(source);
        }

        @Override
        public SignatureData[] newArray(int size) {
            return new SignatureData[size];
        }
    };
}
