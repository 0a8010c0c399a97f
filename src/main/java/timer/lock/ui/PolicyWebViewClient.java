package timer.lock.ui;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Dismisses the policy activity's progress dialog when a page finishes. Load errors show the
 * WebView's description as a short toast on toastActivity.
 */
class PolicyWebViewClient extends WebViewClient {
	private final Activity toastActivity;
	final TimePrivacyPolicyActivity activity;

	PolicyWebViewClient(final TimePrivacyPolicyActivity activity, Activity toastActivity) {
		this.activity = activity;
		this.toastActivity=toastActivity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		this.activity.progressDialog.dismiss();
		super.onPageFinished(view, url);
	};

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Toast.makeText(this.toastActivity, description, Toast.LENGTH_SHORT)
				.show();
	}
}
