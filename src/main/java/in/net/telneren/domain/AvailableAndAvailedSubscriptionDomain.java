/*
 * Holds two lists of subscription records and a list of areas side by side, so one object carries
 * all three together. Each setter stores the list it is given, and each getter returns that same
 * list, so changes made through either reference show in both.
 */
package in.net.telneren.domain;

import java.util.ArrayList;

public class AvailableAndAvailedSubscriptionDomain {
    /**
     * Package-private like its two siblings, so classes in this package can read or replace the
     * lists without the accessors. Each list is null until it is set.
     */
    ArrayList<SubscriptionDomain> availableSubscripton;
    ArrayList<SubscriptionDomain> availedSubscription;
    ArrayList<AreaDomain>areas;

    public ArrayList<SubscriptionDomain> getAvailableSubscripton() {
        return availableSubscripton;
    }

    public void setAvailableSubscripton(ArrayList<SubscriptionDomain> availableSubscripton) {
        this.availableSubscripton = availableSubscripton;
    }

    public ArrayList<SubscriptionDomain> getAvailedSubscription() {
        return availedSubscription;
    }

    public void setAvailedSubscription(ArrayList<SubscriptionDomain> availedSubscription) {
        this.availedSubscription = availedSubscription;
    }

    public ArrayList<AreaDomain> getAreas() {
        return areas;
    }

    public void setAreas(ArrayList<AreaDomain> areas) {
        this.areas = areas;
    }
}
