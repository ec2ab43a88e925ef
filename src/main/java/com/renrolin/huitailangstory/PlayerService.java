/*
 * Runs audio playback as a background service driven by action strings sent through startService,
 * each handled in onStart. onCreate optionally starts a local caching StreamProxy before building
 * a DefaultPlayerEngine, so the engine can be handed that proxy, and also sets up a call-state
 * listener, a Wi-Fi lock and the notification manager. The engine reports its events to
 * mLocalEngineListener, which updates the notification and Wi-Fi lock, gates playback on network
 * preferences and forwards each event to a remote listener fetched from StoryApplication. A sleep
 * mode compares elapsed time with a chosen number of minutes and stops the service once they pass,
 * and onDestroy tears everything down and ends the process.
 */
package com.renrolin.huitailangstory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.music.DefaultPlayerEngine;
import com.renrolin.huitailangstory.music.PlayerEngine;
import com.renrolin.huitailangstory.music.PlayerEngineListener;
import com.renrolin.huitailangstory.music.StreamProxy;
import com.renrolin.huitailangstory.music.TimeMachine;
import com.renrolin.huitailangstory.music.TimeMachineListener;
import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.LogUtil;
import com.renrolin.huitailangstory.util.Utility;

public class PlayerService extends Service {
	
	/**
	 * Shared by displayNotifcation, onTrackStop and onDestroy, so all three post or cancel the
	 * same notification.
	 */
	public static final int PLAYING_NOTIFY_ID = 667667;
	// 启动播放器
	public static final String ACTION_PLAY = "play";
	// 停止播放器，并释放对象
	public static final String ACTION_STOP = "stop";
	// 播放下一首
	public static final String ACTION_NEXT = "next";
	// 播放前一首
	public static final String ACTION_PREV = "prev";
	// 绑定播放器的事件，这样可以接管事件
	public static final String ACTION_BIND_LISTENER = "bind_listener";
	// 开始代理服务器
	public static final String ACTION_START_PROXY = "start_proxy";
	// 停止代理服务器
	public static final String ACTION_STOP_PROXY = "stop_proxy";
	// 开始睡眠模式
	public static final String ACTION_START_SLEEPING = "start_sleeping";
	// 停止睡眠模式
	public static final String ACTION_STOP_SLEEPING = "stop_sleeping";
	
	private PlayerEngine mPlayerEngine;
	/**
	 * Listener taken from StoryApplication in onCreate and re-read on ACTION_BIND_LISTENER; it may
	 * be null, so each forward below checks it first.
	 */
	private PlayerEngineListener mRemoteEngineListener;
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;
	private NotificationManager mNotificationManager = null;
	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;
	/**
	 * Null whenever no proxy is running: set only by a successful startProxy and cleared again on
	 * ACTION_STOP_PROXY or when a start throws.
	 */
	private StreamProxy proxy = null;
	private TimeMachine timer;
	/**
	 * Sleep-mode state: sleepAfterMinutes is the delay and sleepingStart the start time in
	 * milliseconds; the timer callback compares the two, and stopSleeping resets both to zero.
	 */
	private Integer sleepAfterMinutes = 0;
	private long sleepingStart = 0;
	/**
	 * Partial wake lock held only while sleep mode runs, so the CPU keeps running the timer with
	 * the screen off.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Player Engine Listeners, notification UI change etc.
	 */
	private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {
		
		@Override
		public void onTrackChanged(MediaEntity currentTrack) {
			displayNotifcation(currentTrack);
			
			// listeners, may be playeractivity
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackChanged(currentTrack);
			}
			
			// The lock is not reference counted (see onCreate), so acquiring it on every track
			// change still needs only the single release in onTrackStop.
			mWifiLock.acquire();
		}
		
		@Override
		public boolean onTrackStart() {
			// Playback is allowed only if the remote listener, when present, agrees and neither
			// network rule blocks it; for example, wifi_only on with Wi-Fi disabled yields false
			// before roaming is even checked.
			boolean canPlay = false;
			
			// ask remote listener
			if (mRemoteEngineListener == null || mRemoteEngineListener.onTrackStart()) {
				canPlay = true;
			}
			
			// check wifi only mode
			if (canPlay && PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("wifi_only", false)
					&& !mWifiManager.isWifiEnabled()) {
				canPlay = false;
			}
			
			if (canPlay) {
				// check roaming protection
				boolean roaming_protection = PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("roaming_protection",
						true);
				
				// Roaming protection defaults to true: with Wi-Fi off and the phone roaming,
				// playback is refused unless the user has switched the preference off.
				if (!mWifiManager.isWifiEnabled() && roaming_protection && mTelephonyManager.isNetworkRoaming()) {
					canPlay = false;
				}
			}
			return canPlay;
		}
		
