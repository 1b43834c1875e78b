/*
 * Builds the prompt from its start intent's extras: window_title, title, simple and cancel_button.
 * It reports back only through the result code. Both buttons finish the activity, so the caller
 * sees RESULT_CANCELED unless onOkClick set RESULT_OK first.
 */
package cz.seldevia.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A confirmation ("simple") or a password prompt. RESULT_OK comes back on confirmation, or only
 * when the typed password matches the stored one.
 */
public class DialogActivity extends TtsActivity {
    private boolean simple;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("window_title"));
        ((TextView) findViewById(R.id.dialog_message)).setText(intent.getStringExtra("title"));
        simple = intent.getBooleanExtra("simple", false);
        passwordInput = findViewById(R.id.password_input);
        passwordInput.setVisibility(simple ? View.GONE : View.VISIBLE);
        findViewById(R.id.cancel_button).setVisibility(intent.getBooleanExtra("cancel_button", false) ? View.VISIBLE : View.GONE);
    }

    public void onOkClick(View view) {
        String entered = passwordInput.getText().toString();
        String stored = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
        // An empty entry never matches, so with no stored password (default "") a password prompt
        // cannot succeed. In simple mode the hidden field is ignored.
        if (simple || (!entered.isEmpty() && entered.equals(stored))) {
            setResult(RESULT_OK);
        }
        finish();
    }

    public void onCancelClick(View view) {
        finish();
    }
}
