/*
 * Feeds a ViewPager a fixed set of onboarding slides, each pairing an image, a heading and a
 * description read from three parallel arrays at the same index. instantiateItem inflates a page,
 * fills it, adds it to the container and returns the page view itself as the key. isViewFromObject
 * and destroyItem both rely on that key being the view.
 */
package in.net.telneren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import in.net.telneren.activity.R;

public class SliderAdapter extends PagerAdapter {


    private int[] slideImages = {
            R.drawable.onboarding_one,
            R.drawable.onboarding_two,
            R.drawable.onboarding_three,
            R.drawable.onboarding_four
    };
    private String[] slideHeadings = {
            "Welcome to Telneren",
            "Telneren is Eco-friendly",
            "Telneren is Economical",
            "Telneren is Easy to Use"
    };
    private String[] slideDescriptions = {
            "Telneren is a brand new way to\n commute so that cities can\n smile back at us.",
            "Join the Green Movement and\n protect the beautiful planet \nwe call ‘Home’.",
            "With rides at affordable prices, you\n can always be worry-free\n about your pocket!",
            "Just locate, unlock and ride the\n Telneren bike. That’s it! We promise :-)\n #letsyaana "
    };
    private Context context;

    public SliderAdapter(Context context) {
        this.context = context;
    }

    /**
     * The count comes from the headings alone, so all three arrays must keep the same length; a
     * shorter image or description array makes instantiateItem throw
     * ArrayIndexOutOfBoundsException at the last positions.
     */
    @Override
    public int getCount() {
        return slideHeadings.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.slide_layout, container, false);

        ImageView slideImageView = view.findViewById(R.id.slideImage);
        TextView slideHeading = view.findViewById(R.id.heading);
        TextView slideDescription = view.findViewById(R.id.description);

        slideImageView.setImageResource(slideImages[position]);
        slideHeading.setText(slideHeadings[position]);
        slideDescription.setText(slideDescriptions[position]);

        // The page is inflated with attachToRoot false, and the PagerAdapter contract leaves
        // adding it to the container to instantiateItem, so this call is what puts it on screen.
        container.addView(view);
        return view;

    }

    /**
     * The cast requires the root of slide_layout to be a ConstraintLayout; any other root type
     * throws ClassCastException here.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((ConstraintLayout) object);
    }
}
