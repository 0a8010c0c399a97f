/*
 * Wraps one FingerprintManager authentication session. authenticate stores the caller's callback,
 * creates a fresh CancellationSignal and starts listening, with this object as the framework
 * callback. A successful match is forwarded to FingerprintCallback.onSuccess and a failed match to
 * onFailure; error and help events are ignored. cancel stops the session through the stored
 * signal, and reset prepares a new signal without starting authentication.
 */
package timer.lock.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback
{

	private CancellationSignal cancelSignal;

	public FingerprintCallback listener;

	private boolean cancelled;

	public FingerprintHelper(Context context)
	{

	}

	public void cancel()
	{

		// Without a signal there is nothing to stop. Clearing the signal afterwards makes a
		// repeated cancel a no-op.
		if (cancelSignal != null)
		{
			cancelled = true;
			cancelSignal.cancel();
			cancelSignal = null;
		}
	}

	public void authenticate(FingerprintManager manager,
			FingerprintManager.CryptoObject crypto, FingerprintCallback callback)
	{
		listener = callback;
		cancelSignal = new CancellationSignal();
		cancelled = false;
		// Passes no Handler, so framework callbacks arrive on the main looper.
		manager.authenticate(crypto, cancelSignal, 0 /* flags */, this, null);
	}

	public void reset()
	{
		cancelSignal = new CancellationSignal();
		cancelled = false;
	}


	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString)
	{

	}

	@Override
	public void onAuthenticationFailed()
	{
		listener.onFailure();
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
	{

	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
	{
		listener.onSuccess();
	}

	// --- callback
	public interface FingerprintCallback
	{
		void onSuccess();

		void onFailure();
	}
}
