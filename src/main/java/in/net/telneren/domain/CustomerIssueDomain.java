/*
 * An issue report built through setters, from which only the server's incident code is read back.
 * The two setters look alike: setQrCode stores the vehicle text and setQRCode stores the
 * scanned-or-typed flag, so mixing them up changes the wrong field.
 */
package in.net.telneren.domain;

/**
 * qrCode holds the vehicle number as text; isQRCode tells whether it was scanned (true) or typed.
 * code is the incident number the server answers with.
 */
public class CustomerIssueDomain {
    private long userId;
    private int issueId;
    private String message;
    private String qrCode;
    private String location;
    private boolean isQRCode;
    private String code;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setQRCode(boolean isQRCode) {
        this.isQRCode = isQRCode;
    }

    public String getCode() {
        return code;
    }
}
