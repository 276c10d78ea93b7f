// Stand-in for the android-simple-tooltip library's SimpleTooltip (the library is not served by
// any registry): the text in a PopupWindow beside its anchor view; a touch on it or outside it
// closes it.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final View anchorView;
    private final int gravity;
    private final TextView contentView;
    private final PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        anchorView = builder.anchorView;
        gravity = builder.gravity;
        contentView = new TextView(builder.context);
        contentView.setText(builder.text);
        contentView.setTextColor(Color.WHITE);
        int padding = (int) (8 * builder.context.getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setBackgroundColor(Color.DKGRAY);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        // No arrow is drawn, unlike the library, which shows one by default.
        contentView.setOnClickListener(v -> popupWindow.dismiss());
    }

    /**
     * Shown once the anchor is laid out in its window, above it for Gravity.TOP and below it
     * otherwise. An anchor that is not on screen by then gets no tooltip.
     */
    public void show() {
        anchorView.post(() -> {
            if (!anchorView.isShown()) {
                return;
            }
            int yOffset = 0;
            // Start, end and center gravities all fall back to below the anchor, unlike the
            // library, which honours them.
            if (gravity == Gravity.TOP) {
                contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                yOffset = -(anchorView.getHeight() + contentView.getMeasuredHeight());
            }
            popupWindow.showAsDropDown(anchorView, 0, yOffset);
        });
    }

    public static class Builder {

        private final Context context;
        private View anchorView;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** The plain tooltip does not animate. */
        public Builder animated(boolean animated) {
            return this;
        }

        /** The plain tooltip draws no overlay over the screen. */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public SimpleTooltip build() {
            // Unchecked here, so a missing anchor fails only in show(); the library's build()
            // throws IllegalArgumentException.
            return new SimpleTooltip(this);
        }
    }
}
