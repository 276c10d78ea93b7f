/*
 * Pairs a solution text with a list of description strings. Both can be set, and the list is
 * stored as given.
 */
package in.net.telneren.domain;

import java.util.List;

public class IssueSolutionDomain {
    private String solutionData;
    private List<String> descriptions;

    public String getSolutionData() {
        return solutionData;
    }

    public void setSolutionData(String solutionData) {
        this.solutionData = solutionData;
    }

    public List<String> getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(List<String> descriptions) {
        this.descriptions = descriptions;
    }
}
