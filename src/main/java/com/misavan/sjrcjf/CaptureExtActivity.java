/*
 * Adds a manual-entry button to the inherited barcode scanning screen. Tapping it shows a short
 * toast, calls the JavaScript function nativeCallJsWithInputBikeCode with an empty string in the
 * shared web view, and closes the scanner so that page is shown again.
 */
package com.misavan.sjrcjf;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.misavan.sjrcjf.customwebview.x5webview.X5WebViewJSInterface;
import com.yzq.zxinglibrary.android.CaptureActivity;

public class CaptureExtActivity extends CaptureActivity {
    private Button button;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // This lookup runs after super.onCreate, so the button must be in the layout the parent
        // has set by then.
        button = findViewById(R.id.inputBikeCode);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(THApplication.getContext(),"输入编号",Toast.LENGTH_SHORT).show();
                // The null callback means the script's return value is ignored.
                X5WebViewJSInterface.getX5WebView().evaluateJavascript("nativeCallJsWithInputBikeCode('')",null);
                finish();
            }
        });

    }
}
