package com.drabelia.android.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.drabelia.android.R;

/**
 * Info window contents for a job marker: the title (job label 1) and the snippet, which holds job
 * labels 2 and 3 on two lines. The default window would show the snippet on one line only.
 */
public class JobMapAnnotationAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater inflater;

    public JobMapAnnotationAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null keeps the default window frame and asks getInfoContents for the body.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View v = inflater.inflate(R.layout.job_map_info_window, null);
        TextView title = (TextView) v.findViewById(R.id.job_map_info_window_title);
        TextView snippet = (TextView) v.findViewById(R.id.job_map_info_window_snippet);

        title.setText(marker.getTitle());
        // An empty label leaves a blank line at either end of the snippet, so it is trimmed; a
        // snippet with neither label is hidden.
        String text = marker.getSnippet() != null ? marker.getSnippet().trim() : null;
        if (TextUtils.isEmpty(text)) {
            snippet.setVisibility(View.GONE);
        } else {
            snippet.setText(text);
            snippet.setVisibility(View.VISIBLE);
        }
        return v;
    }
}
