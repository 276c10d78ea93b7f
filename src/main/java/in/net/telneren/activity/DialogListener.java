/*
 * Callback that DialogBox runs on a button press, before dismissing the dialog.
 */
package in.net.telneren.activity;

public interface DialogListener {
    void OnClick();
}
