/*
 * Holds byte identifiers for two commands, named read-state and unlock.
 */
package in.net.telneren.bluetooth;

public abstract class Command {

    public static final byte CMD_ID_READSTATE = 0x01;

    public static final byte CMD_ID_UNLOCK = 0x02;
}
