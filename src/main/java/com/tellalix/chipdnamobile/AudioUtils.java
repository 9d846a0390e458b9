/*
 * Plays the short tones that tell the cardholder a contactless read succeeded or failed, on the
 * phone's speaker. ChipDnaStandardDevice hands it the application context when it is created.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

class AudioUtils {

    enum CardEaseMobileTones {
        ContactlessSuccess,
        ContactlessError
    }

    private static final int TONE_DURATION_MS = 200;

    private static Context context;

    private AudioUtils() {
    }

    static synchronized void setContext(Context appContext) {
        context = appContext;
    }

    /**
     * True when there is a context and the notification stream is audible (ringer in normal mode,
     * volume above zero).
     */
    static synchronized boolean isAudioAvailable() {
        if (context == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null
                && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0;
    }

    static void playTone(CardEaseMobileTones tone) {
        final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        generator.startTone(tone == CardEaseMobileTones.ContactlessSuccess
                ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, TONE_DURATION_MS);
        // The generator holds a native player, released once the tone has finished.
        new Thread(() -> {
            try {
                Thread.sleep(TONE_DURATION_MS * 2L);
            } catch (InterruptedException ignored) {
            }
            generator.release();
        }).start();
    }
}
