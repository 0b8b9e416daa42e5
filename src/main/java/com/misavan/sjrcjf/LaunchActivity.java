/*
 * Splash screen that sets up the status bar, shows the launch layout, then at once opens
 * MainActivity and finishes itself.
 */
package com.misavan.sjrcjf;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.sjrcjf.utils.StatusBarUtil;

import java.util.Timer;

public class LaunchActivity extends AppCompatActivity {
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtil.setStatusBar(this,false);

        setContentView(R.layout.activity_launch);
        timer = new Timer();
        toMainActivity();
    }

    private void toMainActivity() {
        Intent it =new Intent(LaunchActivity.this, MainActivity.class);
        startActivity(it);
        // Finishing here takes the splash screen off the back stack, so Back from MainActivity
        // does not return to it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer created in onCreate.
        timer.cancel();
    }
}
