package com.misavan.sjrcjf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.misavan.sjrcjf.utils.AppConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    private static boolean agreed() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(AppConstant.HAS_AGREE_PRIVACY, false);
    }

    @Test
    public void firstStartAsksConsentThenAgreeOpensMainAndNextStartSkipsTheDialog() {
        Host.bindLinphoneService();
        PrivacyAgreeActivity activity = Robolectric.setupActivity(PrivacyAgreeActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TextView content = dialog.findViewById(R.id.tv_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals("服务协议", content.getText().subSequence(27, 31).toString());
        links[0].onClick(content);
        assertEquals(PrivacyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(content);
        assertEquals(UserPrivacyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        dialog.findViewById(R.id.btn_agree).performClick();
        assertTrue(agreed());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        PrivacyAgreeActivity again = Robolectric.setupActivity(PrivacyAgreeActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeSavesFalseAndEndsTheApp() {
        PrivacyAgreeActivity activity = Robolectric.setupActivity(PrivacyAgreeActivity.class);
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        String exit = null;
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SecurityException) exit = t.getMessage();
            }
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals("exit 0", exit);
        assertFalse(agreed());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains(AppConstant.HAS_AGREE_PRIVACY));
    }

    @Test
    public void documentPagesShowTheirText() {
        PrivacyActivity service = Robolectric.setupActivity(PrivacyActivity.class);
        assertEquals("服务协议", ((TextView) service.findViewById(R.id.tv_title)).getText().toString());
        UserPrivacyActivity privacy = Robolectric.setupActivity(UserPrivacyActivity.class);
        assertEquals("隐私政策", ((TextView) privacy.findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(((TextView) privacy.findViewById(R.id.tv_content)).getText());
    }
}
