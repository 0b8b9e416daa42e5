package com.misavan.sjrcjf;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Waits for an NFC tag and returns its id in hex (extra "nfcId") to MainActivity, which hands it to the page.
 */
public class NfcActivity extends AppCompatActivity {
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        hint.setGravity(Gravity.CENTER);
        hint.setText("请将NFC标签靠近手机背面");
        setContentView(hint);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        readTag(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, flags), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readTag(intent);
    }

    private void readTag(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        StringBuilder id = new StringBuilder();
        for (byte b : tag.getId()) {
            id.append(String.format("%02X", b));
        }
        setResult(RESULT_OK, new Intent().putExtra("nfcId", id.toString()));
        finish();
    }
}
