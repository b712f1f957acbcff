/*
 * Runs a full-screen camera screen: a SurfaceView preview sits between two columns of icons that a
 * DemoView both draws and hit-tests. The left column holds camera switch, resolution, filter and
 * torch; the right column holds back or countdown digit, shutter and self-timer. onCreate reads
 * settings from shared preferences, sizes the icons from the display and builds the views, while
 * the Preview callbacks open the camera, choose picture and preview sizes and release it. Touches
 * change the shared camera, cameraParameters and flag fields and write choices back to
 * preferences. MyTimer ticks each second to run the countdown, and shot() hands pic_callback to
 * takePicture, which saves the JPEG and finishes the activity.
 */
package com.dalmeno.joincamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class shoot extends Activity {
	
	/**
	 * Upper bound on width*height for every picture or preview size considered in surfaceChanged;
	 * for example 1024x768 = 786432 passes and 1600x1200 = 1920000 is skipped.
	 */
	private static final int MAX_PIC_SIZE = 1000000 ;
	/**
	 * The JOINCAMERA_* keys hold strings in the PREF preferences file, booleans as "true"/"false"
	 * and numbers in decimal.
	 */
	private static final String PREF_FILEDIR = "JOINCAMERA_FILEDIR";
	private static final String PREF_FILENAME = "JOINCAMERA_FILENAME";
	private static final String PREF_HIGHRESOLUTION = "JOINCAMERA_HIGHRESOLUTION";
	/**
	 * Name of the shared preferences file used for every read and write here, always opened with
	 * MODE_PRIVATE.
	 */
	private static final String PREF = "DALMENO_JOINCAMERA";
	private static final String PREF_SOUND = "JOINCAMERA_SOUND";
	private static final String PREF_VIBRATE = "JOINCAMERA_VIBRATE";
	/**
	 * Alpha 255 draws every icon fully opaque.
	 */
	private static final int BUTTON_SELECT_ALPHA = 255;
	private static final String PREF_TIMER = "JOINCAMERA_TIMER";
	/**
	 * Each tick subtracts a full 1000 ms from timerCount, and ticks come every 1000 ms. A 5000 ms
	 * countdown therefore fires 5 s after the tap.
	 */
	private static final int TICK_INTERVAL = 1000;
	private static final String PREF_FRONTCAMERA = "JOINCAMERA_FRONTCAMERA";
	/**
	 * Set to "true" just before finishing on a camera switch, and reset to "false" together with
	 * PREF_RESTARTCAMERACHECK in each onResume.
	 */
	private static final String PREF_RESTARTCAMERA = "JOINCAMERA_RESTARTCAMERA";
	private static final String PREF_RESTARTCAMERACHECK = "JOINCAMERA_RESTARTCAMERACHECK";
	/**
	 * Written as "0" when the screen is left by the back key, the back icon, or a failed save.
	 */
	private static final String PREF_SHOOTTYPE = "JOINCAMERA_SHOOTTYPE";
	/**
	 * Vibration length in milliseconds for each feedback cue.
	 */
	private static final int VIBRATE_TIME = 50;
	private LinearLayout layoutDemo = null;
	private MediaPlayer mpSound = null;
	private Vibrator vibrator;
	/**
	 * Screen size and the square icon size from calParameter, plus the bitmapX/Y/W/H rectangle
	 * where the preview FrameLayout is placed between the icon columns.
	 */
	private int screenWidth, screenHeight, iconWidth, iconHeight, bitmapX, bitmapY, bitmapW, bitmapH;
	private Bitmap bitmapShoot, bitmapSec2, bitmapSec5, bitmapSec10, bitmapTimerOff, bitmapCameraSwitch;
	/**
	 * Top-left corners of the icons, shared by onDraw for drawing and onTouchEvent for hit tests,
	 * so both use the same squares.
	 */
	private int digX, shootX, timerX, shootY, timerY, digY, lightX, filterX, resolutionX, lightY, filterY, resolutionY, cameraSwitchX, cameraSwitchY;
	/**
	 * bFrontCamera is the stored choice that the switch icon flips; bFrontCameraThis keeps the
	 * value this activity started with and decides whether the saved picture is mirrored. bLight
	 * starts off each time and is not stored.
	 */
	private boolean bShow = true, bSound, bVibrate, bLight =  false, bFrontCamera = false, bFrontCameraThis = false;
	private Bitmap bitmapHigh, bitmapLow, bitmapNoFilter, bitmapAqua, bitmapBlackBoard;
	private Bitmap bitmapMono, bitmapNegative, bitmapPosterize, bitmapSepia, bitmapSolarize, bitmapWhiteBoard;
	private Bitmap bitmapDig1, bitmapDig2, bitmapDig3, bitmapDig4, bitmapDig5; 
	private Bitmap bitmapDig6, bitmapDig7, bitmapDig8, bitmapDig9, bitmapDig10, bitmapLightOn, bitmapLightOff, bitmapBack;
	/**
	 * filterInd runs 0 to 8 (0 is no effect) and always starts at 0; timerInd runs 0 to 3 (off, 2
	 * s, 5 s, 10 s); timerCount holds the milliseconds left in a countdown, with 0 meaning none is
	 * running.
	 */
	private int filterInd, timerInd, timerCount = 0;
	private DemoView demoView;
	private MyTimer mt;
	private FrameLayout frameLayout;
	private RelativeLayout relativeLayout;
	private Camera camera = null;
	/**
	 * Read from the camera in surfaceChanged and reused by the filter, resolution and torch taps,
	 * which each change it and push it back with setParameters.
	 */
	private Camera.Parameters cameraParameters = null;
	private Camera.PictureCallback pic_callback;
	private String cameraFile;
	/**
	 * bShotCheck is set by the first shot() call and never cleared in this class, so only that
	 * call can reach takePicture.
	 */
	private boolean bHighResolution = false, bShotCheck = false;
	private AdView adView;
	/**
	 * Set by createFolder; the picture callback writes into it.
	 */
	private File folder = null;
	/**
	 * Picture sizes chosen in surfaceChanged; the resolution tap switches between the two pairs.
	 * Until surfaceChanged runs they hold 0.
	 */
	private int lowWidth, lowHeight, highWidth, highHeight, backX, backY;
	private Preview preview;
	
	/**
	 * Uses a JoinCamera directory under external storage when that root exists, otherwise a
	 * relative JoinCamera path, creating the directory when it is absent.
	 */
	private void createFolder(){
		if (Environment.getExternalStorageDirectory().exists()){
			/* use the sdcard directory */
			folder = new File(Environment.getExternalStorageDirectory(),"JoinCamera");
		    if(!folder.exists()) {
		    	folder.mkdirs();
		    }
		} else {
			/* use the internal directory */
			folder = new File("JoinCamera");
		    if(!folder.exists()) {
		    	folder.mkdirs();
		    }
		}
	}
		
	/**
	 * Lays the screen out in units of iconHeight, two ninths of the screen height. On a 1280x720
	 * display the icons are 160x160 and the preview spans x 160..1120 (bitmapW 960) over the full
	 * height. The left column has switch, resolution, filter and light at y 0, 160, 320 and 480;
	 * the right column has back or digit at 0, shoot at 240 and timer at 480.
	 */
	private void calParameter(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		iconHeight = screenHeight*2/9;
		iconWidth = iconHeight;
		bitmapY = 0;
		bitmapX = iconWidth;
		bitmapW = screenWidth-2*iconWidth;
		bitmapH = screenHeight;

		timerX = shootX = digX = backX = screenWidth - iconWidth;
		digY = backY = 0; shootY = iconHeight*3/2; timerY = iconHeight*3;
		lightX = filterX = resolutionX = cameraSwitchX = cameraSwitchY = 0;
		resolutionY = iconHeight; filterY = iconHeight*2; lightY = iconHeight*3;
		
	    // Every icon is decoded as RGB_565, which has no alpha channel, then scaled to one icon
	    // square so onDraw can place it by its corner alone.
	    BitmapFactory.Options opt = new BitmapFactory.Options();
	    opt.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmapDig1 = BitmapFactory.decodeResource(getResources(), R.drawable.dig1, opt);
		bitmapDig1 = Bitmap.createScaledBitmap(bitmapDig1, iconWidth, iconHeight, true);
		bitmapDig2 = BitmapFactory.decodeResource(getResources(), R.drawable.dig2, opt);
		bitmapDig2 = Bitmap.createScaledBitmap(bitmapDig2, iconWidth, iconHeight, true);
		bitmapDig3 = BitmapFactory.decodeResource(getResources(), R.drawable.dig3, opt);
		bitmapDig3 = Bitmap.createScaledBitmap(bitmapDig3, iconWidth, iconHeight, true);
		bitmapDig4 = BitmapFactory.decodeResource(getResources(), R.drawable.dig4, opt);
		bitmapDig4 = Bitmap.createScaledBitmap(bitmapDig4, iconWidth, iconHeight, true);
		bitmapDig5 = BitmapFactory.decodeResource(getResources(), R.drawable.dig5, opt);
		bitmapDig5 = Bitmap.createScaledBitmap(bitmapDig5, iconWidth, iconHeight, true);
		bitmapDig6 = BitmapFactory.decodeResource(getResources(), R.drawable.dig6, opt);
		bitmapDig6 = Bitmap.createScaledBitmap(bitmapDig6, iconWidth, iconHeight, true);
		bitmapDig7 = BitmapFactory.decodeResource(getResources(), R.drawable.dig7, opt);
		bitmapDig7 = Bitmap.createScaledBitmap(bitmapDig7, iconWidth, iconHeight, true);
		bitmapDig8 = BitmapFactory.decodeResource(getResources(), R.drawable.dig8, opt);
		bitmapDig8 = Bitmap.createScaledBitmap(bitmapDig8, iconWidth, iconHeight, true);
		bitmapDig9 = BitmapFactory.decodeResource(getResources(), R.drawable.dig9, opt);
		bitmapDig9 = Bitmap.createScaledBitmap(bitmapDig9, iconWidth, iconHeight, true);
		bitmapDig10 = BitmapFactory.decodeResource(getResources(), R.drawable.dig10, opt);
		bitmapDig10 = Bitmap.createScaledBitmap(bitmapDig10, iconWidth, iconHeight, true);

	    bitmapShoot = BitmapFactory.decodeResource(getResources(), R.drawable.shooting, opt);
	    bitmapShoot = Bitmap.createScaledBitmap(bitmapShoot, iconWidth, iconHeight, true);
		bitmapSec2 = BitmapFactory.decodeResource(getResources(), R.drawable.sec2, opt);
		bitmapSec2 = Bitmap.createScaledBitmap(bitmapSec2, iconWidth, iconHeight, true);
		bitmapSec5 = BitmapFactory.decodeResource(getResources(), R.drawable.sec5, opt);
		bitmapSec5 = Bitmap.createScaledBitmap(bitmapSec5, iconWidth, iconHeight, true);
		bitmapSec10 = BitmapFactory.decodeResource(getResources(), R.drawable.sec10, opt);
		bitmapSec10 = Bitmap.createScaledBitmap(bitmapSec10, iconWidth, iconHeight, true);
		bitmapTimerOff = BitmapFactory.decodeResource(getResources(), R.drawable.time_off, opt);
		bitmapTimerOff = Bitmap.createScaledBitmap(bitmapTimerOff, iconWidth, iconHeight, true);
		bitmapCameraSwitch = BitmapFactory.decodeResource(getResources(), R.drawable.camera_switch, opt);
		bitmapCameraSwitch = Bitmap.createScaledBitmap(bitmapCameraSwitch, iconWidth, iconHeight, true);
		bitmapHigh = BitmapFactory.decodeResource(getResources(), R.drawable.high, opt);
		bitmapHigh = Bitmap.createScaledBitmap(bitmapHigh, iconWidth, iconHeight, true);
		bitmapLow = BitmapFactory.decodeResource(getResources(), R.drawable.low, opt);
		bitmapLow = Bitmap.createScaledBitmap(bitmapLow, iconWidth, iconHeight, true);
		bitmapNoFilter = BitmapFactory.decodeResource(getResources(), R.drawable.no_filter, opt);
		bitmapNoFilter = Bitmap.createScaledBitmap(bitmapNoFilter, iconWidth, iconHeight, true);
		bitmapAqua = BitmapFactory.decodeResource(getResources(), R.drawable.aqua, opt);
		bitmapAqua = Bitmap.createScaledBitmap(bitmapAqua, iconWidth, iconHeight, true);
		bitmapBlackBoard = BitmapFactory.decodeResource(getResources(), R.drawable.black_board, opt);
		bitmapBlackBoard = Bitmap.createScaledBitmap(bitmapBlackBoard, iconWidth, iconHeight, true);
		bitmapMono = BitmapFactory.decodeResource(getResources(), R.drawable.mono, opt);
		bitmapMono = Bitmap.createScaledBitmap(bitmapMono, iconWidth, iconHeight, true);
		bitmapNegative = BitmapFactory.decodeResource(getResources(), R.drawable.negative, opt);
		bitmapNegative = Bitmap.createScaledBitmap(bitmapNegative, iconWidth, iconHeight, true);
		bitmapPosterize = BitmapFactory.decodeResource(getResources(), R.drawable.posterize, opt);
		bitmapPosterize = Bitmap.createScaledBitmap(bitmapPosterize, iconWidth, iconHeight, true);
		bitmapSepia = BitmapFactory.decodeResource(getResources(), R.drawable.sepia, opt);
		bitmapSepia = Bitmap.createScaledBitmap(bitmapSepia, iconWidth, iconHeight, true);
		bitmapSolarize = BitmapFactory.decodeResource(getResources(), R.drawable.solarize, opt);
		bitmapSolarize = Bitmap.createScaledBitmap(bitmapSolarize, iconWidth, iconHeight, true);
		bitmapWhiteBoard = BitmapFactory.decodeResource(getResources(), R.drawable.white_board, opt);
		bitmapWhiteBoard = Bitmap.createScaledBitmap(bitmapWhiteBoard, iconWidth, iconHeight, true);
		bitmapLightOn = BitmapFactory.decodeResource(getResources(), R.drawable.light, opt);
	    bitmapLightOn = Bitmap.createScaledBitmap(bitmapLightOn, iconWidth, iconHeight, true);
		bitmapLightOff = BitmapFactory.decodeResource(getResources(), R.drawable.light_off, opt);
	    bitmapLightOff = Bitmap.createScaledBitmap(bitmapLightOff, iconWidth, iconHeight, true);
	    bitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.back, opt);
	    bitmapBack = Bitmap.createScaledBitmap(bitmapBack, iconWidth, iconHeight, true);

	}
	
	/**
	 * Loads the settings this screen uses, and must run before the Preview exists because
	 * surfaceCreated reads bFrontCamera. Booleans count as true only for the exact string "true".
	 * Defaults are timer off, back camera, low resolution, sound and vibration on.
	 * Integer.parseInt throws if the stored timer value is not a decimal integer.
	 */
	private void getPref(){
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		String tempStr = "";
		
		filterInd = 0;
		
		tempStr = settings.getString(PREF_TIMER,"0");
		timerInd=Integer.parseInt(tempStr);
			
		// The file name written under folder; it comes only from preferences and is used as
		// stored.
		cameraFile = settings.getString(PREF_FILENAME,"");
		
		tempStr = settings.getString(PREF_FRONTCAMERA, "false");
		if(tempStr.equals("true"))
			bFrontCamera = true;
		else
			bFrontCamera = false;
		// Copied once here so the mirror step follows the camera chosen at start, even after the
		// switch icon flips bFrontCamera.
		bFrontCameraThis = bFrontCamera;
		
		tempStr = settings.getString(PREF_HIGHRESOLUTION, "false");
		if(tempStr.equals("true")) bHighResolution = true; else bHighResolution = false;
		
		tempStr = settings.getString(PREF_SOUND, "true");
		if(tempStr.equals("true")) bSound = true; else bSound = false;
		tempStr = settings.getString(PREF_VIBRATE, "true");
		if(tempStr.equals("true")) bVibrate = true; else bVibrate = false;

		createFolder();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen plus keep-screen-on, so the display stays lit while this screen is shown,
		// including through a countdown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);

		setContentView(R.layout.shoot);

		// getPref comes before the views because surfaceCreated reads bFrontCamera, and
		// calParameter comes before the layout params that use bitmapW, bitmapH and bitmapX.
		getPref();
		calParameter();
		
		// Called once per shot. It decodes the JPEG, mirrors it for the front camera and
		// re-encodes it at quality 90. The activity finishes whether or not the write succeeded;
		// a failed write says so.
		pic_callback = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {

				playSound(0);
				
		    	BitmapFactory.Options opt = new BitmapFactory.Options();
		    	opt.inPreferredConfig = Bitmap.Config.RGB_565;
				// Decoding the delivered JPEG bytes into a Bitmap is what allows the mirror step
				// and the re-encode.
				Bitmap bitmap_take = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				int width_take = bitmap_take.getWidth();
				int height_take = bitmap_take.getHeight();
				  
				if(bFrontCameraThis){	// mirror front
					Matrix m = new Matrix();
					// An x scale of -1 flips left to right; createBitmap applies the matrix over
					// the full width and height.
					m.preScale(-1, 1);
					bitmap_take = Bitmap.createBitmap(bitmap_take, 0, 0, width_take, height_take, m, false);
				}
				  
				try {
					 // FileOutputStream replaces any file of that name; try-with-resources closes
					 // the stream even when compress throws.
					 File file = new File(folder.toString(), cameraFile);
					 try (FileOutputStream out = new FileOutputStream(file)) {
						 bitmap_take.compress(Bitmap.CompressFormat.JPEG, 90, out);
						 out.flush();
					 }
	             }catch(Exception e){
					 // Shoot type 0, as on back, so the main screen loads nothing.
					 getSharedPreferences(PREF, MODE_PRIVATE).edit().putString(PREF_SHOOTTYPE, String.valueOf(0)).commit();
					 Toast.makeText(getApplicationContext(), getString(R.string.error_savefile), Toast.LENGTH_SHORT).show();
				 }
		  	   
				finish();
			}
		};

		// DemoView goes into DrawLayout and paints all icons; the preview goes into a separate
		// FrameLayout placed at the middle rectangle from calParameter.
		layoutDemo = (LinearLayout) findViewById(R.id.DrawLayout);
		demoView = new DemoView(this);
		layoutDemo.addView(demoView);

		// add framelayout
		relativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout);
		frameLayout = new FrameLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bitmapW, bitmapH);
		layoutParams.leftMargin = bitmapX;
		layoutParams.topMargin = bitmapY;
		relativeLayout.addView(frameLayout, layoutParams);
		
		// Creating Preview registers its surface callbacks; the camera is opened only once the
		// surface exists.
		preview = new Preview(this);
		frameLayout.addView(preview);
		
		// Admob
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);
		LinearLayout layout = (LinearLayout) findViewById(R.id.AdLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());

		demoView.invalidate();
		
		// The 24 h duration only keeps the timer alive. It serves as a repeating 1000 ms ticker
		// that drives the countdown and redraws.
		mt=new MyTimer(24*60*60*1000, TICK_INTERVAL);
		mt.start();
	}

	@Override
	public void onResume() {
		
		demoView.invalidate();
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		// Each onResume sets both restart keys to "false"; the camera-switch tap is what sets
		// PREF_RESTARTCAMERA to "true" just before finishing.
		settings.edit().putString(PREF_RESTARTCAMERA,"false").commit();
		settings.edit().putString(PREF_RESTARTCAMERACHECK,"false").commit();
		super.onResume();
		// onPause and onStop cancel the ticker, so a running countdown goes on from here. As on the
		// shoot tap, 1000 ms is added for the tick that start() gives at once.
		if(timerCount > 0) timerCount += 1000;
		// cancel comes before start so only one run of the ticker is active; start() also restarts
		// the 24 h span.
		mt.cancel();
		mt.start();
	}

	@Override
	public void onDestroy() {
		
		// Stops ticks so onTick no longer calls shot() or invalidates the view of a destroyed
		// activity.
		mt.cancel();
		adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases any playing cue; playSound creates a fresh player whenever one is needed.
		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}
		
		// Ticks start again in onResume.
		mt.cancel();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		mt.cancel();
	}
	
	/**
	 * Gives feedback for a tap or shot: vibration when enabled, then, when sound is on, a new
	 * player for the chosen clip after stopping and releasing the previous one, so at most one
	 * player exists. resInd 1, 2 and 3 pick click, deleteme and rotate2; any other value, such as
	 * the 0 used for the shutter, picks cameraclick.
	 */
	private void playSound(final int resInd) {

		if (bVibrate) {
			vibrator.vibrate(VIBRATE_TIME);
		}
		if (bSound) {
			if (mpSound != null) {
				mpSound.stop();
				mpSound.release();
				mpSound = null;
			}

			switch (resInd) {
			case 1:
				mpSound = MediaPlayer.create(this, R.raw.click);
				break;
			case 2:
				mpSound = MediaPlayer.create(this, R.raw.deleteme);
				break;
			case 3:
				mpSound = MediaPlayer.create(this, R.raw.rotate2);
				break;
			default:
				mpSound = MediaPlayer.create(this, R.raw.cameraclick);
				break;
			}
			// MediaPlayer.create returns null when the clip cannot be prepared, so start is only
			// called on a real player.
			if (mpSound != null)
				mpSound.start();
		}
	}

	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key stores shoot type 0 and leaves the default handling, which closes the
		// activity, to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
			settings.edit().putString(PREF_SHOOTTYPE, String.valueOf(0)).commit(); // on back	
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes at most one picture per activity. The flag is set before the camera check, so a
	 * countdown that ends after a tap shot, or a second tap, does nothing. The result arrives in
	 * pic_callback.
	 */
	private void shot() {

		if(!bShotCheck){
			bShotCheck = true;
			if(checkCamera())
				camera.takePicture(null, null, pic_callback);
			 
		}
	}
	
	/**
	 * Shared guard for camera use: with no camera it shows a toast and finishes, and callers stop
	 * when it returns false.
	 */
	private boolean checkCamera(){
		
		if(camera == null){
			Toast.makeText(getApplicationContext(),
					getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
			finish();
		}
		return camera != null;
	}
	
	/**
	 * Moves to the next color effect, wrapping after 8 to 0: from 8 the index goes to 9, is reset
	 * to 0, and EFFECT_NONE is set. Whenever getColorEffect reads back null after the set, the
	 * loop advances again.
	 */
	private void setFilter(){
		
		if(!checkCamera()) return;
	
		do{
			filterInd++;
			if(filterInd >= 9) filterInd = 0;
			
			// cameraParameters can still be null if surfaceChanged has not run yet.
			if (cameraParameters == null && camera != null)
				cameraParameters = camera.getParameters();
		
			switch(filterInd){
				case 1:
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);	// Apply aqua filter
					break;
				case 2:
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);	// Apply blackboard filter
					break;
				case 3:
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_MONO);			// Apply mono filter
					break;
				case 4:
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);	// Apply negative filter
					break; 
				case 5:
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);	// Apply posterize filter
					break; 
				case 6:
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_SEPIA);		// Apply sepia filter
					break; 
				case 7:
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);	// Apply solarize filter
					break; 
				case 8:
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);	// Apply whiteboard filter
					break;
				default:
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NONE);		// Apply none filter
					break;
			}				      
		
		} while(cameraParameters.getColorEffect() == null);

		switch(filterInd){
			case 1:
				Toast.makeText(getApplicationContext(),
						getString(R.string.aqua), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(),
						getString(R.string.blackboard), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(),
						getString(R.string.mono), Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(),
						getString(R.string.negative), Toast.LENGTH_SHORT).show();
				break; 
			case 5:
				Toast.makeText(getApplicationContext(),
						getString(R.string.posterize), Toast.LENGTH_SHORT).show();
				break; 
			case 6:
				Toast.makeText(getApplicationContext(),
						getString(R.string.sepia), Toast.LENGTH_SHORT).show();
				break; 
			case 7:
				Toast.makeText(getApplicationContext(),
						getString(R.string.solarize), Toast.LENGTH_SHORT).show();
				break; 
			case 8:
				Toast.makeText(getApplicationContext(),
						getString(R.string.whiteboard), Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(getApplicationContext(),
						getString(R.string.no_filter), Toast.LENGTH_SHORT).show();
				break;
		}
			
		// The effect reaches the camera only here. If setParameters throws, filterInd and the
		// toast already reflect the new effect.
		try{
			if (camera != null && cameraParameters != null)
				camera.setParameters(cameraParameters);
		} catch (Exception e){
			Toast.makeText(getApplicationContext(),
					getString(R.string.set_filter_fail), Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Overlay that both paints the icons and handles touches on them, using the positions from
	 * calParameter and the shared state fields.
	 */
	private class DemoView extends View {
		public DemoView(final Context context) {
			super(context);
		}

		public boolean onTouchEvent(final MotionEvent event) {
			final float x = event.getX();
			final float y = event.getY();

			super.onTouchEvent(event);

			// Only ACTION_DOWN acts. The branches below are tested in order and the first hit
			// wins. Bounds are inclusive, so with iconHeight 160 a touch at x 10, y 160 lies on
			// both the switch and resolution icons and goes to the switch.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				if(x >= cameraSwitchX && x <= cameraSwitchX + iconWidth &&
						y >= cameraSwitchY && y <= cameraSwitchY + iconHeight){
					
					playSound(1);
					
					// Switching needs more than one camera. The new choice is stored for getPref
					// on the next onCreate, PREF_RESTARTCAMERA is set, and the activity finishes
					// instead of reopening a camera here.
					if(Camera.getNumberOfCameras() > 1){
						bFrontCamera = !bFrontCamera;
						
						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						String tempStr ="";
						if(bFrontCamera) tempStr = "true"; else tempStr = "false";
						settings.edit().putString(PREF_FRONTCAMERA, tempStr).commit();
						if(bFrontCamera)
							Toast.makeText(getApplicationContext(), getString(R.string.camera_front), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getApplicationContext(), getString(R.string.camera_back), Toast.LENGTH_SHORT).show();
						settings.edit().putString(PREF_RESTARTCAMERA,"true").commit();
						finish();							
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.camera_one), Toast.LENGTH_SHORT).show();
					}

				} else if (x >= resolutionX && x <= resolutionX + iconWidth &&
						y >= resolutionY && y <= resolutionY + iconHeight) {
					
					playSound(1);

					// The flag and the stored preference change before the camera check; then the
					// size chosen in surfaceChanged for that level is applied.
					bHighResolution = !bHighResolution;
					demoView.invalidate();
					
					SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
					String tempStr ="";
					if(bHighResolution) tempStr = "true"; else tempStr = "false";
					settings.edit().putString(PREF_HIGHRESOLUTION, tempStr).commit();
					
					if (cameraParameters == null){
						if(!checkCamera()) return true;
						cameraParameters = camera.getParameters();
					}

					if (bHighResolution) {
						Toast.makeText(getApplicationContext(), getString(R.string.resolution_high), Toast.LENGTH_SHORT).show();
						cameraParameters.setPictureSize(highWidth, highHeight);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.resolution_low), Toast.LENGTH_SHORT).show();
						cameraParameters.setPictureSize(lowWidth, lowHeight);
					}

					try {
						camera.setParameters(cameraParameters);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
					}
				} else if (x >= filterX && x <= filterX + iconWidth &&
						y >= filterY && y <= filterY + iconHeight) {
					playSound(1);
					setFilter();
				} else if (timerCount <= 0 && x >= backX && x <= backX + iconWidth &&
						y >= backY && y <= backY + iconHeight) {
					playSound(1);
					SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
					settings.edit().putString(PREF_SHOOTTYPE, String.valueOf(0)).commit(); // on back	
					finish();
				} else if (x >= lightX && x <= lightX + iconWidth &&
						y >= lightY && y <= lightY + iconHeight) {
					playSound(1);
					if(!checkCamera()) return true;
					
					if (cameraParameters == null)
						cameraParameters = camera.getParameters();

					// A null list means the camera reports no flash modes; the torch toggles only
					// when FLASH_MODE_TORCH is listed.
					List<String> flashModes = cameraParameters.getSupportedFlashModes();
					if(flashModes == null){
						Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
					} else if(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)){	
						bLight = !bLight;
						if(bLight){
							cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							Toast.makeText(getApplicationContext(), getString(R.string.flash_on), Toast.LENGTH_SHORT).show();
						}else{
							cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							Toast.makeText(getApplicationContext(), getString(R.string.flash_off), Toast.LENGTH_SHORT).show();
						}
						try {
							camera.setParameters(cameraParameters);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
						}
					} else{
						Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
					}
				} else if (x >= shootX && x <= shootX + iconWidth &&
						y >= shootY && y <= shootY + iconHeight) {
					
					// With the timer off the shot is taken at once. Otherwise the countdown starts
					// from its full length, so a tap during a countdown starts it over. timerInd 1
					// gives 2000 ms, 2 gives 5000 ms, and any other nonzero value gives 10000 ms.
					if(timerInd == 0){
						shot();
					} else {
						playSound(1);
						mt.cancel();
						if(timerInd == 1) timerCount = 2000;
						else if(timerInd == 2) timerCount = 5000;
						else timerCount = 10000;
						// Restarting ticks once at once; the extra 1000 ms is for that tick, so each
						// digit shows for a whole second and the shot comes timerCount ms after this tap.
						timerCount += 1000;
						mt.start();
					}
				} else {
					if(x >= timerX && x <= timerX + iconWidth &&
							y >= timerY && y <= timerY + iconHeight) {
						
						playSound(1);

						// Cycles 0, 1, 2, 3 and back to 0. The new value is stored at once, but a
						// countdown already running keeps its length.
						timerInd = timerInd == 3 ? 0 : timerInd + 1;
						demoView.invalidate();
					
						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						settings.edit().putString(PREF_TIMER, String.valueOf(timerInd)).commit();
					
						switch(timerInd){
							case 1:
								Toast.makeText(getApplicationContext(), getString(R.string.sec2), Toast.LENGTH_SHORT).show();
								break;
							case 2:
								Toast.makeText(getApplicationContext(), getString(R.string.sec5), Toast.LENGTH_SHORT).show();
								break;
							case 3:
								Toast.makeText(getApplicationContext(), getString(R.string.sec10), Toast.LENGTH_SHORT).show();
								break;
							default:
								Toast.makeText(getApplicationContext(), getString(R.string.no_timer), Toast.LENGTH_SHORT).show();
								break;
						}
					}
				}
				
				// Redraws after every press, whichever branch ran.
				demoView.invalidate();
			}
			// Returning true for every event keeps this view receiving the rest of the gesture.
			return true;
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(final Canvas canvas) {
			super.onDraw(canvas);
			
			// A new Paint per draw, hence the DrawAllocation suppression; all icons share it.
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(BUTTON_SELECT_ALPHA);
	
			canvas.drawBitmap(bitmapCameraSwitch, cameraSwitchX, cameraSwitchY, paint);
			
			if (bHighResolution) {
				canvas.drawBitmap(bitmapHigh, resolutionX, resolutionY, paint);
			} else {
				canvas.drawBitmap(bitmapLow, resolutionX, resolutionY, paint);
			}
			
			switch(filterInd){
				case 1:
					canvas.drawBitmap(bitmapAqua, filterX, filterY, paint);
					break;
				case 2:
					canvas.drawBitmap(bitmapBlackBoard, filterX, filterY, paint);
					break;
				case 3:
					canvas.drawBitmap(bitmapMono, filterX, filterY, paint);
					break;
				case 4:
					canvas.drawBitmap(bitmapNegative, filterX, filterY, paint);
					break; 
				case 5:
					canvas.drawBitmap(bitmapPosterize, filterX, filterY, paint);
					break; 
				case 6:
					canvas.drawBitmap(bitmapSepia, filterX, filterY, paint);
					break; 
				case 7:
					canvas.drawBitmap(bitmapSolarize, filterX, filterY, paint);
					break; 
				case 8:
					canvas.drawBitmap(bitmapWhiteBoard, filterX, filterY, paint);
					break;
				default:
					canvas.drawBitmap(bitmapNoFilter, filterX, filterY, paint);
					break;
			}
		
			// The light icon shows bLight, which follows taps rather than a state read back from
			// the camera.
			if (bLight) {
				canvas.drawBitmap(bitmapLightOn, lightX, lightY, paint);
			} else {
				canvas.drawBitmap(bitmapLightOff, lightX, lightY, paint);
			}
			
			// draw timerCount
			final int seconds=timerCount/1000;
			// timerCount only moves in 1000 ms steps from 2000, 5000 or 10000, so seconds is 1..10
			// here. A value of 0 would also show as 1.
			if(timerCount>0){
				switch(seconds){
					case 0:
					case 1:	
						canvas.drawBitmap(bitmapDig1, digX, digY, paint);
						break;
					case 2:	
						canvas.drawBitmap(bitmapDig2, digX, digY, paint);
						break;
					case 3:	
						canvas.drawBitmap(bitmapDig3, digX, digY, paint);
						break;
					case 4:	
						canvas.drawBitmap(bitmapDig4, digX, digY, paint);
						break;
					case 5:	
						canvas.drawBitmap(bitmapDig5, digX, digY, paint);
						break;
					case 6:	
						canvas.drawBitmap(bitmapDig6, digX, digY, paint);
						break;
					case 7:	
						canvas.drawBitmap(bitmapDig7, digX, digY, paint);
						break;
					case 8:	
						canvas.drawBitmap(bitmapDig8, digX, digY, paint);
						break;
					case 9:	
						canvas.drawBitmap(bitmapDig9, digX, digY, paint);
						break;
					case 10:	
						canvas.drawBitmap(bitmapDig10, digX, digY, paint);
						break;
					default:
						break;
				}
			} else {
				// With no countdown the top-right square shows the back icon, which is also the
				// only time a tap there counts as back.
				canvas.drawBitmap(bitmapBack, digX, digY, paint);
			}
				
			canvas.drawBitmap(bitmapShoot, shootX, shootY, paint);
			
			switch (timerInd) {
			case 1:
				canvas.drawBitmap(bitmapSec2, timerX, timerY, paint);
				break;
			case 2:
				canvas.drawBitmap(bitmapSec5, timerX, timerY, paint);
				break;
			case 3:
				canvas.drawBitmap(bitmapSec10, timerX, timerY, paint);
				break;
			default:
				canvas.drawBitmap(bitmapTimerOff, timerX, timerY, paint);
				break;
			}
		}

	}

	/**
	 * SurfaceView whose callbacks own the camera's lifetime: open in surfaceCreated, configure and
	 * start the preview in surfaceChanged, release in surfaceDestroyed. All three work on the
	 * outer camera and cameraParameters fields.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder mHolder = getHolder();

		Preview(final Context context) {
			super(context);

			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void surfaceCreated(final SurfaceHolder holder) {
			
			// Opens a camera only when none is held: camera id 1 when bFrontCamera is set,
			// otherwise Camera.open() with no id. A failure to open or to attach the surface shows
			// a toast and finishes.
			if(camera == null){
				if (bFrontCamera){
					try {
						camera = Camera.open(1);
					} catch (Exception e) {
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					try {
						camera = Camera.open();
					} catch (Exception e) {
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
						finish();
					}
				}

				if (camera != null && holder != null){
					try {
						camera.setPreviewDisplay(holder);
						camera.setPreviewCallback(previewCallback);
					} catch (IOException e) {
						camera.release();
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.error_camera), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		}

		public void surfaceDestroyed(final SurfaceHolder holder) {
			if (camera != null) {
				// The preview callback is detached before release. camera is set to null so the
				// next surfaceCreated opens it again, and meanwhile checkCamera reports it
				// missing.
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
	    }

		/**
		 * Chooses a high and a low picture size and a preview size, then starts the preview. scale
		 * is bitmapW/bitmapH, and candidates are compared by their width/height ratio.
		 */
		public void surfaceChanged(final SurfaceHolder holder, final int format,
				final int w, final int h) {
	    	  
  			// With bitmapW 960 and bitmapH 720, scale is 1.333.
  			final float width = bitmapW;
  			final float height = bitmapH;
  			final float scale = width/height;
  			final float oldDiff = 9999.0f;
  			float newDiff, checkRatio;
  			int index = 0;
			
			if (camera != null) {
				cameraParameters = camera.getParameters();

				List<Camera.Size> pictureSizes = cameraParameters.getSupportedPictureSizes();
				// Only the better half of the list, rounded down, is ranked. With one listed size
				// maxNum is 0, the loops do nothing, and index 0, that sole size, is used.
				int maxNum = pictureSizes.size()/2;
				int maxValue[] = new int[maxNum];
				for(int i = 0; i < maxNum; i++)
					maxValue[i] = -1;
				int maxIndex[] = new int[maxNum];
				for(int i = 0; i < maxNum; i++)
					maxIndex[i] = -1;

				// Find higher resolution
				for(int i=0; i<pictureSizes.size(); i++){
					for(int j=0; j<maxNum; j++){
						// Insertion into a list ordered by width+height, largest first, limited to
						// sizes within MAX_PIC_SIZE. Because of >=, a later size with an equal sum
						// ranks ahead of an earlier one.
						if(pictureSizes.get(i).width+pictureSizes.get(i).height >= maxValue[j] && 
							pictureSizes.get(i).width*pictureSizes.get(i).height <= MAX_PIC_SIZE){
							for(int k=maxNum-1; k>j; k--){
								maxValue[k] = maxValue[k-1];
								maxIndex[k] = maxIndex[k-1];
							}
							maxIndex[j] = i;
							maxValue[j] = pictureSizes.get(i).width+pictureSizes.get(i).height;
							break;
						}
					}
				}

				index = 0;
				newDiff = oldDiff;
				// Among ranks 0..maxNum-1 the size whose ratio is closest to scale wins, the better
				// ranked one on a tie. If none qualifies, index stays 0 and the first listed size
				// is used.
				for(int i=0; i<maxNum; i++){
					if(maxIndex[i] != -1){
						checkRatio=(float)pictureSizes.get(maxIndex[i]).width/(float)pictureSizes.get(maxIndex[i]).height;
						if(newDiff > Math.abs(checkRatio-scale)){
							newDiff=Math.abs(checkRatio-scale);
							index = maxIndex[i];
						}
					}
				}
				
				// In the example 1024/768 is exactly 1.333, so 1024x768 becomes the high size.
				Camera.Size psize = pictureSizes.get(index);
				highWidth = psize.width;
				highHeight = psize.height;

				// Find lower resolution
				maxValue = new int[maxNum];
				for(int i = 0; i < maxNum; i++)
					maxValue[i] = 999999;
				maxIndex = new int[maxNum];
				for(int i = 0; i < maxNum; i++)
					maxIndex[i] = -1;

				for(int i=0; i<pictureSizes.size(); i++){
					for(int j=0; j<maxNum; j++){
						if(pictureSizes.get(i).width+pictureSizes.get(i).height <= maxValue[j] && 
							pictureSizes.get(i).width*pictureSizes.get(i).height <= MAX_PIC_SIZE){
							for(int k=maxNum-1; k>j; k--){
								maxValue[k] = maxValue[k-1];
								maxIndex[k] = maxIndex[k-1];
							}
							maxIndex[j] = i;
							maxValue[j] = pictureSizes.get(i).width+pictureSizes.get(i).height;
							break;
						}
					}
				}

				index = 0;
				newDiff = oldDiff;
				for(int i=0; i<maxNum; i++){
					if(maxIndex[i] != -1){
						checkRatio=(float)pictureSizes.get(maxIndex[i]).width/(float)pictureSizes.get(maxIndex[i]).height;
						if(newDiff > Math.abs(checkRatio-scale)){
							newDiff=Math.abs(checkRatio-scale);
							index = maxIndex[i];
						}
					}
				}

				psize = pictureSizes.get(index);
				lowWidth = psize.width;
				lowHeight = psize.height;

				// Only the picture size for the current resolution flag is set here; the other
				// pair is kept for the resolution tap.
				if(bHighResolution)
					cameraParameters.setPictureSize(highWidth, highHeight);
			    else
					cameraParameters.setPictureSize(lowWidth, lowHeight);


				// preview
				List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
				// Preview sizes go through the same largest-first ranking and ratio choice as the
				// high picture size, under the same pixel cap.
				maxNum = previewSizes.size()/2;
				maxValue = new int[maxNum];
				for(int i = 0; i < maxNum; i++)
					maxValue[i] = -1;
				maxIndex = new int[maxNum];
				for(int i = 0; i < maxNum; i++)
					maxIndex[i] = -1;

				// Find higher resolution
				for(int i=0; i<previewSizes.size(); i++){
					for(int j=0; j<maxNum; j++){
						if(previewSizes.get(i).width+previewSizes.get(i).height >= maxValue[j] && 
								previewSizes.get(i).width*previewSizes.get(i).height <= MAX_PIC_SIZE){
							for(int k=maxNum-1; k>j; k--){
								maxValue[k] = maxValue[k-1];
								maxIndex[k] = maxIndex[k-1];
							}
							maxIndex[j] = i;
							maxValue[j] = previewSizes.get(i).width+previewSizes.get(i).height;
							break;
						}
					}
				}

				index = 0;
				newDiff = oldDiff;
				for(int i=0; i<maxNum; i++){
					if(maxIndex[i] != -1){
						checkRatio=(float)previewSizes.get(maxIndex[i]).width/(float)previewSizes.get(maxIndex[i]).height;
						if(newDiff > Math.abs(checkRatio-scale)){
							newDiff=Math.abs(checkRatio-scale);
							index = maxIndex[i];
						}
					}
				}

				psize = previewSizes.get(index);
				cameraParameters.setPreviewSize(psize.width, psize.height);
				// The chosen sizes and the parameters read above reach the camera in one
				// setParameters call before the preview starts.
				camera.setParameters(cameraParameters);

				try {
					camera.startPreview();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_camera), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}

	}

	
	/**
	 * Attached in surfaceCreated and detached in surfaceDestroyed before release; its handler does
	 * nothing with the frames.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
	// Called for each frame previewed
		public void onPreviewFrame(byte[] data, Camera camera) {	
		}
	};

	/**
	 * CountDownTimer used as a one-second ticker. onFinish does nothing, so ticks stop once the 24
	 * h span runs out.
	 */
	private class MyTimer extends CountDownTimer {
		public MyTimer(final long millisInFuture, final long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
		}
		
		public void onTick(final long millisUntilFinished) {

			if(timerCount > 0){
				// Example: a 2 s countdown sets 3000 on the tap. The immediate tick leaves 2000
				// and shows 2; one second later 1000 remains and 1 shows; the next tick reaches 0
				// and calls shot().
				timerCount -= 1000;
				if(timerCount <= 0){
					// Clamped to 0 so onDraw shows the back icon again and the back tap is
					// accepted.
					timerCount = 0;
					shot();
				}
			}
			bShow=!bShow;
			if (demoView != null) {
				// Redrawing on each tick is what advances the countdown digit.
				demoView.invalidate();
			}
		}
	}

}
