/*
 * Runnable that mutes the system sound stream unless the activity's keepSystemSound flag is set,
 * then hands control back to the activity through afterSoundMuted.
 */
package droid.applock.lockpattern;

import android.content.Context;
import android.media.AudioManager;

class AudioMuteRunnable implements Runnable {
    AudioMuteRunnable(TimeLockPatternActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (!activity.keepSystemSound)
                ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
        } catch (Exception exception) {
        }
        // Separate try block, so afterSoundMuted still runs if muting throws; exceptions from the
        // callback itself are swallowed too.
        try {
            activity.afterSoundMuted();
        } catch (Exception exception) {
        }
    }

    final TimeLockPatternActivity activity;
}
