/*
 * Carries one read-only issue description, with no setter.
 */
package in.net.telneren.domain;

public class IssueDomain {
    private String description;

    public String getDescription() {
        return description;
    }
}
