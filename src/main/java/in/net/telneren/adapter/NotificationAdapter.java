/*
 * Supplies ViewPager pages for notification banners, one page per notification, each inflated from
 * a layout id chosen by the caller and showing that notification's bitmap. Tapping a banner goes
 * through openActivity, which maps the notification's screen key to an activity launch or a
 * browser view. The constructor casts the context to Activity to get its inflater, so the context
 * must be an Activity.
 */
package in.net.telneren.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import in.net.telneren.activity.CameraActivity;
import in.net.telneren.activity.DiscountActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.UnlockActivity;
import in.net.telneren.domain.AppNotificationDomain;

import java.util.List;

public class NotificationAdapter extends PagerAdapter {

    private Context context;
    private List<AppNotificationDomain> appNotificationDomains;
    /**
     * Overwritten by every instantiateItem call, so it only refers to the image of the most
     * recently created page; click handling does not rely on it.
     */
    private ImageView notificationImage;
    LayoutInflater layoutInflater;
    int notificationLayoutId;

    public NotificationAdapter(Context context, List<AppNotificationDomain> appNotificationDomains, int notificationLayoutId) {
        this.context = context;
        this.appNotificationDomains = appNotificationDomains;
        this.notificationLayoutId = notificationLayoutId;
        layoutInflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public int getCount() {
        return appNotificationDomains.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key object, so an identity
        // comparison is enough here.
        return view == object;
    }


    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = layoutInflater.inflate(notificationLayoutId, container, false);
        notificationImage = view.findViewById(R.id.notification_images);
        view.setTag(position);
        container.addView(view);
        notificationImage.setImageBitmap(appNotificationDomains.get(position).getNotificationImage());
        notificationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when the page was created and reads the list at tap
                // time; if the list has shrunk below that position, this throws
                // IndexOutOfBoundsException.
                openActivity(appNotificationDomains.get(position).getScreen(), appNotificationDomains.get(position).getId(), appNotificationDomains.get(position).getRedirectUrl());
            }
        });
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view that instantiateItem added, which is the same object it returned as the
        // key.
        container.removeView((View) object);
    }

    /**
     * The known keys are membership, unlock, selfie, promotion and redirect; selfie also passes
     * the notification id as promotionEventId, and redirect opens redirectUrl with ACTION_VIEW.
     * Any other key does nothing, while a null key throws NullPointerException from the string
     * switch.
     */
    public void openActivity(String screen, int id, String redirectUrl) {
        switch (screen) {
            case "membership":
                Intent intent = new Intent(context, SubscriptionActivity.class);
                context.startActivity(intent);
                break;

            case "unlock":
                Intent unlockIntent = new Intent(context, UnlockActivity.class);
                context.startActivity(unlockIntent);
                break;

            case "selfie":
                Intent selfieIntent = new Intent(context, CameraActivity.class);
                selfieIntent.putExtra("promotionEventId", id);
                context.startActivity(selfieIntent);
                break;

            case "promotion":
                Intent promotionIntent = new Intent(context, DiscountActivity.class);
                context.startActivity(promotionIntent);
                break;

            case "redirect":
                Intent redirectIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                context.startActivity(redirectIntent);
                break;
        }
    }
}
