/*
 * Holds the app-wide state that screens reach through getInstance(), which returns null until
 * onCreate has run. Favorites are stored through DBPlayList under playlist id 1. Category and
 * media lists are cached as raw JSON strings in SharedPreferences and parsed on each read. Small
 * settings are kept in the default preferences. Player calls go through IntentPlayerEngine: it
 * forwards to the concrete engine registered with setConcretePlayerEngine, and until one is
 * registered it starts PlayerService with an action Intent for play, next and prev. mPlaylist is
 * kept here so it can be handed to that engine once one appears.
 */
package com.renrolin.huitailangstory;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.renrolin.huitailangstory.db.DBPlayList;
import com.renrolin.huitailangstory.model.CategoryEntity;
import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.model.Playlist;
import com.renrolin.huitailangstory.music.PlayerEngine;
import com.renrolin.huitailangstory.music.PlayerEngineListener;
import com.renrolin.huitailangstory.music.StreamProxy;
import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.LogUtil;
import com.renrolin.huitailangstory.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StoryApplication  extends Application {
	public static final int CATEGORY_HOT=-1;
	public static final int CATEGORY_FAVORITE=-2;	
	public static  final String APP_DIR=Utility.APP_DIR; 
	public static final int PROXY_PORT=8169;
	/**
	 * The static block overwrites these with 19 and 22, and isFastigiumRange reads them as an hour
	 * window.
	 */
	public static int FastigiumRangeBegin = 0;
	public static int FastigiumRangeEnd = 0;
	//1天每人可免费下载的歌曲数
	public static int FreeDownloadOnDay=20;
	
	private PlayerEngine mIntentPlayerEngine;
	private PlayerEngine mServicePlayerEngine;	
	private PlayerEngineListener mPlayerEngineListener;
	private Playlist mPlaylist;
	/**
	 * Assigned only in onCreate; code that runs earlier sees null.
	 */
	private static StoryApplication instance;     
	private int duration=0;
	
	/**
	 * All four favorite methods lock on this object. getFavorites takes the lock again from inside
	 * the others, which works because Java monitors are reentrant.
	 */
	private Object favoriteLocker=new Object();
	private List<MediaEntity> favorites=null;
	private boolean isFromCategory= false;
	private MainTabs mainTabs=null;
	private Welcome welcome=null;
	
	static{
		FastigiumRangeBegin=19;
		FastigiumRangeEnd=22;		
	}

	
	public static StoryApplication getInstance() {
		return instance;
	}

	/**
	 * Writes the media row to playlist 1 through a short-lived DBPlayList, then appends it to the
	 * list returned by getFavorites.
	 */
	public void addFavorite(MediaEntity media){
		synchronized (favoriteLocker) {
			List<MediaEntity> medias=new ArrayList<MediaEntity>();
			medias.add(media);
			DBPlayList dbp=new DBPlayList(this);
			dbp.addtoPlayList(1, medias);
			dbp.close();		
			this.getFavorites().add(media);	
		}
	}
	
	/**
	 * Deletes the id from playlist 1 in the database, then removes every matching entry from the
	 * reloaded list.
	 */
	public void removeFavorite(int mediaId){
		synchronized (favoriteLocker) {
			int[] items=new int[1];
			items[0]=mediaId;
			DBPlayList dbp=new DBPlayList(this);
			dbp.removeFromList(1, items);
			dbp.close();
			List<MediaEntity> favors=this.getFavorites();
			// Walks backwards so a removal does not shift indices that are still to be visited;
			// duplicates with the same id are all removed.
			for(int i=favors.size()-1;i>=0;--i){
				if (favors.get(i).id==mediaId){
					favors.remove(i);
				}
			}
		}
	}
	
	/**
	 * Re-reads playlist 1 from the database on every call and replaces the favorites field, so
	 * each caller gets the current database contents.
	 */
	public List<MediaEntity> getFavorites(){
		synchronized (favoriteLocker) {
			DBPlayList db=new DBPlayList(this);
			favorites=db.getPlayListDetail(1);
			db.close();
			return favorites;
		}
	}	
	
	public boolean isFavorite(int id) {
		synchronized (favoriteLocker) {
			List<MediaEntity> favorites=getFavorites();
			for(int i=0;i<favorites.size();++i){
				if (favorites.get(i).id==id){
					return true;
				}
			}
			return false;
		}
	}	
	
	/**
	 * Returns 0 for a parentId whose version was never stored with setCategoryVersion.
	 */
	public int getCategoryVersion(int parentId){
		SharedPreferences sharedata = getSharedPreferences("Category",MODE_PRIVATE);
		int version= sharedata.getInt("CategoryVersion:"+parentId , 0);
		return version;
	}
	
	/**
	 * Returns null when nothing is cached or the cached string is empty. If the JSON fails to
	 * parse, only the stack trace is printed and the list comes back empty.
	 */
	public List<CategoryEntity> getCategorys(int parentId){
		List<CategoryEntity> clist=null;
		SharedPreferences sharedata = getSharedPreferences("Category",MODE_PRIVATE);
		String categoryjson = sharedata.getString("CategorysInParent:"+parentId , null);
		if (categoryjson != null && categoryjson.length() > 0) {
			clist=new ArrayList<CategoryEntity>();
			JSONParser parser=new JSONParser();
			try {
				JSONArray jarray = (JSONArray) parser.parse(categoryjson);
				for(Object obj : jarray){ 
					JSONObject jobj = (JSONObject)obj;
				    CategoryEntity entity=new CategoryEntity();
				    // Number fields go through toString() before parseInt, so json-simple's Long
				    // values parse. A missing key makes get return null, and toString then throws
				    // a NullPointerException.
				    entity.id=Integer.parseInt(jobj.get("Id").toString());
				    entity.title=(String)jobj.get("Title");
				    entity.total=Integer.parseInt(jobj.get("Total").toString());
				    entity.hasChild=Boolean.parseBoolean(jobj.get("HasChild").toString());
				    entity.IconUrl=(String)jobj.get("IconUrl");
				    entity.version=Integer.parseInt(jobj.get("Version").toString());
					clist.add(entity);
				}
			} catch (ParseException e) {
				Utility.printStackTrace(e);
			}
		}
		return clist;
	}

	/**
	 * Falls back to a fixed string when the telephony service reports no device id, so callers
	 * never receive null.
	 */
	public String getDeviceId_2(){
		String deviceId=null;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);     
		deviceId = tm.getDeviceId(); 
		if (deviceId==null){
			deviceId="stone";
		}
		return deviceId;
	}
	
	/**
	 * The key carries today's yyyyMMdd date, so each new day starts again at 0 with no reset step.
	 */
	public int getDownloadCount(){
		SimpleDateFormat f=new SimpleDateFormat("yyyyMMdd");
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
		int count=sp.getInt("DownloadCount_"+f.format(new Date()), 0);
		return count;
	}
	
	public int getDuration() {
		return duration;
	}
	
	/**
	 * The string resource is only the default; a "HttpServerHost" preference, when present,
	 * overrides it.
	 */
	public String getHttpServerHost() {
		String url=getApplicationContext().getString(R.string.HttpServerHost);
		LogUtil.i("url:" + url);
		SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(this);
		url = sp.getString("HttpServerHost", url);
		return url;
	}
	
	public boolean getIsFromCategory(){
		return isFromCategory;
	}
	
	/**
	 * The key is spelled "PlayinPosition", the same as in setLastPlaying; both must change
	 * together.
	 */
	public int getLastPlaying(){
		SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(this);
		int id=sp.getInt("PlayinPosition", 0); 
		return id;
	}
	
	public MainTabs getMainTabs() {
		return mainTabs;
	}
	
	public String getMediaServerHost() {
		SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(this);
		String url = sp.getString("MediaServerHost","media.example"); 		
		return url;
	}

	/**
	 * Mirrors getCategorys but reads the "Media" preferences file. It returns null when nothing is
	 * cached for the category and an empty list on a parse failure.
	 */
	public List<MediaEntity> getMedias(int categoryId){
		LogUtil.i("        sa.getMedias." + categoryId);
		List<MediaEntity> clist=null;
		SharedPreferences sharedata = getSharedPreferences("Media",MODE_PRIVATE);	
		String categoryjson = sharedata.getString("MediasInCategory:"+categoryId , null);
		if (categoryjson != null && categoryjson.length() > 0) {
			clist=new ArrayList<MediaEntity>();
			JSONParser parser=new JSONParser();
			try {
				JSONArray jarray = (JSONArray) parser.parse(categoryjson);
				for(Object obj : jarray){ 
					JSONObject jobj = (JSONObject)obj;
					MediaEntity entity=new MediaEntity();
				    entity.id=Integer.parseInt(jobj.get("Id").toString());
				    entity.title=(String)jobj.get("Title");
				    entity.format=(String)jobj.get("Format");
				    entity.size=Integer.parseInt(jobj.get("Size").toString());
				    entity.duration=Integer.parseInt(jobj.get("Duration").toString());
					entity.url=(String)jobj.get("Url");
					clist.add(entity);
				}
			} catch (ParseException e) {
				Utility.printStackTrace(e);
			}
		}
		return clist;	
	}
	
	/**
	 * Creates the facade lazily and returns the same instance on later calls; it delegates only
	 * once setConcretePlayerEngine has been called.
	 */
	public  PlayerEngine getPlayerEngineInterface(){	
		if (mIntentPlayerEngine==null){
			mIntentPlayerEngine= new IntentPlayerEngine();
		}
		return mIntentPlayerEngine;
	}
	
	public PlayerEngineListener getPlayerEngineListener(){
		return this.mPlayerEngineListener;
	}
	
	public int getPlayingCategory(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getInt("PlayingCategory", 0);
	}
	
	public String getPlayingCategoryName(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getString("PlayingCategoryName", "灰太狼故事");
	}
	
	public Playlist getPlaylist(){
		return this.mPlaylist;
	}
	
	/**
	 * Returns "0.0.0" if the package lookup fails.
	 */
	public String getVersion(){
		String version="0.0.0";
		 PackageManager pm=getPackageManager();
		 try {
		     PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
		     version=pi.versionName;
		   } catch (PackageManager.NameNotFoundException e) {
			  Utility.printStackTrace(e);
		}
		return version;
	}
	/**
	 * Returns 1000 if the package lookup fails.
	 */
	public int getVersionCode(){
		int vcode=1000;
		PackageManager pm=getPackageManager();
		try {
			PackageInfo pi=pm.getPackageInfo(this.getPackageName(), 0);
			vcode=pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Utility.printStackTrace(e);
		}	
		return vcode;
	}
	
	public Welcome getWelcome() {
		return welcome;
	}
	
	public boolean isDebug(){
		 SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
		 return sp.getBoolean("Debug", false);
	}
	
	/**
	 * The lower bound is inclusive and the upper bound exclusive: with 19 and 22, 21:59 gives true
	 * and 22:00 gives false.
	 */
	public boolean isFastigiumRange(){
		Calendar cal = Calendar.getInstance();
		int hour= cal.get(Calendar.HOUR_OF_DAY);
		return (hour>=FastigiumRangeBegin && hour < FastigiumRangeEnd);
	}
	
	/**
	 * A failure to create APP_DIR is only logged, so startup continues without it. The debug flag
	 * is copied from preferences into Utility before instance is published.
	 */
	@Override
	public void onCreate() {
 		super.onCreate();
		System.out.println("=======================================\napp is created11.");
		Utility.println("=======================================\napp is created2.");
		try {
			FileUtils.createDir(APP_DIR);
		} catch (Exception e) {
			Utility.println("created app root dir error: ," + e.getMessage());
			e.printStackTrace();  
		}
 		Utility.debug=isDebug();
 		instance=this;
	}
	
	/**
	 * Stores the raw JSON text that getCategorys parses; the "CategorysInParent:" key prefix must
	 * match in both methods.
	 */
	public void saveCategorys(int parentId,String categoryString) {
		SharedPreferences.Editor sharedata = getSharedPreferences("Category",MODE_PRIVATE).edit();
		sharedata.putString("CategorysInParent:"+parentId , categoryString);
		sharedata.commit();		
	}
	
	/**
	 * The counterpart of getMedias; keys use the "MediasInCategory:" prefix in the "Media" file.
	 */
	public void saveMedias(int categoryId,String mediaString) {
		SharedPreferences.Editor sharedata = getSharedPreferences("Media",MODE_PRIVATE).edit();
		sharedata.putString("MediasInCategory:"+categoryId , mediaString).commit();	
	}

	public void setCategoryVersion(int parentId, int version) {
		SharedPreferences.Editor sharedata = getSharedPreferences("Category",MODE_PRIVATE).edit();
		sharedata.putInt("CategoryVersion:"+parentId , version).commit();
	}
	
	/**
	 * From this point the facade calls this engine directly instead of starting PlayerService.
	 */
	public void setConcretePlayerEngine(PlayerEngine engine){
		mServicePlayerEngine=engine;
	}
	
	public void setDebug(boolean value){
		SharedPreferences.Editor sp=PreferenceManager.getDefaultSharedPreferences(this).edit();
		sp.putBoolean("Debug", value);
		sp.commit();
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public void setIsFromCategory(boolean isFromCategory){
		this.isFromCategory = isFromCategory;		
	}
	
	
	public void setLastPlaying(int position){
		SharedPreferences.Editor sp =PreferenceManager.getDefaultSharedPreferences(this).edit();
		sp.putInt("PlayinPosition", position); 
		sp.commit();
	}

	public void setMainTabs(MainTabs tabs) {
		this.mainTabs=tabs;
	}

	public void setMediaServerHost(String host){
		SharedPreferences.Editor sp =PreferenceManager.getDefaultSharedPreferences(this).edit();
		sp.putString("MediaServerHost",host); 
		sp.commit();
	} 
	
	/**
	 * Goes through the facade, which stores the listener in mPlayerEngineListener and may start
	 * the service with the bind action.
	 */
	public void setPlayerEngineListener(PlayerEngineListener listener){
		getPlayerEngineInterface().setListener(listener);
	}

	public void setPlayingCategory(int categoryId){
		SharedPreferences.Editor sp =PreferenceManager.getDefaultSharedPreferences(this).edit();
		sp.putInt("PlayingCategory", categoryId);
		sp.commit();
	}
	
	public void setPlayingCategoryName(String name){
		SharedPreferences.Editor sp =PreferenceManager.getDefaultSharedPreferences(this).edit();
		sp.putString("PlayingCategoryName", name);
		sp.commit();
	}

	public void setWelcome(Welcome we) {
		this.welcome=we;
	}
		
	/**
	 * Reads today's count, adds one and writes it back under today's key; for example, a stored 3
	 * becomes 4.
	 */
	public void updateDownloadCount(){
		int num=getDownloadCount();
		num++;
		Utility.println("updateDownloadCount:"+num);
		SimpleDateFormat f=new SimpleDateFormat("yyyyMMdd");
		SharedPreferences.Editor sp =PreferenceManager.getDefaultSharedPreferences(this).edit();
		sp.putInt("DownloadCount_"+f.format(new Date()), num);
		sp.commit();
	}
	
	public boolean useProxy(){
		return Utility.getEnableOffLine(this);
	}
	
	/**
	 * Routes player commands either straight to mServicePlayerEngine or, for play, next, prev,
	 * stop and listener binding, through an Intent to PlayerService. The two paths depend on
	 * whether the concrete engine has been registered.
	 */
	private class IntentPlayerEngine implements PlayerEngine{		
		/**
		 * If the concrete engine has no playlist but the app holds one, hands the app's playlist
		 * over first, so play, next and prev act on the list chosen through openPlaylist.
		 */
		private void playlistCheck(){		
			if (mServicePlayerEngine!=null){
				Playlist pl=mServicePlayerEngine.getPlaylist();
				if (pl==null){
					if (mPlaylist!=null){
						mServicePlayerEngine.openPlaylist(mPlaylist);
					}
				}
			}
		}
		/**
		 * Uses the outer Application as the context, so the service can be started from any caller
		 * without an Activity.
		 */
		private void startAction(String action){
			Intent intent=new Intent(StoryApplication.this,PlayerService.class);
			intent.setAction(action);
			startService(intent);			
		}
		
		/**
		 * Without a concrete engine, the query methods return neutral values: 0, false or null.
		 */
		@Override
		public int getCurrSeconds() {
			if (mServicePlayerEngine!=null){
				return mServicePlayerEngine.getCurrSeconds();
			}else{
				return 0;
			}
		}
		
		@Override
		public Playlist getPlaylist(){
			return mPlaylist;
		} 
		

		@Override
		public int getProxyPort() {
			if (mServicePlayerEngine!=null) {
				return mServicePlayerEngine.getProxyPort();
			}
			return 0;
		}

		@Override
		public StreamProxy getProxyServer() {
			if (mServicePlayerEngine!=null) {
				return mServicePlayerEngine.getProxyServer();
			}
			return null;
		}

		@Override
		public boolean isPlaying() {
			if (mServicePlayerEngine==null){
				return false;
			}else{
				return mServicePlayerEngine.isPlaying();
			}
		}
		
		@Override
		public boolean isPlayingLocal() {
			if (mServicePlayerEngine!=null){
				return mServicePlayerEngine.isPlayingLocal();
			}
			return false;
		}
		
		@Override
		public void next(){
			if (mServicePlayerEngine!=null){//条件已具备直接调用底层服务
				playlistCheck();
				mServicePlayerEngine.next();
			}else{
				startAction(PlayerService.ACTION_NEXT);
			}
		}
		
		/**
		 * Keeps the playlist even when no concrete engine exists yet, so playlistCheck can deliver
		 * it later.
		 */
		@Override
		public void openPlaylist(Playlist playlist) {
			mPlaylist=playlist;
			if (mServicePlayerEngine!=null){
				mServicePlayerEngine.openPlaylist(playlist);
			}
		}
		
		/**
		 * Without a concrete engine, pause, seekTo, skipTo and setProxyServer do nothing; no
		 * Intent is sent for them.
		 */
		@Override
		public void pause(){
			if (mServicePlayerEngine!=null){
				mServicePlayerEngine.pause();
			}
		}
		
	    /**
	     * With an engine present, playlistCheck runs before play so the engine has a playlist to
	     * play from.
	     */
	    @Override
		public void play(){
			if (mServicePlayerEngine!=null){//条件已具备直接调用底层服务
				playlistCheck();
				mServicePlayerEngine.play();
			}else{
				startAction(PlayerService.ACTION_PLAY);
			}
		}
	    @Override
		public void prev(){
			if (mServicePlayerEngine!=null){//条件已具备直接调用底层服务
				playlistCheck();
				mServicePlayerEngine.prev();
			}else{
				startAction(PlayerService.ACTION_PREV);
			}
		}
		
		@Override
		public void seekTo(int pos) {
			if (mServicePlayerEngine!=null){
				mServicePlayerEngine.seekTo(pos);
			}
		}
	    /**
	     * Stores the listener where getPlayerEngineListener can read it. The bind action is sent
	     * when an engine exists or the listener is non-null, so clearing the listener before any
	     * engine exists sends nothing.
	     */
	    @Override
		public void setListener(PlayerEngineListener listener) {
	    	mPlayerEngineListener=listener;
	    	if (mServicePlayerEngine!=null ||mPlayerEngineListener!=null){
	    		startAction(PlayerService.ACTION_BIND_LISTENER);
	    	}	    	
		}
	    
		@Override
		public void setProxyServer(StreamProxy proxyServer) {
			if (mServicePlayerEngine!=null){
				mServicePlayerEngine.setProxyServer(proxyServer);
			}
		}
		
		@Override
		public void skipTo(int id){
			if (mServicePlayerEngine!=null){
				mServicePlayerEngine.skipTo(id);
			}
		}
		
		/**
		 * Always goes through a PlayerService Intent, even when the concrete engine is already
		 * registered.
		 */
		@Override
		public void stop(){
			startAction(PlayerService.ACTION_STOP);
		}	
		@Override
		public boolean useProxy() {
			if (mServicePlayerEngine!=null) {
				return mServicePlayerEngine.useProxy();
			}
			return false;
		}
	}
}
