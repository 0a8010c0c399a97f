package timer.lock.ui;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Dismisses the policy activity's progress dialog when a page finishes. Load errors show the
 * WebView's description as a short toast on activity2.
 */
class PolicyWebViewClient extends WebViewClient {
	private final Activity activity2;
	final TimePrivacyPolicyActivity activity;

	PolicyWebViewClient(final TimePrivacyPolicyActivity activity, Activity _activity) {
		this.activity = activity;
		this.activity2=_activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		this.activity.progressDialog.dismiss();
		super.onPageFinished(view, url);
	};

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Toast.makeText(this.activity2, description, Toast.LENGTH_SHORT)
				.show();
	}
}
