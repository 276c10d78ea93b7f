/*
 * Holds six command strings for one lock as a plain record, and each field has a matching getter
 * and setter that store and return the value unchanged. The class imposes no order on the commands
 * and does no formatting. Any sequencing among the unlock, status and reset strings therefore
 * lives outside this class.
 */
package in.net.telneren.domain;

public class OmniBTCommandDomain {
    private String unlockCommand;
    /**
     * Together with lockResponseCommand, one of two response strings stored beside the outgoing
     * commands; the class treats all six fields alike.
     */
    private String openResponseCommand;
    private String lockResponseCommand;
    private String resetOpenCommand;
    private String unlockKeyCommand;
    private String readLockStatusCommand;

    public String getUnlockCommand() {
        return unlockCommand;
    }

    public void setUnlockCommand(String unlockCommand) {
        this.unlockCommand = unlockCommand;
    }

    public String getOpenResponseCommand() {
        return openResponseCommand;
    }

    public void setOpenResponseCommand(String openResponseCommand) {
        this.openResponseCommand = openResponseCommand;
    }

    public String getUnlockKeyCommand() {
        return unlockKeyCommand;
    }

    public void setUnlockKeyCommand(String unlockKeyCommand) {
        this.unlockKeyCommand = unlockKeyCommand;
    }

    public String getLockResponseCommand() {
        return lockResponseCommand;
    }

    public void setLockResponseCommand(String lockResponseCommand) {
        this.lockResponseCommand = lockResponseCommand;
    }

    public String getReadLockStatusCommand() {
        return readLockStatusCommand;
    }

    public void setReadLockStatusCommand(String readLockStatusCommand) {
        this.readLockStatusCommand = readLockStatusCommand;
    }

    public String getResetOpenCommand() {
        return resetOpenCommand;
    }

    public void setResetOpenCommand(String resetOpenCommand) {
        this.resetOpenCommand = resetOpenCommand;
    }
}
