/*
 * Callback receiving a notification object after its image download attempt finishes.
 */
package in.net.telneren.utils;

import in.net.telneren.domain.AppNotificationDomain;

public interface ImageDownloadListener {
    void onDownload(AppNotificationDomain appNotificationDomain);
}
