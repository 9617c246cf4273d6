package ak.im.ui.activity;

import ak.im.utils.GardeRexUtils;

import android.content.Intent;
import android.os.Bundle;

import com.view.qrscan.ScanCamera;

/**
 * Reads a QR code with the camera. From the main screen ("scan_from_main_activity") the code is
 * recognised as one in a chat image is; for any other purpose it names the server to choose, which
 * the server choice screen looks up.
 */
public class QRCodeScanActivity extends SwipeBackActivity implements ScanCamera.Listener {
    private String purpose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_qrcode_scan);
        purpose = getIntent().getStringExtra("purpose");
        findViewById(app.im.R.id.tv_title_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScanCamera.open(this, this);
    }

    @Override
    protected void onPause() {
        ScanCamera.close(this);
        super.onPause();
    }

    @Override
    public void onCodeRead(String text) {
        if ("scan_from_main_activity".equals(purpose)) {
            GardeRexUtils.recogniseQRCode(text, getIBaseActivity(), this);
            return;
        }
        startActivity(new Intent(this, ChooseEnterpriseActivity.class).putExtra("purpose", purpose).putExtra("ak-data", text));
        finish();
    }
}
