/*
 * Shows the JoinCamera pictures stored in one folder, one at a time, in a WebView, with buttons to
 * step through, delete, share, rotate and leave. onCreate reads the saved settings and folder,
 * finds the views, builds the list of files in getData, wires the listeners, and then shows the
 * first picture. The seek bar's progress is the single place the current index changes: the
 * previous and next buttons only move the bar, and its listener copies the progress into fileInd
 * and calls loadPicture. Delete and rotate change the file on disk, then rebuild or reload the
 * view.
 */
package com.dalmeno.joincamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class showPicture extends Activity 
{
	private ImageButton imageButton_previous;
	private ImageButton imageButton_next;
	private ImageButton imageButton_delete;
	private ImageButton imageButton_share;
	private ImageButton imageButton_back;
	private ImageButton imageButton_rotate;
	private SeekBar seekBar_picture;
	private WebView webView_main;
	/**
	 * Holds at most one sound player at a time; playSound releases the old one before creating the
	 * next, and onDestroy releases the last.
	 */
	private MediaPlayer mpSound= null;
	private String htmlStr;
	private File[] filesData=null;
	/**
	 * Index into fileName of the picture on screen; getData clamps it and the seek bar listener
	 * sets it.
	 */
	private int fileInd=0;
	/**
	 * Sized to the full directory listing, but only the first fileNum slots are filled, so any
	 * later slots stay null.
	 */
	private String[] fileName;
	private File folder =null;
	private AdView adView;
	/**
	 * Count of matching picture files found by getData; it sets the seek bar maximum and is the
	 * modulus used for wrap-around.
	 */
	private int fileNum;
	private boolean bSound, bVibrate;
	private Vibrator vibrator;
	private final static int VIBRATE_TIME = 50;
	private static final String PREF = "DALMENO_JOINCAMERA";
	private static final String PREF_RESIND = "JOINCAMERA_RESIND";
	private static final String PREF_SHOOTTYPE = "JOINCAMERA_SHOOTTYPE";
	private static final String PREF_FILEDIR = "JOINCAMERA_FILEDIR";
	private static final String PREF_SOUND = "JOINCAMERA_SOUND";
	private static final String PREF_VIBRATE = "JOINCAMERA_VIBRATE";
	/* 按鍵反應 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	/* 回首頁 */
    	if(keyCode==KeyEvent.KEYCODE_BACK)
    	{
    		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
    		// Settings are stored as strings, so the shoot type is written as "0" before the
    		// default back handling closes the screen.
    		settings.edit().putString(PREF_SHOOTTYPE, String.valueOf(0)).commit();
    	}
    	return super.onKeyDown(keyCode, event);
    }	
	/* 取得上次的最後處理所在位置*/
    private void getPref()
    {  
    	String tempStr="",resIndStr="";
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);	
		resIndStr=settings.getString(PREF_RESIND, "");
		// A missing saved index starts at the first picture; getData later clamps any stored value
		// to the real file count.
		if("".equals(resIndStr)) fileInd=0;
		else fileInd=Integer.parseInt(resIndStr);
		/*設定音效*/
		tempStr= settings.getString(PREF_SOUND, "true");
		// Sound and vibration default to on when never saved; any stored value other than "true"
		// turns them off.
		if(tempStr.equals("true")) bSound=true;
		else bSound=false;
		/*設定震動*/
		tempStr= settings.getString(PREF_VIBRATE, "true");
		if(tempStr.equals("true")) bVibrate=true;
		else bVibrate=false;
		createFolder();
    }
    /* 建立資料夾 */
    private void createFolder()
    {
		// Pictures go in a JoinCamera folder on external storage when it exists, otherwise in a
		// relative JoinCamera path.
		if ( Environment.getExternalStorageDirectory().exists() )
		{
			folder = new File( Environment.getExternalStorageDirectory(), "JoinCamera");
			if( !folder.exists() ) folder.mkdirs();
		}else
		{
			folder = new File( "JoinCamera" );
			if( !folder.exists() ) folder.mkdirs();
		}
    }
    /* 讀入相片*/
    private void loadPicture()
    {
    	// Does nothing when no list was built or the index is past the array.
    	if(fileName!=null && fileInd<fileName.length)
    	{
			/*設定webView*/
			webView_main.getSettings().setJavaScriptEnabled(true);
			htmlStr = "<html><center>";
			htmlStr += "<img width=\"80%\" height=\"80%\" ";
			htmlStr += " src=\"file://" + fileName[fileInd] + "\"/>";
			htmlStr += "</html>";
			webView_main.loadDataWithBaseURL("", htmlStr, "text/html","UTF-8", "");
			
			webView_main.getSettings().setBuiltInZoomControls(true);//加入放大縮小的鍵盤
			// A 1 percent initial scale with a wide viewport makes the page start zoomed out, and
			// the built-in controls allow zooming in.
			webView_main.setInitialScale(1);
			webView_main.setBackgroundColor(Color.TRANSPARENT); //使背景能穿透
			webView_main.setPadding(0, 0, 0, 0);
			webView_main.getSettings().setUseWideViewPort(true);
    	}    		
    }
    /* 取得view的元件*/
    private void findView()
    {
    	/* 取得元件 */
    	webView_main=(WebView)findViewById(R.id.webView_main);
		// getData uses the seek bar, so these lookups must run before it.
		seekBar_picture=(SeekBar)findViewById(R.id.seekBar_picture);
		imageButton_previous=(ImageButton)findViewById(R.id.imageButton_previous);
		imageButton_next=(ImageButton)findViewById(R.id.imageButton_next);
		imageButton_delete=(ImageButton)findViewById(R.id.imageButton_deleteFile);
		imageButton_share=(ImageButton)findViewById(R.id.imageButton_shareFile);
		imageButton_back=(ImageButton)findViewById(R.id.imageButton_back);
		imageButton_rotate=(ImageButton)findViewById(R.id.imageButton_rotate);
		/* 設定 admob */
		adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout layout = (LinearLayout)findViewById(R.id.AdLayout);
        layout.addView(adView);
        // The banner is added to the AdLayout container in code rather than declared in the
        // layout.
        adView.loadAd(new AdRequest.Builder().build());
    }
    //釋放廣告
    public void onDestroy()
    {
    	// Releasing the sound player here stops a player from outliving the activity.
    	adView.destroy();
    	if(mpSound!=null)
    	{
    		mpSound.release();
    		mpSound=null;
    	}
    	super.onDestroy();    	
    }
    /* 取得檔案對照表*/
    private void getData()
    {	
		/*選擇位址*/
		filesData=folder.listFiles();
		fileNum=0;
		/*建構Filename*/
		if(filesData!=null)
		{
			fileName = new String[filesData.length];		
			// Sorting ascending and reading from the end puts the highest-sorting name first; for
			// example, files A, B, C become C, B, A in fileName.
			Arrays.sort(filesData);
			for(int i=filesData.length-1;i>=0;i--)
			{ 
				File file = filesData[i];			    	 
				// Only plain files whose names begin with JoinCamera count, so subfolders and
				// other files are skipped and fileNum may be less than the listing length.
				if(!file.isDirectory() && file.getName().startsWith("JoinCamera"))
				{
					fileName[fileNum]=file.getAbsolutePath();
					fileNum++;
				}		    		
			}
		}
		if(fileNum==0 || filesData.length==0) finish();
		// Pins the index to the last picture; with 5 pictures and a saved index of 7, fileInd
		// becomes 4.
		if(fileInd>=fileNum-1) fileInd=(fileNum-1);
		if(fileInd<0) fileInd=0;
		// The seek bar range is 0 to fileNum-1, so each position maps to one entry in fileName.
		seekBar_picture.setMax(fileNum-1);
		seekBar_picture.setProgress(fileInd);
    }
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		/* 取得上次設定值 */
		getPref();
		/* 表示震動使用 */
		vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
		/* 將home上面的fullscreen 隱藏，表示全螢幕顯示 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消標題列
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, so the window setup stays ahead of
		// the layout.
		super.onCreate(savedInstanceState);
		/* 設定畫面 */
		setContentView(R.layout.showpicture); 
		/* 取得view的元件*/
		findView();
		/* 取得檔案對照表*/
		getData();
		/* 設定seekbar */
        seekBar_picture.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
        {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
			{
				// Every index change, whether from dragging or from the buttons, flows through
				// here to redraw the picture.
				fileInd=progress;
				loadPicture();					
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        imageButton_previous.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				playSound(1);				
				// Adding fileNum-1 and taking the remainder steps back with wrap-around; with 5
				// pictures, position 0 goes to 4.
				seekBar_picture.setProgress((seekBar_picture.getProgress()+(fileNum-1)) % fileNum);
			}});
	    imageButton_next.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				playSound(1);				
				// Steps forward with wrap-around; with 5 pictures, position 4 goes to 0.
				seekBar_picture.setProgress((seekBar_picture.getProgress()+1) % fileNum);
			}});
	    imageButton_delete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				playSound(1);
	    		AlertDialog.Builder dialog = new AlertDialog.Builder(showPicture.this);
	    		/*設定dialog的訊息*/
	    		dialog.setMessage(getString(R.string.deleteConfirm));
	    		/*設定確認鍵*/
	    		dialog.setPositiveButton(getString(R.string.ok), 
	    				new DialogInterface.OnClickListener()
	    				{
							@Override
							public void onClick(DialogInterface dialog,int which) 
							{
			    				// The file is deleted only after the user confirms; a bad index
			    				// shows an error toast instead.
			    				if(fileName!=null && fileInd<fileName.length)
			    				{
			    					try
			    					{
										File file = new File(fileName[fileInd]);									
										file.delete();
										// Rebuilding the list re-clamps fileInd, so deleting the
										// last picture moves to the new last one before reloading.
										getData();
										loadPicture();
			    					}catch(Exception e)
				    				{
				        				Toast.makeText(getApplicationContext(),getString(R.string.error_file), Toast.LENGTH_SHORT).show();				    					
				    				}
			    				}else
			    				{
			    					Toast.makeText(getApplicationContext(),getString(R.string.error_file), Toast.LENGTH_SHORT).show();
			    				}							
				    		}
	    				});
	    		dialog.setNegativeButton(getString(R.string.cancel),
	    				new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {}
	    				});
				dialog.show();
			}
	    });
		imageButton_share.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				playSound(1);
				Intent sendIntent=new Intent(Intent.ACTION_SEND);  
                sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
                // Shares the current picture as a file URI, and the chooser lets the user pick the
                // receiving app.
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName[fileInd]))); 
                sendIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(sendIntent,getString(R.string.share_choose)));
			}});
	    imageButton_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				playSound(1);
				finish();
			}});
	    imageButton_rotate.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				playSound(1);
				File file = new File(fileName[fileInd]); 
				// decodeFile returns null when the file cannot be read as an image, which shows
				// the error toast.
				Bitmap tempBmp= BitmapFactory.decodeFile(file.toString());
				if (tempBmp == null) Toast.makeText(getApplicationContext(),getString(R.string.error_file), Toast.LENGTH_LONG).show();  				 
				else 
				{
					Matrix matrix = new Matrix();
					// Positive degrees turn the picture a quarter turn clockwise; the rotated
					// bitmap then replaces the original file.
					matrix.postRotate(90); 
					int width = tempBmp.getWidth();
				    int height = tempBmp.getHeight();
				    tempBmp = Bitmap.createBitmap(tempBmp, 0, 0, width,height, matrix, true);				    
					try 
					{
						// The original file is overwritten as a quality-100 JPEG; the stream
						// closes when the try block ends.
						try (FileOutputStream out = new FileOutputStream(file))
						{
					        tempBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
						}
						// The path stays the same after rotating, so the WebView cache is cleared
						// so it reloads the new pixels and not the old cached image.
						webView_main.clearCache(true);						
						loadPicture();
					}  catch (Exception e){
						Toast.makeText(getApplicationContext(),getString(R.string.error_savefile), Toast.LENGTH_LONG).show();
					}
				}
			}});
	    
	    /* 讀入相片 */
	    loadPicture();
	}
	/* 執行音效 */
	private void playSound(int resInd)
	{
		if(bVibrate) vibrator.vibrate(VIBRATE_TIME); //震動
		if(bSound)//聲音
		{
			// Stops and frees any sound still playing, so repeated taps never leave several
			// players open.
			if(mpSound!=null)
			{
				mpSound.stop();
				mpSound.release();
				mpSound=null;
			}
			switch(resInd)
			{
				case 1://click
					mpSound = MediaPlayer.create(this, R.raw.click);
					break;
				case 2://delete
					mpSound = MediaPlayer.create(this, R.raw.deleteme);
					break;
				case 3://rotate
					mpSound = MediaPlayer.create(this, R.raw.rotate2);
					break;
				default://camera
					mpSound = MediaPlayer.create(this, R.raw.cameraclick);
					break;
			}
			// MediaPlayer.create can return null when the player cannot be created, so start is
			// called only on a real player.
			if(mpSound!=null)
				mpSound.start();
		}
	}
}
