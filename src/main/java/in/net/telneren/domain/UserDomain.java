/*
 * An account snapshot for one user: identity and contact fields, current vehicle details, balances
 * and boolean account flags. The registration fields can be set and read, and the rest are
 * read-only, so a change to them comes only with a new copy of the object.
 */
package in.net.telneren.domain;

/**
 * The user's profile and account state. totalDistance is in metres. Only the registration fields
 * have setters; everything else comes from the server.
 */
public class UserDomain {
    private long userId;
    private String displayName;
    private String email;
    private String mobileNo;
    private String password;
    private String dateOfBirth;
    private String city;
    private String gender;
    /**
     * qrCode, vehicleNumber and mac are separate fields, so each one is read on its own.
     */
    private String qrCode;
    private String vehicleNumber;
    private String mac;
    private long companyId;
    /**
     * balanceAmount and promoBalance are kept apart, and neither getter adds in the other.
     */
    private double balanceAmount;
    private double promoBalance;
    /**
     * A float in metres, so 2500.0 means 2.5 km.
     */
    private float totalDistance;
    /**
     * The boolean flags have is-getters, and none of them has a setter.
     */
    private boolean rideExists;
    private boolean member;
    private boolean verificationRequired;
    private boolean securityDepositRequired;

    public long getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getCity() {
        return city;
    }

    public String getGender() {
        return gender;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getMac() {
        return mac;
    }

    public long getCompanyId() {
        return companyId;
    }

    public double getBalanceAmount() {
        return balanceAmount;
    }

    public double getPromoBalance() {
        return promoBalance;
    }

    public float getTotalDistance() {
        return totalDistance;
    }

    public boolean isRideExists() {
        return rideExists;
    }

    public boolean isMember() {
        return member;
    }

    public boolean isVerificationRequired() {
        return verificationRequired;
    }

    public boolean isSecurityDepositRequired() {
        return securityDepositRequired;
    }
}
