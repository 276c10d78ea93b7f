/*
 * Carries a notification's id, target screen, redirect link and image address as read-only fields.
 * The only field that can change is the decoded Bitmap, which is null until setNotificationImage
 * attaches it, so callers must handle a notification without an image.
 */
package in.net.telneren.domain;

import android.graphics.Bitmap;

/**
 * One in-app notification as the server lists it. notificationImage is filled on the device by
 * DownloadNotificationImages from imageSrc; it is transient so Gson neither reads nor writes it.
 */
public class AppNotificationDomain {
    private int id;
    private String screen;
    private String redirectUrl;
    private String imageSrc;
    private transient Bitmap notificationImage;

    public int getId() {
        return id;
    }

    public String getScreen() {
        return screen;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public Bitmap getNotificationImage() {
        return notificationImage;
    }

    public void setNotificationImage(Bitmap notificationImage) {
        this.notificationImage = notificationImage;
    }
}
