/*
 * Describes one vehicle's maintenance state: a maintained flag, a description, a time-since text,
 * an image source, and battery and range figures. Every field has a getter and a setter, but the
 * image field's pair goes by different names.
 */
package in.net.telneren.domain;

public class MaintenanceDomain {
    private boolean maintained;
    private String description;
    /**
     * Held as text, not as a number or time type, so the class does no date arithmetic on it.
     */
    private String timeSince;
    private String imageSrc;
    private int eScooterAvailableBatteryPercentage;
    private int eScooterTravelRange;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTimeSince() {
        return timeSince;
    }

    public void setTimeSince(String timeSince) {
        this.timeSince = timeSince;
    }

    public boolean isMaintained() {
        return maintained;
    }

    public void setMaintained(boolean maintained) {
        this.maintained = maintained;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    /**
     * Writes imageSrc even though the method is named setImageUrl. Read the value back with
     * getImageSrc, because there is no getImageUrl.
     */
    public void setImageUrl(String imageUrl) {
        this.imageSrc = imageUrl;
    }

    public int geteScooterAvailableBatteryPercentage() {
        return eScooterAvailableBatteryPercentage;
    }

    public void seteScooterAvailableBatteryPercentage(int eScooterAvailableBatteryPercentage) {
        this.eScooterAvailableBatteryPercentage = eScooterAvailableBatteryPercentage;
    }

    public int geteScooterTravelRange() {
        return eScooterTravelRange;
    }

    public void seteScooterTravelRange(int eScooterTravelRange) {
        this.eScooterTravelRange = eScooterTravelRange;
    }
}
