/*
 * Checks a fixed set of runtime permissions once, on the first onResume, and asks only for those
 * not yet granted; with nothing missing it closes at once. The system's answer arrives in
 * onRequestPermissionsResult, where a single refusal opens a dialog that cannot be dismissed.
 * Every path through that dialog ends in finish(), so the screen never stays open after the
 * answer.
 */
package com.misavan.sjrcjf.location;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.misavan.sjrcjf.JumpPermissionManagement;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions that the bridge's checkPermissions lists; when one is refused, a dialog offers the app's
 * settings.
 */
public class CheckPermissionsActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 0;
    protected String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
    };
    /**
     * Cleared before the request because the permission prompt pauses this activity, and onResume
     * runs again when the prompt closes; without the flag the request would repeat every time.
     */
    private boolean isNeedCheck = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isNeedCheck) {
            isNeedCheck = false;
            List<String> missing = new ArrayList<>();
            for (String permission : needPermissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                finish();
            } else {
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any refusal shows the dialog, e.g. results {-1, 0, 0} for a denied first permission. An
        // empty array, as Android gives for an interrupted request, skips the loop and finishes as
        // if all were granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                showMissingPermissionDialog();
                return;
            }
        }
        finish();
    }

    private void showMissingPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("当前应用缺少必要权限，请点击\"设置\"-\"权限\"打开所需权限。")
                .setNegativeButton("取消", (dialog, which) -> finish())
                .setPositiveButton("设置", (dialog, which) -> {
                    JumpPermissionManagement.GoToSetting(this);
                    finish();
                })
                .setCancelable(false)
                .show();
    }
}
