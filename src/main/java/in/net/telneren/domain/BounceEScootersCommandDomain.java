/*
 * Groups command strings, a password, and battery and range figures for one e-scooter module. Only
 * the password and the find command can be set. The on and off commands, battery and range have
 * getters only, and the find command has no getter.
 */
package in.net.telneren.domain;

public class BounceEScootersCommandDomain {
    private String moduleOnCommand;
    private String moduleOffCommand;
    private String moduleFindCommand;
    private String password;
    private int eScooterAvailableBatteryPercentage;
    private int eScooterTravelRange;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getModuleOnCommand() {
        return moduleOnCommand;
    }

    public String getModuleOffCommand() {
        return moduleOffCommand;
    }

    /**
     * Write-only from outside the class, since no method here returns this value.
     */
    public void setModuleFindCommand(String moduleFindCommand) {
        this.moduleFindCommand = moduleFindCommand;
    }

    public int geteScooterAvailableBatteryPercentage() {
        return eScooterAvailableBatteryPercentage;
    }

    public int geteScooterTravelRange() {
        return eScooterTravelRange;
    }
}
