// Stand-in for the MaterialIntroView library's MaterialIntroListener (the library is not served by
// any registry).
package co.mobiwise.materialintro.animation;

public interface MaterialIntroListener {
    void onUserClicked(String materialIntroViewId);
}
