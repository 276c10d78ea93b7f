/*
 * Shows the app's notifications as a swipeable pager with dot indicators and previous/next
 * buttons. onCreate shows the loader and asks NotificationsService for the list.
 * onNotificationsReceived stores the list and starts the first image download, and each onDownload
 * appends the finished item, rebuilds the pager over everything downloaded so far and starts the
 * next download. The shared index field marks the next item to download, so images load one after
 * another. An empty list shows the no-data view, and an error shows a toast.
 */
package in.net.telneren.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import in.net.telneren.adapter.NotificationAdapter;
import in.net.telneren.domain.AppNotificationDomain;
import in.net.telneren.services.NotificationsService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.DownloadNotificationImages;
import in.net.telneren.utils.ImageDownloadListener;
import in.net.telneren.utils.TelnerenToast;

import java.util.ArrayList;
import java.util.List;

public class NotificationsActivity extends AppCompatActivity implements NotificationsService.NotificationCallback,
        ImageDownloadListener {

    RelativeLayout back, bottomView;
    ImageView noDataScreen;
    TextView noNotifications;
    private CustomLoaderDialog loadingView;
    /**
     * Holds the full list from the service; appNotificationImageBitmaps holds only items whose
     * download has finished, in order, and is what the pager shows.
     */
    List<AppNotificationDomain> appNotificationDomains = new ArrayList<>();
    List<AppNotificationDomain> appNotificationImageBitmaps = new ArrayList<>();
    private ViewPager notificationPager;
    private LinearLayout dotLayout;
    private TextView[] mDots;
    /**
     * The number of dots to draw, kept equal to the downloaded count in onDownload.
     */
    int dotsSize;
    private Button nextButton, prevButton;
    private int mCurrentPage;
    /**
     * The position in appNotificationDomains of the next item to download, advanced each time a
     * download starts.
     */
    int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        loadingView = new CustomLoaderDialog(NotificationsActivity.this);
        notificationPager = findViewById(R.id.notification_pager);
        back = findViewById(R.id.navigation_back);
        noDataScreen = findViewById(R.id.no_data_screen);
        noNotifications = findViewById(R.id.no_notifications);
        dotLayout = findViewById(R.id.not_linearLayout);
        nextButton = findViewById(R.id.not_next);
        prevButton = findViewById(R.id.not_prev);
        bottomView = findViewById(R.id.bottom_view);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ViewPager clamps the index to its page range, so Next on the last page does not
                // move.
                notificationPager.setCurrentItem(mCurrentPage + 1);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notificationPager.setCurrentItem(mCurrentPage - 1);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        loadingView.show();
        new NotificationsService(this).getAppNotifications();
    }

    public void addDotsIndicator(int pos) {
        // Every dot is rebuilt on each page change; pos must be below dotsSize, and the length
        // check skips highlighting when there are no dots.
        mDots = new TextView[dotsSize];
        dotLayout.removeAllViews();
        for (int i = 0; i < mDots.length; i++) {
            mDots[i] = new TextView(this);
            mDots[i].setText(Html.fromHtml("&#8226;"));
            mDots[i].setTextSize(50);
            mDots[i].setTextColor(getResources().getColor(R.color.colorGrey));
            dotLayout.addView(mDots[i]);
        }
        if (mDots.length > 0) {
            mDots[pos].setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }


    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            addDotsIndicator(position);
            mCurrentPage = position;
            // Position 0 is tested first, so with a single page the button still reads NEXT. With
            // 3 pages, 0 hides Previous, 2 equals mDots.length - 1 and blanks the Next text, and 1
            // takes the middle branch.
            if (position == 0) {
                nextButton.setEnabled(true);
                prevButton.setEnabled(false);
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setText("NEXT");
            } else if (position == mDots.length - 1) {
                nextButton.setEnabled(true);
                prevButton.setEnabled(true);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setText("");
            } else {
                nextButton.setEnabled(true);
                prevButton.setEnabled(true);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setText("NEXT");
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onNotificationsReceived(List<AppNotificationDomain> appNotificationDomainList) {
        appNotificationDomains = appNotificationDomainList;
        loadingView.dismiss();
        // For a non-empty list, only item 0 downloads now and index moves to 1; the rest follow
        // from onDownload.
        if (!appNotificationDomainList.isEmpty()) {
            new DownloadNotificationImages(this, loadingView, true).execute(appNotificationDomainList.get(index));
            index = index + 1;
        } else {
            showNoData(true);
        }
    }

    public void showNoData(boolean flag) {
        if (flag) {
            noNotifications.setVisibility(View.VISIBLE);
            noDataScreen.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);

        } else {
            noNotifications.setVisibility(View.GONE);
            noDataScreen.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onNotificationError(String message) {
        loadingView.dismiss();
        showToastMessage(message);
    }

    @Override
    public void onDownload(AppNotificationDomain appNotificationDomain) {
        // Items arrive in list order, since only one download runs at a time.
        appNotificationImageBitmaps.add(appNotificationDomain);
        dotsSize = appNotificationImageBitmaps.size();
        showNoData(false);
        // A new adapter is built on every download with the grown list, so the pager, dots,
        // current page and buttons return to the first page each time.
        NotificationAdapter notificationAdapter = new NotificationAdapter(this, appNotificationImageBitmaps, R.layout.activity_notifications_slide);
        notificationPager.setAdapter(notificationAdapter);
        viewListener.onPageSelected(0);
        notificationPager.addOnPageChangeListener(viewListener);
        // Download the next notification image, one at a time
        if (index < appNotificationDomains.size()) {
            new DownloadNotificationImages(this, loadingView, false).execute(appNotificationDomains.get(index));
            index = index + 1;
        }
    }

    public void showToastMessage(String message) {
        TelnerenToast.showShort(NotificationsActivity.this, message);
    }

}
