/*
 * Runs the game's menu activity: a ViewFlipper steps to a logo (child 1), then an options menu
 * (child 2), with a help page at child 3. onCreate fetches the point balance from the ad SDK into
 * mTotal and mUnit, loads a looping background track into mPlayer, and wires the menu buttons. The
 * timed runnables, the touch handler and the back-key handler all switch flipper children and
 * start or release the player. The download and offer-wall buttons open dialogs that lead to the
 * SDK's offer wall, and the offer-wall button first spends 50 points when the balance allows.
 */
package com.caldetia.qqtang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.uucun.adsdk.UUAppConnect;
import com.uucun.adsdk.UpdatePointListener;

import java.io.IOException;

public class MainActivity extends Activity 
{
	/**
	 * Point balance and its unit as last reported by the SDK callbacks; it stays 0 and empty if no
	 * callback has succeeded yet.
	 */
	private int mTotal    = 0;					// 总计
	private String mUnit  = "";					// 单位
	private Handler mHandler = null;
	private Runnable mShowLogo = null;
	private Runnable mShowOptions = null;
	private MediaPlayer mPlayer = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// 初始化
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // The SDK is initialised before any points request on the same instance.
        UUAppConnect.getInstance(this).initSdk();
        UUAppConnect.getInstance(this).getPoints(new UpdatePointListener(){
    		public void onError(String err){}
    		// Errors are ignored, so the balance keeps its previous value.
    		public void onSuccess(String unit, int total){mUnit = unit; mTotal = total;}
        });
		
		// 播放器初始化
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // loopListener is a field initialised during construction, so it is already set when
        // onCreate runs.
        mPlayer.setOnCompletionListener(loopListener);
        AssetFileDescriptor file = this.getResources().openRawResourceFd(R.raw.bg);
        try 
        {
			// The descriptor is closed right after setDataSource, once the player has taken the
			// data source.
			mPlayer.setDataSource(file.getFileDescriptor(),file.getStartOffset(), file.getLength());
			file.close();
			mPlayer.setVolume(0.7f, 0.7f);
			// Prepared synchronously here so that a later start() can play at once.
			mPlayer.prepare();
		} 
        catch (IOException e) {mPlayer = null;}
        
