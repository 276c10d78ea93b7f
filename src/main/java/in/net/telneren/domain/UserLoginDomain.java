/*
 * A read-only holder of the session token and the user. There are getters and no setters, so its
 * fields are filled from outside these methods.
 */
package in.net.telneren.domain;

/**
 * The login answer: the session token and the logged-in user.
 */
public class UserLoginDomain {
    private String token;
    private UserDomain userDomain;

    public String getToken() {
        return token;
    }

    public UserDomain getUserDomain() {
        return userDomain;
    }
}
