package com.misavan.sjrcjf;

/** Shows the privacy policy (隐私政策), the second link of the privacy dialog. */
public class UserPrivacyActivity extends PrivacyActivity {

    @Override
    protected int getDocumentTitle() {
        return R.string.privacy_policy_title;
    }

    @Override
    protected int getDocumentContent() {
        return R.string.privacy_policy_content;
    }
}
