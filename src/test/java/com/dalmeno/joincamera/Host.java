/*
 * Test helpers shared by the Robolectric tests of the main composing screen and the camera screen.
 * They read the app's preferences and picture folder, send single-pointer touches to a view, and
 * drain the main looper after each touch so posted work has run before the caller asserts. They
 * also answer the latest alert dialog, write test pictures to disk, and fill shadow cameras with
 * size and flash lists. startShoot starts the camera screen and runs the surface holder callbacks
 * by hand, so the activity sees a 960x720 surface. Private fields of the activities are read by
 * reflection.
 */
package com.dalmeno.joincamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The host's part in the tests: touches, dialog answers, pictures written as a gallery or a user would. */
final class Host {
	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private Host() {
	}

	/**
	 * Tests write flags such as the introduction flag here before starting an activity, and read
	 * back the string values the activities stored.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DALMENO_JOINCAMERA", Context.MODE_PRIVATE);
	}

	/**
	 * The tests write their pictures here, and look for the files the app saves here, on the
	 * shadow external storage.
	 */
	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "JoinCamera");
	}

	/**
	 * Runs every task now queued on the main looper, so handlers and dialog work started by a
	 * touch or click have taken effect.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first child that the activity added to its DrawLayout: the DemoView that draws the icons. */
	static View demoView(Activity activity) {
		return ((ViewGroup) activity.findViewById(R.id.DrawLayout)).getChildAt(0);
	}

	/**
	 * Down time and event time are both now, and meta state is 0; the event goes through the
	 * view's normal dispatch path.
	 */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool once dispatch returns, so the view must not keep a
		// reference to it.
		event.recycle();
		idle();
	}

	/**
	 * Sends a press and a lift at the same point with no move between them; each half drains the
	 * looper.
	 */
	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Presses at the first point, moves through the others and lifts at the last. */
	static void drag(View view, float... xy) {
		// xy holds x,y pairs, so it needs at least one pair and an even length. For drag(v, 10,20,
		// 30,40, 50,60) this sends DOWN at (10,20), MOVE at (30,40) and (50,60), then UP at
		// (50,60). With a single pair it is a tap.
		touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/**
	 * Returns null when no dialog has been shown since the last ShadowAlertDialog.reset.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * which is a DialogInterface button constant; the click runs that button's listener, and the
	 * looper is then drained so its posted work finishes.
	 */
	static void answer(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Draws the view as the screen shows it, which also sets the remark line. */
	static Bitmap draw(View view) {
		// The bitmap takes the view's laid-out size, so a view that has not been laid out, with
		// zero width or height, makes createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	/**
	 * The cast to T is unchecked, so a wrong expected type surfaces as a ClassCastException where
	 * the caller assigns the result.
	 */
	static <T> T field(Object object, String name) {
		return ReflectionHelpers.getField(object, name);
	}

	/** A picture (PNG if the name says so, else JPEG) of a plain field with a filled rectangle of another colour. */
	static File picture(File file, int width, int height, int field, int shape, int left, int top, int right,
			int bottom) throws Exception {
		// The parent folder is made first so the stream can open. The quality of 95 matters only
		// for JPEG, which is lossy, so callers compare its colours with near rather than with
		// equality.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(field);
		Paint paint = new Paint();
		paint.setColor(shape);
		canvas.drawRect(left, top, right, bottom, paint);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/**
	 * Sums the absolute red, green and blue differences and ignores alpha; the colours match below
	 * 40. For example, 0xffdc1e1e against 0xffd01e28 gives 12 + 0 + 10 = 22, so they are near.
	 */
	static boolean near(int color, int expected) {
		return Math.abs(Color.red(color) - Color.red(expected)) + Math.abs(Color.green(color) - Color.green(expected))
				+ Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
	}

	/** The device's cameras: a back one, then a front one, each with these sizes and a torch. */
	static void cameras(int count) {
		// Row id holds camera id's picture sizes, then its preview sizes, so count can be at most
		// 2. The info is cleared first so a smaller count replaces an earlier set. Each camera is
		// opened once, and device(id) then returns its parameters so they can be filled.
		String[][] sizes = {{"2592x1944,2048x1536,1920x1080,800x600,640x480", "1024x768,640x480"},
				{"1280x720,1024x768,800x600,640x480,352x288,320x240", "800x600,640x480,352x288,320x240"}};
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < count; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
			Camera.open(id);
			Camera.Parameters device = device(id);
			device.set("picture-size-values", sizes[id][0]);
			device.set("preview-size-values", sizes[id][1]);
			device.set("flash-mode-values", "off,torch");
		}
	}

	/** The parameters that camera id starts with each time it is opened. */
	static Camera.Parameters device(int id) {
		// Returns null for an id with no entry. The entry is the live object, so set or remove
		// calls on it change what later opens of that id report.
		java.util.Map<Integer, Camera.Parameters> devices = ReflectionHelpers.getStaticField(ShadowCamera.class,
				"cameraParameters");
		return devices.get(id);
	}

	/** Starts the camera screen and plays the surface's part: created, then changed to the preview's size. */
	static shoot startShoot(android.content.Intent intent) {
		return startShoot(Robolectric.buildActivity(shoot.class, intent));
	}

	static shoot startShoot(ActivityController<shoot> controller) {
		// setup takes the activity through create, start and resume. The preview frame is the
		// third child of the root layout, and its SurfaceView is that frame's first child, so a
		// change to that layout breaks this lookup.
		shoot activity = controller.setup().get();
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.RelativeLayout)).getChildAt(2);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) frame.getChildAt(0)).getFakeSurfaceHolder();
		// Iterating over a copy keeps the loop valid if a callback changes the holder's callback
		// list. Each callback gets created, then changed, in that order.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 960, 720);
		}
		return activity;
	}

	/** Waits for saveBitmap's snapshot thread to finish writing. */
	static void waitForSnapshot(Activity activity) {
		// Yields while bThreadLock is true and gives up after 10 s of wall time without failing;
		// the caller's next assertion then shows whether the write finished.
		long end = System.currentTimeMillis() + 10000;
		while ((boolean) field(activity, "bThreadLock") && System.currentTimeMillis() < end)
			Thread.yield();
	}
}
