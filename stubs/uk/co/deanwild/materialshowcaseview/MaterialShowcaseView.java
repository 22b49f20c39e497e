// Stand-in for materialshowcaseview's MaterialShowcaseView (not served): a plain overlay over the activity with the
// text and a dismiss button, shown once per singleUse id.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final String PREFS = "material_showcaseview_prefs";

    /**
     * The target is only used to let touches through when targetTouchable is set; this stub draws
     * no cut-out or shape around it in the mask, unlike the library, which highlights the target.
     */
    private View target;
    private boolean dismissOnTouch;
    private boolean targetTouchable;
    private String singleUseId;
    private final TextView content;
    private final Button dismiss;

    public MaterialShowcaseView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0xB0, 0, 0, 0));
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        content = new TextView(context);
        content.setTextColor(Color.WHITE);
        content.setTextSize(18);
        dismiss = new Button(context);
        dismiss.setVisibility(GONE);
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        box.addView(content);
        box.addView(dismiss);
        addView(box, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (targetTouchable && target != null) {
            Rect rect = new Rect();
            target.getGlobalVisibleRect(rect);
            if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                return false;
            }
        }
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    /**
     * The overlay is removed at once, with no fade-out animation as in the library.
     */
    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(int resId) {
            view.content.setText(resId);
            return this;
        }

        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.setBackgroundColor(colour);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setDismissText(String text) {
            view.dismiss.setText(text);
            view.dismiss.setVisibility(VISIBLE);
            return this;
        }

        public Builder setTargetTouchable(boolean targetTouchable) {
            view.targetTouchable = targetTouchable;
            return this;
        }

        public MaterialShowcaseView show() {
            if (view.singleUseId != null) {
                if (prefs(activity).getBoolean(view.singleUseId, false)) {
                    return view;
                }
                prefs(activity).edit().putBoolean(view.singleUseId, true).apply();
            }
            // The overlay is added at once, with no delay or fade-in animation, unlike the
            // library.
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
            root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
