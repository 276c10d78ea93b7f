/*
 * Robolectric tests of the promotion selfie. CameraActivity is opened with a promotionEventId, as
 * the selfie notification does; the photo is taken and sent, and the stub server records it. On
 * success the screen finishes and starts PromotionEventsFeedbackActivity, whose web view loads
 * that promotion's feedback URL. A second selfie for the same promotion is refused with a toast
 * and the screen stays open.
 */
package in.net.telneren.help;

import static in.net.telneren.help.Device.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.net.telneren.Backend;
import in.net.telneren.activity.CameraActivity;
import in.net.telneren.activity.PromotionEventsFeedbackActivity;
import in.net.telneren.activity.R;
import in.net.telneren.server.StubServer;

/** J48 the promotion selfie: taken, uploaded for its promotion, then the promotion's feedback page. */
@RunWith(RobolectricTestRunner.class)
public class PromotionSelfieTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
        // Camera permission is granted before any screen opens, since every test takes a photo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Opens the selfie screen as the selfie notification does, takes the photo and sends it. */
    private CameraActivity takeSelfie(int promotionEventId) {
        // capture comes first, then capture_done, which sends the photo the first click took.
        Intent selfie = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("promotionEventId", promotionEventId);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, selfie).setup().get();
        camera.findViewById(R.id.capture).performClick();
        camera.findViewById(R.id.capture_done).performClick();
        return camera;
    }

    @Test
    public void theSelfieIsUploadedAndTheFeedbackPageShown() {
        CameraActivity camera = takeSelfie(12);
        // Finishing is the sign the upload went through. The stub stores the body with the user id
        // and the promotion id, which is sent as appNotificationId.
        Backend.waitFor(camera::isFinishing);
        JsonObject selfie = server.help.selfies.get(0);
        assertEquals(1, selfie.get("userId").getAsLong());
        assertEquals(12, selfie.get("appNotificationId").getAsInt());

        // The feedback intent carries the same id, 12, which ends up in the URL path.
        Intent feedback = shadowOf(camera).getNextStartedActivity();
        PromotionEventsFeedbackActivity page = Robolectric.buildActivity(PromotionEventsFeedbackActivity.class, feedback).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        assertEquals("https://bikeshare.example/promotion-events/12/feedback/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aSecondSelfieForThePromotionIsRefusedOnScreen() {
        CameraActivity first = takeSelfie(12);
        Backend.waitFor(first::isFinishing);
        // This drains the first screen's started intent, so it is not mistaken for one started by
        // the second screen.
        shadowOf(first).getNextStartedActivity();
        CameraActivity again = takeSelfie(12);
        // The stub refuses a second upload for promotion 12. The screen must stay open, start
        // nothing and hide its loading view.
        Backend.waitFor(() -> toast() != null);
        assertEquals("Selfie already submitted", toast());
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.loadingView.isShowing());
    }

    // A proxy's HTML page in place of the error JSON shows the generic error.
    @Test
    public void gatewayPageShowsTheGenericError() {
        // Only this one POST path is answered with an HTML page; the upload's failure must show
        // the generic error toast.
        Backend.gatewayPage("POST", "/telneren/promotion-events");
        takeSelfie(12);
        Backend.waitFor(() -> "Internal server error".equals(toast()));
    }
}
