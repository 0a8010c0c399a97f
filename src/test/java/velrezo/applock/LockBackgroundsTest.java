/*
 * Robolectric tests cover the lock-screen background flow: picking a bundled image, downloading
 * one listed by the app-data server, offline listing, and cropping a gallery image. Before each
 * test, two bundled assets are copied under new names into a temp folder that server.AppDataServer
 * serves on a free local port. The http.proxyHost and http.proxyPort properties send the app's
 * plain-HTTP requests, whatever host they name, to that server. await bridges background work and
 * the main looper, and the tests mostly judge results by lock_bg.jpg in the files dir and the
 * activity result codes.
 */
package velrezo.applock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import model.BackgroundItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import timer.lock.ui.R;
import timer.lock.ui.TimeCropBgActivity;

/** Issue 12: lock-screen backgrounds, bundled, downloaded from the app-data service, cropped from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class LockBackgroundsTest {

	/**
	 * Gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer appData;
	File images;

	@Before
	public void startServer() throws Exception {
		// The server sees forest.jpg and sea.png. The remote test expects a URL ending in
		// forest.png to deliver exactly forest.jpg's bytes.
		images = tmp.newFolder("images");
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		Files.copy(assets.open("bg/wallpaper1.jpg"), new File(images, "forest.jpg").toPath());
		Files.copy(assets.open("bg/wallpaper1.png"), new File(images, "sea.png").toPath());
		// Port 0 lets the system choose a free port, which is read back below for the proxy
		// setting.
		appData = server.AppDataServer.start(0, images, tmp.newFile("outbox.txt"));
		// HttpURLConnection reads these properties for http URLs, so requests to
		// apps.appdata-service.example reach the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + appData.getAddress().getPort());
	}

	@After
	public void stopServer() {
		// The properties are cleared so that no later test in the same JVM sends requests to a
		// stopped server. stop(0) does not wait for open exchanges.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		appData.stop(0);
	}

	/**
	 * Checks the condition up to 500 times, 20 ms apart (about 10 seconds), idling the main looper
	 * before each check. The last idle runs anything posted after the condition turned true. It
	 * never fails by itself; the caller's asserts catch a timeout.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lockScreenPicksABundledBackground() throws Exception {
		TimeAppLockActivity lock = Robolectric.buildActivity(TimeAppLockActivity.class).setup().get();
		// The info button opens the background list for a result with request code 999.
		lock.findViewById(R.id.infoView).performClick();
		IntentForResult picker = shadowOf(lock).getNextStartedActivityForResult();
		assertEquals(999, picker.requestCode);

		// Started with the lock screen's intent, the list hides its gallery button.
		TimeBackGroundsActivity backgrounds = Robolectric.buildActivity(TimeBackGroundsActivity.class, picker.intent).setup().get();
		assertEquals(View.GONE, backgrounds.findViewById(R.id.pick_image_btn).getVisibility());
		GridView grid = backgrounds.findViewById(R.id.backgroundGrid);
		// Item 0 is the first bundled image, addressed as an asset URL.
		assertEquals("file:///android_asset/bg/wallpaper1.jpg", ((BackgroundItem) grid.getAdapter().getItem(0)).path);
		// The arguments are a null view, position 0 and id 0.
		grid.performItemClick(null, 0, 0);
		await(backgrounds::isFinishing);
		// Choosing an item writes files/lock_bg.jpg and then finishes; the decoded file must be
		// 160 high.
		assertEquals(160, BitmapFactory.decodeFile(backgrounds.getFilesDir() + "/lock_bg.jpg").getHeight());
		assertEquals(Activity.RESULT_OK, shadowOf(backgrounds).getResultCode());

		// Back on the lock screen the new background is loaded.
		ImageView lockBackground = lock.findViewById(R.id.lockBackground);
		// Before the result arrives, the lock background is not yet a Glide drawable.
		assertFalse(lockBackground.getDrawable() instanceof GlideBitmapDrawable);
		// Delivering RESULT_OK for the picker's intent makes the lock screen reload its
		// background. Glide loads off the main thread, hence the await.
		shadowOf(lock).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		await(() -> lockBackground.getDrawable() instanceof GlideBitmapDrawable);
		assertTrue(lockBackground.getDrawable() instanceof GlideBitmapDrawable);
	}

	@Test
	public void remoteBackgroundIsDownloadedThenApplied() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Pre-saving sea.png in files/BackGround makes it count as already downloaded, so the
		// server's copy is left out of the list.
		File saved = new File(app.getFilesDir(), "BackGround/sea.png");
		saved.getParentFile().mkdirs();
		Files.copy(new File(images, "sea.png").toPath(), saved.toPath());
		TimeBackGroundsActivity backgrounds = Robolectric.buildActivity(TimeBackGroundsActivity.class).setup().get();
		GridView grid = backgrounds.findViewById(R.id.backgroundGrid);
		// Waits for the server's list to extend the two bundled items and the saved one.
		await(() -> grid.getAdapter().getCount() > 3);
		// Two bundled, the one already saved, then only the server's image not yet saved.
		assertEquals(4, grid.getAdapter().getCount());
		// Position 3 follows the two bundled items (0, 1) and the saved sea.png (2).
		BackgroundItem remote = (BackgroundItem) grid.getAdapter().getItem(3);
		assertFalse(remote.isLocal);
		assertEquals("http://apps.appdata-service.example/admin/apps/timer.lock.private/Background/forest.png", remote.path);
		assertEquals("http://apps.appdata-service.example/admin/apps/timer.lock.private/Thumb/forest.png", remote.thumbnail);

		// The first click on a remote item only downloads it. The item turns local, its path
		// becomes the saved file, and the list stays open.
		grid.performItemClick(null, 3, 3);
		await(() -> remote.isLocal);
		File downloaded = new File(app.getFilesDir(), "BackGround/forest.png");
		assertEquals(downloaded.getPath(), remote.path);
		assertArrayEquals(Files.readAllBytes(new File(images, "forest.jpg").toPath()), Files.readAllBytes(downloaded.toPath()));
		assertFalse(backgrounds.isFinishing());

		// A second click on the now-local item applies it and finishes the list.
		grid.performItemClick(null, 3, 3);
		await(backgrounds::isFinishing);
		assertTrue(new File(app.getFilesDir(), "lock_bg.jpg").length() > 0);
	}

	@Test
	public void offlineListShowsTheBundledOnesAndSaysSo() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network means the list is built offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		TimeBackGroundsActivity backgrounds = Robolectric.buildActivity(TimeBackGroundsActivity.class).setup().get();
		// There is no condition to wait on, so a fixed 500 ms lets any background check finish
		// before the main looper is idled.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, backgrounds.findViewById(R.id.no_internet_banner).getVisibility());
		// Only the two bundled images appear; the temp server is never reached.
		assertEquals(2, ((GridView) backgrounds.findViewById(R.id.backgroundGrid)).getAdapter().getCount());
	}

	@Test
	public void galleryImageIsCroppedAndSaved() throws Exception {
		TimeBackGroundsActivity backgrounds = Robolectric.buildActivity(TimeBackGroundsActivity.class).setup().get();
		// Without the lock screen's intent the gallery button is used, and it starts an
		// ACTION_PICK.
		backgrounds.findViewById(R.id.pick_image_btn).performClick();
		IntentForResult pick = shadowOf(backgrounds).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked file URI is handed on to the crop screen as a plain path in the "path" extra.
		shadowOf(backgrounds).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(images, "sea.png"))));
		IntentForResult crop = shadowOf(backgrounds).getNextStartedActivityForResult();
		assertEquals(new File(images, "sea.png").getPath(), crop.intent.getStringExtra("path"));

		File saved = new File(backgrounds.getFilesDir(), "lock_bg.jpg");
		// Backing out of the crop screen must return RESULT_CANCELED and leave no lock_bg.jpg.
		TimeCropBgActivity cancelled = Robolectric.buildActivity(TimeCropBgActivity.class, crop.intent).setup().get();
		cancelled.findViewById(R.id.btn_crop_back).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertFalse(saved.exists());

		// A second crop screen is built from the same intent. The crop view is added to
		// cropContainer asynchronously, so confirm is only clicked once a child exists.
		TimeCropBgActivity cropper = Robolectric.buildActivity(TimeCropBgActivity.class, crop.intent).setup().get();
		await(() -> ((ViewGroup) cropper.findViewById(R.id.cropContainer)).getChildCount() > 0);
		cropper.findViewById(R.id.btn_confirm).performClick();
		await(cropper::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// The 90x160 image is cut to the 5:8 crop box.
		Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
		// A 5:8 box at the full width of 90 is 90 × 8 / 5 = 144 high, which fits within 160. The
		// width is kept and the height is cut.
		assertEquals(90, bitmap.getWidth());
		assertEquals(144, bitmap.getHeight());
		// Passing the crop's OK back (with no data) finishes the background list as well.
		shadowOf(backgrounds).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertTrue(backgrounds.isFinishing());
	}
}
