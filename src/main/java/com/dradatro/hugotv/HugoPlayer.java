package com.dradatro.hugotv;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nagasoft.player.OnVJMSErrorListener;
import com.nagasoft.player.UrlChanged;
import com.nagasoft.player.VJPlayer;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.MediaPlayer.OnVideoSizeChangedListener;

public class HugoPlayer{
	
	private static final String TAG = "MediaPlayer";  
	private MediaPlayer mMediaPlayer; 
	private Activity mCtx; 
	private SurfaceView mPreview; 
	private SurfaceHolder holder; 
	
	private VJPlayer mVJPlayer;
	
	private int mVideoWidth; 
	private int mVideoHeight;
	
	private static MainActivity mainActivity;	
	/**
	 * Set to 1 by Init_VJ and back to 0 by release_VJ; play uses it to create the VJPlayer only
	 * once and to stop it before switching paths.
	 */
	private int isVJInt=0;//是否加载VJ
	/**
	 * Set to 1 by startVideoPlayback; play reads it to decide whether stop is needed before reset.
	 */
	private int isPlay=0;//是否播放Video
	
	/**
	 * Returns false without creating a player if the Vitamio library check fails, though ctx and
	 * sfv are already stored. Comb selects a 16-bit RGB_565 or 32-bit RGBX_8888 surface format,
	 * and HWDecoder is passed to the MediaPlayer constructor.
	 */
	public boolean Init(Activity ctx,SurfaceView sfv,boolean HWDecoder,boolean Comb){
		
		mCtx = ctx; 
		mPreview = sfv;
		
		if (!LibsChecker.checkVitamioLibs(mCtx)) 
		{			
			return false;
		}
		else
		{			
			holder = mPreview.getHolder();
			
			if (Comb) {
				holder.setFormat(PixelFormat.RGB_565);
			} else if (!Comb) {
				holder.setFormat(PixelFormat.RGBX_8888);
			}		
			holder.addCallback(fSurfaceHolderCallback);	
			
			mMediaPlayer = new MediaPlayer(mCtx,HWDecoder); 
			
			MainActivity.HPOE_Init(mCtx);
			
			mMediaPlayer.setOnBufferingUpdateListener(fOnBufferingUpdateListener);
			mMediaPlayer.setOnCompletionListener(fOnCompletionListener);
			mMediaPlayer.setOnPreparedListener(fOnPreparedListener);			
			mMediaPlayer.setOnVideoSizeChangedListener(fOnVideoSizeChangedListener);
			mMediaPlayer.setOnErrorListener(fOnErrorListener);
			mMediaPlayer.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
			// All listeners are attached here, before any data source is set, so the first play's
			// prepared and size callbacks are received.
			mMediaPlayer.setDisplay(holder);
			
			Log.e("Init", "1");
			return true;
		}
	}	

	private UrlChanged fUrlChanged; 
	
	private OnVJMSErrorListener fOnVJMSErrorListener;
	
	  private SurfaceHolder.Callback fSurfaceHolderCallback = new SurfaceHolder.Callback() 
	  {
	      @Override  
	      public void surfaceDestroyed(SurfaceHolder surfaceholder) {  
	    	  Log.d(TAG, "surfaceDestroyed called");  
	          // Releases and nulls both players, so Init must run again before the next play.
	          release(); 
	      }  
	   
	      @Override  
	      public void surfaceCreated(SurfaceHolder holder) {  
	    	  Log.d(TAG, "surfaceCreated called");
	        
	      }      
	      @Override  
	      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {  
	    	  Log.d(TAG, "surfaceChanged called"); 

	      }  
	};  
	  

  private OnBufferingUpdateListener fOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() 
  {
	    public void onBufferingUpdate(MediaPlayer mp, int percent) 
	    {
		      Log.d(TAG, "onBufferingUpdate percent:" + percent);
		 
	    }
  };


  private OnCompletionListener fOnCompletionListener = new MediaPlayer.OnCompletionListener() 
  {
	    public void onCompletion(MediaPlayer mp) 
	    {
	      Log.d(TAG, "onCompletion called");
	    }
  };
  
  /*A flag variable to indicate whether 
   * video is ready to be played*/ 
  private boolean mIsVideoReadyToBePlayed = false;
  //A flag variable to indicate whether video size is known 
  private boolean mIsVideoSizeKnown = false;   

