/*
 * Shows a long-duration toast with the given text on the given activity.
 */
package velrezo.applock;

import android.app.Activity;
import android.widget.Toast;

public class ToastHelper {
	
	public static void showToast(Activity activity, String text) {
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}

}
