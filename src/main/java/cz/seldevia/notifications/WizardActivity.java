package cz.seldevia.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

/**
 * Leads the user to the notification-access settings and returns RESULT_OK once the listener
 * service is bound.
 */
public class WizardActivity extends TtsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MyNotificationListener.isServiceBound()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void openNotificationAccess(View view) {
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }
}
