// Stand-in for the phone's gallery under Robolectric: answers the app's request to pick an image
// (ACTION_GET_CONTENT) through Robolectric's activity results, with a content Uri holding a small PNG.
package in.net.telneren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class Gallery {

    private Gallery() {
    }

    /**
     * The user picks the image NAME (e.g. "front.png") in the gallery the activity, or one of its
     * fragments, has just opened for a result.
     */
    public static void pick(Activity activity, String name) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (request == null || !Intent.ACTION_GET_CONTENT.equals(request.getAction())) {
            throw new IllegalStateException("no image was asked for");
        }
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        // Whatever the name, the Uri always serves the same 32 by 20 all-black PNG, where a real
        // gallery returns the content of the picture that was picked.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static byte[] png() {
        BufferedImage image = new BufferedImage(32, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
