/*
 * Stand-in for the passcode-lock library (org.wordpress.passcodelock, not served here): takes a
 * new passcode twice and sets it when both entries match, returning RESULT_OK; an empty entry or
 * two different ones are refused and asked for again.
 */
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PasscodeManagePasswordActivity extends Activity {
    private TextView mPrompt;
    private EditText mPasscode;
    private String mFirstEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(PasscodeUnlockActivity.buildPasscodeView(this, "Enter a new passcode"));
        mPrompt = (TextView) findViewById(android.R.id.title);
        mPasscode = (EditText) findViewById(android.R.id.edit);
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEntered(mPasscode.getText().toString());
            }
        });
    }

    private void onEntered(String entry) {
        mPasscode.setText("");
        if (TextUtils.isEmpty(entry)) {
            mPrompt.setText("Enter a new passcode");
        } else if (mFirstEntry == null) {
            mFirstEntry = entry;
            mPrompt.setText("Enter the passcode again");
        } else if (mFirstEntry.equals(entry)) {
            AppLockManager.getInstance().getAppLock().setPassword(entry);
            setResult(RESULT_OK);
            finish();
        } else {
            mFirstEntry = null;
            mPrompt.setText("The passcodes differ; enter a new passcode");
        }
    }
}
