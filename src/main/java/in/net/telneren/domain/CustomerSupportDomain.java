/*
 * Bundles a list of issues, a mobile number, a dialog flag and a message into one record. All four
 * fields have a getter and a setter.
 */
package in.net.telneren.domain;

import java.util.List;

public class CustomerSupportDomain {
    private List<IssueDomain> issueDomains;
    private String mobileNo;
    /**
     * A primitive, so it reads false until setShowDialog runs.
     */
    private boolean showDialog;
    private String message;
    public List<IssueDomain> getIssueDomains() {
        return issueDomains;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getIssueDomains.
     */
    public void setIssueDomains(List<IssueDomain> issueDomains) {
        this.issueDomains = issueDomains;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