		@Override
		public void onTrackPause() {
			// listeners, may be playeractivity
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackPause();
			}
		}
		
		@Override
		public void onTrackStop() {
			mWifiLock.release();
			mNotificationManager.cancel(PLAYING_NOTIFY_ID);
			
			// listeners, may be playeractivity
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStop();
			}
		}
		
		@Override
		public void onTrackProgress(int progress, int total) {
			// listeners, may be playeractivity
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackProgress(progress, total);
			}
		}
		
		@Override
		public void onTrackBuffering(int percent) {
			
			// listeners, may be playeractivity
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackBuffering(percent);
			}
		}

		@Override
		public void onTrackStreamError(int what) {
			// listeners, may be playeractivity
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStreamError(what);
			}
		}
	};
	
    private void scrobblerMetaChanged() {
		MediaEntity track = mPlayerEngine.getPlaylist().getSelectedTrack();
		if (track == null) {
			return;
		}
		Intent intent = new Intent("fm.last.android.metachanged");
		intent.putExtra("artist", track.author);
		intent.putExtra("album", track.album);
		intent.putExtra("track", track.title);
		intent.putExtra("duration", track.duration*1000);
		sendBroadcast(intent);
	}
    
    private void displayNotifcation(MediaEntity track) {
    	// Creating the channel again when it exists changes nothing.
    	mNotificationManager.createNotificationChannel(new NotificationChannel("playing", getString(R.string.tab_playing), NotificationManager.IMPORTANCE_LOW));
    	// Tapping the notification opens MainActivity; newer Android releases require an explicit
    	// mutability flag such as FLAG_IMMUTABLE on a PendingIntent.
    	PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    	// Ongoing and low importance, so it stays shown without sound until onTrackStop or
    	// onDestroy cancels it.
    	Notification notification = new Notification.Builder(this, "playing")
    			.setSmallIcon(R.drawable.ic_launcher)
    			.setContentTitle(getString(R.string.app_name))
    			.setContentText(track.title)
    			.setContentIntent(intent)
    			.setOngoing(true)
    			.build();
    	mNotificationManager.notify(PLAYING_NOTIFY_ID, notification);
	}
    
    private void startProxy() {
    	// Does nothing when a proxy already exists, so repeated ACTION_START_PROXY requests keep
    	// the running instance.
    	if (proxy == null) {
    		if (FileUtils.isSDWriteable()) {
	    		proxy = new StreamProxy();
	    		proxy.setCacheable(true);
				proxy.setCacheDirectory(StoryApplication.APP_DIR);
				proxy.setPort(StoryApplication.PROXY_PORT);
				proxy.init();
				try{
					proxy.start();
					LogUtil.i("start proxy..............................");
				}catch(Exception e){
					// A failed start leaves proxy null; onStart reads that to pick its error
					// toast, and the engine is then given no proxy.
					proxy = null;
				}
    		} else {
    			Utility.showToast(this, R.string.error_SDCardInvalidWhenStartProxy, Toast.LENGTH_SHORT);
    		}
    	}
    }
    
    public StreamProxy getProxy(){
		return proxy;
	}
	
    @Override 
    public void onCreate() {
    	
    	LogUtil.i("APP", "Player Service onCreate");
    	// The proxy is started before the engine is built so that setProxyServer below receives
    	// the running instance, or null when the app setting is off or the start fails.
    	if (proxy == null) {
			if(StoryApplication.getInstance().useProxy()){
				startProxy();
			}
		}
    	
    	mPlayerEngine = new DefaultPlayerEngine();
    	mPlayerEngine.setListener(mLocalEngineListener);
    	mPlayerEngine.setProxyServer(proxy);
    	
    	mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			
			// Records whether this listener paused playback, so the idle state resumes only
			// playback a call interrupted, not a track the user had paused.
			boolean hadPause = false;


			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
                LogUtil.e("APP", "onCallStateChanged:");
                
                switch(state){  
	                case TelephonyManager.CALL_STATE_RINGING:
	                	if(mPlayerEngine != null && mPlayerEngine.isPlaying()) {
	        				mPlayerEngine.pause();					
	        				hadPause = true;
	        			}
	                	break;
	                case TelephonyManager.CALL_STATE_IDLE:
	                	if(mPlayerEngine != null && hadPause) {
	        				mPlayerEngine.play();	
	        				hadPause = false;
	        			}
	                	break;
	                case TelephonyManager.CALL_STATE_OFFHOOK:
	                	if(mPlayerEngine != null && mPlayerEngine.isPlaying()) {
	        				mPlayerEngine.pause();					
	        				hadPause = true;
	        			}
	                	break;
	                default:
	                	hadPause = false;
	                	if(mPlayerEngine != null && mPlayerEngine.isPlaying()) {
	        				mPlayerEngine.pause();					
	        				hadPause = true;
	        			}
	                	break;
                }
		        
                // Beyond the switch, every non-idle state pauses the engine again whether or not
                // it was playing; hadPause alone still decides whether idle resumes.
                if (state != TelephonyManager.CALL_STATE_IDLE && null != mPlayerEngine) {
                	mPlayerEngine.pause();
                }
			
			}
		};    	
    	mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    	
    	mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	
    	mWifiManager=(WifiManager) getSystemService(Context.WIFI_SERVICE);
  		mWifiLock = mWifiManager.createWifiLock("BabyStoryV2");
  		// Without reference counting, one release undoes any number of acquires.
  		mWifiLock.setReferenceCounted(false);
  		
  		// Publishes the engine through StoryApplication; onDestroy clears this again before
  		// stopping the engine.
  		StoryApplication.getInstance().setConcretePlayerEngine(mPlayerEngine);
  		// Remote listener
  		mRemoteEngineListener = StoryApplication.getInstance().getPlayerEngineListener();
    }
    
    @Override 
    public void onDestroy() {
    	
    	LogUtil.i("APP", "Player Service onDestroy");
    	// The application-wide reference is dropped before the engine is stopped and nulled,
    	// undoing the set made in onCreate.
    	StoryApplication.getInstance().setConcretePlayerEngine(null);
    	mPlayerEngine.stop();
        mPlayerEngine = null;

		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (proxy != null) {
			proxy.stop();
		}
		
		// This also releases the wake lock, even when no timer is running.
		stopSleeping();
		Utility.cancelNotification(this, PLAYING_NOTIFY_ID);

    	super.onDestroy();
    	
		Utility.println("System.exit(0)");
		// After teardown the home screen is brought to the front and the process ends with
		// System.exit(0); the catch makes the exit still happen if launching home throws.
		try{
    		 Intent i= new Intent(Intent.ACTION_MAIN);
        	 i.addCategory(Intent.CATEGORY_HOME);
        	 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	 startActivity(i);
        	 System.exit(0);
        }catch(Exception e){
        	e.printStackTrace();
        	System.exit(0);
        }
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
    	
    	// A service the system restarts can receive a null intent, in which case nothing is done.
    	if (intent != null) {
	    	
	    	String action = intent.getAction();
	    	LogUtil.i("APP", "Player Service onStart, action:" + action);
	    	if (action == null) {
	    		return;
	    	}
	    	
	    	// Stop is handled before updatePlaylist, so it never opens a playlist; stopSelfResult
	    	// stops the service only if startId is the latest start request.
	    	if (action.equals(ACTION_STOP)) {
	    		stopSelfResult(startId);
	    		return;
	    	}
	    	
	    	// Each remaining action first syncs the engine with the application's current
	    	// playlist, so play, next and prev act on the latest list.
	    	updatePlaylist();
	    	
	    	
	    	if (action.equals(ACTION_BIND_LISTENER)) {
	    		mRemoteEngineListener = StoryApplication.getInstance().getPlayerEngineListener();
	    		return;
	    	}
	    	
	    	if (action.equals(ACTION_PLAY)) {
	    		mPlayerEngine.play();
	    		return;
	    	}
	    	
	    	if (action.equals(ACTION_NEXT)) {
	    		mPlayerEngine.next();
	    		return;
	    	}
	    	
	    	if (action.equals(ACTION_PREV)) {
	    		mPlayerEngine.prev();
	    		return;
	    	}
	    	
	    	if (action.equals(ACTION_START_PROXY)){//启动http服务器
				startProxy();
				if (proxy != null) {
					Utility.showToast(this, R.string.alert_proxy_server_started, Toast.LENGTH_LONG);
				} else {
					Utility.showToast(this, R.string.error_HttpProxy_StartErr, Toast.LENGTH_LONG);
				}
				// The engine is updated even when the start fails, receiving null in that case.
				mPlayerEngine.setProxyServer(proxy);
			}
			
			if (action.equals(ACTION_STOP_PROXY)){//停止http服务器
				if (proxy != null) {
					proxy.stop();
					proxy = null;	
                    Utility.showToast(this, R.string.alert_proxy_server_stoped, Toast.LENGTH_SHORT);		
				}
				mPlayerEngine.setProxyServer(proxy);
				return;
			}
			
			if (action.equals(ACTION_START_SLEEPING)) {
				startSleeping();
				return;
			}
			
			if (action.equals(ACTION_STOP_SLEEPING)) {
				stopSleeping();
				return;
			}			
    	}
    }
    
    
    /**
     * Does nothing while a timer exists, so a second start keeps the original start time and
     * delay; stopSleeping has to run first for a new delay to take effect.
     */
    private void startSleeping() {
    	if (timer == null) {
			synchronized (sleepAfterMinutes) {
				sleepAfterMinutes = Utility.getSleepMinute(this);
				sleepingStart = System.currentTimeMillis();
				Utility.showToast(this, getString(R.string.alert_start_sleepmode,sleepAfterMinutes), Toast.LENGTH_LONG);
			}
			
			// Constructed with 60000, and each time it fires the listener compares elapsed time
			// with the delay: with 30 minutes, the service stops once 30*60*1000 = 1,800,000 ms
			// have passed. A delay of 0 never stops it.
			timer = new TimeMachine(60000, new TimeMachineListener() {									
				@Override
				public void onTimerAlarm(int mSeconds) {			
					System.out.println("onTimerAlarm:" + mSeconds);
					synchronized (sleepAfterMinutes) {
						if (sleepAfterMinutes.intValue()>0 && System.currentTimeMillis()-sleepingStart>=sleepAfterMinutes*60*1000) {
									PlayerService.this.stopSelf();						
						}	
					}				
				}
			});
			timer.execute();
			
			sleepingStart = System.currentTimeMillis();
			sleepAfterMinutes = Utility.getSleepMinute(this);
			// Acquired last and released in stopSleeping, which onDestroy also calls.
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PLAY_SERVICE");
			wakeLock.acquire();
			
			Utility.println("start Sleep mode, sleep after " + sleepAfterMinutes + " minutes");
		}
	}
    
    /**
     * Can be called when sleep mode is off: it then only logs and releases any leftover wake lock.
     */
    private void stopSleeping() {
    	if (null != timer) {
			timer.setStop(true);
			timer = null;
			sleepingStart = 0;
			sleepAfterMinutes = 0;
			Utility.showToast(PlayerService.this, R.string.alert_stop_sleepmode, Toast.LENGTH_SHORT);
			Utility.println("stop Sleep mode success");
		} else {
			Utility.println("Sleep mode is already stoped");
		}
		if(wakeLock!=null){
			wakeLock.release();
			wakeLock = null;
		}
	}
    

	/**
	 * Compares references, so the engine reopens only when StoryApplication holds a different,
	 * non-null playlist object; the random-play preference is applied to that list just before it
	 * is opened.
	 */
	private void updatePlaylist() {
		if (mPlayerEngine.getPlaylist() != StoryApplication.getInstance().getPlaylist()) {
			if (StoryApplication.getInstance().getPlaylist() != null) {
				StoryApplication.getInstance().getPlaylist().setRandomPlay(Utility.getRandPlayMode(PlayerService.this));
				mPlayerEngine.openPlaylist(StoryApplication.getInstance().getPlaylist());
			}
		}
	}
	
    /**
     * Returns null, so clients cannot bind and must drive the service through startService
     * actions.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

	
}