  private OnPreparedListener fOnPreparedListener = new OnPreparedListener() 
  {
	    public void onPrepared(MediaPlayer mp) 
	    {
	      Log.d(TAG, "onPrepared called");
	      mIsVideoReadyToBePlayed = true;     
	      // Each of the two callbacks sets its own flag and checks the other, so whichever arrives
	      // last starts playback.
	      if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
	        startVideoPlayback();
	      }
	    }
  };

  private OnVideoSizeChangedListener fOnVideoSizeChangedListener = new OnVideoSizeChangedListener() 
  {
	    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
	    {
	      Log.v(TAG, "onVideoSizeChanged called");
	      // A zero dimension is logged and ignored; mIsVideoSizeKnown stays false, so playback
	      // waits for a later valid size event.
	      if (width == 0 || height == 0) 
	      {
	        Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
	        return;
	      }
	      mIsVideoSizeKnown = true;
	      mVideoWidth = width;
	      mVideoHeight = height;
	      if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) 
	      {
	        startVideoPlayback();
	      }
	    }
  };
  
  private OnErrorListener  fOnErrorListener=new OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			MainActivity.HPOE_OnError();
			return false;
		}
	};

	private void Init_VJ(){
		    
	    Log.e("Init_VJ", "1");
	    fUrlChanged=new UrlChanged() {
			
			@Override
			public void onUrlChanged(String url) {
			  		startPlay(url);
			}
		};
		   mVJPlayer =new VJPlayer(fUrlChanged);
		    
		   fOnVJMSErrorListener =new OnVJMSErrorListener() {
				
				@Override
				public void onVJMSError(int errorCode) {
					Log.e("VJMSError", "1");
					// On any error code, the VJPlayer is stopped and restarted with the URL it
					// already holds.
					mVJPlayer.stop();
					mVJPlayer.start(); 
				}
		   };
		   
	        mVJPlayer.setOnVJMSErrorListener(fOnVJMSErrorListener);	
	        mVJPlayer.setVJMSBufferTimeout(1000*15);
	   			   
		   isVJInt=1;
	}
	
	private void Play_VJ(String path){		
	    Log.e("Play_VJ", "1");
		mVJPlayer.setURL(path);
		mVJPlayer.start();
	}	

	public void play(String path) 
	{  
		Log.e("HugoPlay", path);
		MainActivity.HPOE_OnPlay();
		// stop runs only once playback has started; reset runs every time so that setDataSource
		// can be called again.
		if(isPlay==1){
	  	 	  mMediaPlayer.stop();  
				}
		mMediaPlayer.reset();   
		
		if(isVJInt==1){
			mVJPlayer.stop();
		}		
				
	    if(path.indexOf("vjms://")!=-1){
	    	if(isVJInt==0){
				Init_VJ();
			}	    		    	
			Play_VJ(path);
			
		}else{
			startPlay(path);
		}   
	}  
	
	private  void doCleanUp() 
	{ 
		mVideoWidth = 0;
		mVideoHeight = 0;  
		mIsVideoReadyToBePlayed = false; 
		mIsVideoSizeKnown = false;  
	}  

	private  void startPlay(String path) 
	{ 
		// Clearing the flags first stops stale values from the previous stream from triggering
		// startVideoPlayback early.
		doCleanUp(); 
		
		try { 
			  mMediaPlayer.setDataSource(path);   
			  // Returns at once; playback continues in fOnPreparedListener. If either call throws,
			  // the error hook is notified and the error is logged.
			  mMediaPlayer.prepareAsync();   
			 
		} catch (Exception e) {
			MainActivity.HPOE_OnError();
			Log.e(TAG, "error: " + e.getMessage(), e); 
			
		}
	}  

	private  void startVideoPlayback() 
	{  
	  Log.v(TAG, "startVideoPlayback");

	  MainActivity.HPOE_OnPlayBack();
	  
	  mCtx.setVolumeControlStream(AudioManager.STREAM_MUSIC); 
	  
	  // Sizes the surface buffer to the reported video dimensions, for example 1280x720, before
	  // playback starts.
	  holder.setFixedSize(mVideoWidth, mVideoHeight);  
	  mMediaPlayer.start();     
	  isPlay=1;	  
	}  


	private void release_Player()
	{		
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();  
			mMediaPlayer.release();			
			// Nulling the field makes a second release call do nothing.
			mMediaPlayer = null;
			isPlay=0;
		}		
	}
	
	private void release_VJ()
	{		
		if(mVJPlayer != null)
		  {
			  mVJPlayer.stop();			  
			  mVJPlayer._release();			  
			  mVJPlayer = null;
			  isVJInt=0;
		  }		
	}
	
	   public void release()
	   {	
		   release_Player();
		   release_VJ();
		   
	   }
	   
}
