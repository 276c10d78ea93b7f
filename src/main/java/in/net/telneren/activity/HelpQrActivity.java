/*
 * Scans a vehicle QR code with the camera for HelpActivity, which starts it for a result.
 * ZXingScannerView decodes the frame and calls handleResult. handleResult returns the text in the
 * "QR_CODE" extra with RESULT_OK and closes the screen. The two flash icons swap visibility as the
 * torch is toggled. Pausing stops the camera and goes back without setting a result, so the caller
 * sees a cancelled scan.
 */
package in.net.telneren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

import in.net.telneren.utils.CustomLoaderDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class HelpQrActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView zXingScannerView;
    private static final int HELP_QR_ACTIVITY = 10;
    ZXingScannerView.ResultHandler handler;
    RelativeLayout continueBack;
    ImageView flashOn, flashOff;
    CustomLoaderDialog loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continue);
        loadingView = new CustomLoaderDialog(this);
        zXingScannerView = findViewById(R.id.continue_zxscan);
        handler = this;
        // The handler is registered before startCamera, so the first decoded frame already has a
        // receiver.
        zXingScannerView.setResultHandler(this);
        zXingScannerView.startCamera();
        flashOn = findViewById(R.id.continue_flash_on);
        flashOff = findViewById(R.id.continue_flash_off);
        continueBack = findViewById(R.id.continue_back);
        TextView qrScanText = findViewById(R.id.continue_scan_text);
        qrScanText.setText("Scan vehicle QR code");


        // Only one of the two icons is visible at a time; each tap turns the torch on or off and
        // swaps them.
        flashOn.setOnClickListener(v -> {
            zXingScannerView.setFlash(true);
            flashOff.setVisibility(View.VISIBLE);
            flashOn.setVisibility(View.INVISIBLE);
        });

        flashOff.setOnClickListener(v -> {
            zXingScannerView.setFlash(false);
            flashOff.setVisibility(View.INVISIBLE);
            flashOn.setVisibility(View.VISIBLE);
        });

        continueBack.setOnClickListener((v -> {
            onBackPressed();
        }));
    }

    /**
     * Any pause, such as the screen turning off, stops the camera and leaves the scanner. No
     * result is set, so HelpActivity keeps its field unchanged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        zXingScannerView.stopCamera();
        onBackPressed();
    }

    @Override
    public void handleResult(Result result) {
        String rawResult = result.getText();
        // for URL codes with a value, keep only the value after "="; other links are kept whole
        if(rawResult.contains("http") && rawResult.contains("=")){
            rawResult = rawResult.split("=")[1];
        }

        Intent intent = new Intent();
        intent.putExtra("QR_CODE", rawResult);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if(loadingView != null && loadingView.isShowing()){
            loadingView.dismiss();
        }
        super.onDestroy();
    }
}
