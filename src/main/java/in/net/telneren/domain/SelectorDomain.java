/*
 * Pairs an int position, which is 0 until set, with a list of issue-solution entries; each field
 * has a plain getter and setter, and nothing is checked.
 */
package in.net.telneren.domain;

import java.util.List;

public class SelectorDomain {

    private int position;
    private List<IssueSolutionDomain> issueSolutionDomains;

    public List<IssueSolutionDomain> getIssueSolutionDomains() {
        return issueSolutionDomains;
    }

    public void setIssueSolutionDomains(List<IssueSolutionDomain> issueSolutionDomains) {
        this.issueSolutionDomains = issueSolutionDomains;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
