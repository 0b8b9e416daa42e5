package com.misavan.sjrcjf;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the service agreement (服务协议), the first link of the privacy dialog. */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        setTitle(getDocumentTitle());
        ((TextView) findViewById(R.id.tv_title)).setText(getDocumentTitle());
        ((TextView) findViewById(R.id.tv_content)).setText(getDocumentContent());
    }

    protected int getDocumentTitle() {
        return R.string.service_agreement_title;
    }

    protected int getDocumentContent() {
        return R.string.service_agreement_content;
    }
}
