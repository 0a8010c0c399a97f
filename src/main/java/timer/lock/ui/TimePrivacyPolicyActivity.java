/*
 * Shows the privacy policy in a WebView with JavaScript enabled. It loads the online page when
 * ConnectivityChecker reports a connection, and the bundled asset copy otherwise. A non-cancelable
 * progress dialog is shown before either load, and this class dismisses it only if loadUrl throws.
 * The web view client is constructed with this activity.
 */
package timer.lock.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

public class TimePrivacyPolicyActivity extends Activity {

    ImageView backButton;
    ProgressDialog progressDialog;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        
        // Not cancelable, so Back does not dismiss the dialog while a page is loading.
        progressDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        
        backButton = (ImageView) findViewById(R.id.back_btn);
        webView = (WebView) findViewById(R.id.webView1);
        backButton.setOnClickListener(new BackClickListener(this));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PolicyWebViewClient(this, this));
        
        ConnectivityChecker connectivityChecker = ConnectivityChecker.getInstance(getApplicationContext());
        if (connectivityChecker.checkConnectivity(getApplicationContext())) {
            progressDialog.show();
            try {
                webView.loadUrl("http://policy-host.example/Privacy_Policy.html");
            } catch (Exception ex) {
                progressDialog.dismiss();
            }

        } else {
            // Offline, the bundled copy is loaded and a long toast asks the user to connect.
            progressDialog.show();
            try {
                webView.loadUrl("file:///android_asset/Privacypolicy.html");
            } catch (Exception ex) {
                progressDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Please connect to internet! ", Toast.LENGTH_LONG).show();
        } 
        
    }

}
