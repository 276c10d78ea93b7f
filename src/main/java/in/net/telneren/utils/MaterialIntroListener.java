package in.net.telneren.utils;

/**
 * This interface method is for tracking when the user clicks
 * on one of the {@link MaterialIntroView}.
 */
public interface MaterialIntroListener {
    void onUserClicked(String materialIntroViewId);
}
