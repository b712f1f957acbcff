/*
 * Robolectric tests of the camera screen and of its round trip with the main screen. Before each
 * test two shadow cameras are set up and the save file name is stored in preferences. Each test
 * then starts the screen, plays its surface callbacks and taps icons on the drawing view. It
 * checks the camera parameters, the toasts, the saved JPEG and the stored preferences. The
 * countdown tests advance the main looper's clock to reach the exact millisecond at which the
 * picture is written.
 */
package com.dalmeno.joincamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShootTest {
	// Icons are 160 px on the 1280x720 screen; these are their centres.
	private static final int LEFT = 80, RIGHT = 1200;
	/**
	 * Left icons from the top are the camera switch, resolution, filter and light; the right icons
	 * used are back, shoot and timer.
	 */
	private static final int SWITCH_Y = 80, RESOLUTION_Y = 240, FILTER_Y = 400, LIGHT_Y = 560;
	private static final int BACK_Y = 80, SHOOT_Y = 320, TIMER_Y = 560;

	/**
	 * Every save in these tests goes to this file, because device stores its name as
	 * JOINCAMERA_FILENAME.
	 */
	private final File picture = new File(Host.folder(), "JoinCamera_shot.jpg");

	/**
	 * Runs before each test, so every test starts with fresh camera lists and the file name; tests
	 * that need other values override them afterwards.
	 */
	@Before
	public void device() {
		Host.cameras(2);
		Host.prefs().edit().putString("JOINCAMERA_FILENAME", picture.getName()).commit();
	}

	private static shoot start() {
		return Host.startShoot(new Intent());
	}

	/**
	 * Asks the camera the activity now holds for its current parameters, so the values reflect the
	 * activity's last change.
	 */
	private static Camera.Parameters parameters(shoot activity) {
		Camera camera = Host.field(activity, "camera");
		return camera.getParameters();
	}

	private static void tap(shoot activity, int x, int y) {
		Host.tap(Host.demoView(activity), x, y);
	}

	private static void assertSizes(shoot activity, String picture, String preview) {
		Camera.Parameters parameters = parameters(activity);
		assertEquals(picture, parameters.get("picture-size"));
		assertEquals(preview, parameters.get("preview-size"));
	}

	@Test
	public void sizesAreTheRankedOnesClosestToTheFramesRatio() {
		shoot activity = start();
		Camera camera = Host.field(activity, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// Of the two ranked 4:3 sizes low takes the smaller; one preview size ranks (half of the list).
		assertSizes(activity, "640x480", "1024x768");

		Host.prefs().edit().putString("JOINCAMERA_FRONTCAMERA", "true").putString("JOINCAMERA_HIGHRESOLUTION", "true")
				.commit();
		activity = start();
		// High passes over 1280x720, ranked first, for its ratio; the preview is the larger of two ranked 4:3 sizes.
		assertSizes(activity, "1024x768", "800x600");
		// Switching back to low on the front camera gives a 320x240 picture, while the preview
		// stays 800x600.
		tap(activity, LEFT, RESOLUTION_Y);
		assertSizes(activity, "320x240", "800x600");
	}

	@Test
	public void shootSavesThePictureAndCloses() {
		shoot activity = start();
		tap(activity, RIGHT, SHOOT_Y);
		Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
		// The save uses the back camera's low 640x480 size, and the two probe pixels are compared
		// with fixed colours through near.
		assertEquals(640, saved.getWidth());
		assertEquals(480, saved.getHeight());
		assertTrue(Host.near(saved.getPixel(200, 240), 0xff96141e));
		assertTrue(Host.near(saved.getPixel(500, 240), 0xffe6e6d2));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void countdownShootsAfterTwoFiveAndTenSeconds() {
		// The preference persists across the fresh activities, so each iteration's single tap
		// moves it one step, to 1, 2 and then 3, with delays of 2, 5 and 10 s.
		int[] ticks = {2, 5, 10};
		for (int i = 0; i < ticks.length; i++) {
			picture.delete();
			shoot activity = start();
			tap(activity, RIGHT, TIMER_Y);
			assertEquals(String.valueOf(i + 1), Host.prefs().getString("JOINCAMERA_TIMER", ""));
			tap(activity, RIGHT, SHOOT_Y);
			// The digit shown is timerCount / 1000.
			assertEquals(ticks[i] * 1000, (int) Host.field(activity, "timerCount"));
			// After ticks − 1 seconds the counter is at 1000. 999 ms later nothing has been
			// written, and the last millisecond writes the picture and finishes the screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ticks[i] * 1000L - 1000));
			assertEquals(1000, (int) Host.field(activity, "timerCount"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
			assertFalse(picture.exists());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			assertTrue(picture.exists());
			assertTrue(activity.isFinishing());
		}
		// A fourth tap wraps the timer to 0 and shows the no_timer toast.
		shoot activity = start();
		tap(activity, RIGHT, TIMER_Y);
		assertEquals("0", Host.prefs().getString("JOINCAMERA_TIMER", ""));
		assertEquals(activity.getString(R.string.no_timer), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void countdownGoesOnAfterThePauseOfTheScreen() {
		// Timer step 1, a 2 s delay, is stored first. The pause and resume follow the shoot tap,
		// and 2000 ms of looper time must still produce the picture.
		Host.prefs().edit().putString("JOINCAMERA_TIMER", "1").commit();
		ActivityController<shoot> controller = Robolectric.buildActivity(shoot.class);
		tap(Host.startShoot(controller), RIGHT, SHOOT_Y);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(picture.exists());
	}

	@Test
	public void aFailedSaveSaysSoAndLoadsNothing() {
		// The empty file name makes the save fail; shoot type is still reset to 0 and the screen
		// closes after the error toast.
		Host.prefs().edit().putString("JOINCAMERA_FILENAME", "").putString("JOINCAMERA_SHOOTTYPE", "101").commit();
		shoot activity = start();
		tap(activity, RIGHT, SHOOT_Y);
		assertEquals(activity.getString(R.string.error_savefile), ShadowToast.getTextOfLatestToast());
		assertEquals("0", Host.prefs().getString("JOINCAMERA_SHOOTTYPE", ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAnOpenCameraEachCameraIconClosesTheScreen() {
		// No surface yet, so no camera has been opened.
		shoot activity = Robolectric.buildActivity(shoot.class).setup().get();
		// Shoot, filter, resolution and light each need the open camera. The toasts are reset so
		// each check sees only its own toast.
		int[][] icons = {{RIGHT, SHOOT_Y}, {LEFT, FILTER_Y}, {LEFT, RESOLUTION_Y}, {LEFT, LIGHT_Y}};
		for (int[] icon : icons) {
			ShadowToast.reset();
			tap(activity, icon[0], icon[1]);
			assertEquals(activity.getString(R.string.open_camera_fail), ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void resolutionTogglesBetweenHighAndLow() {
		shoot activity = start();
		// Low is the default, 640 wide on the back camera. The first tap stores true and selects
		// an 800-wide picture, and the second goes back to 640.
		tap(activity, LEFT, RESOLUTION_Y);
		assertEquals("true", Host.prefs().getString("JOINCAMERA_HIGHRESOLUTION", ""));
		assertEquals(activity.getString(R.string.resolution_high), ShadowToast.getTextOfLatestToast());
		assertEquals(800, parameters(activity).getPictureSize().width);
		tap(activity, LEFT, RESOLUTION_Y);
		assertEquals("false", Host.prefs().getString("JOINCAMERA_HIGHRESOLUTION", ""));
		assertEquals(activity.getString(R.string.resolution_low), ShadowToast.getTextOfLatestToast());
		assertEquals(640, parameters(activity).getPictureSize().width);
	}

	@Test
	public void filterCyclesThroughEveryEffectAndWrapsToNone() {
		shoot activity = start();
		// The two arrays run in step: after tap i the effect is effects[i] and the toast is
		// toasts[i], ending back at none.
		String[] effects = {Camera.Parameters.EFFECT_AQUA, Camera.Parameters.EFFECT_BLACKBOARD,
				Camera.Parameters.EFFECT_MONO, Camera.Parameters.EFFECT_NEGATIVE, Camera.Parameters.EFFECT_POSTERIZE,
				Camera.Parameters.EFFECT_SEPIA, Camera.Parameters.EFFECT_SOLARIZE, Camera.Parameters.EFFECT_WHITEBOARD,
				Camera.Parameters.EFFECT_NONE};
		int[] toasts = {R.string.aqua, R.string.blackboard, R.string.mono, R.string.negative, R.string.posterize,
				R.string.sepia, R.string.solarize, R.string.whiteboard, R.string.no_filter};
		for (int i = 0; i < effects.length; i++) {
			tap(activity, LEFT, FILTER_Y);
			assertEquals(effects[i], parameters(activity).getColorEffect());
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void lightTurnsTheTorchOnAndOff() {
		shoot activity = start();
		tap(activity, LEFT, LIGHT_Y);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters(activity).getFlashMode());
		assertEquals(activity.getString(R.string.flash_on), ShadowToast.getTextOfLatestToast());
		tap(activity, LEFT, LIGHT_Y);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters(activity).getFlashMode());
		assertEquals(activity.getString(R.string.flash_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lightWithoutATorchOrWithoutFlashSaysItIsNotThere() {
		// device(0) is the live parameter set, so changing it before start changes what the opened
		// camera offers. The first case has a flash list without torch, and the second has no
		// flash list at all.
		Host.device(0).set("flash-mode-values", "auto,on,off");
		shoot activity = start();
		tap(activity, LEFT, LIGHT_Y);
		assertEquals(activity.getString(R.string.flash_disable), ShadowToast.getTextOfLatestToast());
		Host.device(0).remove("flash-mode-values");
		activity = start();
		// Reset, so the check sees the second screen's toast and not the first one's.
		ShadowToast.reset();
		tap(activity, LEFT, LIGHT_Y);
		assertEquals(activity.getString(R.string.flash_disable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraSwitchStoresTheChoiceAndTheMainScreenRestartsTheCameraScreen() {
		Host.prefs().edit().putString("JOINCAMERA_INTRODUCTION", "false").commit();
		// The main screen is built and paused as if the camera screen were in front of it. After
		// the switch, its resume starts the camera screen again.
		ActivityController<JoinCamera> main = Robolectric.buildActivity(JoinCamera.class).setup();
		main.pause();
		shoot activity = start();
		tap(activity, LEFT, SWITCH_Y);
		assertEquals("true", Host.prefs().getString("JOINCAMERA_FRONTCAMERA", ""));
		assertEquals(activity.getString(R.string.camera_front), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		main.resume();
		Intent restart = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(shoot.class.getName(), restart.getComponent().getClassName());
		// The restarted screen opens camera 1 and leaves JOINCAMERA_RESTARTCAMERA at "false".
		start();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals("false", Host.prefs().getString("JOINCAMERA_RESTARTCAMERA", ""));
	}

	@Test
	public void cameraSwitchWithOneCameraSaysSo() {
		// Replaces the two cameras set up before the test with a single one.
		Host.cameras(1);
		shoot activity = start();
		tap(activity, LEFT, SWITCH_Y);
		assertEquals(activity.getString(R.string.camera_one), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backByIconOrKeyClosesWithShootTypeZero() {
		// Shoot type is stored as non-zero first so its reset can be seen; both the back icon and
		// a back key press and release reset it and finish the screen.
		Host.prefs().edit().putString("JOINCAMERA_SHOOTTYPE", "101").commit();
		shoot activity = start();
		tap(activity, RIGHT, BACK_Y);
		assertEquals("0", Host.prefs().getString("JOINCAMERA_SHOOTTYPE", ""));
		assertTrue(activity.isFinishing());

		Host.prefs().edit().putString("JOINCAMERA_SHOOTTYPE", "103").commit();
		activity = start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("0", Host.prefs().getString("JOINCAMERA_SHOOTTYPE", ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void frontCameraPictureIsMirrored() {
		Host.prefs().edit().putString("JOINCAMERA_FRONTCAMERA", "true").commit();
		shoot activity = start();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		tap(activity, RIGHT, SHOOT_Y);
		Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
		// The front camera's low picture is 320 wide, so the probes of the back camera test are
		// checked at x positions measured from the right edge.
		assertTrue(Host.near(saved.getPixel(320 - 100, 120), 0xff96141e));
		assertTrue(Host.near(saved.getPixel(320 - 260, 120), 0xffe6e6d2));
	}

	@Test
	public void secondTapOnShootTakesNoSecondPicture() {
		shoot activity = start();
		View view = Host.demoView(activity);
		Host.tap(view, RIGHT, SHOOT_Y);
		// The first tap saves and finishes; the file is deleted so a second write would show up.
		assertTrue(picture.delete());
		Host.tap(view, RIGHT, SHOOT_Y);
		assertFalse(picture.exists());
	}

	/** The main screen's shoot icon on the given page, the camera screen's shoot icon, then the main screen again. */
	private static ActivityController<JoinCamera> roundTrip(int pageY) {
		// pageY picks the left icon of the foreground page (77) or the background page (232);
		// (1202, 77) is that page's right first icon, which starts the camera screen.
		Host.prefs().edit().putString("JOINCAMERA_INTRODUCTION", "false").commit();
		ActivityController<JoinCamera> main = Robolectric.buildActivity(JoinCamera.class).setup();
		View view = Host.demoView(main.get());
		Host.tap(view, 77, pageY);
		Host.tap(view, 1202, 77);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// The main screen stays paused while the camera screen runs. On resume it loads the saved
		// file and toasts its name.
		main.pause();
		shoot camera = Host.startShoot(intent);
		tap(camera, RIGHT, SHOOT_Y);
		assertTrue(camera.isFinishing());
		main.resume();
		String name = Host.prefs().getString("JOINCAMERA_FILENAME", "");
		assertTrue(new File(Host.folder(), name).exists());
		assertEquals(main.get().getString(R.string.savefile) + name, ShadowToast.getTextOfLatestToast());
		return main;
	}

	@Test
	public void foregroundFromTheCameraIsLoadedAndItsBackgroundRemoved() {
		ActivityController<JoinCamera> main = roundTrip(77);
		assertEquals(main.get().getString(R.string.removebg), Host.dialogMessage());
		Host.waitForSnapshot(main.get());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		Bitmap bitmap = Host.field(main.get(), "bitmap");
		// The loaded foreground keeps the shot's 640x480 size, and its background turns blue.
		assertEquals(640, bitmap.getWidth());
		assertEquals(Color.BLUE, bitmap.getPixel(5, 5));
		assertEquals(Color.BLUE, bitmap.getPixel(500, 240));
		assertTrue(Host.near(bitmap.getPixel(200, 240), 0xff96141e));
		assertEquals("0", Host.prefs().getString("JOINCAMERA_SHOOTTYPE", ""));
	}

	@Test
	public void backgroundFromTheCameraIsLoadedOnce() {
		ActivityController<JoinCamera> main = roundTrip(232);
		Bitmap background = Host.field(main.get(), "BGBitmap");
		assertTrue(Host.near(background.getPixel(500, 240), 0xffe6e6d2));
		// A second pause and resume shows no toast, so the shot is loaded only once, and shoot
		// type stays at 0.
		main.pause();
		ShadowToast.reset();
		main.resume();
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("0", Host.prefs().getString("JOINCAMERA_SHOOTTYPE", ""));
	}
}
