/*
 * Stand-in for the zxing scanner's CaptureActivity (not served on Maven Central): a plain screen in place of the
 * camera scanner, showing the app's layout activity_capture. A scan result comes back to the caller under
 * Constant.CODED_CONTENT.
 */
package com.yzq.zxinglibrary.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.sjrcjf.R;

public class CaptureActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No camera or result here, unlike the real scanner.
        setContentView(R.layout.activity_capture);
    }
}