        // 下载
        ImageButton btn = (ImageButton)findViewById(R.id.button1);
        btn.setOnClickListener(new DownData());
        // 帮助
        btn = (ImageButton)findViewById(R.id.button2);
        btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				ViewFlipper flip = (ViewFlipper)findViewById(R.id.flipper); 
				flip.setDisplayedChild(3);	
			}
        });
        // 积分墙
        btn = (ImageButton)findViewById(R.id.button3);
        btn.setOnClickListener(new DownAction());
        // 退出
        btn = (ImageButton)findViewById(R.id.button4);
        btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
	    		// 销毁播放器
	    		if (mPlayer != null) mPlayer.stop();
	    		if (mPlayer != null) mPlayer.release();
	    		// 退出程序
				System.exit(0);
			}
        });
        // 音效
        Button bt = (Button)findViewById(R.id.button5);
        // The on/off state lives only in the button text: exact "on" text pauses; any other text,
        // including an unexpected initial label, starts playback.
        bt.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				// 获取按钮
				Button btn = (Button)findViewById(R.id.button5);	
				// 关闭音效
				if (btn.getText().equals("音效 → 开"))
				{
					if (mPlayer != null) mPlayer.pause();
					btn.setText("音效 → 关");
				}
				else
				{
					if (mPlayer != null) mPlayer.start();
					btn.setText("音效 → 开");
				}
			}
        });
        // 返回
        bt = (Button)findViewById(R.id.button7);
        bt.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				ViewFlipper flip = (ViewFlipper)findViewById(R.id.flipper); 
				flip.setDisplayedChild(2);	
			}
        });
        // 难度
        bt = (Button)findViewById(R.id.button6);
        // Difficulty is kept only in the label and cycles simple → medium → hard → simple; any
        // unrecognised text resets to simple.
        bt.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				// 获取按钮
				Button btn = (Button)findViewById(R.id.button6);	
				
				// 简单
				if (btn.getText().equals("难度 → 简单"))
					btn.setText("难度 → 中等");
				// 中等
				else if (btn.getText().equals("难度 → 中等"))
					btn.setText("难度 → 困难");
				// 困难
				else
					btn.setText("难度 → 简单");
			}
        });
        
		// 延迟访问
		mHandler = new Handler();
		mShowLogo = new Runnable()
		{
			public void run()
			{
				ViewFlipper flip = (ViewFlipper)findViewById(R.id.flipper); 
				flip.setDisplayedChild(1);	
				mHandler.postDelayed(mShowOptions, 3000);
			}
		};
		// 延迟访问
		mShowOptions = new Runnable()
		{
			public void run()
			{
				ViewFlipper flip = (ViewFlipper)findViewById(R.id.flipper); 
				flip.setDisplayedChild(2);	
				if (mPlayer != null) mPlayer.start();
			}
		};
		// The splash sequence is timed: after 2 s show the logo (child 1), then mShowLogo schedules
		// mShowOptions 3 s later to show the options (child 2) and start the music, so the menu appears
		// about 5 s after launch.
		mHandler.postDelayed(mShowLogo, 2000);
    }
    
    
    // 当有事件触发
    public boolean onTouchEvent(MotionEvent event)
    {
    	// A tap on the logo skips straight to the options and starts the music; other screens get
    	// the default handling.
    	boolean res = true;
    	
        ViewFlipper flip = (ViewFlipper)findViewById(R.id.flipper); 
        // logo界面
        if (flip.getDisplayedChild() == 1)
        {
        	flip.setDisplayedChild(2);
        	if (mPlayer != null) mPlayer.start();
        	// Removes the pending mShowOptions so it does not run again after the skip.
        	mHandler.removeCallbacks(mShowOptions);
        }
        else res = super.onTouchEvent(event);
           	  	
    	return res;    	
    }

    // 处理返回键
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean res = true;
    	
    	// Back on the help page returns to the options and consumes the key; elsewhere it stops
    	// the music and exits the process.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		ViewFlipper flip = (ViewFlipper)findViewById(R.id.flipper); 
        	// 帮助界面
			if (flip.getDisplayedChild() == 3)		
			{
	    		// 返回选项
				flip.setDisplayedChild(2);
			}
			else
			{
	    		// 销毁播放器
				if (mPlayer != null)
				{
		    		mPlayer.stop();
		    		mPlayer.release();
		    		// 退出程序
					System.exit(0);
				}
				// Reached only when the player failed to load, so the default back handling
				// applies.
				res = super.onKeyDown(keyCode, event);
			}
    			
        }
        else res = super.onKeyDown(keyCode, event);

        return res;
    }
    
    
    // MediaPlayer播放完毕
    private final MediaPlayer.OnCompletionListener loopListener = new MediaPlayer.OnCompletionListener() 
    {
    	// Replays the track from the start each time it ends, giving an endless loop.
    	public void onCompletion(MediaPlayer mediaPlayer) 
    	{
    	    // 重新播放
			mPlayer.seekTo(0);
			mPlayer.start();
		}
	};
    
   
    // 显示广告
    private void showAdv()
    {
    	// The shown balance is mTotal at the moment of the call, for example after a successful
    	// spend of 50 from 70 it shows the new total reported by the SDK.
    	String tip = "【免费获取金币】\r\n下载该镜像需要50金币，您目前有" +  mTotal + "金币，请获取更多金币";
    	// 显示提示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(tip);
		builder.setPositiveButton("免费获取", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) 
			{
				UUAppConnect.getInstance(MainActivity.this).showOffers();
			}	
        });
    	builder.show();
    }

  
    /**
     * Always shows the prompt, whatever the balance.
     */
    private class DownData implements OnClickListener
    {
		public void onClick(View v) 
		{
	    	String tip = "请先下载镜像\r\n前往“安装镜像”免费获取金币";
			// 显示提示
	        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(tip);
			builder.setPositiveButton("免费获取", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) 
				{
					UUAppConnect.getInstance(MainActivity.this).showOffers();
				}	
	        });
	    	builder.show();			
		}
    }
    
    private class DownAction implements OnClickListener
    {
		public void onClick(View v) 
		{
			// 扣除点数
			if(mTotal >= 50)
			{
				// With mTotal at 50 or more, 50 points are spent and the dialog follows either
				// way; on error the old balance is shown.
				UUAppConnect.getInstance
				          (MainActivity.this).spendPoints(50, new UpdatePointListener()
				{
					public void onError(String err)	{showAdv();}
					public void onSuccess(String unit, int total)
					{
						mUnit = unit; mTotal = total; showAdv();	
					}
				});				
			}
			else showAdv();
		}
    }    
}
