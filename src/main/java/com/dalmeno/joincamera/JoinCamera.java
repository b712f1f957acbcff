/*
 * Lets the user build a composite photo: a foreground picture has its background painted or
 * flood-filled with a key color (Color.BLUE), then every pixel not equal to that key is copied
 * onto a background photo or a solid color. One custom view, DemoView, draws the screen for the
 * current `stage` and routes each tap by testing it against icon rectangles laid out once in
 * calParameters. The stages are 0 foreground, 1 background, 2 composite, 3 foreground editing, 4
 * composite editing, 5 settings and 6 introduction. Full-size bitmaps (bitmap, BGBitmap,
 * joinBitmap) hold the working pixels, and each `_disp` field is the matching image scaled to the
 * bitmapW × bitmapH preview, rebuilt after every edit. Shared preferences carry settings and a
 * pending camera request across the separate shoot activity, and a small ring of PNG snapshots in
 * the edit folder backs the step-back button.
 */
package com.dalmeno.joincamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All editing state lives in fields of this activity and is changed on the UI thread by touch
 * handlers, dialog callbacks and activity results; saveBitmap's worker thread touches only its own
 * bitmap copy and bThreadLock.
 */
public class JoinCamera extends Activity {

	/**
	 * Key color: pixels equal to it count as removed. mergePhoto skips them when copying the
	 * foreground, and checkColor refuses them, so a flood fill stops where an area has already
	 * been cleared.
	 */
	private static final int TRANSPARENT_COLOR = Color.BLUE;
	private static final int BITMAP_COLOR = Color.rgb(221, 221, 221);
	/**
	 * Gray used for the eraser's preview disc, which eraseBG draws straight into the foreground
	 * bitmap while a stroke is in progress.
	 */
	private static final int BORDER_COLOR = Color.GRAY;
	/**
	 * Largest allowed sum of absolute R, G and B differences, out of a possible 765, for a pixel
	 * to match an average; e.g. average (100,100,100) against pixel (120,110,90) gives 20+10+10 =
	 * 40, which matches.
	 */
	private static final int COLOR_THRESHOLD = 50;
	/**
	 * Preference file and keys; every value, including booleans and request codes, is stored as a
	 * string and parsed back with equals("true") or Integer.valueOf.
	 */
	private static final String PREF = "DALMENO_JOINCAMERA";
	private static final String PREF_SOUND = "JOINCAMERA_SOUND";
	private static final String PREF_VIBRATE = "JOINCAMERA_VIBRATE";
	/**
	 * Alpha for the icon of the active page or tool; UNSELECT_ALPHA dims all the others to half.
	 */
	private static final int SELECT_ALPHA = 255;
	private static final int UNSELECT_ALPHA = 128;
	private static final String PREF_INTRODUCTION = "JOINCAMERA_INTRODUCTION";
	private static final String PREF_FILENAME = "JOINCAMERA_FILENAME";
	private static final String PREF_FILEDIR = "JOINCAMERA_FILEDIR";
	private static final String PREF_RESIND = "JOINCAMERA_RESIND";
	private static final String PREF_SHOOTTYPE = "JOINCAMERA_SHOOTTYPE";
	private static final String PREF_RESTARTCAMERA = "JOINCAMERA_RESTARTCAMERA";
	private static final String PREF_RESTARTCAMERACHECK = "JOINCAMERA_RESTARTCAMERACHECK";
	/**
	 * Pixel budget for decoded photos: calParameters turns it into maxW × maxH at the preview's
	 * aspect ratio, and decodeUri down-samples toward that size.
	 */
	private static final int MAX_PIC_SIZE = 1000000;
	/**
	 * Request codes for gallery picks (100, 102) and camera shots (101, 103); the camera codes are
	 * also written to PREF_SHOOTTYPE so onResume knows which slot the shot file fills.
	 */
	private static final int SELECT_IMAGE = 100;
	private static final int SELECT_CAMERA = 101;
	private static final int SELECT_BGIMAGE = 102;
	private static final int SELECT_BGCAMERA = 103;
	private static final int VIBRATE_TIME = 50;
	/**
	 * Banner height in dp; calParameters converts it to pixels and leaves it out of the icon grid.
	 */
	private static final int ADVIEW_HEIGHT = 50;
	/**
	 * Size of the snapshot ring; because the start index moves forward once the ring fills, at
	 * most REDO_COUNT - 1 = 3 earlier states can be restored.
	 */
	private static final int REDO_COUNT = 4;
	
	private LinearLayout layoutDemo = null;
	private boolean bSound;
	private boolean bVibrate;
	private InterstitialAd interstitial;
	private AdView adView;
	private Vibrator vibrator;
	private MediaPlayer mpSound = null;
	
	/**
	 * File names of the snapshot ring inside editFolder, renamed with a new timestamp by
	 * createEditFile for each new shot or pick.
	 */
	private String[] editFile = new String[REDO_COUNT];

	/**
	 * Full-resolution foreground, background and composite; the edits and the saved file use
	 * these.
	 */
	private Bitmap bitmap = null;
	private Bitmap BGBitmap = null;
	private Bitmap joinBitmap = null;

	/**
	 * Preview-size copies drawn on screen; each is recreated from its full-size bitmap after every
	 * change, so they never hold edits of their own.
	 */
	private Bitmap bitmap_disp = null;
	private Bitmap BGBitmap_disp = null;
	private Bitmap joinBitmap_disp = null;
	private Bitmap bitmapEmpty;

	/**
	 * Eraser radius in preview pixels for the current stroke, set by calErasePosition and already
	 * reduced for the zoom level.
	 */
	private int nowEraserSize = 0;
	private int stage = 0;
	/**
	 * Selected foreground tool: -1 none, 0 eraser, 1 magic fill, 2 step back, 3 zoom.
	 */
	private int stage3Ind = -1;
	/**
	 * Selected composite tool: -1 none, 0 move, 1 resize, 2 mirror, 3 rotate; recycleBitmap resets
	 * it to -1 when the composite is dropped.
	 */
	private int stage4Ind = -1;
	/**
	 * Introduction page shown in stage 6, from 0 to 6.
	 */
	private int stage6Ind = 0;
	/**
	 * Rotation of the foreground in degrees, summed from getAngle during rotate drags and applied
	 * in both onDraw and mergePhoto.
	 */
	private float rotateAngle = 0;
	/**
	 * Drag flags: at most one of bErase, bMove, bChangeSize, bRotate and bZoomClick is set between
	 * an ACTION_DOWN and its ACTION_UP, and ACTION_MOVE follows the first one set.
	 */
	private boolean bErase = false;
	private boolean bMiniEraser = false;
	private boolean bZoom = false;
	private boolean bPhotoEdit = false;
	private boolean bJoinPhotoEdit = false;
	private boolean bColorBar = false;
	private boolean bColorBG = false;
	private boolean bMove = false;
	private boolean bChangeSize = false;
	private boolean bChangeSizeCheckRight = false;
	private boolean bChangeSizeCheckBottom = false;
	private boolean bZoomClick = false;
	private boolean bRotate = false;
	/**
	 * Volatile because saveBitmap's worker thread clears it while the UI thread reads it.
	 */
	private volatile boolean bThreadLock = false;
	private boolean bMagicCheck = false;
	private boolean bRedoCheck = false;
	private boolean bMirrorCheck = false;
	/**
	 * 0 when not zoomed, otherwise 1, 2 or 3 for 2×, 4× and 8× magnification of the foreground
	 * preview.
	 */
	private int zoomLevel = 0;

	/**
	 * Preview rectangle in screen pixels, between the left and right icon columns.
	 */
	private int bitmapX, bitmapY, bitmapW, bitmapH;
	private int bitmapTextSize, bitmapTextX, bitmapTextY, bitmapTextW;
	/**
	 * maxW × maxH is the decode target that keeps roughly MAX_PIC_SIZE pixels at the preview's
	 * aspect ratio.
	 */
	private int iconWidth, iconHeight, maxH, maxW;
	private int screenHeight, screenWidth;
	/**
	 * Resize anchor: the screen coordinate of the edge that stays fixed, plus the foreground's
	 * full and preview sizes at the start of the drag.
	 */
	private int changeSizeBaseX, changeSizeBaseY;
	private int changeBaseW, changeBaseH;
	private int changeBase_dispW, changeBase_dispH, resizeMin;
	private int bitmap_width, bitmap_height;
	/**
	 * Center of the last eraser disc in preview-bitmap coordinates, kept so the next move can
	 * cover it with the key color.
	 */
	private int lastEraseX = 0, lastEraseY = 0;
	/**
	 * Running channel sums, pixel counts and run ends for the flood fills; "last" describes the
	 * previous row's runs and "now" the row being scanned.
	 */
	private int lastLeftRSum, nowLeftRSum, lastRightRSum, nowRightRSum;
	private int lastLeftGSum, nowLeftGSum, lastRightGSum, nowRightGSum;
	private int lastLeftBSum, nowLeftBSum, lastRightBSum, nowRightBSum;
	private int lastLeftCount, nowLeftCount, lastRightCount, nowRightCount;
	private int lastLeft, nowLeft, lastRight, nowRight;
	/**
	 * Ring indices into editFile: redoEnd is the next slot to write and redoStart the oldest kept;
	 * equal values mean there is nothing to step back to.
	 */
	private int redoStart = 0, redoEnd = 0;

	/**
	 * Top-left corners of the icons, each hit area iconWidth × iconHeight except the introduction
	 * buttons, which use their own widths and heights; zoomBitmapX/Y, _2 and _3 are the
	 * foreground's drawing offsets in the scaled canvas units of zoom levels 1, 2 and 3.
	 */
	private int shootX, shootY, chooseX, chooseY, settingX, settingY, editX,
			editY, deleteX, deleteY, BGBitmapPageX, BGBitmapPageY,
			bitmapPageX, bitmapPageY, joinBitmapPageX, joinBitmapPageY, backX,
			backY, colorX, colorY, saveX, saveY, shareX, shareY, browseX,
			browseY, redX, redY, greenX, greenY, blueX, blueY, whiteX, whiteY,
			blackX, blackY, eraserX, eraserY, magicX, magicY, redoX, redoY,
			zoomX, zoomY, zoomBitmapX, zoomBitmapY, zoomBitmapX_2,
			zoomBitmapY_2, moveX, moveY, moveBaseX, moveBaseY, joinX, joinY,
			joinW, joinH, join_dispW, join_dispH, changeSizeX, changeSizeY,
			rotateX, rotateY, soundX, soundY, vibrateX, vibrateY, showIntroX,
			showIntroY, mirrorX, mirrorY, introX, introY, skipX, skipY, prevX,
			prevY, nextX, nextY, skipW, skipH, prevW, prevH, nextW, nextH,
			zoomBitmapX_3, zoomBitmapY_3;

	/**
	 * Eraser radii in preview pixels: half an icon normally, a quarter with the mini eraser.
	 */
	private int eraserSize, miniEraserSize;

	/**
	 * cameraFile is the shot's file name in `folder`; joinFile is the name the composite is saved
	 * under.
	 */
	private String cameraFile, joinFile;
	private File folder = null, editFolder = null;
	private TextView textView_remark;
	
	/**
	 * The single view that paints every stage and turns touches into state changes on the outer
	 * activity.
	 */
	private class DemoView extends View {

		public DemoView(Context context) {
			super(context);
		}

		@SuppressLint("FloatMath")
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			float x = event.getX();
			float y = event.getY();
			super.onTouchEvent(event);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// The introduction takes every tap; the break keeps taps on the page icons
				// underneath from acting.
				if (stage == 6) {
					if ((x >= skipX) && (x <= (skipX + skipW))
							&& (y >= skipY) && (y <= (skipY + skipH))) {
						stage = 0;
						stage6Ind = 0;
						playSound(1);
						SharedPreferences settings = getSharedPreferences(PREF,
								MODE_PRIVATE);
						String tempStr = settings.getString(
								PREF_INTRODUCTION, "true");
						// Only the first finish marks the introduction as seen and shows the hint
						// toast; later finishes just return to stage 0.
						if (tempStr.equals("true")) {
							settings.edit()
									.putString(PREF_INTRODUCTION, "false")
									.commit();
							Toast.makeText(getApplicationContext(),
									getString(R.string.intro_msg),
									Toast.LENGTH_LONG).show();
						}
						demoView.invalidate();
					} else if ((x >= prevX) && (x <= (prevX + prevW))
							&& (y >= prevY) && (y <= (prevY + prevH))) {
						if (stage6Ind > 0)
							stage6Ind--;
						playSound(1);
						demoView.invalidate();
					} else if ((x >= nextX) && (x <= (nextX + nextW))
							&& (y >= nextY) && (y <= (nextY + nextH))) {
						stage6Ind++;
						playSound(1);
						// Pages run 0 to 6, so stepping past page 6 ends the introduction exactly
						// as the skip button does.
						if (stage6Ind == 7) {
							stage = 0;
							stage6Ind = 0;
							SharedPreferences settings = getSharedPreferences(
									PREF, MODE_PRIVATE);
							String tempStr = settings.getString(
									PREF_INTRODUCTION, "true");
							if (tempStr.equals("true")) {
								settings.edit()
										.putString(PREF_INTRODUCTION, "false")
										.commit();
								Toast.makeText(getApplicationContext(),
										getString(R.string.intro_msg),
										Toast.LENGTH_LONG).show();
							}
						}
						demoView.invalidate();
					}
					break;
				}

