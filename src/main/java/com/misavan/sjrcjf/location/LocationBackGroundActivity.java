/*
 * Turns patrol tracking on or off from the intent's command extra. It records the U_TRACK flag
 * and, on start, a fresh PATROL_START_TIME, then starts or stops HeartBeatService. Unless told to
 * finish, it then shows a single-text screen of the stored patrol state.
 */
package com.misavan.sjrcjf.location;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.misavan.sjrcjf.service.HeartBeatService;
import com.misavan.sjrcjf.utils.Utils;

/**
 * Starts (command "start") or stops (command "stop") the patrol's HeartBeatService, and shows the patrol state;
 * "offlineRemind" adds a reminder about being offline. With extra finish "true" it closes after acting.
 */
public class LocationBackGroundActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String command = intent.getStringExtra("command");
        Intent service = new Intent(this, HeartBeatService.class);
        // Any other command, or none, leaves the flag and the service as they are, so
        // offlineRemind only shows the screen and its dialog.
        if ("start".equals(command)) {
            writeBooleanData("U_TRACK", true);
            writeStringData("PATROL_START_TIME", Utils.formatUTC(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            startService(service);
        } else if ("stop".equals(command)) {
            writeBooleanData("U_TRACK", false);
            stopService(service);
        }
        // Checked after the command, so a caller can start or stop tracking without any screen
        // appearing.
        if ("true".equals(intent.getStringExtra("finish"))) {
            finish();
            return;
        }
        setTitle("巡查定位");
        TextView state = new TextView(this);
        state.setPadding(48, 48, 48, 48);
        // Zero means no report time was stored yet, and the line then stays blank instead of
        // showing the epoch.
        long updateTime = getLongData("UPDATE_TIME");
        state.setText("巡查状态：" + (getBooleanData("U_TRACK") ? "巡查中" : "未开始")
                + "\n开始时间：" + getStringData("PATROL_START_TIME")
                + "\n最后上报：" + (updateTime == 0 ? "" : Utils.formatUTC(updateTime, "yyyy-MM-dd HH:mm:ss")));
        setContentView(state);
        if ("offlineRemind".equals(command)) {
            new AlertDialog.Builder(this)
                    .setTitle("离线提醒")
                    .setMessage("您当前处于离线状态，巡查位置无法上报，请检查网络并保持定位开启。")
                    .setPositiveButton("确定", null)
                    .show();
        }
    }
}
