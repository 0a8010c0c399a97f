package timer.lock.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Sends data[0] and data[1] through AppBackgroundLoader in the background. The mail service's
 * reply is kept in result; an empty or missing reply means the mail was not sent, and showResult
 * then shows the failure toast. The catch in showResult only covers toast errors.
 */
class SendMailTask extends AsyncTask<String, Void, String> {
	Activity activity;

	public SendMailTask(Activity activity) {
		this.activity = activity;
	}

	String[] result;

	protected String sendMail(String[] data) {
		AppBackgroundLoader loader = new AppBackgroundLoader();
		try {
			result = loader.sendMail(data[0], data[1]);
		} catch (Exception e) {
		}
		return null;
	}

	protected void showResult(String nothing) {
		super.onPostExecute(nothing);
		try {
			Toast.makeText(this.activity, result != null && result.length > 0 ? "Email Sent Successfully!"
					: "Failed. Check your internet Connection.", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this.activity,
					"Failed. Check your internet Connection.",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected String doInBackground(String... data) {
		return sendMail(data);
	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	@Override
	protected void onPreExecute() {
		Toast.makeText(this.activity, "Sending mail..", Toast.LENGTH_LONG)
				.show();
		super.onPreExecute();
	}
}
