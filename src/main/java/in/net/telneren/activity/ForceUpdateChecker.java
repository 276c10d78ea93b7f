/*
 * Decides whether an app update is available or forced by comparing the installed version code
 * with values from Firebase Remote Config. with(context) returns a Builder, and Builder.check
 * builds a checker and runs it at once. check reads whatever values Remote Config holds at call
 * time; it does not fetch them. If no listener is set, check returns without reporting anything.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ForceUpdateChecker {
    /**
     * These are the Remote Config parameter names that check reads.
     */
    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_URL = "force_update_store_url";
    public static final String KEY_BASE_VERSION = "force_update_base_version";

    private Context context;

    private OnUpdateNeededListener onUpdateNeededListener;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public ForceUpdateChecker(Context context, OnUpdateNeededListener onUpdateNeededListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // This is 0 when the package is not found, so any positive current version counts as
        // newer.
        final long installedVersionCode = getAppVersion(context);
        final long currentVersion = remoteConfig.getLong(KEY_CURRENT_VERSION);
        final boolean updateRequired = remoteConfig.getBoolean(KEY_UPDATE_REQUIRED);
        final String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);
        final long baseVersion = remoteConfig.getLong(KEY_BASE_VERSION);

        // Example: installed 12 and current 12 means up to date, and the listener gets an empty
        // URL with both flags false.
        if(installedVersionCode >= currentVersion) {

            if(onUpdateNeededListener != null) {
                onUpdateNeededListener.onUpdateNeeded("", false, false);
            }
            return;
        }
        if(onUpdateNeededListener != null) {
            // Trace with installed 10, current 12, base 11 and required false: 10 < 11, so the
            // update is forced. With installed 11, 11 >= 11, so the update is optional.
            if(updateRequired) {
                onUpdateNeededListener.onUpdateNeeded(updateUrl, true, true);
            } else {
                if(installedVersionCode >= baseVersion) {
                    onUpdateNeededListener.onUpdateNeeded(updateUrl, true, false);
                } else {
                    onUpdateNeededListener.onUpdateNeeded(updateUrl, true, true);
                }
            }
        }
    }

    private long getAppVersion(Context context) {
        long result = 0;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The int versionCode is widened to long so it can be compared with the long values
            // from Remote Config.
            result = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    public static class Builder {

        private Context context;
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener);
        }

        /**
         * This is the same as build() followed by check(); the checker is returned once the
         * listener has already been called.
         */
        public ForceUpdateChecker check() {
            ForceUpdateChecker forceUpdateChecker = build();
            forceUpdateChecker.check();

            return forceUpdateChecker;
        }
    }

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl, boolean updateAvailable, boolean forceUpdate);
    }

}
