/*
 * Robolectric tests of the main composing screen. They drive it only through taps at icon centres
 * on its drawing view, dialog answers and gallery results played back by the test. A typical path
 * loads a foreground, optionally removes its background, picks a colour or photo background,
 * composes the two, and then edits, saves, shares or browses the result. Private bitmaps and the
 * stage are checked by reflection, and the remark text is read after drawing the view. The helpers
 * encode fixed icon sequences, so the order of their taps matters.
 */
package com.dalmeno.joincamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class JoinCameraTest {
	// On the 1280x720 screen with its 100 px banner the icons are 155 px; these are their centres.
	private static final int LEFT = 77, RIGHT = 1202, Y0 = 77, Y1 = 232, Y2 = 387, Y3 = 542;
	/**
	 * RED is the rectangle colour of the test photos; JPEG shifts it slightly, so it is checked
	 * with Host.near.
	 */
	private static final int WHITE = Color.WHITE, RED = 0xffdc1e1e;

	/**
	 * Set by start, or by a test that builds the activity itself; view is the drawing view that
	 * receives every tap.
	 */
	private JoinCamera activity;
	private View view;

	/**
	 * The flag is stored as false before the build, so the activity opens at stage 0 with no
	 * introduction dialog; the introduction tests build the activity themselves instead.
	 */
	private void start() {
		Host.prefs().edit().putString("JOINCAMERA_INTRODUCTION", "false").commit();
		activity = Robolectric.buildActivity(JoinCamera.class).setup().get();
		view = Host.demoView(activity);
	}

	private void tap(int x, int y) {
		Host.tap(view, x, y);
	}

	/**
	 * Reading the text without drawing first could return the remark of an earlier stage.
	 */
	private String remark() {
		Host.draw(view);
		return ((TextView) activity.findViewById(R.id.textView_remark)).getText().toString();
	}

	/**
	 * Returns null when that bitmap is not loaded, as after a confirmed delete.
	 */
	private Bitmap bitmap(String name) {
		return Host.field(activity, name);
	}

	/** The gallery's part: answers the ACTION_PICK that the choose icon started with the picture's Uri. */
	private void pick(File picture) {
		// The caller has already chosen the page whose right second icon opens the gallery. That
		// tap must start a pick for an image type.
		tap(RIGHT, Y1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The result carries a file Uri, so the app reads the picture straight from the test
		// folder.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	/** 485x310, half the picture area: white with a red rectangle at (160,100)-(320,210). */
	private static File photo(String name) throws Exception {
		return Host.picture(new File(Host.folder(), name), 485, 310, WHITE, RED, 160, 100, 320, 210);
	}

	/**
	 * The left first icon opens the foreground page, and the remove-background question appears
	 * once the pick is handled. The answer waits until the snapshot thread clears bThreadLock, so
	 * later bitmap checks do not run alongside that write.
	 */
	private void foreground(File picture, boolean removeBackground) {
		tap(LEFT, Y0);
		pick(picture);
		assertEquals(activity.getString(R.string.removebg), Host.dialogMessage());
		Host.waitForSnapshot(activity);
		Host.answer(removeBackground ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}

	/**
	 * The left second icon opens the background page and the right third icon shows the swatches;
	 * the third tap picks the swatch at (x, y). colourBackgroundsHaveTheirColours lists the swatch
	 * positions.
	 */
	private void colourBackground(int x, int y) {
		tap(LEFT, Y1);
		tap(RIGHT, Y2);
		tap(x, y);
	}

	/**
	 * Lays a background-removed foreground over the swatch at (309,154), which is rgb(204,0,51).
	 * The left third icon then composes them into joinBitmap.
	 */
	private void composite() throws Exception {
		foreground(photo("fg.jpg"), true);
		colourBackground(309, 154);
		tap(LEFT, Y2);
	}

	@Test
	public void introductionHasSevenPagesAndIsShownOnce() {
		activity = Robolectric.buildActivity(JoinCamera.class).setup().get();
		view = Host.demoView(activity);
		// Without the stored flag the introduction dialog appears, and page 1 is already the
		// remark behind it.
		assertEquals(activity.getString(R.string.showIntro), Host.dialogMessage());
		assertEquals("Introduction 1 / 7", remark());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(6, (int) Host.field(activity, "stage"));
		// (1208, 585) is the next button, so six taps go from page 1 to page 7; (1066, 585) goes
		// back one page.
		for (int i = 0; i < 6; i++)
			tap(1208, 585);
		assertEquals("Introduction 7 / 7", remark());
		tap(1066, 585);
		assertEquals("Introduction 6 / 7", remark());
		tap(1208, 585);
		tap(1208, 585);
		// Next on the last page ends the introduction at stage 0, stores the flag as false and
		// shows the intro_msg toast.
		assertEquals(activity.getString(R.string.stage0), remark());
		assertEquals("false", Host.prefs().getString("JOINCAMERA_INTRODUCTION", ""));
		assertEquals(activity.getString(R.string.intro_msg), ShadowToast.getTextOfLatestToast());

		// Reset clears the recorded dialogs, so the null check proves the second activity opened
		// none now that the flag is false.
		ShadowAlertDialog.reset();
		activity = Robolectric.buildActivity(JoinCamera.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, (int) Host.field(activity, "stage"));
	}

	@Test
	public void skipOrCancelEndsTheIntroduction() {
		activity = Robolectric.buildActivity(JoinCamera.class).setup().get();
		view = Host.demoView(activity);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		// (924, 585) is skip; it ends the introduction from page 1 and stores the flag just as
		// finishing does.
		tap(924, 585);
		assertEquals(0, (int) Host.field(activity, "stage"));
		assertEquals("false", Host.prefs().getString("JOINCAMERA_INTRODUCTION", ""));

		// Setting the flag back to true brings the dialog again, and a negative answer must store
		// false too.
		Host.prefs().edit().putString("JOINCAMERA_INTRODUCTION", "true").commit();
		activity = Robolectric.buildActivity(JoinCamera.class).setup().get();
		Host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, (int) Host.field(activity, "stage"));
		assertEquals("false", Host.prefs().getString("JOINCAMERA_INTRODUCTION", ""));
	}

	@Test
	public void foregroundFromTheGalleryHasItsBackgroundRemoved() throws Exception {
		start();
		foreground(photo("fg.jpg"), true);
		Bitmap bitmap = bitmap("bitmap");
		assertEquals(485, bitmap.getWidth());
		// The removed field becomes exactly Color.BLUE, both at the corner and beside the
		// rectangle, while the rectangle stays near red after JPEG.
		assertEquals(Color.BLUE, bitmap.getPixel(5, 5));
		assertEquals(Color.BLUE, bitmap.getPixel(400, 150));
		assertTrue(Host.near(bitmap.getPixel(240, 155), RED));
		// Loading and removing the background leave exactly one snapshot in edit_file.
		assertEquals(1, new File(Host.folder(), "edit_file").list().length);
		assertEquals(activity.getString(R.string.stage3), remark());
	}

	@Test
	public void deleteForegroundAndBackgroundAfterConfirming() throws Exception {
		start();
		foreground(photo("fg.jpg"), false);
		// The right fourth icon asks deleteBitmap before deleting; the negative answer must leave
		// the bitmap in place.
		tap(LEFT, Y3);
		tap(RIGHT, Y3);
		assertEquals(activity.getString(R.string.deleteBitmap), Host.dialogMessage());
		Host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(bitmap("bitmap") != null);
		tap(RIGHT, Y3);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(bitmap("bitmap"));
		assertEquals(activity.getString(R.string.stage0), remark());

		// With the foreground gone, the same icon on the background page asks deleteBGBitmap
		// instead.
		colourBackground(309, 154);
		tap(RIGHT, Y3);
		assertEquals(activity.getString(R.string.deleteBGBitmap), Host.dialogMessage());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(bitmap("BGBitmap"));
	}

	@Test
	public void eraserErasesAlongTheDragAndASecondTapMakesItSmaller() throws Exception {
		start();
		foreground(photo("fg.jpg"), false);
		tap(RIGHT, Y0);
		// The pixels before the drag are the baseline for the check that nothing was blended.
		int[] before = pixels(bitmap("bitmap"));
		// The picture area starts at x 155; the foreground is half its size.
		Host.drag(view, 155 + 100, 100, 155 + 300, 100);
		Bitmap bitmap = bitmap("bitmap");
		// Every pixel is key-coloured or as it was: no blended rim around the erased discs.
		int[] after = pixels(bitmap);
		for (int i = 0; i < after.length; i++)
			assertTrue(after[i] == Color.BLUE || after[i] == before[i]);
		// Screen (255,100) is area (100,100), which is bitmap (50,50) at half size; the end
		// (455,100) is (150,50). Blue 30 px below the start shows the first disc reaches at least
		// that far.
		assertEquals(Color.BLUE, bitmap.getPixel(50, 50));
		assertEquals(Color.BLUE, bitmap.getPixel(150, 50));
		assertEquals(Color.BLUE, bitmap.getPixel(50, 50 + 30));
		assertFalse(Host.near(bitmap.getPixel(50, 50), Color.GRAY));

		// The second tap on the eraser icon makes the disc smaller. The drag at screen y 400 is
		// bitmap y 200, and white 25 px below it shows the smaller disc stops short of that.
		Host.waitForSnapshot(activity);
		tap(RIGHT, Y0);
		Host.drag(view, 155 + 100, 400, 155 + 300, 400);
		bitmap = bitmap("bitmap");
		assertEquals(Color.BLUE, bitmap.getPixel(50, 200));
		assertTrue(Host.near(bitmap.getPixel(50, 200 + 25), WHITE));
	}

	@Test
	public void magicWandErasesTheTouchedColour() throws Exception {
		start();
		foreground(photo("fg.jpg"), false);
		// The right second icon is the magic wand. Screen (255,310) is bitmap (50,155), in the
		// white field, so the connected white is erased and the red rectangle stays.
		tap(RIGHT, Y1);
		tap(155 + 100, 310);
		Bitmap bitmap = bitmap("bitmap");
		assertEquals(Color.BLUE, bitmap.getPixel(50, 155));
		assertEquals(Color.BLUE, bitmap.getPixel(400, 20));
		assertTrue(Host.near(bitmap.getPixel(240, 155), RED));
	}

	@Test
	public void undoRingKeepsThreeSteps() throws Exception {
		start();
		foreground(photo("fg.jpg"), true);
		// Three erasing drags run at bitmap rows 50, 150 and 250, from x 250 to 300 ((655 − 155) /
		// 2 = 250); each starts only after the previous snapshot has been written.
		tap(RIGHT, Y0);
		for (int i = 0; i < 3; i++) {
			Host.waitForSnapshot(activity);
			Host.drag(view, 155 + 500, 100 + 200 * i, 155 + 600, 100 + 200 * i);
		}
		Host.waitForSnapshot(activity);
		// Four undo taps, one more than the three steps kept, are made on the right third icon.
		for (int i = 0; i < 4; i++)
			tap(RIGHT, Y2);
		assertEquals(activity.getString(R.string.stage3ind2), remark());
		// Three undos reach the picture after the background removal; the photo before it is gone.
		Bitmap bitmap = bitmap("bitmap");
		assertEquals(Color.BLUE, bitmap.getPixel(5, 5));
		assertTrue(Host.near(bitmap.getPixel(240, 155), RED));
	}

	@Test
	public void zoomCyclesAndTheZoomedPictureDragsAndErases() throws Exception {
		start();
		foreground(photo("fg.jpg"), false);
		// The right fourth icon is zoom; its first tap gives the stage3ind3 remark.
		tap(RIGHT, Y3);
		assertEquals(activity.getString(R.string.stage3ind3), remark());
		// 2x: drag the picture by (100, 60) on screen, which moves it by (50, 30) in picture-area units.
		Host.drag(view, 640, 310, 740, 370);
		tap(RIGHT, Y0);
		tap(400, 200);
		Bitmap bitmap = bitmap("bitmap");
		// Screen (400, 200) is picture-area (122 + 77 + 115, 100 + 125) = (314, 225) under the moved 2x zoom.
		assertEquals(Color.BLUE, bitmap.getPixel(157, 112));
		assertTrue(Host.near(bitmap.getPixel(122, 100), WHITE));

		// After the eraser, zoom is chosen again; the next taps step zoomLevel to 2 and then 3,
		// and one more turns bZoom off.
		tap(RIGHT, Y3);
		int[] levels = {2, 3};
		for (int level : levels) {
			tap(RIGHT, Y3);
			assertEquals(level, (int) Host.field(activity, "zoomLevel"));
		}
		tap(RIGHT, Y3);
		assertFalse((boolean) Host.field(activity, "bZoom"));
	}

	@Test
	public void backgroundFromTheGalleryIsCroppedToThePictureArea() throws Exception {
		start();
		tap(LEFT, Y1);
		// An 800x300 background is wider than the 970:620 picture area. The height is kept, and
		// the width becomes 470, about 300 × 970 / 620.
		pick(Host.picture(new File(Host.folder(), "bg.jpg"), 800, 300, Color.GREEN, RED, 0, 0, 10, 10));
		assertEquals(activity.getString(R.string.resizebg), Host.dialogMessage());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		Bitmap background = bitmap("BGBitmap");
		assertEquals(470, background.getWidth());
		assertEquals(300, background.getHeight());
		assertEquals(activity.getString(R.string.stage1_2), remark());
	}

	@Test
	public void cropOfATallBackgroundTakesRowsOffTopAndBottom() throws Exception {
		start();
		tap(LEFT, Y1);
		// A square background is taller than the area ratio. The width is kept, and the height
		// becomes 256, about 400 × 620 / 970 = 255.7.
		pick(Host.picture(new File(Host.folder(), "bg.jpg"), 400, 400, Color.GREEN, RED, 0, 0, 10, 10));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		Bitmap background = bitmap("BGBitmap");
		assertEquals(400, background.getWidth());
		assertEquals(256, background.getHeight());
	}

	@Test
	public void colourBackgroundsHaveTheirColours() {
		start();
		// Each row gives a swatch's screen x, its screen y and its expected colour. Every colour
		// background fills the 970-wide picture area.
		int[][] swatches = {{309, 387, Color.WHITE}, {542, 387, Color.BLACK}, {309, 154, Color.rgb(204, 0, 51)},
				{542, 154, Color.rgb(51, 153, 0)}, {774, 154, Color.rgb(86, 140, 255)}};
		for (int[] swatch : swatches) {
			colourBackground(swatch[0], swatch[1]);
			Bitmap background = bitmap("BGBitmap");
			assertEquals(970, background.getWidth());
			assertTrue(Host.near(background.getPixel(400, 300), swatch[2]));
		}
	}

	@Test
	public void compositeLaysTheForegroundOverTheBackground() throws Exception {
		start();
		composite();
		Bitmap join = bitmap("joinBitmap");
		// The composite is 970 wide like the picture area. Its centre (480,310) falls in the
		// doubled foreground rectangle, and the right edge shows the swatch colour.
		assertEquals(970, join.getWidth());
		assertTrue(Host.near(join.getPixel(20, 20), Color.rgb(204, 0, 51)));
		assertTrue(Host.near(join.getPixel(480, 310), RED));
		assertTrue(Host.near(join.getPixel(900, 310), Color.rgb(204, 0, 51)));
		assertEquals(activity.getString(R.string.stage2_2), remark());
	}

	@Test
	public void compositeEditMovesResizesMirrorsAndRotates() throws Exception {
		start();
		// PNG keeps the colours exact. The black swatch at (542,387) makes the rectangle easy to
		// tell from the background.
		foreground(photo("fg.png"), true);
		colourBackground(542, 387);
		tap(LEFT, Y2);
		tap(RIGHT, Y2);
		// The foreground fills the picture area; its rectangle is at (320,200)-(640,420) of the composite.
		tap(RIGHT, Y0);
		// The drag moves the foreground by (97, 62) on screen, which is the same in composite
		// units. The rectangle moves to (417,262)-(737,482), so (400,240) is black and (700,450)
		// is red.
		Host.drag(view, 640, 310, 737, 372);
		Bitmap join = bitmap("joinBitmap");
		assertTrue(Host.near(join.getPixel(400, 240), Color.BLACK));
		assertTrue(Host.near(join.getPixel(700, 450), RED));

		tap(RIGHT, Y1);
		// From the bottom right, (868, 553) from the moved top left, to (434, 276): half size.
		Host.drag(view, 1120, 615, 686, 338);
		join = bitmap("joinBitmap");
		// The rectangle is at (97 + 160, 62 + 100)-(97 + 320, 62 + 210).
		assertTrue(Host.near(join.getPixel(300, 200), RED));
		assertTrue(Host.near(join.getPixel(600, 400), Color.BLACK));

		tap(RIGHT, Y2);
		join = bitmap("joinBitmap");
		// Mirrored within its 485 px width: the rectangle is at (97 + 165, ...)-(97 + 325, ...).
		assertTrue(Host.near(join.getPixel(97 + 322, 200), RED));
		assertTrue(Host.near(join.getPixel(97 + 162, 200), Color.BLACK));

		tap(RIGHT, Y3);
		// A quarter turn about the foreground's centre (155 + 97 + 242, 62 + 155) turns the wide
		// rectangle upright.
		Host.drag(view, 494 + 100, 217, 494, 217 + 100);
		join = bitmap("joinBitmap");
		// After the turn the rectangle is about 110 wide and 160 tall. So 70 px above the centre
		// lies inside it, while 70 px to the left lies outside.
		assertTrue(Host.near(join.getPixel(97 + 242, 62 + 155 - 70), RED));
		assertTrue(Host.near(join.getPixel(97 + 242 - 70, 62 + 155), Color.BLACK));

		// 30 degrees more: every pixel is the red or the black background, none blended with the key colour.
		Host.drag(view, 494 + 100, 217, 494 + 87, 217 + 50);
		for (int pixel : pixels(bitmap("joinBitmap")))
			assertTrue(Host.near(pixel, RED) || Host.near(pixel, Color.BLACK));
	}

	/**
	 * The copy is row-major with a stride equal to the width, so index y × width + x holds
	 * getPixel(x, y).
	 */
	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/**
	 * Registered under MediaStore.AUTHORITY, so the app's media insert reaches it. It keeps the
	 * last inserted values and returns the given Uri with "1" appended; every other call returns
	 * null or 0.
	 */
	public static class MediaProvider extends ContentProvider {
		ContentValues inserted;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void saveWritesTheCompositeAndRegistersItThenRestarts() throws Exception {
		MediaProvider media = new MediaProvider();
		// The provider is registered before start so the insert made when saving reaches it.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		start();
		composite();
		// The right first icon on the composite page saves; joinFile holds the name of the written
		// file.
		tap(RIGHT, Y0);
		String name = Host.field(activity, "joinFile");
		File saved = new File(Host.folder(), name);
		assertEquals(970, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertEquals(activity.getString(R.string.savefile) + name, ShadowToast.getTextOfLatestToast());
		// The DATA column must hold the canonical path of the saved file.
		assertEquals(saved.getCanonicalPath(), media.inserted.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(activity.getString(R.string.restartConfirm), Host.dialogMessage());
		// Confirming the restart clears both bitmaps and returns to stage 0.
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(bitmap("bitmap"));
		assertNull(bitmap("BGBitmap"));
		assertEquals(activity.getString(R.string.stage0), remark());
	}

	@Test
	public void shareSendsTheCompositeThroughAChooser() throws Exception {
		start();
		composite();
		// The right second icon shares. The composite is written as JoinCamera_share.jpg and sent
		// as a file Uri inside the chooser's ACTION_SEND.
		tap(RIGHT, Y1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(Host.folder(), "JoinCamera_share.jpg");
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(970, BitmapFactory.decodeFile(shared.getPath()).getWidth());
	}

	@Test
	public void browseSavesAndOpensThePictureBrowserAtTheFirstPicture() throws Exception {
		// JOINCAMERA_RESIND is stored as 3 first, so its reset to 0 can be seen.
		Host.prefs().edit().putString("JOINCAMERA_RESIND", "3").commit();
		start();
		composite();
		tap(RIGHT, Y3);
		assertTrue(new File(Host.folder(), (String) Host.field(activity, "joinFile")).exists());
		assertEquals("0", Host.prefs().getString("JOINCAMERA_RESIND", ""));
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(showPicture.class.getName(), browse.getComponent().getClassName());
	}

	@Test
	public void settingsToggleSoundAndVibrationAndShowTheIntroduction() {
		start();
		tap(LEFT, Y3);
		assertEquals(activity.getString(R.string.stage5), remark());
		// Each tap on the right first icon flips the sound flag, stored as the string "false" or
		// "true". The right second icon does the same for vibration, and the right third restarts
		// the introduction.
		tap(RIGHT, Y0);
		assertEquals("false", Host.prefs().getString("JOINCAMERA_SOUND", ""));
		assertEquals(activity.getString(R.string.sound_off), ShadowToast.getTextOfLatestToast());
		tap(RIGHT, Y1);
		assertEquals("false", Host.prefs().getString("JOINCAMERA_VIBRATE", ""));
		assertEquals(activity.getString(R.string.vibrate_off), ShadowToast.getTextOfLatestToast());
		tap(RIGHT, Y0);
		assertEquals("true", Host.prefs().getString("JOINCAMERA_SOUND", ""));
		tap(RIGHT, Y2);
		assertEquals("Introduction 1 / 7", remark());
	}

	@Test
	public void backKeyAsksBeforeExiting() {
		start();
		// Only ACTION_DOWN is dispatched, and the exit dialog appears on it. A negative answer
		// leaves the activity running, and a positive one finishes it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.exitMessage), Host.dialogMessage());
		Host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void removeBackgroundAndMagicWandStopOnlyBeyondTheColourThreshold() throws Exception {
		start();
		// Grey 128 against 140 differs by 28 after RGB_565, within COLOR_THRESHOLD; against 160 by 98, beyond.
		int[] greys = {140, 160};
		for (int grey : greys) {
			File picture = Host.picture(new File(Host.folder(), "grey" + grey + ".png"), 485, 310, Color.rgb(128, 128, 128),
					Color.rgb(grey, grey, grey), 160, 100, 320, 210);
			foreground(picture, true);
			// With removal on, a 140 rectangle goes blue along with the 128 field, while a 160 one
			// stays.
			assertEquals(grey == 140, bitmap("bitmap").getPixel(240, 155) == Color.BLUE);
			tap(LEFT, Y3);
			foreground(picture, false);
			// The wand at bitmap (50,155) reaches the rectangle only within the threshold; the
			// field point (40,155) is always erased.
			tap(RIGHT, Y1);
			tap(155 + 100, 310);
			assertEquals(grey == 140, bitmap("bitmap").getPixel(240, 155) == Color.BLUE);
			assertEquals(Color.BLUE, bitmap("bitmap").getPixel(40, 155));
			tap(LEFT, Y3);
		}
	}

	@Test
	public void pureKeyBluePixelsOfAPhotoCountAsErased() throws Exception {
		start();
		// The photo is red with a pure Color.BLUE rectangle and is loaded without removal. Over
		// the white swatch, white shows where the blue was.
		foreground(Host.picture(new File(Host.folder(), "blue.png"), 485, 310, RED, Color.BLUE, 160, 100, 320, 210), false);
		colourBackground(309, 387);
		tap(LEFT, Y2);
		Bitmap join = bitmap("joinBitmap");
		assertTrue(Host.near(join.getPixel(480, 310), Color.WHITE));
		assertTrue(Host.near(join.getPixel(100, 100), RED));
	}

	@Test
	public void compositeTakesItsSizeFromCalJoinSizesThreeBranches() throws Exception {
		start();
		// A 485x310 foreground over an equal photo background, with no resize, gives a 485-wide
		// composite.
		foreground(photo("fg.png"), false);
		tap(LEFT, Y1);
		pick(photo("bg.png"));
		Host.answer(DialogInterface.BUTTON_NEGATIVE);
		tap(LEFT, Y2);
		assertEquals(485, bitmap("joinBitmap").getWidth());

		// bg.png is rewritten at 600x400, and the composite takes the background's 600.
		Host.picture(new File(Host.folder(), "bg.png"), 600, 400, Color.GREEN, RED, 0, 0, 10, 10);
		tap(LEFT, Y1);
		pick(new File(Host.folder(), "bg.png"));
		Host.answer(DialogInterface.BUTTON_NEGATIVE);
		tap(LEFT, Y2);
		assertEquals(600, bitmap("joinBitmap").getWidth());

		// A photo background smaller than the foreground keeps its size; a colour background (the
		// picture area's 970x620) takes the foreground's.
		tap(LEFT, Y0);
		tap(LEFT, Y3);
		// This 1000x700 foreground is larger than the 600x400 background.
		pick(Host.picture(new File(Host.folder(), "big.png"), 1000, 700, WHITE, RED, 160, 100, 320, 210));
		Host.waitForSnapshot(activity);
		Host.answer(DialogInterface.BUTTON_NEGATIVE);
		tap(LEFT, Y2);
		assertEquals(600, bitmap("joinBitmap").getWidth());
		colourBackground(309, 154);
		tap(LEFT, Y2);
		assertEquals(1000, bitmap("joinBitmap").getWidth());
		assertEquals(700, bitmap("joinBitmap").getHeight());
	}
}
