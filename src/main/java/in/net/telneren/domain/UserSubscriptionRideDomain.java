/*
 * Serializable holder of a subscription name and a ride count, exposed through getters only, with
 * no setters.
 */
package in.net.telneren.domain;

import java.io.Serializable;

public class UserSubscriptionRideDomain implements Serializable {

    private String subscriptionName;
    private int noOfRides;

    public String getSubscriptionName() {
        return subscriptionName;
    }


    public int getNoOfRides() {
        return noOfRides;
    }

}
