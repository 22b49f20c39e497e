package com.drabelia.android.ui.jobdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.model.Worker;

import java.util.List;

/**
 * One row per worker showing the worker's name. The row id is the worker's server id, which is
 * what SelectWorkerFragment hands on when a row is clicked.
 */
public class WorkerListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Worker> workers;

    public WorkerListAdapter(Context context, List<Worker> workers) {
        this.inflater = LayoutInflater.from(context);
        this.workers = workers;
    }

    @Override
    public int getCount() {
        return workers.size();
    }

    @Override
    public Worker getItem(int position) {
        return workers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // worker_list_item holds a TextView with id android.R.id.text1.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.worker_list_item, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        name.setText(getItem(position).name);
        return convertView;
    }
}
