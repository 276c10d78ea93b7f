/*
 * Carries one read-only value, the discount link, with no setter.
 */
package in.net.telneren.domain;

public class DiscountDomain {
    private String discountUrl;

    public String getDiscountUrl() {
        return discountUrl;
    }
}
