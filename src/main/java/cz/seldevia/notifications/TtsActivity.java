package cz.seldevia.notifications;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: applies the saved locale, owns the text-to-speech engine and hides
 * or shows the system bars.
 */
public class TtsActivity extends AppCompatActivity {
    protected TextToSpeech tts;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    /**
     * Creates the engine; onTtsReady runs once it has initialised successfully.
     */
    protected void initTts() {
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                onTtsReady();
            }
        });
    }

    protected void onTtsReady() {
    }

    public TextToSpeech getTts() {
        return tts;
    }

    protected void applyFullScreen(boolean fullScreen) {
        int flags = fullScreen
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_VISIBLE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    protected void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }
}
