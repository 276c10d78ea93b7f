/*
 * A read-only view of one user subscription: its expiry as text and whether it was availed.
 */
package in.net.telneren.domain;

/**
 * The user's own subscription to a plan. Ending it is offered only while availed is false.
 */
public class UserSubscriptionDomain {
    /**
     * The expiry stays text as received, and nothing here parses it or checks its format.
     */
    private String expiryDt;
    private boolean availed;

    public String getExpiryDt() {
        return expiryDt;
    }

    public boolean isAvailed() {
        return availed;
    }
}
