/*
 * Holds three command strings and a key as a plain record. Each field has a getter and a setter
 * that store and return the value unchanged, and no validation or encoding happens here.
 */
package in.net.telneren.domain;

public class ConcoxBTCommandDomain {
    private String tokenCommand;
    private String unlockCommand;
    private String readLockStatusCommand;
    private String key;

    public String getKey() {
        return key;
    }

    /**
     * Stores the given reference as it is; null is accepted.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getTokenCommand() {
        return tokenCommand;
    }

    public void setTokenCommand(String tokenCommand) {
        this.tokenCommand = tokenCommand;
    }

    public String getUnlockCommand() {
        return unlockCommand;
    }

    public void setUnlockCommand(String unlockCommand) {
        this.unlockCommand = unlockCommand;
    }

    public String getReadLockStatusCommand() {
        return readLockStatusCommand;
    }

    public void setReadLockStatusCommand(String readLockStatusCommand) {
        this.readLockStatusCommand = readLockStatusCommand;
    }
}
