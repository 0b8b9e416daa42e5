/*
 * Privacy-consent gate shown before MainActivity. On creation it reads the stored agreement flag:
 * if it is set, it goes straight to MainActivity; otherwise it shows a dialog with two clickable
 * links to the agreement screens. Agreeing stores true, dismisses the dialog and opens
 * MainActivity. Disagreeing stores false and ends the process.
 */
package com.misavan.sjrcjf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.misavan.sjrcjf.location.BaseActivity;
import com.misavan.sjrcjf.utils.AppConstant;

public class PrivacyAgreeActivity extends BaseActivity{
    /**
     * Set by showPrivacy and dismissed in onClickAgree, so onClickAgree depends on showPrivacy
     * having run first.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean hasAgree = getBooleanData(AppConstant.HAS_AGREE_PRIVACY);

        // The early return skips setContentView and the dialog when consent was already given.
        if(hasAgree){
            Intent intent = new Intent(PrivacyAgreeActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.privacy_agree);

        showPrivacy();
    }

    public void onClickAgree(View v) {
        dialog.dismiss();
        writeBooleanData(AppConstant.HAS_AGREE_PRIVACY,true);
        Intent intent = new Intent(PrivacyAgreeActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    public void onClickDisagree(View v) {
        writeBooleanData(AppConstant.HAS_AGREE_PRIVACY,false);
        // System.exit ends the whole process, so no further screen opens after the flag is
        // written.
        System.exit(0);
    }


    public void showPrivacy() {
        final View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);

        ((TextView) inflate.findViewById(R.id.tv_title)).setText("温馨提示");
        TextView tv_content = inflate.findViewById(R.id.tv_content);
        tv_content.setText("为了更好地保障您的合法权益，请您阅读并同意以下协议  服务协议 及 隐私政策");
        TextView tb_content = inflate.findViewById(R.id.tb_content);
        tb_content.setText("点击同意表示您已阅读并认可所有条款！");
        SpannableStringBuilder tvContent = new SpannableStringBuilder(tv_content.getText().toString());
        // The ranges are character offsets into the text set above. Counting from 0, the two
        // spaces sit at 25 and 26, so 27 to 31 covers the four characters of 服务协议. 34 to 38 covers
        // 隐私政策, after the space at 31, 及 at 32 and the space at 33. Changing the text means
        // recounting these offsets.
        tvContent.setSpan(new CliclSpan(PrivacyAgreeActivity.this,1), 27, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent.setSpan(new CliclSpan(PrivacyAgreeActivity.this,2), 34, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_content.setText(tvContent);
        //让ClickableSpan能够响应点击
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());

        dialog = new AlertDialog.Builder(this)
                .setView(inflate).show();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Integer arithmetic sizes the dialog from the display. On a 1080 by 2340 screen it
        // becomes 864 by 585 pixels.
        params.width = dm.widthPixels * 4 / 5;
        params.height = dm.heightPixels * 1 / 4;
        // A non-cancelable dialog ignores Back and outside taps, so the user must choose agree or
        // disagree.
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(params);
        // The transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Styled link for the dialog text. mNum 1 opens PrivacyActivity, and any other value opens
     * UserPrivacyActivity.
     */
    class CliclSpan extends ClickableSpan {
        Context mContext;
        Integer mNum;
        public CliclSpan(){

        }
        public CliclSpan(Context context,Integer num) {
            mContext = context;
            mNum = num;
        }

        @Override
        public void onClick(View widget) {
            if(mNum == 1){
                toActivity(PrivacyActivity.class);
            }else{
                toActivity(UserPrivacyActivity.class);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Colors and underlines the span so it looks like a link.
            ds.setColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            ds.setUnderlineText(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest one.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    public void toActivity(Class<?> cls){
        Intent intent = new Intent(PrivacyAgreeActivity.this,cls);
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are cleared instead of a duplicate being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
