/*
 * A write-only holder. Its setters fill a user id, a token and a device id, and no getter is
 * shown, so nothing here reads them back.
 */
package in.net.telneren.domain;

/**
 * Links the user to this device's push token.
 */
public class UserIdentityDomain {
    private long userId;
    private String fcmToken;
    private String deviceId;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
