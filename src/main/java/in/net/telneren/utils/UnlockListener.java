/*
 * Callback that both unlock dialogs run when their unlock button is pressed.
 */
package in.net.telneren.utils;

public interface UnlockListener {

    public void onUnlock();
}
