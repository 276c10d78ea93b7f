/*
 * Keeps one static notification dialog that pages through notification slides in an auto-scrolling
 * pager with a circle page indicator. show builds the dialog and stores its pager, indicator and
 * close button in static fields, then calls createAdaptor, which fills those views with a new
 * adapter; createAdaptor therefore depends on show having built the dialog first.
 */
package in.net.telneren.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;

import in.net.telneren.activity.R;
import in.net.telneren.adapter.NotificationAdapter;
import in.net.telneren.domain.AppNotificationDomain;

import java.util.List;

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager;

public class NotificationDialog {
    /**
     * These static fields hold the views of the current dialog, so they are replaced each time a
     * new dialog is built.
     */
    public static Dialog notDialog;
    public static AutoScrollViewPager autoScrollViewPager;
    public static ImageView close;
    public static CirclePageIndicator circlePageIndicator;


    /**
     * While a dialog exists for the same screen, it is reused and only its adapter is replaced; one
     * left by another screen is replaced. Dismissing clears notDialog, so the next call builds a
     * fresh dialog.
     */
    public static void show(final Context context, List<AppNotificationDomain> appNotifications){
        // The owner check compares references, so the context must be the very activity instance
        // that built the current dialog for it to be reused.
        if (notDialog == null || notDialog.getOwnerActivity() != context) {
            notDialog = new Dialog(context);
            // The context must be an Activity; any other Context type throws ClassCastException
            // here.
            notDialog.setOwnerActivity((Activity) context);
            notDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            notDialog.setContentView(R.layout.dialog_notifications);
            notDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            notDialog.setCanceledOnTouchOutside(false);
            notDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    notDialog = null;
                }
            });

            autoScrollViewPager = notDialog.findViewById(R.id.pager);
            circlePageIndicator = notDialog.findViewById(R.id.page_indicator);

            close = notDialog.findViewById(R.id.close_not_diaog);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notDialog.dismiss();
                }
            });

            createAdaptor(context,appNotifications);
        }else{
            createAdaptor(context,appNotifications);
        }
        notDialog.show();
    }

    public static void createAdaptor(Context context,List<AppNotificationDomain> appNotifications){
        NotificationAdapter notificationAdapter = new NotificationAdapter(context,appNotifications,R.layout.notification_slide_layout);

        autoScrollViewPager.setAdapter(notificationAdapter);
        autoScrollViewPager.startAutoScroll(3000);
        circlePageIndicator.setViewPager(autoScrollViewPager);
        // Each new adapter restarts auto-scrolling, and the indicator goes back to the first
        // slide.
        circlePageIndicator.setCurrentItem(0);
    }
}
