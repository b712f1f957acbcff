/*
 * Runs the showPicture activity under Robolectric over three saved JPEGs and checks what it shows,
 * how its buttons and seek bar move through the list, and what they do to the files. Each test
 * stores a start index in preferences, builds the activity, then reads the HTML last loaded into
 * its WebView and the seek bar's progress. Names are listed in descending order, so index 0 shows
 * pictures[2] and index 2 shows pictures[0].
 */
package com.dalmeno.joincamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShowPictureTest {
	/**
	 * pictures[i] is JoinCamera000(i+1)_join.jpg, 640 by 480 in white and red, with the red
	 * rectangle at 0,0 to 100,100, which the rotate test relies on.
	 */
	private final File[] pictures = new File[3];

	@Before
	public void savedPictures() throws Exception {
		for (int i = 0; i < pictures.length; i++)
			pictures[i] = Host.picture(new File(Host.folder(), "JoinCamera000" + (i + 1) + "_join.jpg"), 640, 480,
					Color.WHITE, Color.RED, 0, 0, 100, 100);
	}

	private static showPicture start(String index) {
		// commit() writes synchronously, so the index is stored before setup() creates and resumes
		// the activity.
		Host.prefs().edit().putString("JOINCAMERA_RESIND", index).commit();
		return Robolectric.buildActivity(showPicture.class,
				new Intent(RuntimeEnvironment.getApplication(), showPicture.class)).setup().get();
	}

	private static String shown(showPicture activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView_main)).getLastLoadDataWithBaseURL().data;
	}

	private static int progress(showPicture activity) {
		return ((SeekBar) activity.findViewById(R.id.seekBar_picture)).getProgress();
	}

	private static void click(showPicture activity, int id) {
		activity.findViewById(id).performClick();
		Host.idle();
	}

	@Test
	public void showsTheStoredPictureWithTheNewestNameFirst() {
		showPicture activity = start("1");
		assertTrue(shown(activity).contains("src=\"file://" + pictures[1].getAbsolutePath() + "\""));
		assertEquals(1, progress(activity));
		((SeekBar) activity.findViewById(R.id.seekBar_picture)).setProgress(0);
		assertTrue(shown(activity).contains(pictures[2].getAbsolutePath()));
	}

	@Test
	public void previousAndNextWrapAround() {
		showPicture activity = start("0");
		// Previous from 0 wraps to the last index, 2, and next from 2 wraps back to 0.
		click(activity, R.id.imageButton_previous);
		assertEquals(2, progress(activity));
		assertTrue(shown(activity).contains(pictures[0].getAbsolutePath()));
		click(activity, R.id.imageButton_next);
		assertEquals(0, progress(activity));
		assertTrue(shown(activity).contains(pictures[2].getAbsolutePath()));
	}

	@Test
	public void onlyPlainFilesNamedJoinCameraAreListedAndTheIndexIsClamped() throws Exception {
		Host.picture(new File(Host.folder(), "other.jpg"), 10, 10, Color.WHITE, Color.RED, 0, 0, 1, 1);
		new File(Host.folder(), "JoinCameraFolder").mkdirs();
		// other.jpg lacks the name and JoinCameraFolder is a folder, so max stays 2 and the stored
		// 7 is clamped to 2.
		showPicture activity = start("7");
		SeekBar seekBar = activity.findViewById(R.id.seekBar_picture);
		assertEquals(2, seekBar.getMax());
		assertEquals(2, seekBar.getProgress());
		assertTrue(shown(activity).contains(pictures[0].getAbsolutePath()));
	}

	@Test
	public void deleteRemovesTheShownPictureAfterConfirming() {
		showPicture activity = start("1");
		click(activity, R.id.imageButton_deleteFile);
		assertEquals(activity.getString(R.string.deleteConfirm), Host.dialogMessage());
		// Cancelling keeps the file; after the positive answer the list is 0003, 0001, and index 1
		// now shows pictures[0].
		Host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(pictures[1].exists());
		click(activity, R.id.imageButton_deleteFile);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(pictures[1].exists());
		assertTrue(shown(activity).contains(pictures[0].getAbsolutePath()));
	}

	@Test
	public void deletingTheLastPictureMovesBackAndDeletingTheOnlyOneCloses() {
		showPicture activity = start("2");
		click(activity, R.id.imageButton_deleteFile);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		// From the last index the list shrinks to two, so the index steps back to 1; the next
		// delete leaves only 0003 at index 0, and deleting that one finishes the activity.
		assertEquals(1, progress(activity));
		assertTrue(shown(activity).contains(pictures[1].getAbsolutePath()));
		click(activity, R.id.imageButton_deleteFile);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown(activity).contains(pictures[2].getAbsolutePath()));
		assertFalse(activity.isFinishing());
		click(activity, R.id.imageButton_deleteFile);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withNoPictureTheScreenCloses() {
		for (File picture : pictures)
			picture.delete();
		assertTrue(start("0").isFinishing());
	}

	@Test
	public void shareSendsTheShownPicture() {
		showPicture activity = start("2");
		click(activity, R.id.imageButton_shareFile);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND whose stream is the file Uri of the picture at index 2.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(pictures[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rotateTurnsThePictureAQuarterAndSavesItInPlace() {
		showPicture activity = start("0");
		click(activity, R.id.imageButton_rotate);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pictures[2].getPath(), bounds);
		// The quarter turn swaps the sides and overwrites pictures[2], the file at index 0.
		assertEquals(480, bounds.outWidth);
		assertEquals(640, bounds.outHeight);
		// The red corner at the top left is now at the top right.
		assertTrue(Host.near(BitmapFactory.decodeFile(pictures[2].getPath()).getPixel(430, 50), Color.RED));
	}

	@Test
	public void backButtonOrKeyCloses() {
		showPicture activity = start("0");
		click(activity, R.id.imageButton_back);
		assertTrue(activity.isFinishing());

		Host.prefs().edit().putString("JOINCAMERA_SHOOTTYPE", "101").commit();
		activity = start("0");
		// The back key also resets JOINCAMERA_SHOOTTYPE to "0"; the different value stored first
		// makes that reset visible.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("0", Host.prefs().getString("JOINCAMERA_SHOOTTYPE", ""));
		assertTrue(activity.isFinishing());
	}
}
