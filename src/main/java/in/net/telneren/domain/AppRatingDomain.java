/*
 * A rating record for a user. The setters build what is sent (user, rating, feedback, rated flag
 * and request count), but only id and requestedCount can be read back. rating and requestedCount
 * are short, so values above 32767 do not fit.
 */
package in.net.telneren.domain;

public class AppRatingDomain {
    private long id;
    private long userId;
    private short requestedCount;
    private short rating;
    private boolean rated;
    private String feedback;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public short getRequestedCount() {
        return requestedCount;
    }

    public void setRequestedCount(short requestedCount) {
        this.requestedCount = requestedCount;
    }

    public void setRating(short rating) {
        this.rating = rating;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }
}
