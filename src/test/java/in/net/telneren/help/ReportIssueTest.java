/*
 * Robolectric tests of HelpActivity and HelpQrActivity. The issue list, support number and care
 * hours come from the stub server. A report needs a description or, for some issues, a vehicle
 * code, and the sent ticket is checked on the server. The support button dials only with
 * telephony, call permission and care open, and otherwise shows a toast or the hours. The scanner,
 * driven through QrCamera, returns the scanned vehicle code to the report, keeping only the part
 * after "=" when the code is a link.
 */
package in.net.telneren.help;

import static in.net.telneren.help.Device.dialogMessage;
import static in.net.telneren.help.Device.idle;
import static in.net.telneren.help.Device.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import in.net.telneren.Backend;
import in.net.telneren.activity.HelpActivity;
import in.net.telneren.activity.HelpQrActivity;
import in.net.telneren.activity.R;
import in.net.telneren.host.QrCamera;
import in.net.telneren.server.StubServer;

/** J44 report an issue and call support, J45 scan the vehicle's QR code for the report. */
@RunWith(RobolectricTestRunner.class)
public class ReportIssueTest {

    private StubServer server;
    /**
     * Set by openHelp. A test that reopens the screen replaces it, and issues and field then read
     * the new one.
     */
    private HelpActivity help;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
    }

    private void openHelp() {
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The spinner gets its adapter only once the issues have loaded, so nothing touches it
        // before then.
        Backend.waitFor(() -> issues().getAdapter() != null);
    }

    private Spinner issues() {
        return help.findViewById(R.id.help_issues);
    }

    private EditText field(int id) {
        return help.findViewById(id);
    }

    private void submit() {
        help.findViewById(R.id.help_submit).performClick();
    }

    @Test
    public void anIssueIsReportedAndItsTicketCodeShown() {
        openHelp();
        assertEquals(4, issues().getCount());
        // The list has four issues. Position 3 is sent as issueId 4 in the ticket, and the success
        // dialog quotes the incident code the stub assigned.
        assertEquals("Payment issue", issues().getItemAtPosition(3));
        assertEquals("18004190123", ((TextView) help.findViewById(R.id.reach_us_at)).getText().toString());

        issues().setSelection(3);
        idle();
        field(R.id.help_description).setText("Charged twice for one ride");
        submit();
        Backend.waitFor(() -> dialogMessage() != null);
        assertEquals("Issue has been recorded with incident [INC00001].", dialogMessage());
        JsonObject ticket = server.help.tickets.get(0);
        assertEquals(4, ticket.get("issueId").getAsInt());
        assertEquals(1, ticket.get("userId").getAsLong());
        assertEquals("Charged twice for one ride", ticket.get("message").getAsString());

        // Confirming the success dialog finishes the help screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void eachIssueAsksForWhatItNeedsAndTheLockIssuesOfferTips() {
        openHelp();
        // Submitting with nothing filled in puts the error on the description and sends nothing.
        submit();
        assertEquals("Please describe the issue", field(R.id.help_description).getError().toString());

        // Choosing position 2 (sent as issueId 3) pops up a tips dialog with three entries. After
        // it closes, this issue asks for a vehicle code instead of a description, and no ticket
        // goes out while the code is empty.
        issues().setSelection(2);
        idle();
        Dialog tips = ShadowDialog.getLatestDialog();
        RecyclerView tipList = tips.findViewById(R.id.selectorRecyclerView);
        assertEquals(3, tipList.getAdapter().getItemCount());
        tips.findViewById(R.id.close).performClick();
        assertFalse(tips.isShowing());

        submit();
        assertEquals("Vehicle number is required", field(R.id.help_qrcode).getError().toString());
        assertTrue(server.help.tickets.isEmpty());

        // A typed code is sent with isQRCode false, which separates it from a scanned one.
        field(R.id.help_qrcode).setText("1001");
        submit();
        Backend.waitFor(() -> dialogMessage() != null);
        JsonObject ticket = server.help.tickets.get(0);
        assertEquals(3, ticket.get("issueId").getAsInt());
        assertEquals("1001", ticket.get("qrCode").getAsString());
        assertFalse(ticket.get("isQRCode").getAsBoolean());
    }

    @Test
    public void supportIsDialledWhileCareIsOpenOtherwiseItsHoursAreShown() {
        openHelp();
        // Without the telephony feature the app shows a toast instead of starting a call.
        help.findViewById(R.id.reach_us).performClick();
        assertEquals("No dialer found", toast());

        // With telephony and CALL_PHONE granted, the tap starts ACTION_CALL straight to the
        // support number.
        shadowOf(help.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(help.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        help.findViewById(R.id.reach_us).performClick();
        Intent call = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:18004190123", call.getDataString());

        // Opening and closing at the same hour: closed all day.
        server.help.customerCare.addProperty("opensAtHour", 6);
        server.help.customerCare.addProperty("closesAtHour", 6);
        openHelp();
        help.findViewById(R.id.reach_us).performClick();
        assertEquals("Customer care is available from 6:00 to 6:00", dialogMessage());
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void theScannedVehicleCodeIsHandedBackToTheReport() {
        // QrCamera is installed and camera permission granted before the scanner screen is built.
        QrCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openHelp();
        help.findViewById(R.id.radioQRCode).performClick();
        // The radio button starts the scanner for a result. The scanner's result code and intent
        // are fed back to help by hand, because Robolectric does not deliver activity results
        // itself.
        Intent scan = shadowOf(help).getNextStartedActivity();
        HelpQrActivity scanner = Robolectric.buildActivity(HelpQrActivity.class, scan).setup().get();
        // A code that is a link keeps only the value after its "=".
        QrCamera.show(scanner.findViewById(R.id.continue_zxscan), "https://bikeshare.example/qr?code=TEL1001");
        assertTrue(scanner.isFinishing());
        ShadowActivity result = shadowOf(scanner);
        shadowOf(help).receiveResult(scan, result.getResultCode(), result.getResultIntent());
        assertEquals("TEL1001", field(R.id.help_qrcode).getText().toString());

        // Position 1 also shows a tips dialog, which is dismissed before submitting; the scanned
        // code goes out with isQRCode true.
        issues().setSelection(1);
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        submit();
        Backend.waitFor(() -> !server.help.tickets.isEmpty());
        assertEquals("TEL1001", server.help.tickets.get(0).get("qrCode").getAsString());
        assertTrue(server.help.tickets.get(0).get("isQRCode").getAsBoolean());
    }

    @Test
    public void aLinkWithoutAValueIsHandedBackWhole() {
        QrCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The scanner is opened on its own, with no caller. A link with no "=" is returned
        // unchanged under the QR_CODE extra.
        HelpQrActivity scanner = Robolectric.buildActivity(HelpQrActivity.class).setup().get();
        QrCamera.show(scanner.findViewById(R.id.continue_zxscan), "https://bikeshare.example/qr/TEL1001");
        assertTrue(scanner.isFinishing());
        assertEquals("https://bikeshare.example/qr/TEL1001", shadowOf(scanner).getResultIntent().getStringExtra("QR_CODE"));
    }
}
