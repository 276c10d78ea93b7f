/*
 * Shows short or long toasts using the custom toast layout, and cancels the previously shown toast
 * first so only the latest message stays visible. The last toast is kept in a static field that
 * getCurrentToast() exposes.
 */
package in.net.telneren.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import in.net.telneren.activity.R;

public class TelnerenToast {

    /**
     * Shared by both show methods; it stays null until the first toast is shown.
     */
    private static Toast currentToast;

    public static void showShort(Context context, String msg){
        if (currentToast != null) {
            currentToast.cancel();
        }
        // The context must be an Activity; any other Context causes a ClassCastException here.
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.activity_custom_toast,
                (ViewGroup) activity.findViewById(R.id.root));
        TextView message = layout.findViewById(R.id.message);
        message.setText(msg);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        // Recorded after show() so that the next call, short or long, can cancel it.
        currentToast = toast;
    }

    /**
     * Identical to showShort except for the LENGTH_LONG duration.
     */
    public static void showLong(Context context, String msg) {
        if (currentToast != null) {
            currentToast.cancel();
        }
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.activity_custom_toast, (ViewGroup) activity.findViewById(R.id.root));
        TextView message = layout.findViewById(R.id.message);
        message.setText(msg);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        currentToast = toast;
    }

    public static Toast getCurrentToast() {
        return currentToast;
    }
}