				if ((x >= bitmapPageX) && (x <= (bitmapPageX + iconWidth))
						&& (y >= bitmapPageY)
						&& (y <= (bitmapPageY + iconHeight))) {
					playSound(1);
					// Returns to the editing screen when editing of the foreground was already
					// active.
					if (bPhotoEdit)
						stage = 3;
					else
						stage = 0;
					demoView.invalidate();
				} else if ((x >= BGBitmapPageX)
						&& (x <= (BGBitmapPageX + iconWidth))
						&& (y >= BGBitmapPageY)
						&& (y <= (BGBitmapPageY + iconHeight))) {
					playSound(1);
					stage = 1;
					demoView.invalidate();
				} else if ((x >= joinBitmapPageX)
						&& (x <= (joinBitmapPageX + iconWidth))
						&& (y >= joinBitmapPageY)
						&& (y <= (joinBitmapPageY + iconHeight))) {
					playSound(1);
					// The composite is rebuilt each time its page opens, so it reflects the latest
					// foreground edits, placement and rotation.
					mergePhoto();
					if (bJoinPhotoEdit)
						stage = 4;
					else
						stage = 2;
					demoView.invalidate();
				} else if ((stage == 0) && (bitmap_disp != null)
						&& (x >= editX) && (x <= (editX + iconWidth))
						&& (y >= editY) && (y <= (editY + iconHeight))) {
					playSound(1);
					bPhotoEdit = true;
					stage = 3;
					demoView.invalidate();
				} else if ((stage == 0) && (bitmap != null) && (x >= deleteX)
						&& (x <= (deleteX + iconWidth)) && (y >= deleteY)
						&& (y <= (deleteY + iconHeight))) {
					playSound(1);
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							JoinCamera.this);
					dialog.setMessage(getString(R.string.deleteBitmap));
					dialog.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Drops the foreground and any composite built from it.
									recycleBitmap(SELECT_CAMERA);
									demoView.invalidate();
								}
							});
					dialog.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dialog.show();
				} else if ((stage == 1) && (BGBitmap != null)
						&& (x >= deleteX) && (x <= (deleteX + iconWidth))
						&& (y >= deleteY) && (y <= (deleteY + iconHeight))) {
					playSound(1);
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							JoinCamera.this);
					dialog.setMessage(getString(R.string.deleteBGBitmap));
					dialog.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Drops the background and any composite built from it.
									recycleBitmap(SELECT_BGCAMERA);
									demoView.invalidate();
								}
							});
					dialog.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dialog.show();
				} else if ((stage == 2) && (bitmap_disp != null)
						&& (BGBitmap_disp != null) && (x >= editX)
						&& (x <= (editX + iconWidth)) && (y >= editY)
						&& (y <= (editY + iconHeight))) {
					playSound(1);
					bJoinPhotoEdit = true;
					stage = 4;
					demoView.invalidate();
				} else if ((stage == 3) && (x >= backX)
						&& (x <= (backX + iconWidth)) && (y >= backY)
						&& (y <= (backY + iconHeight))) {
					playSound(1);
					bPhotoEdit = false;
					stage = 0;
					demoView.invalidate();
				} else if ((stage == 4) && (x >= backX)
						&& (x <= (backX + iconWidth)) && (y >= backY)
						&& (y <= (backY + iconHeight))) {
					playSound(1);
					bJoinPhotoEdit = false;
					stage = 2;
					demoView.invalidate();
				} else if (((stage == 0) || (stage == 1) || (stage == 2))
						&& ((x >= settingX) && (x <= (settingX + iconWidth))
								&& (y >= settingY) && (y <= (settingY + iconHeight)))) {
					playSound(1);
					stage = 5;
					demoView.invalidate();
				} else if ((x >= BGBitmapPageX)
						&& (x <= (BGBitmapPageX + iconWidth))
						&& (y >= BGBitmapPageY)
						&& (y <= (BGBitmapPageY + iconHeight))) {
					playSound(1);
					stage = 3;
					demoView.invalidate();
				} else if ((stage <= 1) && (x >= shootX)
						&& (x <= (shootX + iconWidth)) && (y >= shootY)
						&& (y <= (shootY + iconHeight))) {
					playSound(1);
					bColorBar = false;
					bColorBG = false;
					if (stage == 0) {
						bZoom = false;
						zoomLevel = 0;
						shootPhoto(SELECT_CAMERA);
					} else {
						shootPhoto(SELECT_BGCAMERA);
					}
					demoView.invalidate();
				} else if (((stage == 0) || (stage == 1))
						&& ((x >= chooseX) && (x <= (chooseX + iconWidth))
								&& (y >= chooseY) && (y <= (chooseY + iconHeight)))) {
					playSound(1);
					bColorBar = false;
					bColorBG = false;
					if (stage == 0) {
						bZoom = false;
						zoomLevel = 0;
						choosePhoto(SELECT_IMAGE);
					} else {
						choosePhoto(SELECT_BGIMAGE);
					}
				} else if ((stage == 1) && (x >= colorX)
						&& (x <= (colorX + iconWidth)) && (y >= colorY)
						&& (y <= (colorY + iconHeight))) {
					playSound(1);
					bColorBar = !bColorBar;
					demoView.invalidate();
				} else if ((stage == 1) && (bColorBar) && (x >= whiteX)
						&& (x <= (whiteX + iconWidth)) && (y >= whiteY)
						&& (y <= (whiteY + iconHeight))) {
					playSound(1);
					setBGColor(Color.WHITE);
					bColorBar = false;
					demoView.invalidate();
				} else if ((stage == 1) && (bColorBar) && (x >= blackX)
						&& (x <= (blackX + iconWidth)) && (y >= blackY)
						&& (y <= (blackY + iconHeight))) {
					playSound(1);
					setBGColor(Color.BLACK);
					bColorBar = false;
					demoView.invalidate();
				} else if ((stage == 1) && (bColorBar) && (x >= redX)
						&& (x <= (redX + iconWidth)) && (y >= redY)
						&& (y <= (redY + iconHeight))) {
					playSound(1);
					setBGColor(Color.rgb(204, 0, 51));
					bColorBar = false;
					demoView.invalidate();
				} else if ((stage == 1) && (bColorBar) && (x >= greenX)
						&& (x <= (greenX + iconWidth)) && (y >= greenY)
						&& (y <= (greenY + iconHeight))) {
					playSound(1);
					setBGColor(Color.rgb(51, 153, 0));
					bColorBar = false;
					demoView.invalidate();
				} else if ((stage == 1) && (bColorBar) && (x >= blueX)
						&& (x <= (blueX + iconWidth)) && (y >= blueY)
						&& (y <= (blueY + iconHeight))) {
					playSound(1);
					setBGColor(Color.rgb(86, 140, 255));
					bColorBar = false;
					demoView.invalidate();
				} else if ((stage == 1) && (bColorBar)) {
					playSound(1);
					bColorBar = false;
					demoView.invalidate();
				} else if ((stage == 2) && (x >= saveX)
						&& (x <= (saveX + iconWidth)) && (y >= saveY)
						&& (y <= (saveY + iconHeight))) {
					playSound(1);
					if (joinBitmap != null) {
						saveJoinBitmap();
						demoView.invalidate();
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								JoinCamera.this);
						dialog.setMessage(getString(R.string.restartConfirm));
						dialog.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										adCnt++;
										if (adCnt % 9 == 1)
											displayInterstitial();

										recycleBitmap(SELECT_CAMERA);
										recycleBitmap(SELECT_BGCAMERA);
										stage = 0;
										demoView.invalidate();
									}
								});
						dialog.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
						dialog.show();
					}
				} else if ((stage == 2) && (x >= shareX)
						&& (x <= (shareX + iconWidth)) && (y >= shareY)
						&& (y <= (shareY + iconHeight))) {
					playSound(1);
					String shareFile = "JoinCamera_share.jpg";
					File file = new File(folder.toString(), shareFile);
					try {
						try (FileOutputStream out = new FileOutputStream(file)) {
							joinBitmap_disp.compress(Bitmap.CompressFormat.JPEG,
									90, out);
							out.flush();
						}
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TITLE,
								getString(R.string.share_title));
						sendIntent.putExtra(Intent.EXTRA_STREAM,
								Uri.fromFile(file));
						sendIntent.setType("image/jpeg");
						startActivity(Intent.createChooser(sendIntent,
								getString(R.string.share_choose)));
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.error_savefile), Toast.LENGTH_SHORT)
								.show();
					}
					demoView.invalidate();
				} else if ((stage == 2) && (x >= browseX)
						&& (x <= (browseX + iconWidth)) && (y >= browseY)
						&& (y <= (browseY + iconHeight))) {
					playSound(1);
					saveJoinBitmap();
					getSharedPreferences(PREF, MODE_PRIVATE).edit()
							.putString(PREF_RESIND, String.valueOf(0)).commit();
					Intent intent = new Intent();
					intent.setClass(JoinCamera.this, showPicture.class);
					startActivity(intent);
					demoView.invalidate();
				} else if ((stage == 3) && (x >= eraserX)
						&& (x <= (eraserX + iconWidth)) && (y >= eraserY)
						&& (y <= (eraserY + iconHeight))) {
					playSound(1);
					if (stage3Ind == 0)
						bMiniEraser = !bMiniEraser;
					stage3Ind = 0;
					demoView.invalidate();
				} else if ((stage == 3) && (x >= magicX)
						&& (x <= (magicX + iconWidth)) && (y >= magicY)
						&& (y <= (magicY + iconHeight))) {
					playSound(1);
					stage3Ind = 1;
					demoView.invalidate();
				} else if ((stage == 3) && (x >= zoomX)
						&& (x <= (zoomX + iconWidth)) && (y >= zoomY)
						&& (y <= (zoomY + iconHeight))) {
					if (stage3Ind == 3 || !bZoom) {
						if (bZoom) {
							zoomLevel++;
							if (zoomLevel == 2) {
								int tempX = bitmapW >> 2;
								int tempY = bitmapH >> 2;
								zoomBitmapX_2 = zoomBitmapX - (tempX >> 1);
								zoomBitmapY_2 = zoomBitmapY - (tempY >> 1);
							} else if (zoomLevel == 3) {
								int tempX = bitmapW >> 2;
								int tempY = bitmapH >> 2;
								zoomBitmapX_3 = zoomBitmapX_2 - (tempX >> 2);
								zoomBitmapY_3 = zoomBitmapY_2 - (tempY >> 2);
							} else {
								bZoom = false;
							}
						} else {
							bZoom = true;
							zoomLevel = 1;
							int tempX = bitmapW >> 2;
							int tempY = bitmapH >> 2;
							zoomBitmapX = (bitmapX >> 1) - tempX;
							zoomBitmapY = (bitmapY >> 1) - tempY;
						}
					}
					stage3Ind = 3;
					demoView.invalidate();
				} else if ((stage == 3) && (x >= redoX)
						&& (x <= (redoX + iconWidth)) && (y >= redoY)
						&& (y <= (redoY + iconHeight))) {
					if (redoStart != redoEnd && !bRedoCheck) {
						bRedoCheck = true;
						playSound(1);
						redoEnd--;
						if (redoEnd < 0)
							redoEnd = REDO_COUNT - 1;
						String fileName = editFile[redoEnd];
						loadBitmap(fileName, false, true);
						stage3Ind = 2;
						bRedoCheck = false;
						demoView.invalidate();
					}
				} else if ((stage == 3) && (x >= bitmapX)
						&& (x <= (bitmapX + bitmapW)) && (y >= bitmapY)
						&& (y <= (bitmapY + bitmapH))) {
					playSound(1);
					final int fX, fY;
					fX = (int) x;
					fY = (int) y;
					switch (stage3Ind) {
					case 0:
						if (!bErase) {
							saveBitmap();
							bErase = true;
							calErasePosition(fX, fY);
							eraseBG(lastEraseX, lastEraseY, true);
							setBitmapDisp();
						}
						break;
					case 1:
						if (!bMagicCheck) {
							bMagicCheck = true;
							saveBitmap();
							calErasePosition(fX, fY);
							magicBG(lastEraseX, lastEraseY);
							setBitmapDisp();
							bMagicCheck = false;
						}
						break;
					case 2:
						break;
					case 3:
						if (bZoom) {
							bZoomClick = true;
							moveBaseX = fX;
							moveBaseY = fY;
						}
						break;
					}
					demoView.invalidate();
				} else if ((stage == 4) && (x >= moveX)
						&& (x <= (moveX + iconWidth)) && (y >= moveY)
						&& (y <= (moveY + iconHeight))) {
					if (!(joinBitmap_disp == null) && !bMove) {
						playSound(1);
						stage4Ind = 0;
						demoView.invalidate();
					}
				} else if ((stage == 4) && (x >= rotateX)
						&& (x <= (rotateX + iconWidth)) && (y >= rotateY)
						&& (y <= (rotateY + iconHeight))) {
					if (!(joinBitmap_disp == null) && !bRotate) {
						playSound(1);
						stage4Ind = 3;
						demoView.invalidate();
					}
				} else if ((stage == 4) && (x >= changeSizeX)
						&& (x <= (changeSizeX + iconWidth)) && (y >= changeSizeY)
						&& (y <= (changeSizeY + iconHeight))) {
					if (!(joinBitmap_disp == null) && !bChangeSize) {
						playSound(1);
						stage4Ind = 1;
						demoView.invalidate();
					}
				} else if ((stage == 4) && (x >= mirrorX)
						&& (x <= (mirrorX + iconWidth)) && (y >= mirrorY)
						&& (y <= (mirrorY + iconHeight))) {
					// Mirroring acts at once: it flips the full foreground in place and rebuilds
					// both the foreground preview and the composite, with the remark text set
					// while the work runs.
					if (!(joinBitmap_disp == null) && !bMirrorCheck) {
						bMirrorCheck = true;
						textView_remark.setText(getString(R.string.stage4ind2));
						playSound(1);
						stage4Ind = 2;
						flipBitmap();
						setBitmapDisp();
						mergePhoto();
						textView_remark.setText("");
						bMirrorCheck = false;
						demoView.invalidate();
					}
				} else if ((stage == 4) && (stage4Ind == 0) && (x >= bitmapX)
						&& (x <= (bitmapX + bitmapW)) && (y >= bitmapY)
						&& (y <= (bitmapY + bitmapH))) {
					if (!(joinBitmap_disp == null) && !bMove) {
						playSound(1);
						final int fX, fY;
						fX = (int) x;
						fY = (int) y;
						// A move starts only inside the foreground's current preview rectangle,
						// which is offset by joinX/joinY from the preview's corner.
						if (fX >= bitmapX + joinX
								&& fX < bitmapX + joinX + join_dispW
								&& fY >= bitmapY + joinY
								&& fY < bitmapY + joinY + join_dispH) {
							bMove = true;
							moveBaseX = fX;
							moveBaseY = fY;
							// During a drag the baked composite is dropped and replaced by the
							// plain foreground scaled to its display size; onDraw draws that
							// rotated over the dimmed background, and ACTION_UP bakes a new
							// composite.
							if (joinBitmap != null) {
								joinBitmap.recycle();
								joinBitmap = null;
							}
							if (joinBitmap_disp != null) {
								joinBitmap_disp.recycle();
								joinBitmap_disp = null;
							}
							joinBitmap_disp = Bitmap.createScaledBitmap(bitmap,
									join_dispW, join_dispH, true);
						}
						demoView.invalidate();
					}
				} else if ((stage == 4) && (stage4Ind == 1) && (x >= bitmapX)
						&& (x <= (bitmapX + bitmapW)) && (y >= bitmapY)
						&& (y <= (bitmapY + bitmapH))) {
					if (!(joinBitmap_disp == null) && !bChangeSize) {
						bChangeSize = true;
						// The edge opposite the grab point stays fixed. Grabbing at or left of the
						// foreground's left edge anchors its right edge, and moveBaseX becomes the
						// distance from the anchor to the finger; e.g. bitmapX 200, joinX 0 and
						// width 880 with a tap at x 200 give moveBaseX 880 and anchor 1080.
						if (x <= bitmapX + joinX) {
							moveBaseX = (int) (bitmapX + joinX + join_dispW - x);
							changeSizeBaseX = bitmapX + joinX + join_dispW;
							bChangeSizeCheckRight = true;
						} else {
							moveBaseX = (int) (x - joinX - bitmapX);
							changeSizeBaseX = joinX + bitmapX;
							bChangeSizeCheckRight = false;
						}
						// The same choice for the vertical axis: a grab at or above the top edge
						// anchors the bottom edge.
						if (y <= joinY) {
							moveBaseY = (int) (bitmapY + joinY + join_dispH - y);
							changeSizeBaseY = bitmapY + joinY + join_dispH;
							bChangeSizeCheckBottom = true;
						} else {
							moveBaseY = (int) (y - joinY - bitmapY);
							changeSizeBaseY = joinY + bitmapY;
							bChangeSizeCheckBottom = false;
						}
						// The sizes at grab time are the base the drag scales from, so each move
						// computes from the start of the drag and rounding errors do not add up.
						changeBaseW = joinW;
						changeBaseH = joinH;
						changeBase_dispW = join_dispW;
						changeBase_dispH = join_dispH;
						if (joinBitmap != null) {
							joinBitmap.recycle();
							joinBitmap = null;
						}
						if (joinBitmap_disp != null) {
							joinBitmap_disp.recycle();
							joinBitmap_disp = null;
						}
						joinBitmap_disp = Bitmap.createScaledBitmap(bitmap,
								join_dispW, join_dispH, true);
						demoView.invalidate();
					}
				} else if ((stage == 4) && (stage4Ind == 3) && (x >= bitmapX)
						&& (x <= (bitmapX + bitmapW)) && (y >= bitmapY)
						&& (y <= (bitmapY + bitmapH))) {
					if (!(joinBitmap_disp == null) && !bRotate) {
						playSound(1);
						final int fX, fY;
						fX = (int) x;
						fY = (int) y;
						bRotate = true;
						moveBaseX = fX;
						moveBaseY = fY;
						if (joinBitmap != null) {
							joinBitmap.recycle();
							joinBitmap = null;
						}
						if (joinBitmap_disp != null) {
							joinBitmap_disp.recycle();
							joinBitmap_disp = null;
						}
						joinBitmap_disp = Bitmap.createScaledBitmap(bitmap,
								join_dispW, join_dispH, true);
						demoView.invalidate();
					}
				} else if ((stage == 5) && (x >= soundX)
						&& (x <= (soundX + iconWidth)) && (y >= soundY)
						&& (y <= (soundY + iconHeight))) {
					playSound(1);
					bSound = !bSound;
					SharedPreferences settings = getSharedPreferences(PREF,
							MODE_PRIVATE);
					String tempStr;
					if (bSound)
						tempStr = "true";
					else
						tempStr = "false";
					settings.edit().putString(PREF_SOUND, tempStr).commit();
					if (bSound)
						Toast.makeText(getApplicationContext(),
								getString(R.string.sound_on), Toast.LENGTH_SHORT)
								.show();
					else
						Toast.makeText(getApplicationContext(),
								getString(R.string.sound_off),
								Toast.LENGTH_SHORT).show();
					demoView.invalidate();
				} else if ((stage == 5) && (x >= showIntroX)
						&& (x <= (showIntroX + iconWidth)) && (y >= showIntroY)
						&& (y <= (showIntroY + iconHeight))) {
					playSound(1);
					stage = 6;
					stage6Ind = 0;
					demoView.invalidate();
				} else if ((stage == 5) && (x >= vibrateX)
						&& (x <= (vibrateX + iconWidth)) && (y >= vibrateY)
						&& (y <= (vibrateY + iconHeight))) {
					playSound(1);
					bVibrate = !bVibrate;
					SharedPreferences settings = getSharedPreferences(PREF,
							MODE_PRIVATE);
					String tempStr;
					if (bVibrate)
						tempStr = "true";
					else
						tempStr = "false";
					settings.edit().putString(PREF_VIBRATE, tempStr).commit();
					if (bVibrate)
						Toast.makeText(getApplicationContext(),
								getString(R.string.vibrate_on),
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getApplicationContext(),
								getString(R.string.vibrate_off),
								Toast.LENGTH_SHORT).show();
					demoView.invalidate();
				}
				break;
			// The eraser covers its previous gray disc with the key color, then draws a new gray
			// disc at the finger, so the path behind becomes key color while only the current disc
			// shows gray.
			case MotionEvent.ACTION_MOVE:
				if (bErase) {
					eraseBG(lastEraseX, lastEraseY, false);
					calErasePosition(x, y);
					eraseBG(lastEraseX, lastEraseY, true);
					setBitmapDisp();
					demoView.invalidate();
				} else if (bMove) {
					// The float difference is added to the int field and narrowed by the compound
					// assignment, then the base moves to the finger so each event adds only its
					// own step.
					joinX += x - moveBaseX;
					joinY += y - moveBaseY;
					moveBaseX = (int) x;
					moveBaseY = (int) y;
					demoView.invalidate();
				} else if (bChangeSize) {
					// New size = base size × current distance from the anchor ÷ distance at grab.
					// With base width 880, grab distance 880 and anchor 1080, moving to x 640
					// gives 880 × 440 / 880 = 440. Results below resizeMin are ignored, and for a
					// left-side grab joinX is recomputed so the right edge stays at 1080.
					if (bChangeSizeCheckRight) {
						if (x < changeSizeBaseX) {
							int temp = (int) (changeBase_dispW
									* (changeSizeBaseX - x) / moveBaseX);
							if (temp >= resizeMin) {
								join_dispW = temp;
								joinW = (int) (changeBaseW
										* (changeSizeBaseX - x) / moveBaseX);
								joinX = changeSizeBaseX - join_dispW - bitmapX;
							}
						}
					} else {
						if (x > changeSizeBaseX) {
							int temp = (int) (changeBase_dispW
									* (x - changeSizeBaseX) / moveBaseX);
							if (temp >= resizeMin) {
								join_dispW = temp;
								joinW = (int) (changeBaseW
										* (x - changeSizeBaseX) / moveBaseX);
							}
						}
					}
					// Height scales independently of width, so the foreground's aspect ratio can
					// change.
					if (bChangeSizeCheckBottom) {
						if (y < changeSizeBaseY) {
							int temp = (int) (changeBase_dispH
									* (changeSizeBaseY - y) / moveBaseY);
							if (temp >= resizeMin) {
								join_dispH = temp;
								joinH = (int) (changeBaseH
										* (changeSizeBaseY - y) / moveBaseY);
								joinY = changeSizeBaseY - join_dispH - bitmapY;
							}
						}
					} else {
						if (y > changeSizeBaseY) {
							int temp = (int) (changeBase_dispH
									* (y - changeSizeBaseY) / moveBaseY);
							if (temp >= resizeMin) {
								join_dispH = temp;
								joinH = (int) (changeBaseH
										* (y - changeSizeBaseY) / moveBaseY);
							}
						}
					}
					// Each resize step rescales the plain foreground to the new display size for
					// the live preview; the composite is rebuilt only on release.
					if (joinBitmap != null) {
						joinBitmap.recycle();
						joinBitmap = null;
					}
					if (joinBitmap_disp != null) {
						joinBitmap_disp.recycle();
						joinBitmap_disp = null;
					}
					joinBitmap_disp = Bitmap.createScaledBitmap(bitmap,
							join_dispW, join_dispH, true);
					demoView.invalidate();
				} else if (bRotate) {
					// Adds the angle swept between the last and current touch around the
					// foreground's center, so the foreground turns with the finger.
					rotateAngle += getAngle((int) x, (int) y, moveBaseX,
							moveBaseY);
					moveBaseX = (int) x;
					moveBaseY = (int) y;
					demoView.invalidate();
				} else if (bZoomClick) {
					switch (zoomLevel) {
					case 1:
						if (x > moveBaseX)
							zoomBitmapX += ((int) x - moveBaseX) >> zoomLevel;
						else if (x < moveBaseX)
							zoomBitmapX -= (moveBaseX - (int) x) >> zoomLevel;
						if (y > moveBaseY)
							zoomBitmapY += ((int) y - moveBaseY) >> zoomLevel;
						else if (y < moveBaseY)
							zoomBitmapY -= (moveBaseY - (int) y) >> zoomLevel;
						break;
					case 2:
						if (x > moveBaseX)
							zoomBitmapX_2 += ((int) x - moveBaseX) >> zoomLevel;
						else if (x < moveBaseX)
							zoomBitmapX_2 -= (moveBaseX - (int) x) >> zoomLevel;
						if (y > moveBaseY)
							zoomBitmapY_2 += ((int) y - moveBaseY) >> zoomLevel;
						else if (y < moveBaseY)
							zoomBitmapY_2 -= (moveBaseY - (int) y) >> zoomLevel;
						break;
					case 3:
						if (x > moveBaseX)
							zoomBitmapX_3 += ((int) x - moveBaseX) >> zoomLevel;
						else if (x < moveBaseX)
							zoomBitmapX_3 -= (moveBaseX - (int) x) >> zoomLevel;
						if (y > moveBaseY)
							zoomBitmapY_3 += ((int) y - moveBaseY) >> zoomLevel;
						else if (y < moveBaseY)
							zoomBitmapY_3 -= (moveBaseY - (int) y) >> zoomLevel;
						break;
					}
					moveBaseX = (int) x;
					moveBaseY = (int) y;
					demoView.invalidate();
				}
				break;
			// Ends a stroke by covering the last gray disc, drawing one at the release point and
			// covering that too, so no gray is left in the bitmap.
			case MotionEvent.ACTION_UP:
				if (bErase) {
					eraseBG(lastEraseX, lastEraseY, false);
					calErasePosition(x, y);
					eraseBG(lastEraseX, lastEraseY, true);
					eraseBG(lastEraseX, lastEraseY, false);
					bErase = false;
					setBitmapDisp();
					demoView.invalidate();
				} else if (bMove) {
					bMove = false;
					joinX += x - moveBaseX;
					joinY += y - moveBaseY;
					mergePhoto();
					demoView.invalidate();
				} else if (bChangeSize) {
					bChangeSize = false;
					if (bChangeSizeCheckRight) {
						if (x < changeSizeBaseX) {
							int temp = (int) (changeBase_dispW
									* (changeSizeBaseX - x) / moveBaseX);
							if (temp >= resizeMin) {
								join_dispW = temp;
								joinW = (int) (changeBaseW
										* (changeSizeBaseX - x) / moveBaseX);
								joinX = changeSizeBaseX - join_dispW - bitmapX;
							}
						}
					} else {
						if (x > changeSizeBaseX) {
							int temp = (int) (changeBase_dispW
									* (x - changeSizeBaseX) / moveBaseX);
							if (temp >= resizeMin) {
								join_dispW = temp;
								joinW = (int) (changeBaseW
										* (x - changeSizeBaseX) / moveBaseX);
							}
						}
					}
					if (bChangeSizeCheckBottom) {
						if (y < changeSizeBaseY) {
							int temp = (int) (changeBase_dispH
									* (changeSizeBaseY - y) / moveBaseY);
							if (temp >= resizeMin) {
								join_dispH = temp;
								joinH = (int) (changeBaseH
										* (changeSizeBaseY - y) / moveBaseY);
								joinY = changeSizeBaseY - join_dispH - bitmapY;
							}
						}
					} else {
						if (y > changeSizeBaseY) {
							int temp = (int) (changeBase_dispH
									* (y - changeSizeBaseY) / moveBaseY);
							if (temp >= resizeMin) {
								join_dispH = temp;
								joinH = (int) (changeBaseH
										* (y - changeSizeBaseY) / moveBaseY);
							}
						}
					}
					mergePhoto();
					demoView.invalidate();
				} else if (bRotate) {
					// Adds the last angle step before baking the rotation into the composite.
					rotateAngle += getAngle((int) x, (int) y, moveBaseX,
							moveBaseY);
					mergePhoto();
					bRotate = false;
					demoView.invalidate();
				} else if (bZoomClick) {
					bZoomClick = false;
					switch (zoomLevel) {
					case 1:
						if (x > moveBaseX)
							zoomBitmapX += ((int) x - moveBaseX) >> zoomLevel;
						else if (x < moveBaseX)
							zoomBitmapX -= (moveBaseX - (int) x) >> zoomLevel;
						if (y > moveBaseY)
							zoomBitmapY += ((int) y - moveBaseY) >> zoomLevel;
						else if (y < moveBaseY)
							zoomBitmapY -= (moveBaseY - (int) y) >> zoomLevel;
						break;
					case 2:
						if (x > moveBaseX)
							zoomBitmapX_2 += ((int) x - moveBaseX) >> zoomLevel;
						else if (x < moveBaseX)
							zoomBitmapX_2 -= (moveBaseX - (int) x) >> zoomLevel;
						if (y > moveBaseY)
							zoomBitmapY_2 += ((int) y - moveBaseY) >> zoomLevel;
						else if (y < moveBaseY)
							zoomBitmapY_2 -= (moveBaseY - (int) y) >> zoomLevel;
						break;
					case 3:
						if (x > moveBaseX)
							zoomBitmapX_3 += ((int) x - moveBaseX) >> zoomLevel;
						else if (x < moveBaseX)
							zoomBitmapX_3 -= (moveBaseX - (int) x) >> zoomLevel;
						if (y > moveBaseY)
							zoomBitmapY_3 += ((int) y - moveBaseY) >> zoomLevel;
						else if (y < moveBaseY)
							zoomBitmapY_3 -= (moveBaseY - (int) y) >> zoomLevel;
						break;
					}
					moveBaseX = (int) x;
					moveBaseY = (int) y;
					demoView.invalidate();
				}
				break;
			}

			return true;
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			TextPaint textpaint = new TextPaint();

			switch (stage) {
			case 0:
				paint.setAlpha(SELECT_ALPHA);
				drawBitmap(R.drawable.foreground, iconWidth, iconHeight,
						bitmapPageX, bitmapPageY, canvas, paint);
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.background, iconWidth, iconHeight,
						BGBitmapPageX, BGBitmapPageY, canvas, paint);
				drawBitmap(R.drawable.composite, iconWidth, iconHeight,
						joinBitmapPageX, joinBitmapPageY, canvas, paint);
				drawBitmap(R.drawable.setting, iconWidth, iconHeight, settingX,
						settingY, canvas, paint);
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.shooting, iconWidth, iconHeight, shootX,
						shootY, canvas, paint);
				drawBitmap(R.drawable.selectphoto, iconWidth, iconHeight,
						chooseX, chooseY, canvas, paint);
				if (bitmap_disp != null) {
					drawBitmap(R.drawable.edit, iconWidth, iconHeight, editX,
							editY, canvas, paint);
				}
				if (bitmap_disp != null) {
					drawBitmap(R.drawable.delete, iconWidth, iconHeight,
							deleteX, deleteY, canvas, paint);
				}
				paint.setAlpha(SELECT_ALPHA);
				if (bitmap_disp == null) {
					// An empty slot shows the placeholder with a centered, wrapped hint; the
					// canvas translate is never undone, which works only because nothing else is
					// drawn after it in this case.
					canvas.drawBitmap(bitmapEmpty, bitmapX, bitmapY, paint);
					paint.setColor(BITMAP_COLOR);
					textpaint.setTextSize(bitmapTextSize);
					try {
						StaticLayout layout = new StaticLayout(
								getString(R.string.no_bitmap), textpaint,
								bitmapTextW, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
								true);
						canvas.translate(bitmapTextX, bitmapTextY);
						layout.draw(canvas);
					} catch (Exception e) {
					}
					// The remark line under the canvas is updated as part of drawing, so it always
					// follows the current stage and tool.
					textView_remark.setText(getString(R.string.stage0));
				} else {
					canvas.drawBitmap(bitmap_disp, bitmapX, bitmapY, paint);
					textView_remark.setText(getString(R.string.stage0_2));
				}
				break;
			case 1:
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.foreground, iconWidth, iconHeight,
						bitmapPageX, bitmapPageY, canvas, paint);
				paint.setAlpha(SELECT_ALPHA);
				drawBitmap(R.drawable.background, iconWidth, iconHeight,
						BGBitmapPageX, BGBitmapPageY, canvas, paint);
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.composite, iconWidth, iconHeight,
						joinBitmapPageX, joinBitmapPageY, canvas, paint);
				drawBitmap(R.drawable.setting, iconWidth, iconHeight, settingX,
						settingY, canvas, paint);
				paint.setAlpha(SELECT_ALPHA);
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.shooting, iconWidth, iconHeight, shootX,
						shootY, canvas, paint);
				drawBitmap(R.drawable.selectphoto, iconWidth, iconHeight,
						chooseX, chooseY, canvas, paint);
				if (bColorBar)
					paint.setAlpha(SELECT_ALPHA);
				else
					paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.color, iconWidth, iconHeight, colorX,
						colorY, canvas, paint);
				paint.setAlpha(UNSELECT_ALPHA);
				if (BGBitmap_disp != null) {
					drawBitmap(R.drawable.delete, iconWidth, iconHeight,
							deleteX, deleteY, canvas, paint);
				}
				paint.setAlpha(SELECT_ALPHA);
				if (bColorBar) {
					drawBitmap(R.drawable.white, iconWidth, iconHeight, whiteX,
							whiteY, canvas, paint);
					drawBitmap(R.drawable.black, iconWidth, iconHeight, blackX,
							blackY, canvas, paint);
					drawBitmap(R.drawable.red, iconWidth, iconHeight, redX,
							redY, canvas, paint);
					drawBitmap(R.drawable.green, iconWidth, iconHeight, greenX,
							greenY, canvas, paint);
					drawBitmap(R.drawable.blue, iconWidth, iconHeight, blueX,
							blueY, canvas, paint);
					textView_remark.setText(getString(R.string.stage1_3));
				} else if (BGBitmap_disp == null) {
					canvas.drawBitmap(bitmapEmpty, bitmapX, bitmapY, paint);
					paint.setColor(BITMAP_COLOR);
					textpaint.setTextSize(bitmapTextSize);
					try {
						StaticLayout layout = new StaticLayout(
								getString(R.string.no_bgbitmap), textpaint,
								bitmapTextW, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
								true);
						canvas.translate(bitmapTextX, bitmapTextY);
						layout.draw(canvas);
					} catch (Exception e) {
					}
					textView_remark.setText(getString(R.string.stage1));
				} else {
					canvas.drawBitmap(BGBitmap_disp, bitmapX, bitmapY, paint);
					textView_remark.setText(getString(R.string.stage1_2));
				}

				break;
			case 2:
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.foreground, iconWidth, iconHeight,
						bitmapPageX, bitmapPageY, canvas, paint);
				drawBitmap(R.drawable.background, iconWidth, iconHeight,
						BGBitmapPageX, BGBitmapPageY, canvas, paint);
				paint.setAlpha(SELECT_ALPHA);
				drawBitmap(R.drawable.composite, iconWidth, iconHeight,
						joinBitmapPageX, joinBitmapPageY, canvas, paint);
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.setting, iconWidth, iconHeight, settingX,
						settingY, canvas, paint);
				paint.setAlpha(SELECT_ALPHA);
				drawBitmap(R.drawable.save, iconWidth, iconHeight, saveX,
						saveY, canvas, paint);
				drawBitmap(R.drawable.share_file, iconWidth, iconHeight,
						shareX, shareY, canvas, paint);
				if (joinBitmap_disp != null) {
					drawBitmap(R.drawable.edit, iconWidth, iconHeight, editX,
							editY, canvas, paint);
				}
				drawBitmap(R.drawable.lookingphoto, iconWidth, iconHeight,
						browseX, browseY, canvas, paint);
				if (joinBitmap_disp == null) {
					canvas.drawBitmap(bitmapEmpty, bitmapX, bitmapY, paint);
					paint.setColor(BITMAP_COLOR);
					String drawStr;
					textpaint.setTextSize(bitmapTextSize);
					// The hint names whichever source image is still missing.
					if ((bitmap_disp == null) && (BGBitmap_disp == null))
						drawStr = getString(R.string.no_bothbitmap);
					else if (bitmap_disp == null)
						drawStr = getString(R.string.no_bitmap2);
					else
						drawStr = getString(R.string.no_bgbitmap2);
					try {
						StaticLayout layout = new StaticLayout(drawStr,
								textpaint, bitmapTextW, Layout.Alignment.ALIGN_CENTER,
								1.0F, 0.0F, true);
						canvas.translate(bitmapTextX, bitmapTextY);
						layout.draw(canvas);
					} catch (Exception e) {
					}
					textView_remark.setText(getString(R.string.stage2));
				} else {
					canvas.drawBitmap(joinBitmap_disp, bitmapX, bitmapY, paint);
					textView_remark.setText(getString(R.string.stage2_2));
				}
				break;
			case 3:
				paint.setAlpha(SELECT_ALPHA);

				// Zoomed drawing scales the canvas, draws the foreground at that level's offset
				// and scales back before any icon is drawn. The image is drawn first so the icon
				// columns lie on top of the enlarged picture.
				if (bZoom) {
					switch (zoomLevel) {
					case 1:
						canvas.scale(2.0F, 2.0F);
						canvas.drawBitmap(bitmap_disp, zoomBitmapX,
								zoomBitmapY, paint);
						canvas.scale(0.5F, 0.5F);
						break;
					case 2:
						canvas.scale(4.0F, 4.0F);
						canvas.drawBitmap(bitmap_disp, zoomBitmapX_2,
								zoomBitmapY_2, paint);
						canvas.scale(0.25F, 0.25F);
						break;
					case 3:
						canvas.scale(8.0F, 8.0F);
						canvas.drawBitmap(bitmap_disp, zoomBitmapX_3,
								zoomBitmapY_3, paint);
						canvas.scale(0.125F, 0.125F);
						break;
					}
				} else if (bitmap_disp != null) {
					canvas.drawBitmap(bitmap_disp, bitmapX, bitmapY, paint);
				}
				paint.setAlpha(SELECT_ALPHA);
				drawBitmap(R.drawable.foreground, iconWidth, iconHeight,
						bitmapPageX, bitmapPageY, canvas, paint);
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.background, iconWidth, iconHeight,
						BGBitmapPageX, BGBitmapPageY, canvas, paint);
				drawBitmap(R.drawable.composite, iconWidth, iconHeight,
						joinBitmapPageX, joinBitmapPageY, canvas, paint);
				drawBitmap(R.drawable.back, iconWidth, iconHeight, backX,
						backY, canvas, paint);

				// The generic hint shows only before a tool is picked; each selected tool below
				// replaces it with its own.
				if (stage3Ind == -1)
					textView_remark.setText(getString(R.string.stage3));

				if (stage3Ind == 0) {
					paint.setAlpha(SELECT_ALPHA);
					textView_remark.setText(getString(R.string.stage3ind0));
				} else {
					paint.setAlpha(UNSELECT_ALPHA);
				}
				// The eraser icon shows which size the next stroke will use.
				if (bMiniEraser) {
					drawBitmap(R.drawable.mini_earser, iconWidth, iconHeight,
							eraserX, eraserY, canvas, paint);
				} else {
					drawBitmap(R.drawable.earser, iconWidth, iconHeight,
							eraserX, eraserY, canvas, paint);
				}

				if (stage3Ind == 1) {
					paint.setAlpha(SELECT_ALPHA);
					textView_remark.setText(getString(R.string.stage3ind1));
				} else {
					paint.setAlpha(UNSELECT_ALPHA);
				}
				drawBitmap(R.drawable.magic, iconWidth, iconHeight, magicX,
						magicY, canvas, paint);

				if (stage3Ind == 2) {
					paint.setAlpha(SELECT_ALPHA);
					textView_remark.setText(getString(R.string.stage3ind2));
				} else {
					paint.setAlpha(UNSELECT_ALPHA);
				}
				drawBitmap(R.drawable.redo, iconWidth, iconHeight, redoX,
						redoY, canvas, paint);

				if (stage3Ind == 3) {
					paint.setAlpha(SELECT_ALPHA);
					textView_remark.setText(getString(R.string.stage3ind3));
				} else {
					paint.setAlpha(UNSELECT_ALPHA);
				}
				// The zoom icon shows the current magnification, 1×, 2×, 4× or 8×.
				if (bZoom) {
					switch (zoomLevel) {
					case 1:
						drawBitmap(R.drawable.zoom_in_2, iconWidth, iconHeight,
								zoomX, zoomY, canvas, paint);
						break;
					case 2:
						drawBitmap(R.drawable.zoom_in_4, iconWidth, iconHeight,
								zoomX, zoomY, canvas, paint);
						break;
					case 3:
						drawBitmap(R.drawable.zoom_in_8, iconWidth, iconHeight,
								zoomX, zoomY, canvas, paint);
						break;
					}
				} else {
					drawBitmap(R.drawable.zoom_in_1, iconWidth, iconHeight,
							zoomX, zoomY, canvas, paint);
				}
				break;
			case 4:
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.foreground, iconWidth, iconHeight,
						bitmapPageX, bitmapPageY, canvas, paint);
				drawBitmap(R.drawable.background, iconWidth, iconHeight,
						BGBitmapPageX, BGBitmapPageY, canvas, paint);
				paint.setAlpha(SELECT_ALPHA);
				drawBitmap(R.drawable.composite, iconWidth, iconHeight,
						joinBitmapPageX, joinBitmapPageY, canvas, paint);
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.back, iconWidth, iconHeight, backX,
						backY, canvas, paint);

				if (stage4Ind == -1)
					textView_remark.setText(getString(R.string.stage4));

				if (stage4Ind == 0) {
					paint.setAlpha(SELECT_ALPHA);
					textView_remark.setText(getString(R.string.stage4ind0));
				} else {
					paint.setAlpha(UNSELECT_ALPHA);
				}
				drawBitmap(R.drawable.move, iconWidth, iconHeight, moveX,
						moveY, canvas, paint);
				if (stage4Ind == 1) {
					paint.setAlpha(SELECT_ALPHA);
					textView_remark.setText(getString(R.string.stage4ind1));
				} else {
					paint.setAlpha(UNSELECT_ALPHA);
				}
				drawBitmap(R.drawable.small, iconWidth, iconHeight,
						changeSizeX, changeSizeY, canvas, paint);
				if (stage4Ind == 2) {
					paint.setAlpha(SELECT_ALPHA);
				} else {
					paint.setAlpha(UNSELECT_ALPHA);
				}
				drawBitmap(R.drawable.mirror, iconWidth, iconHeight, mirrorX,
						mirrorY, canvas, paint);
				if (stage4Ind == 3) {
					paint.setAlpha(SELECT_ALPHA);
					textView_remark.setText(getString(R.string.stage4ind3));
				} else {
					paint.setAlpha(UNSELECT_ALPHA);
				}
				drawBitmap(R.drawable.rotation, iconWidth, iconHeight, rotateX,
						rotateY, canvas, paint);
				// During a move, resize or rotate drag, the background preview is drawn dimmed and
				// the plain foreground is drawn on top, rotated about its own preview center at
				// the joinX/joinY offset. The second rotate undoes the first so later drawing is
				// upright. Otherwise the baked composite preview is drawn in full.
				if ((bRotate || bMove || bChangeSize)
						&& !(joinBitmap_disp == null)) {
					paint.setAlpha(UNSELECT_ALPHA);
					if (BGBitmap_disp != null) {
						canvas.drawBitmap(BGBitmap_disp, bitmapX, bitmapY,
								paint);
					}
					canvas.rotate(rotateAngle, bitmapX + joinX + (join_dispW >> 1), 
							bitmapY + joinY + (join_dispH >> 1));
					if (joinBitmap_disp != null) {
						canvas.drawBitmap(joinBitmap_disp, bitmapX + joinX,
								bitmapY + joinY, paint);
					}
					canvas.rotate(-rotateAngle, bitmapX + joinX + (join_dispW >> 1), 
							bitmapY + joinY + (join_dispH >> 1));
				} else {
					paint.setAlpha(SELECT_ALPHA);
					if (joinBitmap_disp != null) {
						canvas.drawBitmap(joinBitmap_disp, bitmapX, bitmapY,
								paint);
					}
				}
				break;
			case 5:
				paint.setAlpha(UNSELECT_ALPHA);
				drawBitmap(R.drawable.foreground, iconWidth, iconHeight,
						bitmapPageX, bitmapPageY, canvas, paint);
				drawBitmap(R.drawable.background, iconWidth, iconHeight,
						BGBitmapPageX, BGBitmapPageY, canvas, paint);
				drawBitmap(R.drawable.composite, iconWidth, iconHeight,
						joinBitmapPageX, joinBitmapPageY, canvas, paint);
				paint.setAlpha(SELECT_ALPHA);
				drawBitmap(R.drawable.setting, iconWidth, iconHeight, settingX,
						settingY, canvas, paint);
				if (bSound)
					drawBitmap(R.drawable.sound_on, iconWidth, iconHeight,
							soundX, soundY, canvas, paint);
				else
					drawBitmap(R.drawable.sound_off, iconWidth, iconHeight,
							soundX, soundY, canvas, paint);
				if (bVibrate)
					drawBitmap(R.drawable.shock_on, iconWidth, iconHeight,
							vibrateX, vibrateY, canvas, paint);
				else
					drawBitmap(R.drawable.shock_off, iconWidth, iconHeight,
							vibrateX, vibrateY, canvas, paint);
				drawBitmap(R.drawable.intro, iconWidth, iconHeight, showIntroX,
						showIntroY, canvas, paint);
				canvas.drawBitmap(bitmapEmpty, bitmapX, bitmapY, paint);
				paint.setColor(BITMAP_COLOR);
				// The settings text uses half the normal hint size, so the longer introduction
				// text fits in the preview area.
				textpaint.setTextSize(bitmapTextSize >> 1);
				try {
					StaticLayout layout = new StaticLayout(
							getString(R.string.introduction), textpaint,
							bitmapTextW, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
							true);
					canvas.translate(bitmapTextX, bitmapTextY);
					layout.draw(canvas);
				} catch (Exception e) {
				}
				textView_remark.setText(getString(R.string.stage5));
				break;

			case 6:
				paint.setAlpha(SELECT_ALPHA);

				// The introduction decodes and scales its three buttons and the current page on
				// every draw. Pages are stretched to the full screen width × bitmapH, and a page
				// index outside 0–6 leaves bitmapIntro null so nothing is drawn.
				Bitmap bitmapIntro = null;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bitmapSkip = BitmapFactory.decodeResource(
						getResources(), R.drawable.skip, opt);
				bitmapSkip = Bitmap.createScaledBitmap(bitmapSkip, skipW,
						skipH, true);
				Bitmap bitmapPrev = BitmapFactory.decodeResource(
						getResources(), R.drawable.prev, opt);
				bitmapPrev = Bitmap.createScaledBitmap(bitmapPrev, prevW,
						prevH, true);
				Bitmap bitmapNext = BitmapFactory.decodeResource(
						getResources(), R.drawable.next, opt);
				bitmapNext = Bitmap.createScaledBitmap(bitmapNext, nextW,
						nextH, true);

				switch (stage6Ind) {
				case 0:
					bitmapIntro = BitmapFactory.decodeResource(getResources(),
							R.drawable.explanation, opt);
					bitmapIntro = Bitmap.createScaledBitmap(bitmapIntro,
							screenWidth, bitmapH, true);
					break;
				case 1:
					bitmapIntro = BitmapFactory.decodeResource(getResources(),
							R.drawable.explanation_1, opt);
					bitmapIntro = Bitmap.createScaledBitmap(bitmapIntro,
							screenWidth, bitmapH, true);
					break;
				case 2:
					bitmapIntro = BitmapFactory.decodeResource(getResources(),
							R.drawable.explanation_shot, opt);
					bitmapIntro = Bitmap.createScaledBitmap(bitmapIntro,
							screenWidth, bitmapH, true);
					break;
				case 3:
					bitmapIntro = BitmapFactory.decodeResource(getResources(),
							R.drawable.explanation_2, opt);
					bitmapIntro = Bitmap.createScaledBitmap(bitmapIntro,
							screenWidth, bitmapH, true);
					break;
				case 4:
					bitmapIntro = BitmapFactory.decodeResource(getResources(),
							R.drawable.explanation_3, opt);
					bitmapIntro = Bitmap.createScaledBitmap(bitmapIntro,
							screenWidth, bitmapH, true);
					break;
				case 5:
					bitmapIntro = BitmapFactory.decodeResource(getResources(),
							R.drawable.explanation_edit, opt);
					bitmapIntro = Bitmap.createScaledBitmap(bitmapIntro,
							screenWidth, bitmapH, true);
					break;
				case 6:
					bitmapIntro = BitmapFactory.decodeResource(getResources(),
							R.drawable.explanation_4, opt);
					bitmapIntro = Bitmap.createScaledBitmap(bitmapIntro,
							screenWidth, bitmapH, true);
					break;
				}

				if (bitmapIntro != null) {
					canvas.drawBitmap(bitmapIntro, introX, introY, paint);
					canvas.drawBitmap(bitmapSkip, skipX, skipY, paint);
					canvas.drawBitmap(bitmapPrev, prevX, prevY, paint);
					canvas.drawBitmap(bitmapNext, nextX, nextY, paint);
					textView_remark.setText("Introduction "
							+ String.valueOf(stage6Ind + 1) + " / 7");
				}

				break;
			}
		}
	}

	private DemoView demoView;

	/**
	 * Adds a MediaStore row for an image file that is already written, setting the path, JPEG type
	 * and current time, so gallery apps list it.
	 */
	public static void addImageToGallery(final String filePath,
			final Context context) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN,
				System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, filePath);
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	@SuppressLint("FloatMath")
	private void calParameters() {
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		int adview_height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, ADVIEW_HEIGHT, getResources()
						.getDisplayMetrics());

		iconHeight = (screenHeight - adview_height) >> 2;
		iconWidth = iconHeight;
		bitmapY = 0;
		bitmapX = iconWidth;
		bitmapW = screenWidth - (iconWidth << 1);
		bitmapH = iconWidth << 2;
		// With an 880 × 800 preview, maxH = √(1,000,000 × 800 / 880) ≈ 953 and maxW = 953 × 880 /
		// 800 = 1048, so 953 × 1048 ≈ 998,744 pixels at the preview's aspect ratio.
		maxH = (int) Math.sqrt(1.0F * MAX_PIC_SIZE * bitmapH / bitmapW);
		maxW = (maxH * bitmapW) / bitmapH;
		bitmapTextSize = iconHeight / 3;
		bitmapTextX = bitmapX + (iconWidth >> 2);
		bitmapTextW = bitmapW - (iconWidth >> 1);
		bitmapTextY = bitmapY + iconHeight;
		backX = 0;
		settingX = 0;
		joinBitmapPageX = 0;
		BGBitmapPageX = 0;
		bitmapPageX = 0;
		bitmapPageY = 0;
		BGBitmapPageY = iconHeight;
		joinBitmapPageY = iconHeight << 1;
		backY = settingY = iconHeight * 3;
		// The foreground cannot be resized below half an icon on either axis.
		resizeMin = iconWidth / 2;
		// The right column is shared: each stage puts its own tools in the same four slots, and
		// the stage checks in onTouchEvent keep them apart.
		shootX = chooseX = editX = deleteX = (screenWidth - iconWidth);

		shootY = 0;
		chooseY = iconHeight;
		editY = iconHeight << 1;
		deleteY = iconHeight * 3;
		colorX = shootX;
		colorY = iconHeight << 1;

		// The color swatches form two rows over the preview area: red, green and blue half a row
		// down, white and black two rows down.
		blueY = greenY = redY = iconHeight >> 1;
		whiteY = blackY = iconHeight << 1;

		redX = (int) (iconWidth * 1.5F);
		greenX = iconWidth * 3;
		blueX = (int) (iconWidth * 4.5F);
		whiteX = (int) (iconWidth * 1.5F);
		blackX = iconWidth * 3;
		saveX = shareX = browseX = screenWidth - iconWidth; // right
		saveY = 0;
		shareY = iconHeight;
		browseY = iconHeight * 3;
		eraserX = magicX = redoX = zoomX = screenWidth - iconWidth;
		eraserY = 0;
		eraserSize = iconWidth >> 1;
		miniEraserSize = iconWidth >> 2;
		magicY = iconHeight;
		redoY = iconHeight << 1;
		zoomY = iconHeight * 3;
		soundX = vibrateX = showIntroX = screenWidth - iconWidth; // right
		soundY = 0;
		vibrateY = iconHeight;
		showIntroY = iconHeight << 1;
		moveX = rotateX = changeSizeX = mirrorX = screenWidth - iconWidth; // right
		moveY = 0;
		changeSizeY = iconHeight;
		mirrorY = iconHeight << 1;
		rotateY = iconHeight * 3;
		introX = 0;
		introY = 0;
		// The introduction buttons sit in the bottom ninth of the preview height, across the last
		// three ninths of the screen width.
		skipY = nextY = prevY = bitmapH * 8 / 9;
		skipX = screenWidth * 6 / 9;
		prevX = screenWidth * 7 / 9;
		nextX = screenWidth * 8 / 9;
		skipW = nextW = prevW = screenWidth / 9;
		skipH = nextH = prevH = bitmapH / 9;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// The placeholder is decoded and scaled once here, unlike the icons, which are decoded
		// every frame.
		bitmapEmpty = BitmapFactory.decodeResource(getResources(),
				R.drawable.main00, opt);
		bitmapEmpty = Bitmap.createScaledBitmap(bitmapEmpty, bitmapW, bitmapH,
				true);
	}

	/**
	 * Snapshots the current foreground into slot redoEnd and advances the ring, dropping the
	 * oldest entry once it is full. Four saves from start 0 and end 0 write slots 0 to 3 and leave
	 * end 0 and start 1. The copy is taken on the UI thread so editing can go on while the worker
	 * writes the PNG. If an earlier write is still running, no snapshot is taken and the ring does
	 * not move. Write errors are ignored, but the lock is still released.
	 */
	private void saveBitmap() {
		if (bThreadLock == false && bitmap != null) {
			bThreadLock = true;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			final Bitmap tempBmp = bitmap.copy(opt.inPreferredConfig, true);
			final String fileName = editFile[redoEnd];
			redoEnd = (redoEnd + 1) % REDO_COUNT;
			if(redoEnd == redoStart)
				redoStart = (redoStart + 1) % REDO_COUNT;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						File file = new File(editFolder.toString(), fileName);
						try (FileOutputStream out = new FileOutputStream(file)) {
							tempBmp.compress(Bitmap.CompressFormat.PNG, 90, out);
							tempBmp.recycle();
							out.flush();
						}
					} catch (Exception e) {

					}
					bThreadLock = false;
				}
			});
			thread.start();
		}
	}

	/**
	 * Rebuilds the foreground preview from the full bitmap; if the full bitmap is null, the
	 * preview is left null.
	 */
	private void setBitmapDisp() {
		if (bitmap_disp != null) {
			bitmap_disp.recycle();
			bitmap_disp = null;
		}
		if (bitmap != null) {
			bitmap_disp = Bitmap.createScaledBitmap(bitmap, bitmapW, bitmapH,
					true);
		}
	}

	/**
	 * Rebuilds the background preview; BGBitmap must be non-null here.
	 */
	private void setBGBitmapDisp() {
		if (BGBitmap_disp != null) {
			BGBitmap_disp.recycle();
			BGBitmap_disp = null;
		}
		BGBitmap_disp = Bitmap.createScaledBitmap(BGBitmap, bitmapW, bitmapH,
				true);
	}

	/**
	 * Reads a saved image (from `folder`) or a snapshot (from editFolder), down-sampled by
	 * decodeUri, and installs a mutable RGB_565 copy as the background or foreground. Loading a
	 * foreground also switches to stage 3. Either way the composite placement is reset. A missing
	 * or undecodable file leaves everything as it was.
	 */
	private void loadBitmap(String filename, boolean BG, boolean bEdit) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bmp = null;
		File photo;
		// The folders are created on demand so a file name can always be resolved.
		if (editFolder == null || folder == null) {
			createFolder();
		}
		if (bEdit)
			photo = new File(editFolder.toString(), filename);
		else
			photo = new File(folder.toString(), filename);
		try {
			bmp = decodeUri(Uri.fromFile(photo));
		} catch (Exception e) {
		}
		if (bmp != null) {
			if (BG) {
				if (BGBitmap != null) {
					BGBitmap.recycle();
					BGBitmap = null;
				}
				if (BGBitmap_disp != null) {
					BGBitmap_disp.recycle();
					BGBitmap_disp = null;
				}
				BGBitmap = bmp.copy(options.inPreferredConfig, true);
				setBGBitmapDisp();
			} else {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (bitmap_disp != null) {
					bitmap_disp.recycle();
					bitmap_disp = null;
				}
				bitmap = bmp.copy(options.inPreferredConfig, true);
				stage = 3;
				setBitmapDisp();
			}
			calJoinSize();
		}
	}

	/**
	 * Dialog actions for the exit prompt: OK finishes the activity, Cancel does nothing.
	 */
	private DialogInterface.OnClickListener exitClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	private DialogInterface.OnClickListener stayClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					JoinCamera.this);
			dialog.setMessage(getString(R.string.exitMessage));
			dialog.setPositiveButton(getString(R.string.ok), exitClick);
			dialog.setNegativeButton(getString(R.string.cancel), stayClick);
			dialog.show();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		String tempStr = settings.getString(PREF_RESTARTCAMERA, "false");
		if (tempStr.equals("true")) {
			if (settings.getString(PREF_RESTARTCAMERACHECK, "false").equals(
					"false")) {
				settings.edit()
						.putString(PREF_RESTARTCAMERACHECK, "true")
						.commit();
				Intent intent = new Intent();
				intent.setClass(JoinCamera.this, shoot.class);
				startActivity(intent);
			}
		} else {
			// The request code stored by shootPhoto decides whether the camera file becomes the
			// foreground or the background. Both branches reset it to "0" (the foreground one in
			// both dialog buttons) so a later resume does not load the file again.
			tempStr = settings.getString(PREF_SHOOTTYPE, "0");
			// PREF_SHOOTTYPE holds "0", "101" or "103"; "0" matches neither branch, so a resume
			// without a pending shot loads nothing.
			if (Integer.valueOf(tempStr) == SELECT_CAMERA) {
				// A new foreground shot is loaded, snapshotted so it can be restored later, opened
				// for editing and followed by the offer to remove its background automatically.
				loadBitmap(cameraFile, false, false);
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.savefile) + cameraFile,
						Toast.LENGTH_LONG).show();
				saveBitmap();
				bPhotoEdit = true;
				demoView.invalidate();
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						JoinCamera.this);
				dialog.setMessage(getString(R.string.removebg));
				dialog.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// wait until the background save thread is done
								while (bThreadLock)
									;
								// removeBG clears the background reachable from the left and right
								// edges of the full bitmap; the preview is rebuilt afterwards
								// because removeBG only changes full-size pixels.
								removeBG();
								setBitmapDisp();
								SharedPreferences settings = getSharedPreferences(
										PREF, MODE_PRIVATE);
								settings.edit()
										.putString(PREF_SHOOTTYPE,
												String.valueOf(0)).commit();
								demoView.invalidate();
							}
						});
				dialog.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences settings = getSharedPreferences(
										PREF, MODE_PRIVATE);
								settings.edit()
										.putString(PREF_SHOOTTYPE,
												String.valueOf(0)).commit();
							}
						});
				dialog.show();
			} else if (Integer.valueOf(tempStr) == SELECT_BGCAMERA) {
				// A background shot needs no prompt, so the pending request is cleared at once.
				loadBitmap(cameraFile, true, false);
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.savefile) + cameraFile,
						Toast.LENGTH_LONG).show();
				settings.edit()
						.putString(PREF_SHOOTTYPE, String.valueOf(0)).commit();
				demoView.invalidate();
			}
		}

	}

	/**
	 * Decodes in two passes: the first reads only the image bounds, the second decodes with a
	 * power-of-two sample size. The size is doubled while halving both dimensions again would keep
	 * them at or above maxW and maxH. A 4000 × 3000 photo with maxW 1048 and maxH 953 halves once
	 * to 2000 × 1500, then stops because 1000 < 1048, giving scale 2.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(in, null, bounds);
		in.close();
		int scale = 1;
		int width_tmp = bounds.outWidth, height_tmp = bounds.outHeight;
		while (true) {
			if (width_tmp / 2 < maxW || height_tmp / 2 < maxH) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = scale;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			// Sets inNativeAlloc through reflection when that field exists; where it does not, the
			// exception is ignored and decoding goes ahead.
			BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opt, true);
		} catch (Exception e) {
		}

		in = getContentResolver().openInputStream(selectedImage);
		// The stream is opened a second time because the bounds pass already consumed the first.
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);
		in.close();
		return bmp;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SELECT_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();
				try {
					Bitmap tempbitmap = decodeUri(selectedImage);
					if (tempbitmap != null) {
						// Keeps a mutable RGB_565 copy, since the erasers and fills write pixels
						// into it, then snapshots it and offers automatic background removal as a
						// camera shot does.
						bitmap = tempbitmap.copy(Bitmap.Config.RGB_565, true);
						tempbitmap.recycle();
						setBitmapDisp();
						stage = 3;
						calJoinSize();
						saveBitmap();
						bPhotoEdit = true;
						demoView.invalidate();
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								JoinCamera.this);
						dialog.setMessage(getString(R.string.removebg));
						dialog.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										removeBG();
										setBitmapDisp();
										demoView.invalidate();
									}
								});
						dialog.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						dialog.show();
					}
				} catch (Exception e) {

				}
			}
			break;
		case SELECT_BGIMAGE:
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();

				try {
					Bitmap tempbitmap = decodeUri(selectedImage);
					if (tempbitmap != null) {
						// A background pick replaces the old background; the offer that follows
						// can center-crop it to the preview's aspect ratio.
						if (BGBitmap != null) {
							BGBitmap.recycle();
							BGBitmap = null;
						}
						BGBitmap = tempbitmap.copy(Bitmap.Config.RGB_565, true);
						tempbitmap.recycle();
						calJoinSize();
						setBGBitmapDisp();
						demoView.invalidate();
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								JoinCamera.this);
						dialog.setMessage(getString(R.string.resizebg));
						dialog.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Crops equal amounts from both sides of the longer axis
										// to match the preview. A 4000 × 2000 image (ratio 2.0)
										// against an 880 × 800 preview (ratio 1.1) loses (4000 −
										// 2000 × 1.1) / 2 = 900 columns on each side, leaving 2200
										// × 2000, which is ratio 1.1.
										float ratio = (float) BGBitmap
												.getWidth()
												/ (float) BGBitmap.getHeight();
										float screenRatio = (float) bitmapW
												/ (float) bitmapH;
										if (ratio > screenRatio) {
											int removex = (int) (BGBitmap
													.getWidth() - (BGBitmap
													.getHeight() * screenRatio)) >> 1;
											BGBitmap = Bitmap
													.createBitmap(
															BGBitmap,
															removex,
															0,
															BGBitmap.getWidth()
																	- (removex << 1),
															BGBitmap
																	.getHeight());
										} else if (ratio < screenRatio) {
											int removey = (int) (BGBitmap
													.getHeight() - (BGBitmap
													.getWidth() / screenRatio)) >> 1;
											BGBitmap = Bitmap
													.createBitmap(
															BGBitmap,
															0,
															removey,
															BGBitmap.getWidth(),
															BGBitmap
																	.getHeight()
																	- (removey << 1));
										}
										// The crop changes the background size, so placement and
										// the preview are recomputed.
										calJoinSize();
										setBGBitmapDisp();
										demoView.invalidate();
									}
								});
						dialog.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						dialog.show();
					}
				} catch (Exception e) {

				}
			}
			break;
		}
	}

	/**
	 * Uses a JoinCamera folder under external storage, with an edit_file subfolder for snapshots,
	 * and falls back to a relative path when that storage root does not exist.
	 */
	private void createFolder() {
		if (Environment.getExternalStorageDirectory().exists()) {
			folder = new File(Environment.getExternalStorageDirectory(),
					"JoinCamera");
			if (folder.exists() == false)
				folder.mkdirs();
			editFolder = new File(folder, "edit_file");
			if (editFolder.exists() == false)
				editFolder.mkdirs();
		} else {
			folder = new File("JoinCamera");
			if (folder.exists() == false)
				folder.mkdirs();
			editFolder = new File(folder, "edit_file");
			if (editFolder.exists() == false)
				editFolder.mkdirs();
		}

	}

	/**
	 * Empties the ring and names its four PNG slots after the current timestamp, so snapshots of a
	 * new photo do not collide with older ones.
	 */
	private void createEditFile(SimpleDateFormat timeStampFormat) {
		redoEnd = redoStart = 0;
		for (int i = 0; i < REDO_COUNT; i++)
			editFile[i] = "JoinCamera"
					+ timeStampFormat.format(new Date()) + "_edit"
					+ String.valueOf(i + 1) + ".png";
	}

	/**
	 * Frees one source slot along with any composite built from it, and resets that slot's editing
	 * state: the tool choice, the rotation and the composite-edit flag. It relies on each preview
	 * existing whenever its full-size bitmap does.
	 */
	private void recycleBitmap(int requestCode) {
		switch (requestCode) {
		case SELECT_IMAGE:
		case SELECT_CAMERA:
			if (bitmap != null) {
				bitmap.recycle();
				bitmap_disp.recycle();
				bitmap = null;
				bitmap_disp = null;
				bPhotoEdit = false;
				stage3Ind = -1;
			}
			if (joinBitmap != null) {
				joinBitmap.recycle();
				joinBitmap_disp.recycle();
				joinBitmap = null;
				joinBitmap_disp = null;
				bJoinPhotoEdit = false;
				rotateAngle = 0;
				stage4Ind = -1;
			}
			break;
		case SELECT_BGIMAGE:
		case SELECT_BGCAMERA:
			if (BGBitmap != null) {
				BGBitmap.recycle();
				BGBitmap_disp.recycle();
				BGBitmap = null;
				BGBitmap_disp = null;
			}
			if (joinBitmap != null) {
				joinBitmap.recycle();
				joinBitmap_disp.recycle();
				joinBitmap = null;
				joinBitmap_disp = null;
				bJoinPhotoEdit = false;
				rotateAngle = 0;
				stage4Ind = -1;
			}
			break;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void choosePhoto(int requestCode) {
		recycleBitmap(requestCode);
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("MMddHHmmss");
		createEditFile(timeStampFormat);
		joinFile = "JoinCamera"
				+ timeStampFormat.format(new Date()) + "_join.jpg";
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		settings.edit().putString(PREF_SHOOTTYPE, String.valueOf(0)).commit();
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, requestCode);
	}

	@SuppressLint("SimpleDateFormat")
	private void shootPhoto(int requestCode) {
		recycleBitmap(requestCode);
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("MMddHHmmss");
		cameraFile = "JoinCamera"
				+ timeStampFormat.format(new Date())
				+ ".jpg";
		createEditFile(timeStampFormat);
		joinFile = "JoinCamera"
				+ timeStampFormat.format(new Date()) + "_join.jpg";
		if (requestCode == SELECT_CAMERA)
			Toast.makeText(getApplicationContext(),
					getString(R.string.shoot_photo_warning), Toast.LENGTH_LONG)
					.show();
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		settings.edit().putString(PREF_FILENAME, cameraFile).commit();
		settings.edit()
				.putString(PREF_FILEDIR, folder.toString()).commit();
		settings.edit()
				.putString(PREF_SHOOTTYPE, String.valueOf(requestCode))
				.commit();
		Intent intent = new Intent();
		intent.setClass(JoinCamera.this, shoot.class);
		startActivity(intent);
	}

	/**
	 * Matches a pixel against a given average, refusing the key color outright so fills never grow
	 * through pixels already cleared.
	 */
	private boolean checkColor(int avgR, int avgG, int avgB, int color) {
		boolean bResult;
		if (color == TRANSPARENT_COLOR)
			bResult = false;
		else {
			// Pulls 8-bit channels out of an ARGB int, as Color.red/green/blue would.
			int r = (color & 0x00ff0000) >> 16;
			int g = (color & 0x0000ff00) >> 8;
			int b = (color & 0x000000ff);
			int total = 0;
			if (avgR >= r)
				total += (avgR - r);
			else
				total += (r - avgR);
			if (avgG >= g)
				total += (avgG - g);
			else
				total += (g - avgG);
			if (avgB >= b)
				total += (avgB - b);
			else
				total += (b - avgB);
			if (total <= COLOR_THRESHOLD)
				bResult = true;
			else
				bResult = false;
		}
		return bResult;
	}

	/**
	 * Tests a pixel against the running average of the current left-going run. A match is added to
	 * that average, so the reference drifts along a gradient: starting at (100,100,100), a pixel
	 * (130,100,100) differs by 30 and matches, moving the average to 115; then (160,100,100)
	 * differs by 45 and also matches. lastLeftCount must be at least 1.
	 */
	private boolean checkLeftColor(int color) {
		boolean bResult;
		int r = (color & 0x00ff0000) >> 16;
		int g = (color & 0x0000ff00) >> 8;
		int b = (color & 0x000000ff);

		int avgR = lastLeftRSum / lastLeftCount;
		int avgG = lastLeftGSum / lastLeftCount;
		int avgB = lastLeftBSum / lastLeftCount;

		int total = 0;
		if (avgR >= r)
			total += (avgR - r);
		else
			total += (r - avgR);
		if (avgG >= g)
			total += (avgG - g);
		else
			total += (g - avgG);
		if (avgB >= b)
			total += (avgB - b);
		else
			total += (b - avgB);
		if (total <= COLOR_THRESHOLD) {
			lastLeftRSum += r;
			lastLeftGSum += g;
			lastLeftBSum += b;
			lastLeftCount++;
			bResult = true;
		} else
			bResult = false;

		return bResult;
	}

	/**
	 * The same running-average test for the right-going run.
	 */
	private boolean checkRightColor(int color) {
		boolean bResult;
		int r = (color & 0x00ff0000) >> 16;
		int g = (color & 0x0000ff00) >> 8;
		int b = (color & 0x000000ff);

		int avgR = lastRightRSum / lastRightCount;
		int avgG = lastRightGSum / lastRightCount;
		int avgB = lastRightBSum / lastRightCount;

		int total = 0;
		if (avgR >= r)
			total += (avgR - r);
		else
			total += (r - avgR);
		if (avgG >= g)
			total += (avgG - g);
		else
			total += (g - avgG);
		if (avgB >= b)
			total += (avgB - b);
		else
			total += (b - avgB);
		if (total <= COLOR_THRESHOLD) {
			lastRightRSum += r;
			lastRightGSum += g;
			lastRightBSum += b;
			lastRightCount++;
			bResult = true;
		} else
			bResult = false;

		return bResult;
	}

	/**
	 * Used on rows after the first: a pixel matches if it is close to this row's running average
	 * or, failing that, to the previous row's run average. A match either way is added only to
	 * this row's average, so the fill can follow a color that changes slowly down the image.
	 */
	private boolean checkLeftUpColor(int color) {
		boolean bResult;
		int r = (color & 0x00ff0000) >> 16;
		int g = (color & 0x0000ff00) >> 8;
		int b = (color & 0x000000ff);

		int avgR = nowLeftRSum / nowLeftCount;
		int avgG = nowLeftGSum / nowLeftCount;
		int avgB = nowLeftBSum / nowLeftCount;

		int total = 0;
		if (avgR >= r)
			total += (avgR - r);
		else
			total += (r - avgR);
		if (avgG >= g)
			total += (avgG - g);
		else
			total += (g - avgG);
		if (avgB >= b)
			total += (avgB - b);
		else
			total += (b - avgB);
		if (total <= COLOR_THRESHOLD) {
			nowLeftRSum += r;
			nowLeftGSum += g;
			nowLeftBSum += b;
			nowLeftCount++;
			bResult = true;
		} else {

			avgR = lastLeftRSum / lastLeftCount;
			avgG = lastLeftGSum / lastLeftCount;
			avgB = lastLeftBSum / lastLeftCount;

			total = 0;
			if (avgR >= r)
				total += (avgR - r);
			else
				total += (r - avgR);
			if (avgG >= g)
				total += (avgG - g);
			else
				total += (g - avgG);
			if (avgB >= b)
				total += (avgB - b);
			else
				total += (b - avgB);
			if (total <= COLOR_THRESHOLD) {
				nowLeftRSum += r;
				nowLeftGSum += g;
				nowLeftBSum += b;
				nowLeftCount++;
				bResult = true;
			} else
				bResult = false;

		}

		return bResult;
	}

	/**
	 * The right-side counterpart, comparing first with this row's right run and then with the
	 * previous row's.
	 */
	private boolean checkRightUpColor(int color) {
		boolean bResult;
		int r = (color & 0x00ff0000) >> 16;
		int g = (color & 0x0000ff00) >> 8;
		int b = (color & 0x000000ff);

		int avgR = nowRightRSum / nowRightCount;
		int avgG = nowRightGSum / nowRightCount;
		int avgB = nowRightBSum / nowRightCount;

		int total = 0;
		if (avgR >= r)
			total += (avgR - r);
		else
			total += (r - avgR);
		if (avgG >= g)
			total += (avgG - g);
		else
			total += (g - avgG);
		if (avgB >= b)
			total += (avgB - b);
		else
			total += (b - avgB);
		if (total <= COLOR_THRESHOLD) {
			nowRightRSum += r;
			nowRightGSum += g;
			nowRightBSum += b;
			nowRightCount++;
			bResult = true;
		} else {

			avgR = lastRightRSum / lastRightCount;
			avgG = lastRightGSum / lastRightCount;
			avgB = lastRightBSum / lastRightCount;

			total = 0;
			if (avgR >= r)
				total += (avgR - r);
			else
				total += (r - avgR);
			if (avgG >= g)
				total += (avgG - g);
			else
				total += (g - avgG);
			if (avgB >= b)
				total += (avgB - b);
			else
				total += (b - avgB);
			if (total <= COLOR_THRESHOLD) {
				nowRightRSum += r;
				nowRightGSum += g;
				nowRightBSum += b;
				nowRightCount++;
				bResult = true;
			} else
				bResult = false;

		}

		return bResult;
	}

	/**
	 * Seeds this row's left average with its first pixel and always returns true, so removeBG
	 * clears the leftmost pixel of every row whatever its color.
	 */
	private boolean checkLastLeftColor(int color) {
		int r = (color & 0x00ff0000) >> 16;
		int g = (color & 0x0000ff00) >> 8;
		int b = (color & 0x000000ff);
		nowLeftRSum = r;
		nowLeftGSum = g;
		nowLeftBSum = b;
		nowLeftCount = 1;
		return true;
	}

	/**
	 * Seeds this row's right average with its last pixel and always returns true, so removeBG
	 * clears that pixel whenever the left run did not already fill the row.
	 */
	private boolean checkLastRightColor(int color) {
		int r = (color & 0x00ff0000) >> 16;
		int g = (color & 0x0000ff00) >> 8;
		int b = (color & 0x000000ff);
		nowRightRSum = r;
		nowRightGSum = g;
		nowRightBSum = b;
		nowRightCount = 1;
		return true;
	}

	/**
	 * Converts preview coordinates and radius to full-bitmap pixels and draws one disc, gray or
	 * key-colored, straight into the foreground. With a 2000-pixel-wide bitmap and bitmapW 880,
	 * preview x 440 becomes 1000 and radius 100 becomes 227. Coordinates outside the bitmap just
	 * draw a clipped or invisible disc.
	 */
	private void eraseBG(int x, int y, boolean border) {
		x = x * bitmap.getWidth() / bitmapW;
		y = y * bitmap.getHeight() / bitmapH;
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		int tempSize = nowEraserSize * bitmap.getWidth() / bitmapW;
		// The preview disc is drawn into the bitmap itself, not an overlay. Every gray disc must
		// later be covered by a key-colored disc at the same spot, or it stays in the picture;
		// without anti-aliasing the key disc covers it exactly.
		if (!border) {
			paint.setColor(TRANSPARENT_COLOR);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(x, y, tempSize, paint);
		} else {
			paint.setColor(BORDER_COLOR);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, y, tempSize, paint);
		}
	}

	/**
	 * Flood fill from a tapped point. It clears the horizontal run on the tap row, then walks down
	 * row by row while the pixel in column x still matches the previous row's left-run average,
	 * clearing left and right runs on each row; it then restores the tap row's state and walks up
	 * the same way. Only background connected through column x is reached.
	 */
	private void magicBG(int x, int y) {
		if (bitmap != null) {
			int[] data;

			x = x * bitmap.getWidth() / bitmapW;
			y = y * bitmap.getHeight() / bitmapH;

			// A tap on the preview's right or bottom edge maps exactly to the bitmap's width or
			// height, so it is clamped to the last pixel; negative values only arise from zoomed
			// positions and end the fill.
			if (x >= bitmap.getWidth())
				x = bitmap.getWidth() - 1;
			if (y >= bitmap.getHeight())
				y = bitmap.getHeight() - 1;

			bitmap_width = bitmap.getWidth();
			bitmap_height = bitmap.getHeight();

			if (x < 0 || y < 0)
				return;

			int i = 0, j = 0, k = 0;

			// Both runs start from the tapped pixel's color with a count of 1, so the averages can
			// be divided from the first comparison on.
			lastLeftRSum = lastRightRSum = Color.red(bitmap.getPixel(x, y));
			lastLeftGSum = lastRightGSum = Color.green(bitmap.getPixel(x, y));
			lastLeftBSum = lastRightBSum = Color.blue(bitmap.getPixel(x, y));
			lastRightCount = lastLeftCount = 1;

			lastRight = lastLeft = x;

			boolean endCheck;

			data = new int[bitmap_width];
			// The row is read once before filling, so the run tests see the original colors even
			// after key color has been written to the bitmap.
			bitmap.getPixels(data, 0, bitmap_width, 0, y, bitmap_width, 1);
			for (i = x - 1; i >= 0; i--) {
				endCheck = checkLeftColor(data[i]);
				if (!endCheck) {
					lastLeft = i + 1;
					break;
				} else {
					bitmap.setPixel(i, y, TRANSPARENT_COLOR);
				}
			}
			for (i = x + 1; i < bitmap_width; i++) {
				endCheck = checkRightColor(data[i]);
				if (!endCheck) {
					lastRight = i - 1;
					break;
				} else
					bitmap.setPixel(i, y, TRANSPARENT_COLOR);
			}
			bitmap.setPixel(x, y, TRANSPARENT_COLOR);

			// The upward pass must start from the tap row's averages and bounds, not from those
			// left by the downward pass.
			int lastLeftRSum_backup = lastLeftRSum;
			int lastLeftGSum_backup = lastLeftGSum;
			int lastLeftBSum_backup = lastLeftBSum;
			int lastLeftCount_backup = lastLeftCount;
			int lastLeft_backup = lastLeft;
			int lastRightRSum_backup = lastRightRSum;
			int lastRightGSum_backup = lastRightGSum;
			int lastRightBSum_backup = lastRightBSum;
			int lastRightCount_backup = lastRightCount;
			int lastRight_backup = lastRight;

			for (j = y + 1; j < bitmap_height; j++) {
				bitmap.getPixels(data, 0, bitmap_width, 0, j, bitmap_width, 1);
				// A row is entered only when its column-x pixel matches the previous row's
				// left-run average; a key-colored or different pixel ends this direction.
				if (checkColor(lastLeftRSum / lastLeftCount, lastLeftGSum
						/ lastLeftCount, lastLeftBSum / lastLeftCount,
						data[x]) == false)
					break;
				else {
					// The column pixel seeds both of this row's averages; the counts are set to 1
					// just after.
					nowLeftRSum = nowRightRSum = Color.red(data[x]);
					nowLeftGSum = nowRightGSum = Color.green(data[x]);
					nowLeftBSum = nowRightBSum = Color.blue(data[x]);
					bitmap.setPixel(x, j, TRANSPARENT_COLOR);
				}
				nowLeftCount = 1;
				nowRightCount = 1;
				nowRight = x;
				nowLeft = x;
				for (i = x - 1; i >= 0; i--) {
					endCheck = checkLeftUpColor(data[i]);
					if (!endCheck) {
						nowLeft = i + 1;
						break;
					} else {
						bitmap.setPixel(i, j, TRANSPARENT_COLOR);
					}
				}
				// This row's runs become the reference for the next row.
				lastLeftRSum = nowLeftRSum;
				lastLeftGSum = nowLeftGSum;
				lastLeftBSum = nowLeftBSum;
				lastLeftCount = nowLeftCount;
				lastLeft = nowLeft;
				for (k = x + 1; k < bitmap_width; k++) {
					endCheck = checkRightUpColor(data[k]);
					if (!endCheck) {
						nowRight = k - 1;
						break;
					} else {
						bitmap.setPixel(k, j, TRANSPARENT_COLOR);
					}
				}
				lastRightRSum = nowRightRSum;
				lastRightGSum = nowRightGSum;
				lastRightBSum = nowRightBSum;
				lastRightCount = nowRightCount;
				lastRight = nowRight;
			}

			lastLeftRSum = lastLeftRSum_backup;
			lastLeftGSum = lastLeftGSum_backup;
			lastLeftBSum = lastLeftBSum_backup;
			lastLeftCount = lastLeftCount_backup;
			lastLeft = lastLeft_backup;
			lastRightRSum = lastRightRSum_backup;
			lastRightGSum = lastRightGSum_backup;
			lastRightBSum = lastRightBSum_backup;
			lastRightCount = lastRightCount_backup;
			lastRight = lastRight_backup;

			for (j = y - 1; j >= 0; j--) {
				bitmap.getPixels(data, 0, bitmap_width, 0, j, bitmap_width, 1);
				if (checkColor(lastLeftRSum / lastLeftCount, lastLeftGSum
						/ lastLeftCount, lastLeftBSum / lastLeftCount,
						data[x]) == false)
					break;
				else {
					nowLeftRSum = nowRightRSum = Color.red(data[x]);
					nowLeftGSum = nowRightGSum = Color.green(data[x]);
					nowLeftBSum = nowRightBSum = Color.blue(data[x]);
					bitmap.setPixel(x, j, TRANSPARENT_COLOR);
				}
				nowLeftCount = 1;
				nowRightCount = 1;
				nowRight = x;
				nowLeft = x;
				for (i = x - 1; i >= 0; i--) {
					endCheck = checkLeftUpColor(data[i]);
					if (!endCheck) {
						nowLeft = i + 1;
						break;
					} else {
						bitmap.setPixel(i, j, TRANSPARENT_COLOR);
					}
				}
				lastLeftRSum = nowLeftRSum;
				lastLeftGSum = nowLeftGSum;
				lastLeftBSum = nowLeftBSum;
				lastLeftCount = nowLeftCount;
				lastLeft = nowLeft;
				for (k = x + 1; k < bitmap_width; k++) {
					endCheck = checkRightUpColor(data[k]);
					if (!endCheck) {
						nowRight = k - 1;
						break;
					} else {
						bitmap.setPixel(k, j, TRANSPARENT_COLOR);
					}
				}
				lastRightRSum = nowRightRSum;
				lastRightGSum = nowRightGSum;
				lastRightBSum = nowRightBSum;
				lastRightCount = nowRightCount;
				lastRight = nowRight;
			}
		}
	}

	/**
	 * Automatic background removal that clears color runs anchored at the left and right image
	 * edges, row by row from the top. Row 0 grows a run rightward from its first pixel; if it
	 * stops short of the far edge, a second run grows leftward from the last pixel. Each later row
	 * does the same, comparing against this row's average or the previous row's. Background
	 * enclosed by the subject away from both edges is not reached.
	 */
	private void removeBG() {
		if (bitmap != null) {
			int i, j;
			int[] data;

			bitmap_width = bitmap.getWidth();
			bitmap_height = bitmap.getHeight();

			lastLeftRSum = Color.red(bitmap.getPixel(0, 0));
			lastLeftGSum = Color.green(bitmap.getPixel(0, 0));
			lastLeftBSum = Color.blue(bitmap.getPixel(0, 0));
			bitmap.setPixel(0, 0, TRANSPARENT_COLOR);
			lastLeftCount = 1;
			lastLeft = bitmap_width - 1;
			data = new int[bitmap_width];
			bitmap.getPixels(data, 0, bitmap_width, 0, 0, bitmap_width, 1);

			boolean endCheck;
			for (j = 1; j < bitmap_width; j++) {
				endCheck = checkLeftColor(data[j]);
				if (!endCheck) {
					lastLeft = j - 1;
					break;
				} else
					bitmap.setPixel(j, 0, TRANSPARENT_COLOR);
			}

			// When the top row's left run stops early, a right run grows from the last pixel back
			// toward the point where the left run stopped.
			if (lastLeft != bitmap_width - 1) {
				lastRightRSum = Color.red(bitmap.getPixel(bitmap_width - 1, 0));
				lastRightGSum = Color
						.green(bitmap.getPixel(bitmap_width - 1, 0));
				lastRightBSum = Color.blue(bitmap.getPixel(bitmap_width - 1, 0));
				bitmap.setPixel(bitmap_width - 1, 0, TRANSPARENT_COLOR);
				lastRight = lastLeft + 1;
				lastRightCount = 1;
				for (j = bitmap_width - 2; j >= lastLeft; j--) {
					endCheck = checkRightColor(data[j]);
					if (!endCheck) {
						lastRight = j + 1;
						break;
					} else
						bitmap.setPixel(j, 0, TRANSPARENT_COLOR);
				}
			} else {
				lastRight = 0;
				lastRightCount = bitmap_width - 1;
				lastRightRSum = lastLeftRSum;
				lastRightGSum = lastLeftGSum;
				lastRightBSum = lastLeftBSum;
			}

			for (i = 1; i < bitmap_height; i++) {
				// Each row starts with empty current sums; checkLastLeftColor and
				// checkLastRightColor then seed them from the edge pixels.
				nowRightRSum = nowLeftRSum = nowRightGSum = nowLeftGSum = nowRightBSum = nowLeftBSum = nowLeftCount = nowRightCount = 0;
				bitmap.getPixels(data, 0, bitmap_width, 0, i, bitmap_width, 1);
				if (checkLastLeftColor(data[0])) {
					bitmap.setPixel(0, i, TRANSPARENT_COLOR);
					nowLeft = bitmap_width - 1;
					for (j = 1; j < bitmap_width; j++) {
						endCheck = checkLeftUpColor(data[j]);
						if (!endCheck) {
							nowLeft = j - 1;
							break;
						} else {
							bitmap.setPixel(j, i, TRANSPARENT_COLOR);
						}
					}
					lastLeftRSum = nowLeftRSum;
					lastLeftGSum = nowLeftGSum;
					lastLeftBSum = nowLeftBSum;
					lastLeftCount = nowLeftCount;
					lastLeft = nowLeft;
				}
				// nowLeft == width − 1 means the left run cleared the whole row, so the right side
				// only inherits the left data for the next row.
				if (nowLeft == bitmap_width - 1) {
					lastRight = 0;
					lastRightCount = bitmap_width - 1;
					lastRightRSum = lastLeftRSum;
					lastRightGSum = lastLeftGSum;
					lastRightBSum = lastLeftBSum;
				} else if (checkLastRightColor(data[bitmap_width - 1])) {
					bitmap.setPixel(bitmap_width - 1, i, TRANSPARENT_COLOR);
					nowRight = 0;
					// The right run goes no farther left than column j, where the left run
					// stopped, so the two runs do not overlap past that point.
					for (int k = bitmap_width - 2; k >= j; k--) {
						endCheck = checkRightUpColor(data[k]);
						if (!endCheck) {
							nowRight = k + 1;
							break;
						} else {
							bitmap.setPixel(k, i, TRANSPARENT_COLOR);
						}
					}
					lastRightRSum = nowRightRSum;
					lastRightGSum = nowRightGSum;
					lastRightBSum = nowRightBSum;
					lastRightCount = nowRightCount;
					lastRight = nowRight;
				}
			}
		}
	}

	/**
	 * Picks the composite's pixel size and resets the foreground to cover the whole preview with
	 * no offset. If both images are the same size, the foreground keeps its size. If the
	 * background is larger by width plus height, the foreground is stretched to the background's
	 * size. Otherwise the foreground keeps its own size with a color background and takes the
	 * background's size with a photo. Because it runs whenever either image changes, any earlier
	 * move or resize is discarded.
	 */
	private void calJoinSize() {
		if (bitmap != null && BGBitmap != null) {
			if (BGBitmap.getWidth() == bitmap.getWidth()
					&& BGBitmap.getHeight() == bitmap.getHeight()) {
				joinX = 0;
				joinY = 0;
				joinW = bitmap.getWidth();
				joinH = bitmap.getHeight();
				join_dispW = bitmapW;
				join_dispH = bitmapH;
			} else if (BGBitmap.getWidth() + BGBitmap.getHeight() > bitmap
					.getWidth() + bitmap.getHeight()) {
				joinX = 0;
				joinY = 0;
				joinW = BGBitmap.getWidth();
				joinH = BGBitmap.getHeight();
				join_dispW = bitmapW;
				join_dispH = bitmapH;
			} else {
				joinX = 0;
				joinY = 0;
				if (bColorBG) {
					joinW = bitmap.getWidth();
					joinH = bitmap.getHeight();
				} else {
					joinW = BGBitmap.getWidth();
					joinH = BGBitmap.getHeight();
				}
				join_dispW = bitmapW;
				join_dispH = bitmapH;
			}
		}
	}

	/**
	 * Builds the composite. The foreground is drawn, rotated about its center, onto a bitmap
	 * filled with the key color, scaled to joinW × joinH, and copied pixel by pixel onto a copy of
	 * the background at the offset set by moving. Skipping key pixels lets erased areas, and the
	 * corners that rotation uncovers, show the background. The three branches differ only in the
	 * composite's size, which follows calJoinSize's choice; nothing happens until both images
	 * exist.
	 */
	private void mergePhoto() {
		if (bitmap != null && BGBitmap != null) {
			if (joinBitmap != null) {
				joinBitmap.recycle();
				joinBitmap = null;
			}
			if (joinBitmap_disp != null) {
				joinBitmap_disp.recycle();
				joinBitmap_disp = null;
			}
			// Asks for a collection after the old composite is freed and before the large new
			// bitmaps are allocated.
			System.gc();
			if (BGBitmap.getWidth() == bitmap.getWidth()
					&& BGBitmap.getHeight() == bitmap.getHeight()) {
				Bitmap tempBmp = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas2 = new Canvas(tempBmp);
				canvas2.drawColor(TRANSPARENT_COLOR);
				canvas2.rotate(rotateAngle, bitmap.getWidth() >> 1,
						bitmap.getHeight() >> 1);
				canvas2.drawBitmap(bitmap, 0, 0, null);
				// Drawn with no paint, so without anti-aliasing or filtering, and scaled without
				// filtering, so key-colored pixels are not blended with their neighbours. A blended
				// pixel would no longer equal TRANSPARENT_COLOR and would be copied.
				tempBmp = Bitmap.createScaledBitmap(tempBmp, joinW, joinH,
						false);
				// Turns the preview offset into composite pixels by the foreground's scale; e.g.
				// joinX 100 with a foreground 2000 pixels wide shown 440 pixels wide gives shiftX
				// = 100 × 2000 / 440 = 454.
				int shiftX = joinX * tempBmp.getWidth() / join_dispW;
				int shiftY = joinY * tempBmp.getHeight() / join_dispH;
				int color, tempBmpW = tempBmp.getWidth(), tempBmpH = tempBmp
						.getHeight();
				int[] data = new int[tempBmpW];
				joinBitmap = Bitmap.createScaledBitmap(BGBitmap,
						BGBitmap.getWidth(), BGBitmap.getHeight(), true);
				// Rows and columns outside the shifted foreground are left as background; each
				// overlapping row is read once with getPixels before its pixels are copied.
				for (int i = 0; i < joinBitmap.getHeight(); i++) {
					int ii = i - shiftY;
					if (ii < 0 || ii >= tempBmpH)
						;
					else {
						tempBmp.getPixels(data, 0, tempBmpW, 0, ii, tempBmpW,
								1);
						for (int j = 0; j < joinBitmap.getWidth(); j++) {
							int jj = j - shiftX;
							if (jj < 0 || jj >= tempBmpW)
								;
							else {
								color = data[jj];
								if (color != TRANSPARENT_COLOR) {
									joinBitmap.setPixel(j, i, color);
								}
							}
						}
					}
				}
			} else if (BGBitmap.getWidth() + BGBitmap.getHeight() > bitmap
					.getWidth() + bitmap.getHeight()) {
				Bitmap tempBmp = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas2 = new Canvas(tempBmp);
				canvas2.drawColor(TRANSPARENT_COLOR);
				canvas2.rotate(rotateAngle, bitmap.getWidth() >> 1,
						bitmap.getHeight() >> 1);
				canvas2.drawBitmap(bitmap, 0, 0, null);
				tempBmp = Bitmap.createScaledBitmap(tempBmp, joinW, joinH,
						false);
				int shiftX = joinX * tempBmp.getWidth() / join_dispW;
				int shiftY = joinY * tempBmp.getHeight() / join_dispH;
				int color, tempBmpW = tempBmp.getWidth(), tempBmpH = tempBmp
						.getHeight();
				int[] data = new int[tempBmpW];
				joinBitmap = Bitmap.createScaledBitmap(BGBitmap,
						BGBitmap.getWidth(), BGBitmap.getHeight(), true);
				for (int i = 0; i < joinBitmap.getHeight(); i++) {
					int ii = i - shiftY;
					if (ii < 0 || ii >= tempBmpH)
						;
					else {
						tempBmp.getPixels(data, 0, tempBmpW, 0, ii, tempBmpW,
								1);
						for (int j = 0; j < joinBitmap.getWidth(); j++) {
							int jj = j - shiftX;
							if (jj < 0 || jj >= tempBmpW)
								;
							else {
								color = data[jj];
								if (color != TRANSPARENT_COLOR) {
									joinBitmap.setPixel(j, i, color);
								}
							}
						}
					}
				}
			} else {
				// Here the background is no larger than the foreground; with a color background
				// the composite takes the foreground's size.
				Bitmap tempBmp = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas2 = new Canvas(tempBmp);
				canvas2.drawColor(TRANSPARENT_COLOR);
				canvas2.rotate(rotateAngle, bitmap.getWidth() >> 1,
						bitmap.getHeight() >> 1);
				canvas2.drawBitmap(bitmap, 0, 0, null);
				tempBmp = Bitmap.createScaledBitmap(tempBmp, joinW, joinH,
						false);
				int shiftX = joinX * tempBmp.getWidth() / join_dispW;
				int shiftY = joinY * tempBmp.getHeight() / join_dispH;
				int color, tempBmpW = tempBmp.getWidth(), tempBmpH = tempBmp
						.getHeight();
				int[] data = new int[tempBmpW];
				// The solid-color background is the preview's size, so it is scaled up to the
				// foreground's size to fill the whole composite.
				if (bColorBG) {
					joinBitmap = Bitmap.createScaledBitmap(BGBitmap,
							bitmap.getWidth(), bitmap.getHeight(), true);
				} else {
					joinBitmap = Bitmap.createScaledBitmap(BGBitmap,
							BGBitmap.getWidth(), BGBitmap.getHeight(), true);
				}
				for (int i = 0; i < joinBitmap.getHeight(); i++) {
					int ii = i - shiftY;
					if (ii < 0 || ii >= tempBmpH)
						;
					else {
						tempBmp.getPixels(data, 0, tempBmpW, 0, ii, tempBmpW,
								1);
						for (int j = 0; j < joinBitmap.getWidth(); j++) {
							int jj = j - shiftX;
							if (jj < 0 || jj >= tempBmpW)
								;
							else {
								color = data[jj];
								if (color != TRANSPARENT_COLOR) {
									joinBitmap.setPixel(j, i, color);
								}
							}
						}
					}
				}
			}

			// Rebuilds the on-screen composite from the full one.
			joinBitmap_disp = Bitmap.createScaledBitmap(joinBitmap, bitmapW,
					bitmapH, true);
		}
	}

	/**
	 * OK on the introduction prompt leaves the introduction running.
	 */
	private DialogInterface.OnClickListener keepIntroClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Cancel on the introduction prompt ends the introduction exactly as the skip button does,
	 * marking it seen on the first time.
	 */
	private DialogInterface.OnClickListener skipIntroClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			stage = 0;
			stage6Ind = 0;
			playSound(1);
			SharedPreferences settings = getSharedPreferences(PREF,
					MODE_PRIVATE);
			String tempStr = settings.getString(PREF_INTRODUCTION, "true");
			if (tempStr.equals("true")) {
				settings.edit().putString(PREF_INTRODUCTION, "false").commit();
				Toast.makeText(getApplicationContext(),
						getString(R.string.intro_msg), Toast.LENGTH_LONG)
						.show();
			}
			demoView.invalidate();
		}
	};

	/**
	 * Puts the drawing view into the layout, loads the banner and an interstitial, and reloads the
	 * interstitial each time one is closed, so a later displayInterstitial call has an ad ready;
	 * it also fetches the remark text view that onDraw updates.
	 */
	private void findViews() {
		layoutDemo = (LinearLayout) findViewById(R.id.DrawLayout);
		demoView = new DemoView(this);
		layoutDemo.addView(demoView);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);
		LinearLayout layout = (LinearLayout) findViewById(R.id.AdLayout);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest adRequest2 = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest2);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
			}
		});
		textView_remark = (TextView) findViewById(R.id.textView_remark);
		textView_remark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
	}
	
	/**
	 * Counts confirmed restarts after a save, which decide when an interstitial is shown.
	 */
	private int adCnt = 0; 
	
	/**
	 * Shows the interstitial only if one has finished loading; otherwise the call does nothing.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	
	
	@Override
	public void onDestroy() {
		adView.destroy();
		if (mpSound != null) {
			mpSound.release();
			mpSound = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns the angle in degrees swept from the last touch to the current one around the
	 * foreground's preview center. With the center at (640,400), a move from (740,400), at 0°, to
	 * (640,500), at 90°, gives −(0 − 90) = +90; on a y-down canvas that is clockwise, which is the
	 * direction canvas.rotate turns. A step across ±180° comes out 360 degrees off, which is the
	 * same turn on screen.
	 */
	private float getAngle(int x, int y, int last_x, int last_y) {
		x = x - (bitmapX + joinX + (join_dispW >> 1));
		y = y - (bitmapY + joinY + (join_dispH >> 1));
		last_x = last_x - (bitmapX + joinX + (join_dispW >> 1));
		last_y = last_y - (bitmapY + joinY + (join_dispH >> 1));
		
		return -(float) ((Math.atan2(last_y, last_x) - Math.atan2(y, x)) * 180.0
				/ Math.PI);
	}

	/**
	 * Mirrors the full foreground in place, one row at a time, by swapping pixels from both ends
	 * toward the middle; for width 5, columns 0↔4 and 1↔3 swap and column 2 stays.
	 */
	private void flipBitmap() {
		int width = bitmap.getWidth();
		int[] data = new int[width];
		for(int i = 0; i < bitmap.getHeight(); i++) {
			bitmap.getPixels(data, 0, width, 0, i, width, 1);
			for(int j = 0; j < (width >> 1); j++) {
				int temp = data[j];
				data[j] = data[width - 1 -j];
				data[width - 1 - j] = temp;
			}
			bitmap.setPixels(data, 0, width, 0, i, width, 1);
		}
		
	}
	
	/**
	 * Loads the sound and vibration settings (both on by default) and opens the introduction until
	 * it has been marked seen. It clears any pending camera request so a stale one is not
	 * processed on the first resume, and creates the folders that later saves and shots need.
	 */
	private void getPref() {
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		if (settings.getString(PREF_SOUND, "true").equals("true"))
			bSound = true;
		else
			bSound = false;
		if (settings.getString(PREF_VIBRATE, "true").equals("true"))
			bVibrate = true;
		else
			bVibrate = false;

		if (settings.getString(PREF_INTRODUCTION, "true").equals("true"))
			stage = 6;
		else
			stage = 0;
		settings.edit().putString(PREF_SHOOTTYPE, String.valueOf(0)).commit();
		
		createFolder();
	}

	/**
	 * Gives tap feedback: a short vibration, and a fresh MediaPlayer for the chosen clip after
	 * stopping and releasing the previous one, so only one player is alive. Unknown indexes fall
	 * back to the camera click; this code only ever passes 1.
	 */
	private void playSound(int resInd) {
		if (bVibrate)
			vibrator.vibrate(VIBRATE_TIME);
		if (bSound) {
			if (mpSound != null) {
				mpSound.stop();
				mpSound.release();
				mpSound = null;
			}
			switch (resInd) {
			case 0:
			default:
				mpSound = MediaPlayer.create(this, R.raw.cameraclick);
				break;
			case 1:
				mpSound = MediaPlayer.create(this, R.raw.click);
				break;
			case 2:
				mpSound = MediaPlayer.create(this, R.raw.deleteme);
				break;
			case 3:
				mpSound = MediaPlayer.create(this, R.raw.rotate2);
				break;
			}
			if (mpSound != null) {
				mpSound.start();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		vibrator = (Vibrator) (getApplication()
				.getSystemService(Context.VIBRATOR_SERVICE));
		setContentView(R.layout.activity_join_camera);
		getPref();
		
		calParameters();
		findViews();

		// OK keeps the introduction open (keepIntroClick does nothing); Cancel leaves it as if
		// skipped.
		if (stage == 6) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					JoinCamera.this);
			dialog.setMessage(getString(R.string.showIntro));
			dialog.setPositiveButton(getString(R.string.ok), keepIntroClick);
			dialog.setNegativeButton(getString(R.string.cancel), skipIntroClick);
			dialog.show();
		}
	}
	
	/**
	 * Replaces the background with a solid color at preview size and sets bColorBG, so calJoinSize
	 * and mergePhoto size the composite by the foreground. Shooting or choosing a new image clears
	 * the flag.
	 */
	private void setBGColor(int color) {
		bColorBG = true;
		BGBitmap = Bitmap.createBitmap(bitmapW, bitmapH,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(BGBitmap);
		canvas.drawColor(color);
		setBGBitmapDisp();
		calJoinSize();
	}
	
	/**
	 * Writes the full-resolution composite as a JPEG at quality 90 under joinFile, which is fixed
	 * when the photo is shot or chosen, so repeated saves of one composite overwrite the same
	 * file; it then reports the name and registers the file with the gallery. Any failure only
	 * shows the error toast.
	 */
	private void saveJoinBitmap() {
		if (joinBitmap != null) {
			try {
				File file = new File(folder.toString(), joinFile);
				try (FileOutputStream out = new FileOutputStream(file)) {
					joinBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
				}
				Toast.makeText(getApplicationContext(),
						getString(R.string.savefile) + joinFile,
						Toast.LENGTH_LONG).show();
				addImageToGallery(file.getCanonicalPath(), JoinCamera.this);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.error_savefile), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	
	/**
	 * Converts a touch into preview-bitmap coordinates, undoing the zoom level's scale and offset,
	 * and shrinks the eraser radius by the same factor so the disc looks the same size on screen.
	 * At level 1 with bitmapX 200 and zoomBitmapX −120, a touch at x 640 maps to (440 >> 1) + (100
	 * + 120) = 440, the preview's center, and a radius of 100 becomes 50.
	 */
	private void calErasePosition(float x, float y) {
		if (bMiniEraser) {
			nowEraserSize = miniEraserSize;
		} else
			nowEraserSize = eraserSize;
		if (bZoom) {
			switch (zoomLevel) {
			case 1:
				lastEraseX = ((((int) x - bitmapX) >> 1) + ((bitmapX >> 1) - zoomBitmapX));
				lastEraseY = ((((int) y - bitmapY) >> 1) + ((bitmapY >> 1) - zoomBitmapY));
				nowEraserSize >>= 1;
				break;
			case 2:
				lastEraseX = ((((int) x - bitmapX) >> 2) + ((bitmapX >> 2) - zoomBitmapX_2));
				lastEraseY = ((((int) y - bitmapY) >> 2) + ((bitmapY >> 2) - zoomBitmapY_2));
				nowEraserSize >>= 2;
				break;
			case 3:
				lastEraseX = ((((int) x - bitmapX) >> 3) + ((bitmapX >> 3) - zoomBitmapX_3));
				lastEraseY = ((((int) y - bitmapY) >> 3) + ((bitmapY >> 3) - zoomBitmapY_3));
				nowEraserSize >>= 3;
				break;
			}
		} else {
			lastEraseX = (int) x - bitmapX;
			lastEraseY = (int) y - bitmapY;
		}
	}
	
	/**
	 * Decodes an icon resource as RGB_565, scales it to the given size and draws it with the
	 * caller's paint, so the alpha set just before the call decides how bright it looks; this runs
	 * for every icon on every frame.
	 */
	private void drawBitmap(int id, int width, int height, int x,
			int y, Canvas canvas, Paint paint) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),
				id, opt);
		tempBitmap = Bitmap.createScaledBitmap(tempBitmap, width, height, true);
		canvas.drawBitmap(tempBitmap, x, y, paint);
	}
}
