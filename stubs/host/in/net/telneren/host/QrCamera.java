// Stand-in for the phone's camera under Robolectric: a back camera whose preview shows a QR code made
// with zxing from a given text, so the app's ZXingScannerView decodes the frame itself.
package in.net.telneren.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public final class QrCamera {

    private QrCamera() {
    }

    /** Gives the device its back camera (Robolectric's device has none until told). */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Holds a QR code of the text before the scanner: once the camera the scanner opens on its own
     * thread is in place, the preview surface comes up (Robolectric's SurfaceView never makes one)
     * and the camera delivers one frame to the preview callback the scanner registered.
     */
    public static void show(ZXingScannerView scanner, String text) {
        CameraPreview preview = settle(scanner);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        preview.showCameraPreview();
        Camera camera = cameraOf(preview);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the scanner's camera thread and the main looper until the newest camera is in place. */
    private static CameraPreview settle(ZXingScannerView scanner) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CameraHandlerThread")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(getMainLooper()).idle();
        CameraPreview preview = find(scanner);
        if (preview == null) {
            throw new IllegalStateException("the scanner's camera is not started");
        }
        return preview;
    }

    private static CameraPreview find(View view) {
        if (view instanceof CameraPreview) {
            return (CameraPreview) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CameraPreview preview = find(((ViewGroup) view).getChildAt(i));
                if (preview != null) {
                    return preview;
                }
            }
        }
        return null;
    }

    /** The camera the preview shows; the library keeps it in a private field. */
    private static Camera cameraOf(CameraPreview preview) {
        try {
            Field wrapper = CameraPreview.class.getDeclaredField("mCameraWrapper");
            wrapper.setAccessible(true);
            return ((CameraWrapper) wrapper.get(preview)).mCamera;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An NV21 preview frame: the QR code black on white in the middle, no colour. */
    private static byte[] frame(String text, int width, int height) {
        int side = Math.min(width, height) / 2;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 235);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 16;
                }
            }
        }
        return frame;
    }
}
