// Stand-in for the MaterialIntroView library's MaterialIntroView (the library is not served by any
// registry): a plain overlay over the activity's content with the info text; a tap on it removes
// it and hands its usage id back to the listener.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.ShapeType;

public class MaterialIntroView extends FrameLayout {

    private static final String PREFERENCES = "material_intro_preferences";

    private final Activity activity;
    private final TextView infoTextView;
    private MaterialIntroListener listener;
    private String usageId;
    private boolean idempotent;
    private int delayMillis;

    private MaterialIntroView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(0xB3000000);
        infoTextView = new TextView(activity);
        infoTextView.setTextColor(Color.WHITE);
        infoTextView.setGravity(Gravity.CENTER);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        infoTextView.setPadding(padding, padding, padding, padding);
        addView(infoTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> dismiss());
    }

    /**
     * An idempotent intro whose usage id has been shown before is not shown again. Otherwise it is
     * added over the content after the delay.
     */
    private void show() {
        if (idempotent && activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(usageId, false)) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (idempotent) {
                activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(usageId, true).apply();
            }
        }, delayMillis);
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) {
            listener.onUserClicked(usageId);
        }
    }

    public static class Builder {

        private final MaterialIntroView materialIntroView;

        public Builder(Activity activity) {
            materialIntroView = new MaterialIntroView(activity);
        }

        /** The plain overlay does not animate. */
        public Builder enableDotAnimation(boolean isDotAnimationEnabled) {
            return this;
        }

        /** The plain overlay draws no focus around the target. */
        public Builder setFocusType(Focus focusType) {
            return this;
        }

        public Builder setIdempotent(boolean idempotent) {
            materialIntroView.idempotent = idempotent;
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            materialIntroView.delayMillis = delayMillis;
            return this;
        }

        /** The plain overlay does not animate. */
        public Builder enableFadeAnimation(boolean isFadeAnimationEnabled) {
            return this;
        }

        /** The plain overlay draws no focus around the target. */
        public Builder setShape(ShapeType shape) {
            return this;
        }

        public Builder setInfoText(String infoText) {
            materialIntroView.infoTextView.setText(infoText);
            return this;
        }

        /** The plain overlay covers the whole content rather than pointing at the target. */
        public Builder setTarget(View target) {
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            materialIntroView.listener = listener;
            return this;
        }

        /** The id is handed back to the listener as this same object. */
        public Builder setUsageId(String usageId) {
            materialIntroView.usageId = usageId;
            return this;
        }

        public MaterialIntroView show() {
            materialIntroView.show();
            return materialIntroView;
        }
    }
}
