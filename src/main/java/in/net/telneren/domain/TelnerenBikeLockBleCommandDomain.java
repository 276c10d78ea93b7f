/*
 * Carries one command string that can be read but is never set here.
 */
package in.net.telneren.domain;

public class TelnerenBikeLockBleCommandDomain {
    private String commandValue;

    public String getCommandValue() {
        return commandValue;
    }
}
