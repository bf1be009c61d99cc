/*
 * Robolectric tests that place the widget through the shadow AppWidgetManager, click its ImageView
 * and send broadcasts, run the main looper, and then check the drawn bitmap and the camera. Bitmap
 * checks look at its size and one sampled pixel; camera checks look at the ShadowCamera's preview
 * and release state and the flash mode. Widget's static fields are cleared before each test so
 * every test starts from the same empty state.
 */
package cyralin.jp.Xled;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;

/** Places the widget on Robolectric's home screen, taps it and presses Home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.class)
public class WidgetTest {
	/**
	 * Opaque ARGB values compared against Bitmap.getPixel results: yellow for the lit image, grey
	 * for the off image.
	 */
	static final int YELLOW = 0xFFFFD600, GREY = 0xFF424242;

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Runs with HomeScreen registered, so an update sent for the provider reaches each placed
	 * widget.
	 */
	ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
	int id;

	@Before public void fresh() {
		Widget.camera = null;
		Widget.param = null;
		Widget.flag = null;
		Widget.home = null;
	}

	void place() {
		// Overwrites id, so the helpers below act on the most recently placed widget.
		id = host.createWidget(Widget.class, R.layout.main);
	}

	ImageView shown() {
		return (ImageView) host.getViewFor(id).findViewById(R.id.imageView1);
	}

	Bitmap image() {
		// Runs work posted to the main looper before the drawable is read; the cast expects a
		// BitmapDrawable.
		shadowOf(Looper.getMainLooper()).idle();
		return ((BitmapDrawable) shown().getDrawable()).getBitmap();
	}

	Bitmap tap() {
		shown().performClick();
		return image();
	}

	void send(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertImage(int color, int width, int height, Bitmap image) {
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		// Samples the top centre, for example (34, 10) on a 68 by 87 image.
		assertEquals(color, image.getPixel(width / 2, height / 8));
	}

	static void assertTorch(boolean lit, Camera camera) {
		ShadowCamera shadow = shadowOf(camera);
		assertEquals(lit, shadow.isPreviewing());
		// Lit means previewing and not released; off means released and not previewing.
		assertEquals(!lit, shadow.isReleased());
		assertEquals(lit ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF,
				camera.getParameters().getFlashMode());
	}

	@Test public void placingShowsOffAndWiresTheTap() {
		place();
		assertEquals(GREY, image().getPixel(34, 11));
		assertEquals(Boolean.FALSE, Widget.flag);
		assertTrue(shown().hasOnClickListeners());
	}

	@Test public void tapLightsTheTorchAndTheNextPutsItOut() {
		place();
		assertImage(YELLOW, 68, 87, tap());
		Camera camera = Widget.camera;
		assertTorch(true, camera);
		assertImage(GREY, 68, 87, tap());
		assertTorch(false, camera);
	}

	@Test public void anotherWidgetWhileLitKeepsTheTorchTheTapAndOneHomeReceiver() {
		place();
		tap();
		Camera camera = Widget.camera;
		// The second widget shares the lit state, so tapping it after the rebuild puts out the
		// first tap's camera.
		place();
		host.reconstructWidgetViewAsIfPhoneWasRotated(id);
		tap();
		assertTorch(false, camera);
		// Placing again must not register a second receiver for the Home broadcast.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).size());
	}

	/**
	 * Makes Camera.open throw, as when another app holds the camera.
	 */
	@Implements(Camera.class) public static class BusyCamera {
		@Implementation protected static Camera open() {
			throw new RuntimeException("busy");
		}
	}

	@Test @Config(shadows = BusyCamera.class) public void tapWithTheCameraBusyStaysOff() {
		place();
		assertEquals(GREY, tap().getPixel(34, 11));
		assertEquals(Boolean.FALSE, Widget.flag);
	}

	@Test public void homeOrLauncherReadyPutsTheTorchOut() {
		place();
		tap();
		send(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		assertImage(GREY, 68, 87, image());
		assertTorch(false, Widget.camera);
		tap();
		send("mobi.intuitit.android.hpp.ACTION_READY");
		assertImage(GREY, 68, 87, image());
		assertTorch(false, Widget.camera);
	}

	/**
	 * The default density gives 68 by 87; xhdpi gives 136 by 175.
	 */
	@Test @Config(qualifiers = "xhdpi") public void imageIsScaledToTheDensity() {
		place();
		assertImage(YELLOW, 136, 175, tap());
	}

	@Test public void broadcastBeforeAnyUpdateDoesNotThrow() {
		// Sent with no widget placed or updated.
		send("mobi.intuitit.android.hpp.ACTION_READY");
		assertEquals(Boolean.FALSE, Widget.flag);
	}
}
