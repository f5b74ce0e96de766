package rs.lib.android;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

/**
 * Speech input through the system recognizer activity.
 */
public class VoiceUtil {
	public static Intent createRecognizeIntent() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		return intent;
	}

	/**
	 * True when a recognition service exists and an activity takes the recognize intent.
	 */
	public static boolean isRecognitionAvailable(Context context) {
		if (!SpeechRecognizer.isRecognitionAvailable(context)) return false;
		return createRecognizeIntent().resolveActivity(context.getPackageManager()) != null;
	}
}
