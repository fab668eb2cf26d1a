/*
 * Launches the platform speech recognizer and hands the top transcription to a listener. The host
 * activity calls startRecognition and must then forward its own onActivityResult calls here. Only
 * results carrying this class's request code are used.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechInput {
    private static final int SPEECH_REQUEST_CODE = 47215;
    private final Activity activity;
    private final String prompt;
    private final SpeechResultListener listener;

    public SpeechInput(Activity activity, String promptText, SpeechResultListener listener) {
        this.activity = activity;
        this.prompt = promptText;
        this.listener = listener;
    }

    public interface SpeechResultListener {
        void onResult(String result);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, other request codes and a missing data intent are ignored, and the
        // listener is not called.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            final ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The recognizer lists its candidates best first, so index 0 holds the most likely
            // text.
            listener.onResult(result.get(0));
        }
    }

    public boolean startRecognition() {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if(prompt != null)
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        try {
            activity.startActivityForResult(intent, SPEECH_REQUEST_CODE);
            return true;
        } catch (ActivityNotFoundException e) {
            // Returning false tells the caller that no installed activity handles speech
            // recognition.
            e.printStackTrace();
            return false;
        }
    }

}
