/*
 * Runs a request-and-follow-up cycle for Android runtime permissions. check_permission stores the
 * list, explanation and request code, then either reports success at once or asks the system for
 * the missing permissions. The system's answer must be passed into onRequestPermissionsResult.
 * That method matches the stored code and picks exactly one of the four callbacks, sometimes after
 * an explanation dialog whose Proceed button starts the cycle again. One instance handles one
 * request at a time, because each check_permission call replaces the stored code and list.
 */
package in.net.telneren.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for a set of runtime permissions on behalf of an activity and reports the outcome through
 * PermissionResultCallback. The activity must implement the callback and forward its
 * onRequestPermissionsResult here.
 */
public class PermissionUtils {

    private Context context;
    private Activity currentActivity;
    private PermissionResultCallback permissionResultCallback;

    private ArrayList<String> permissionList = new ArrayList<>();
    private String dialogContent = "";
    private int requestCode;

    public PermissionUtils(Context context, Activity activity) {
        this.context = context;
        this.currentActivity = activity;
        // The activity must implement PermissionResultCallback; otherwise this cast throws
        // ClassCastException during construction.
        this.permissionResultCallback = (PermissionResultCallback) activity;
    }

    /**
     * Requests the permissions of the list that are not granted yet. When all are granted already,
     * PermissionGranted is called at once. dialogContent is the explanation shown when the user
     * has denied some and the system allows asking again.
     */
    public void check_permission(ArrayList<String> permissions, String dialogContent, int requestCode) {
        // Stored so the explanation dialog's Proceed can repeat the same request with the same
        // code.
        this.permissionList = permissions;
        this.dialogContent = dialogContent;
        this.requestCode = requestCode;

        ArrayList<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions still missing are requested, so a repeat after partial success asks
            // just for the rest.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }

        if (needed.isEmpty()) {
            permissionResultCallback.PermissionGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(currentActivity, needed.toArray(new String[0]), requestCode);
        }
    }

    /**
     * Sorts the answer into granted and denied. Denied permissions the system lets the app ask for
     * again bring up the explanation first; "Cancel" there, or denials the user made permanent,
     * end in PartialPermissionGranted when anything was granted, and otherwise in PermissionDenied
     * or NeverAskAgain.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers for another request code are ignored. So is an empty result, which the system
        // gives when a request is interrupted; no callback runs in either case.
        if (requestCode != this.requestCode || grantResults.length == 0) {
            return;
        }

        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        if (denied.isEmpty()) {
            permissionResultCallback.PermissionGranted(requestCode);
            return;
        }

        boolean canAskAgain = false;
        for (String permission : denied) {
            // The system returns false here after a permanent denial, so true marks a permission
            // that may still be asked; one such permission is enough to show the explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission)) {
                canAskAgain = true;
                break;
            }
        }

        if (canAskAgain) {
            new AlertDialog.Builder(currentActivity)
                    .setMessage(dialogContent)
                    .setCancelable(false)
                    .setPositiveButton("Proceed", (dialog, which) -> check_permission(permissionList, dialogContent, requestCode))
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        // Example: a request for CAMERA and location where CAMERA is granted and
                        // location denied ends, on Cancel, in PartialPermissionGranted with
                        // [CAMERA]; with nothing granted it ends in PermissionDenied.
                        if (granted.isEmpty()) {
                            permissionResultCallback.PermissionDenied(requestCode);
                        } else {
                            permissionResultCallback.PartialPermissionGranted(requestCode, granted);
                        }
                    })
                    .show();
        } else if (granted.isEmpty()) {
            // Every denial here is permanent, so asking again would bring up no system prompt.
            permissionResultCallback.NeverAskAgain(requestCode);
        } else {
            permissionResultCallback.PartialPermissionGranted(requestCode, granted);
        }
    }

    public interface PermissionResultCallback {
        void PermissionGranted(int requestCode);

        void PartialPermissionGranted(int requestCode, ArrayList<String> grantedPermissions);

        void PermissionDenied(int requestCode);

        void NeverAskAgain(int requestCode);
    }
}
