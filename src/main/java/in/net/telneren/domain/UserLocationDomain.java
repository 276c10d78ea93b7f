package in.net.telneren.domain;

/**
 * Response type of UserClient.getUserLocation, which nothing calls, so no member is read.
 */
public class UserLocationDomain {
}
