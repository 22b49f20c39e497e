/*
 * Feeds a list of chat messages to a ListView-style widget. It inflates one of two row layouts
 * depending on whether the sender matches the stored user name, and recycles rows through a
 * butterknife-bound ViewHolder kept as each row's tag. Bound rows register their date label, and
 * rows for own unsynced messaging messages register their view, in shared collections. A repeating
 * handler task walks these collections to refresh times and the sending label. Callers pair
 * onResume and onPause to start and stop that task. Rows also show a preview for the first image
 * link in the body, and messages flagged new animate in.
 */
package com.drabelia.android.ui.messaging;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.model.DisplayableChatMessage;
import com.drabelia.android.model.MessagingMessage;
import com.drabelia.android.ui.component.AvatarView;
import com.drabelia.android.util.PrefsHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class ChatListAdapter extends BaseAdapter {
    private static final int ITEM_ME = 0;
    private static final int ITEM_OTHER = 1;

    private final Activity context;
    private final LayoutInflater inflater;
    private List<DisplayableChatMessage> items;
    /**
     * Holds every date label ever inflated, so the refresh task can rewrite times on rows still in
     * use.
     */
    private final Set<TextView> dateViews = new HashSet<>();
    /**
     * Maps a row view to the unsynced own message it currently shows. Entries are replaced or
     * removed when the row is rebound.
     */
    private final Map<View, DisplayableChatMessage> unsentMessageViews = new HashMap<>();
    private final float density;

    /**
     * Read once in the constructor. Later changes to the stored name are not picked up.
     */
    private String myName = null;

    public class ViewHolder {
        @BindView(R.id.chat_item_text) TextView text;
        @BindView(R.id.chat_item_date) TextView date;
        @BindView(R.id.chat_item_image) ImageView image;
        @BindView(R.id.chat_item_background) ViewGroup background;
        @BindView(R.id.avatar_left) @Nullable AvatarView avatarLeft;
        @BindView(R.id.avatar_right) @Nullable AvatarView avatarRight;
        @BindView(R.id.chat_item_error_icon) @Nullable ImageView errorIcon;
        @BindView(R.id.chat_item_error_text) @Nullable TextView errorText;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of distinct values getItemViewType returns, ITEM_ME and
        // ITEM_OTHER.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        DisplayableChatMessage item = items.get(position);
        // The comparison ignores case, so "SAM" and "sam" both count as the user.
        return item.getSenderName().equalsIgnoreCase(myName) ? ITEM_ME : ITEM_OTHER;
    }

    public ChatListAdapter(Activity context, List<DisplayableChatMessage> messages) {
        this.context = context;
        this.items = messages;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myName = new PrefsHelper(context).getUserFullName();
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setItems(List<DisplayableChatMessage> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private Handler refreshHandler;
    private RefreshRunnable refreshRunnable;

    /**
     * The handler binds to the calling thread's looper. The first refresh runs after 1000 ms.
     */
    public void onResume() {
        refreshHandler = new Handler();
        refreshRunnable = new RefreshRunnable(refreshHandler);
        refreshHandler.postDelayed(refreshRunnable, 1000);
    }

    public void onPause() {
        // Expects onResume to have run first, since refreshHandler is only assigned there.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    private class RefreshRunnable implements Runnable {
        private final Handler handler;

        public RefreshRunnable(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Wrapping the work in runOnUiThread keeps the view updates and collection walks on
            // the UI thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (TextView dateView : dateViews) {
                        DisplayableChatMessage message = (DisplayableChatMessage)dateView.getTag();
                        // A null tag marks a label showing the sending text, which showAsUnsent
                        // clears, so those labels are skipped.
                        if (dateView.getTag() != null) {
                            dateView.setText(
                                    formatDateAndUser(message.getDate(), message.getSenderName(), App.get()));
                        }
                    }
                    for (Map.Entry<View, DisplayableChatMessage> entry : unsentMessageViews.entrySet()) {
                        DisplayableChatMessage message = entry.getValue();
                        ViewHolder viewHolder = (ViewHolder)entry.getKey().getTag();
                        long timeSent = message.getDate().getTime();
                        // For a message dated at t=10000, a tick at now=11500 gives 12000 < 11500,
                        // false, so the date shows. A tick at now=12500 gives true, so the sending
                        // label shows.
                        boolean unsent = timeSent + 2000 < System.currentTimeMillis();
                        showAsUnsent(viewHolder, message, unsent);
                    }
                }
            });
            // Reposts itself, so after the first 1000 ms delay the refresh repeats every 2000 ms
            // until onPause removes it.
            handler.postDelayed(this, 2000);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DisplayableChatMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getDisplayId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemType = getItemViewType(position);

        // A recycled convertView always comes from the same view type, so only a fresh row needs
        // the layout choice and a new holder.
        if (convertView == null) {
            if (itemType == ITEM_ME) {
                convertView = inflater.inflate(R.layout.chat_list_item_me, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_list_item_other, parent, false);
            }
            ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
            // Each inflated row registers its date label once, and the label stays registered for
            // the adapter's lifetime.
            dateViews.add(viewHolder.date);
        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        DisplayableChatMessage item = getItem(position);

        viewHolder.text.setText(item.getBody());
        // The message is stored on the date label so the refresh task can reformat it later.
        // showAsUnsent below may clear it again.
        viewHolder.date.setTag(item);

        // Own messages fill the right avatar and others the left one. These fields are optional
        // bindings filled only when the layout has that id.
        if (myName != null && myName.equalsIgnoreCase(item.getSenderName())) {
            viewHolder.avatarRight.setNames(item.getSenderName());
        } else {
            viewHolder.avatarLeft.setNames(item.getSenderName());
        }

        if (itemType == ITEM_ME) {
            // Only unsynced MessagingMessage items from the user are tracked and start with the
            // sending label. Every other binding drops any stale entry left by this recycled row.
            if (item instanceof MessagingMessage && !item.isSynced()) {
                unsentMessageViews.put(convertView, item);
                showAsUnsent(viewHolder, item, true);
            } else {
                unsentMessageViews.remove(convertView);
                showAsUnsent(viewHolder, item, false);
            }
        } else {
            unsentMessageViews.remove(convertView);
            showAsUnsent(viewHolder, item, false);
        }

        final URL preview = getFirstPreviewableURI(item.getBody());
        if (preview != null) {
            viewHolder.image.setVisibility(View.VISIBLE);
            // Sizes are given in dp and scaled by density. At density 2.0 this means a max height
            // of 300 px and a min width of 900 px.
            viewHolder.image.setMaxHeight((int)(density * 150));
            viewHolder.image.setMinimumWidth((int)(density * 450));
            viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Tapping the preview opens the link's URL with an ACTION_VIEW intent.
                    intent.setData(Uri.parse(preview.toString()));
                    context.startActivity(intent);
                }
            });
            Picasso.with(context).load(preview.toString()).into(viewHolder.image);
        } else {
            viewHolder.image.setVisibility(View.GONE);
        }

        if (item.isNew()) {
            // The flag is cleared before animating, so a later rebind of the same message does not
            // replay the animation.
            item.setIsNew(false);
            animateIn(convertView, itemType == ITEM_ME);
        }
        return convertView;
    }

    private void showAsUnsent(ViewHolder viewHolder, DisplayableChatMessage item, boolean unsent) {
        if (unsent) {
            viewHolder.date.setText(R.string.messaging_sending);
            // Clearing the tag keeps the periodic date refresh from overwriting the sending text.
            viewHolder.date.setTag(null);
        } else {
            viewHolder.date.setText(formatDateAndUser(item.getDate(), item.getSenderName(), context));
            viewHolder.date.setTag(item);
        }

        // Padding is 8 dp on every side, reapplied on each bind, for example 16 px at density 2.0.
        viewHolder.background.setPadding(
                (int)(density * 8), (int)(density * 8), (int)(density * 8), (int)(density * 8));
    }

    private CharSequence formatDateAndUser(Date date, String senderName, Context context) {
        // Own messages show only the time. Others show "sender • time".
        boolean sentByMe = senderName.equalsIgnoreCase(myName);
        if (sentByMe) {
            senderName = null;
        }
        String dateString = MessagingDate.formatMessageTime(
                this.context, date, System.currentTimeMillis());
        if (senderName == null) {
            return dateString;
        } else {
            return senderName + " • " + dateString;
        }
    }

    public URL getFirstPreviewableURI(String body) {
        // Splits on single spaces only, so a link followed by a newline or a comma inside the same
        // token will not parse or match.
        String[] parts = TextUtils.split(body, " ");
        for (String part : parts) {
            try {
                URL url = new URL(part);
                String path = url.getPath();
                // The match is against URL.getPath, which excludes the query. So a token like an
                // http link ending "/pic.JPG?size=2" still matches, since the pattern ignores
                // case. Tokens that fail to parse are skipped.
                if (path.matches("(?i).*(\\.jpg|\\.png|\\.jpeg|\\.gif)$")) {
                    return url;
                }
            } catch (MalformedURLException ignore) {}
        }
        return null;
    }

    public void animateIn(View view, boolean sentByMe) {
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.playTogether(
                ObjectAnimator.ofFloat(view, "translationX",
                        sentByMe ? view.getWidth() : -view.getWidth(),
                        0),
                ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1f),
                ObjectAnimator.ofFloat(view, "alpha", 0.25f, 1f));
        set.setDuration(400).start();
    }
}
