/*
 * Feeds a ViewPager a fixed set of looping demo videos from raw resources, one VideoView per page.
 * instantiateItem inflates a page, stores its VideoView in the videoView field and calls
 * prepareVideo. prepareVideo builds the resource URI and starts looping playback once the player
 * is ready. Because prepareVideo works on that field, calling it from outside targets the most
 * recently instantiated page, not the page at the given position.
 */
package in.net.telneren.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import in.net.telneren.activity.R;

public class VideoSlideAdapter extends PagerAdapter {

    private int[] slideVideos = {
            R.raw.membership_purchase_demo,
            R.raw.unlocking_demo,
            R.raw.locking_demo,
            R.raw.parking_demo
    };
    private VideoView videoView;
    private Context context;

    public VideoSlideAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return slideVideos.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.video_slide_layout, container, false);
        videoView = view.findViewById(R.id.video_view);
        prepareVideo(position);
        container.addView(view);
        return view;

    }

    public void prepareVideo (int positon) {

        Uri uri = Uri.parse("android.resource://" +
                context.getPackageName() +
                "/" +
                slideVideos[positon]);
        videoView.setVideoURI(uri);

        // Video loop from here
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only once preparation finishes, and looping makes the video
                // restart at its end; any exception from either call is printed and playback is
                // not retried.
                try {
                    mp.start();
                    mp.setLooping(true);
                } catch (Exception e) {
                    System.out.printf("Error playing video %s\n", e);
                }
            }
        });

    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((ConstraintLayout) object);
    }
}
