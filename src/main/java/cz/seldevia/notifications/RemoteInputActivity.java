/*
 * Gets a reply for a notification action: it rebuilds a RemoteInput from the starting intent's
 * extras, shows the title and one button per offered choice, and sends the picked or typed text
 * through the PendingIntent in those extras. initViews must run before populateFromIntent, which
 * fills the views and sets the two fields sendReply uses; with no extras both stay null.
 */
package cz.seldevia.notifications;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.RemoteInput;

import logging.Logger;

public class RemoteInputActivity extends TtsActivity {
    private PendingIntent actionIntent = null;
    private RemoteInput remoteInput = null;
    private TextView titleView = null;
    private LinearLayout choicesLayout = null;
    private EditText inputField = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        populateFromIntent(getIntent());
    }

    private void initViews() {
        setContentView(LayoutIds.activityRemoteInput);

        titleView = findViewById(ViewIds.remoteInputTitle);
        choicesLayout = findViewById(ViewIds.choicesLayout);
        inputField = findViewById(ViewIds.replyInput);
    }

    private void populateFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            actionIntent = bundle.getParcelable("actionIntent");

            // Rebuilt from separate extras, so the result key must match the one the receiving app
            // reads.
            remoteInput = new RemoteInput.Builder(bundle.getString("resultKey"))
                    .setAllowFreeFormInput(bundle.getBoolean("allowFreeFormInput"))
                    .setLabel(bundle.getCharSequence("label"))
                    .setChoices(bundle.getCharSequenceArray("choices"))
                    .build();

            titleView.setText(bundle.getString("title"));
            CharSequence[] choices = remoteInput.getChoices();
            // With no choices the row is hidden and only the text field remains.
            if (choices != null && choices.length > 0) {
                choicesLayout.setVisibility(View.VISIBLE);
                for (CharSequence choice : choices) {
                    Button button = (Button) getLayoutInflater()
                            .inflate(LayoutIds.choiceButton, choicesLayout, false);
                    button.setText(choice);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the tapped button's own text, so the listener needs no
                            // captured choice.
                            sendReply(((Button) v).getText());
                        }
                    });
                    choicesLayout.addView(button);
                }
            } else {
                choicesLayout.setVisibility(View.GONE);
            }
        }
    }

    public void onSendClick(View view) {
        sendReply(inputField.getText().toString());
    }

    /**
     * The text goes into the fill-in intent under the result key through addResultsToIntent, where
     * the receiving app reads it. On API 34 and above the options allow the PendingIntent to start
     * an activity from the background.
     */
    public void sendReply(CharSequence text) {
        Bundle bundle = new Bundle();
        bundle.putCharSequence(remoteInput.getResultKey(), text);

        Intent intent = new Intent();
        RemoteInput.addResultsToIntent(new RemoteInput[]{remoteInput}, intent, bundle);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions opts = ActivityOptions.makeBasic();
                opts.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                actionIntent.send(this, 0, intent, null, null, null, opts.toBundle());
            } else {
                actionIntent.send(this, 0, intent);
            }
            // The activity closes after sending and also after a cancelled PendingIntent, so no
            // reply is retried.
            finish();
        } catch (PendingIntent.CanceledException e) {
            Logger.log(e);
            finish();
        }
    }
}
