/*
 * Mutes the system audio stream when the lock screen's muted flag is set, then asks it to
 * autofocus. Each step has its own catch, so a failed mute still lets autofocus run.
 */
package velrezo.applock;

import android.content.Context;
import android.media.AudioManager;

class MuteAudioRunnable implements Runnable {
	
	final TimeAppLockActivity activity;
	
	MuteAudioRunnable(TimeAppLockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			// Mutes the system stream when the "isMute" setting is on.
			if (activity.muted) {
				AudioManager audio = (AudioManager) activity
						.getSystemService(Context.AUDIO_SERVICE);
				audio.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			}
		} catch (Exception e) {
			// Ignore
		}

		try {
			activity.triggerAutoFocus();
		} catch (Exception e) {
			// Ignore
		}
	}
}
