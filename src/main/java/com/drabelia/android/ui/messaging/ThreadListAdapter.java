package com.drabelia.android.ui.messaging;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.R;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.model.Partner;
import com.drabelia.android.ui.ViewUtil;
import com.drabelia.android.util.PrefsHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThreadListAdapter extends BaseAdapter {
    //--- Members ---
    private final LayoutInflater inflater;
    private List<MessagingThread> items;
    private final Activity context;
    private final String myName;
    /**
     * Holds every date view ever inflated, so the refresh loop can update the relative times on
     * visible rows.
     */
    private final Set<TextView> dateViews = new HashSet<>();
    private RefreshRunnable refreshRunnable;
    private Handler refreshHandler;
    private final float dp;
    private final Set<String> checkedItems = new HashSet<>();
    private String selectedItem;
    private final List<Partner> partners;

    //--- Classes ---
    public class ViewHolder {
        @BindView(R.id.thread_users) public TextView users;
        @BindView(R.id.thread_summary) public TextView summary;
        @BindView(R.id.thread_subject) public TextView subject;
        @BindView(R.id.thread_updated_at) public TextView date;
        @BindView(R.id.thread_summary_container) public ViewGroup summaryContainer;
        @BindView(R.id.thread_background) public ViewGroup background;
        @BindView(R.id.thread_unread) public ImageView unread;

        public ViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Reschedules itself every 20 seconds until onPause removes it. The text update runs on the UI
     * thread because it touches views.
     */
    private class RefreshRunnable implements Runnable {
        private final Handler handler;

        public RefreshRunnable(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();

                    for (TextView view: dateViews) {
                        if (view.getTag() != null) {
                            // The tag holds the Date that getView stored. Views with no tag yet
                            // are skipped.
                            view.setText(MessagingDate.formatThreadTime(context, (Date)view.getTag(), now));
                        }
                    }
                }
            });

            // Reposting from inside run keeps the loop going. removeCallbacks in onPause is the
            // only thing that stops it.
            handler.postDelayed(this, 20000);
        }
    }

    //--- Dynamic interactions ---
    public ThreadListAdapter(Activity context,
                             List<MessagingThread> items,
                             List<Partner> partners) {
        this.items = items;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.myName = new PrefsHelper(context).getUserFullName();
        this.dp = context.getResources().getDisplayMetrics().density;

        this.partners = partners;
    }

    public void setItemChecked(String id, boolean checked) {
        if (checked) {
            checkedItems.add(id);
        } else {
            checkedItems.remove(id);
        }

        notifyDataSetChanged();
    }

    public void clearCheckedItems() {
        // Does not redraw the list. The caller must notify for the highlight to go away.
        checkedItems.clear();
    }

    public void setSelectedItem(String id) {
        // Does not redraw the list. The highlight changes on the next getView.
        selectedItem = id;
    }

    public void onResume() {
        // A new handler and runnable are made on each resume. The first refresh comes one second
        // later, then every 20 seconds.
        refreshHandler = new Handler();
        refreshRunnable = new RefreshRunnable(refreshHandler);
        refreshHandler.postDelayed(refreshRunnable, 1000);
    }

    public void onPause() {
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    //--- BaseAdapter implementation ---
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MessagingThread getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Thread ids are strings, so their hash code is used as the long id. With stable ids,
        // equal thread ids always give the same row id.
        return items.get(position).id.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.thread_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            // Only newly inflated rows are added, so each date view is held once however often it
            // is recycled.
            dateViews.add(holder.date);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MessagingThread item = getItem(position);
        if (!item.read) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.subject.setTypeface(null, Typeface.BOLD);
        } else {
            holder.unread.setVisibility(View.GONE);
            holder.subject.setTypeface(null, Typeface.NORMAL);
        }

        holder.users.setText(item.getThreadUsers(context, myName, partners, true));

        if (TextUtils.isEmpty(item.summary)) {
            // INVISIBLE rather than GONE keeps the summary's space, so rows keep the same height.
            holder.summaryContainer.setVisibility(View.INVISIBLE);
        } else {
            holder.summaryContainer.setVisibility(View.VISIBLE);
            holder.summary.setText(item.summary);
        }

        holder.subject.setText(TextUtils.isEmpty(item.subject) ? context.getString(R.string.messaging_thread_no_subject) : item.subject);
        holder.date.setText(MessagingDate.formatThreadTime(context, item.getDisplayTime(), System.currentTimeMillis()));
        // Stores the time so the refresh loop can reformat this view without the item.
        holder.date.setTag(item.getDisplayTime());

        if (checkedItems.contains(item.id) || TextUtils.equals(selectedItem, item.id)) {
            holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            // Padding is set again after the background change, because changing the background
            // can replace the view's padding. For example, 8 dp at density 2.0 gives 16 px.
            holder.background.setPadding((int)(8*dp), (int)(8*dp), (int)(8*dp), (int)(8*dp));
        } else {
            ViewUtil.setBackgroundAttr(holder.background, context, R.attr.selectableItemBackground);
            holder.background.setPadding((int)(8*dp), (int)(8*dp), (int)(8*dp), (int)(8*dp));
        }

        return convertView;
    }

    //--- Interface ---
    public void setItems(List<MessagingThread> items) {
        // Changes the list given to the constructor in place and does not redraw. The caller must
        // notify after this.
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
