/*
 * Walks the app's chain of screens in Robolectric and saves a PNG of each one. It starts from the
 * launcher activity that the package manager resolves for the app's own package. For each screen
 * it builds the activity, captures its decor view, idles the main looper four seconds and then
 * follows the next intent the activity started. The walk ends when a screen starts nothing, and
 * after ten screens at most.
 */
package timer.lock.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric: the manifest's MAIN/LAUNCHER activity, then every activity it
 * starts in turn, writing a PNG of each screen to target/screens/. Run with
 * {@code mvn test -Dtest=AppLauncher}; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Only the first resolved activity is used; if nothing resolves, get(0) throws.
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0);
		intent.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
		File dir = new File("target/screens");
		dir.mkdirs();
		// The cap of ten steps ends a chain of screens that keep starting one another.
		for (int step = 1; intent != null && step <= 10; step++) {
			// The screen class is loaded from the intent's component name; asSubclass throws if
			// that class is not an Activity.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			capture(activity, new File(dir, step + "-" + screen.getSimpleName() + ".png"));
			// Advancing four seconds lets delayed startActivity calls run before the next started
			// intent is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			intent = shadowOf(activity).getNextStartedActivity();
			System.out.println("AppLauncher: " + screen.getSimpleName() + " -> "
					+ (intent == null ? "stays" : intent.getComponent().getClassName()));
		}
	}

	private static void capture(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A window that was never laid out has zero width, and createBitmap rejects a zero size.
		// So a fixed 480x800 measure and layout is applied first.
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("AppLauncher: wrote " + file);
	}
}
