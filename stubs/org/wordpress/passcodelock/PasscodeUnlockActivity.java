/*
 * Stand-in for the passcode-lock library (org.wordpress.passcodelock, not served here): asks for
 * the passcode and returns RESULT_OK only on the right one. A wrong one is refused and the screen
 * stays. Back leaves the app in the background while it is locked.
 */
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasscodeUnlockActivity extends Activity {
    private TextView mPrompt;
    private EditText mPasscode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildPasscodeView(this, "Enter your passcode"));
        mPrompt = (TextView) findViewById(android.R.id.title);
        mPasscode = (EditText) findViewById(android.R.id.edit);
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbstractAppLock appLock = AppLockManager.getInstance().getAppLock();
                if (appLock.verifyPassword(mPasscode.getText().toString())) {
                    appLock.unlocked();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mPasscode.setText("");
                    mPrompt.setText("Wrong passcode, try again");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        if (getCallingActivity() == null) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    /**
     * The passcode screen both activities show: a prompt (android.R.id.title), a numeric password
     * field (android.R.id.edit) and an OK button (android.R.id.button1).
     */
    static View buildPasscodeView(Activity activity, String prompt) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setText(prompt);
        title.setTextSize(20);
        root.addView(title);
        EditText edit = new EditText(activity);
        edit.setId(android.R.id.edit);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        root.addView(edit);
        Button ok = new Button(activity);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        root.addView(ok);
        return root;
    }
}
