/*
 * Builds and immediately shows a bottom-anchored, full-width dialog that lists the given
 * issue-solution entries in a vertical RecyclerView through SelectorAdapter, with a close view
 * that dismisses it. The Builder collects settings through chained setters; build does all the
 * work and returns a HelpDialog that holds no reference to the shown dialog.
 */
package in.net.telneren.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.activity.HelpActivity;
import in.net.telneren.activity.R;
import in.net.telneren.adapter.SelectorAdapter;
import in.net.telneren.domain.IssueSolutionDomain;

import java.util.List;

public class HelpDialog {

    public static class Builder {
        private HelpActivity activity;
        private String message;
        /**
         * Passed to setCancelable; stays false unless isCancellable is called, so by default the
         * back key can't cancel the dialog.
         */
        private boolean cancel;
        List<IssueSolutionDomain> selectorDomains;


        public Builder(HelpActivity activity) {
            this.activity = activity;

        }

        public Builder setSelectorDomains(List<IssueSolutionDomain> selectorDomains) {
            this.selectorDomains = selectorDomains;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder isCancellable(boolean val) {
            this.cancel = val;
            return this;
        }

        public HelpDialog build() {

            final Dialog dialog = new Dialog(activity);
            // The no-title feature must be requested before setContentView; Android throws if a
            // window feature is requested after content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(cancel);
            dialog.setContentView(R.layout.activity_helpdialog_box);


            Window window=dialog.getWindow();
            // Anchors the dialog to the bottom of the screen at full width, with its height taken
            // from the content.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            RecyclerView selectorRecyclerView = dialog.findViewById(R.id.selectorRecyclerView);
            RelativeLayout closeRelativeLayout=dialog.findViewById(R.id.close);
            // selectorDomains should be set before build, since the adapter gets whatever list the
            // builder holds at this point.
            SelectorAdapter selectorAdapter=new SelectorAdapter(selectorDomains,activity);
            selectorRecyclerView.setAdapter(selectorAdapter);
            LinearLayoutManager linearLayoutManager=new LinearLayoutManager(activity.getBaseContext());
            selectorRecyclerView.setLayoutManager(linearLayoutManager);
            closeRelativeLayout.setOnClickListener(v -> {
                dialog.dismiss();
            });

            dialog.show();
            return new HelpDialog();
        }
    }
}
