/*
 * Plays stories in an Android screen that shows the current track list with transport buttons, a
 * seek bar and an ad banner. onCreate builds the views, starts the ad and menu requests, then
 * either binds a cached list from StoryApplication or asks the server for the hot list. Each list
 * goes first through bindData, which builds the row adapter, and then through loadPlaylist, which
 * hands a Playlist to the shared PlayerEngine. Engine events come back through
 * mPlayerEngineListener, which redraws the seek bar, the time labels and the play/pause button.
 * DoonResume registers that listener and onPause clears it, so the screen is only updated while it
 * is in the foreground.
 */
package com.renrolin.huitailangstory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pp.sdk.PrivActivity;
import com.pp.sdk.WindPPUtil;
import com.renrolin.huitailangstory.control.RequestPacket;
import com.renrolin.huitailangstory.control.ResponseHandler;
import com.renrolin.huitailangstory.control.ResponsePacket;
import com.renrolin.huitailangstory.control.ServerException;
import com.renrolin.huitailangstory.control.TransServer;
import com.renrolin.huitailangstory.model.ADEntity;
import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.model.Playlist;
import com.renrolin.huitailangstory.model.ResponseError;
import com.renrolin.huitailangstory.music.PlayerEngine;
import com.renrolin.huitailangstory.music.PlayerEngineListener;
import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.LogUtil;
import com.renrolin.huitailangstory.util.StringUtils;
import com.renrolin.huitailangstory.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/*
 * 继承于activity
 * 实现onClickListener接口
 */
public class TabPlaying extends Activity implements View.OnClickListener {
	/**
	 * Static, so the count is kept across every instance of this screen; the item click handler
	 * adds one for each tapped row.
	 */
	private static int clickcount = 0;
    private StoryApplication app;
    private Button btnBack;
    private Button btnNext;
    /**
     * Its tag also holds state: Boolean true while it shows the play icon, null while it shows the
     * pause icon. onTrackProgress reads the tag to decide whether it still has to switch to pause.
     */
    public Button btnPlayAndPause;
    private Button btnPrev;
    private Button btnSleep;
    /**
     * Rotating spinner that Loading starts while a track is being prepared; the start, progress,
     * stop and error callbacks hide it again.
     */
    private ImageView imageLoading;
    private ListView listview;
    private TextView loading_msg_refresh;
    /**
     * The Playlist that loadPlaylist last built and handed to the engine.
     */
    private Playlist mPlaylist;
    private ProgressBar progress_refresh;
    private TextView labDurable;
    private TextView labPlayedTime;
    private TextView labTitle;
    /**
     * Its minimum height is set to 52 while a refresh runs or a retry message shows, and back to 0
     * once rows are loaded.
     */
    private LinearLayout pnlItem_head;
    /**
     * Panel inside the list header that shows the loading text and its progress bar; tapping the
     * header starts a refresh.
     */
    private LinearLayout pnlItem_refresh;
    private ProgressBar proWaitBuffer;
    private View refresh_header;
    private SeekBar skbProgress;
    /**
     * The hot-list request in flight. requestHotMedias cancels a running one before it starts a
     * new one, so an older reply cannot overwrite a newer one.
     */
    AsyncTaskRequest asyncTaskRequest = null;
    private long exitTime = 0;

    /**
     * Sends a GetMenu request on a background task, passing the request, this activity for error
     * strings, and a flag that the task stores as inBackground. On success the reply text is
     * handed to Utility.setMenuList.
     */
    private void checkMenu() {
    	RequestPacket request = new RequestPacket();
    	request.action = "GetMenu";
    	this.taskAsyncTaskGetMenu = new AsyncTaskGetMenu();
    	this.taskAsyncTaskGetMenu.execute(new Object[] { request, this, Boolean.valueOf(true) });
	}


    /**
     * Sends a GetAD request the same way; its result fills listADEntity and the banner gallery.
     */
    private void getAD(){
    	RequestPacket request = new RequestPacket();
    	request.action = "GetAD";
    	this.taskAsyncTaskGetAD = new AsyncTaskGetAD();
    	this.taskAsyncTaskGetAD.execute(new Object[] { request, this, Boolean.valueOf(true) });
    }
    
    /**
     * The same list object is passed to ImageAdapter, so clearing or refilling it here changes
     * what the banner adapter holds.
     */
    public List<ADEntity> listADEntity = new ArrayList<ADEntity>(); 
    
    /**
     * Adapter for the banner gallery. Each ADEntity is drawn as an AutoImageView, and tapping one
     * opens WebBrower with the ad's url, InZoom flag and Title as extras.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater; 
        private List<ADEntity> list;
        /**
         * Built with the no-argument constructor, so it is bound to the looper of the thread that
         * creates the adapter. A message with what 0 redraws the gallery; any exception inside is
         * ignored.
         */
        private Handler mHandler = new Handler()
        {
        	public void handleMessage(Message msg) {
        		try{
        			if( msg.what == 0 ) {   
        				notifyDataSetChanged(); 
        			}
        			super.handleMessage(msg);
        		}catch(Exception e){}
        	}
        };
        /**
         * Cached in the row view's tag so a recycled view skips findViewById.
         */
        private class ViewHolder { 	    	    	
            AutoImageView gallery_image; 
        } 
        /**
         * Keeps the given list by reference and does not copy it; the inflater comes from the
         * enclosing activity.
         */
        public ImageAdapter(List<ADEntity> lst)
        {
            inflater = getLayoutInflater();
        	this.list=lst;
        }
		/**
		 * Changes the shared list directly and does not redraw; the caller has to call
		 * notifyDataSetChanged.
		 */
		public void addItem(ADEntity entity) {
			this.list.add(entity);  
		}

		public void clear() {    
			this.list.clear();  
		}


		public List<ADEntity> getAllItem() {
			return this.list;  

		} 

		/**
		 * A null list counts as empty, so the gallery shows nothing rather than failing.
		 */
		public int getCount() {
			if (this.list == null){ 
				return 0;
			}else{
				return this.list.size(); 
			}
		}

		public Object getItem(int position) {
			return this.list.get(position); 
		}

		public long getItemId(int position) {
			return position; 
		} 

        /**
         * Reuses convertView when the gallery offers one, and only a newly inflated view gets a
         * holder and a download listener. Picture and click target are rebound on every call, so a
         * recycled view always shows the ad at its current position.
         */
        public View getView(int position, View convertView,ViewGroup parent)
        {   
        	final ADEntity ad = this.list.get(position);  
            ImageAdapter.ViewHolder holder; 
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.image_item, null);    
                holder = new ImageAdapter.ViewHolder ();
                holder.gallery_image = (AutoImageView)convertView.findViewById(R.id.gallery_image_iv); 
             
                // The listener is attached once per image view. When a download reports that it
                // did not load, the whole gallery is redrawn.
                if(holder.gallery_image.getOnImageDownloadedListener()==null){
                	holder.gallery_image.setOnImageDownloadedListener(new OnImageDownloadedListener(){
                		public void OnImageDownloaded(String Url,String fileName,boolean loaded){
                			if(!loaded){
                				notifyDataSetChanged(); 
                			}
                		}
                	});
                }
                          
                // The row is placed in a Gallery, so it needs Gallery.LayoutParams; wrap-content
                // keeps each image at its own size.
                convertView.setLayoutParams(new Gallery.LayoutParams(
                        Gallery.LayoutParams.WRAP_CONTENT,Gallery.LayoutParams.WRAP_CONTENT));
                convertView.setTag(holder); 
            }else { 
                holder = (ImageAdapter.ViewHolder)convertView.getTag();
            } 
            if (ad.Pic != null && ad.Pic.startsWith("http://")){
            		//有图片，替换成图片 
            	 	holder.gallery_image.setUrl(ad.Pic); 
            	 	holder.gallery_image.autoDownload();
            }else{     
            	holder.gallery_image.setImageResource(R.drawable.icon_category1); 
            } 
            // FIT_XY stretches the image to fill the row bounds and ignores its aspect ratio.
            holder.gallery_image.setScaleType(ImageView.ScaleType.FIT_XY); 
            // The listener captures this position's ad. Because it is replaced on every bind, a
            // recycled view opens the ad it is now showing.
            convertView.setOnClickListener(new View.OnClickListener(){ 
				public void onClick(View view) {    
					ad.Tag.equals("vote");
					   Intent intent = new Intent(TabPlaying.this, WebBrower.class);
		               intent.putExtra("url", ad.Url);
		               intent.putExtra("InZoom", ad.InZoom);
		               intent.putExtra("Title", ad.Title);
					   startActivity(intent);
				} 
			});
            return convertView;
        }

		/**
		 * Swaps the list reference without redrawing; the caller must notify.
		 */
		public void reload(List<ADEntity> list)
		{
			this.list = list;
		} 
		
		public void removeItem(int position)
		{
			this.list.remove(position);
		} 
    }
    
    /**
     * Builds a new MediaAdapter for each call and highlights the row the engine has selected, or
     * row 0 when there is no engine playlist. A null list is accepted because getCount returns 0
     * for it.
     */
    private void bindData(List<MediaEntity>  lst)
    {
    	if (lst!= null)
    		System.out.println("TabPlaying..............binddata:"+lst.size());
    	else
    		System.out.println("TabPlaying..............binddata:00");
    	
        MediaAdapter adapter = new MediaAdapter(lst);   
        int currentPosition = 0;
        if (getPlayerEngine() != null && getPlayerEngine().getPlaylist() != null)
        	currentPosition = getPlayerEngine().getPlaylist().getSelectedIndex();
        adapter.setCurrentPosition(currentPosition);
        listview.setAdapter(adapter);
        
        // Scrolls only when the selected row is off screen. For example, with index 12 selected
        // and rows 0 to 8 visible, it calls setSelection(12); with index 4 selected nothing moves.
        if ((currentPosition >= 0) && (currentPosition < adapter.getCount())
           && ((currentPosition > listview.getLastVisiblePosition())
           || (currentPosition < listview.getFirstVisiblePosition())))
        	listview.setSelection(adapter.currentPosition);
        
        // getCount includes the refresh header, so a value above 1 means at least one track row.
        // Only the height reset depends on this test; the refresh panel is made visible on every
        // call, and loadPlaylist or refreshListView later hide it.
        if (listview.getCount() > 1)
            pnlItem_head.setMinimumHeight(0);
          pnlItem_refresh.setVisibility(View.VISIBLE);
          
    	System.out.println("TabPlaying..............binddata:end");
    }

    /*
     * PlayerEngine 是管理播放器的类
     * 播放器核心在这里面
     * 要从PlayerEngine加进去
     * 
     */
    private PlayerEngine getPlayerEngine()
    {
    	 // The engine belongs to the StoryApplication singleton and outlives this activity, so it
    	 // is fetched again on each call rather than cached in a field.
    	 return StoryApplication.getInstance().getPlayerEngineInterface();
    }

    /*
     * 播放器事件的监听
     */
    private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
        // Runs only while registered, from DoonResume until onPause. The buffered percent is
        // scaled to the seek bar maximum, which holds the duration in seconds; for example, 40
        // percent of a 300 maximum gives a secondary progress of 120.
        public void onTrackBuffering(int percent)
        {
          int i = (int)(percent / 100.0F * TabPlaying.this.skbProgress.getMax());
          TabPlaying.this.skbProgress.setSecondaryProgress(i);
        }

        // Resets times and progress to zero, uses the new track's duration as the bar maximum, and
        // starts the spinner. The play button stays disabled until onTrackStart enables it again.
        public void onTrackChanged(MediaEntity media)
        {
        	 LogUtil.i("@@@@@mPlayerEngineListener.onTrackChanged");
        	 TabPlaying.this.labPlayedTime.setText(StringUtils.secondsToString(0));
        	 TabPlaying.this.labDurable.setText(StringUtils.secondsToString(media.duration));
        	 TabPlaying.this.skbProgress.setMax(media.duration);
        	 TabPlaying.this.skbProgress.setProgress(0);
        	 TabPlaying.this.skbProgress.setSecondaryProgress(0);
        	 TabPlaying.this.Loading();
        	 TabPlaying.this.labPlayedTime.setVisibility(View.VISIBLE);
        	 TabPlaying.this.btnPlayAndPause.setEnabled(false);
        	 if ( TabPlaying.this.getPlayerEngine() != null){
        		// Keeps the icon and the tag in step with the engine's real state, following the
        		// tag rule described on the button field.
        		if (!(TabPlaying.this.getPlayerEngine().isPlaying())){
        			 TabPlaying.this.btnPlayAndPause.setBackgroundResource(R.drawable.btn_play); 
        			 TabPlaying.this.btnPlayAndPause.setTag(Boolean.valueOf(true));
        		}
        		else{
        			TabPlaying.this.btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause); 
        			TabPlaying.this.btnPlayAndPause.setTag(null); 
    				LogUtil.d("xt-debug", "btn_pause2");
        		}
        	 }
        	 // Moves the list highlight to the new track and scrolls it into view.
        	 int i = TabPlaying.this.getPlayerEngine().getPlaylist().getSelectedIndex();
        	 TabPlaying.this.refreshListView(i);
        }

        // Sets the tag to true so that the next progress tick after resuming switches the icon
        // back to pause.
        public void onTrackPause() { 
        	   LogUtil.i("@@@@@mPlayerEngineListener.onTrackPause");
          TabPlaying.this.btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
          TabPlaying.this.btnPlayAndPause.setTag(Boolean.valueOf(true));
        }
      
        public void onTrackProgress(int currentSecond, int durationSecond)
        {
        	LogUtil.i("@@@@@mPlayerEngineListener.onTrackProgress");
        	// A non-null tag means the button still shows play, so the first tick after playback
        	// begins turns it into pause and hides the spinner.
        	if (TabPlaying.this.btnPlayAndPause.getTag() != null)
          {
            TabPlaying.this.btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause);
            TabPlaying.this.btnPlayAndPause.setTag(null);
            TabPlaying.this.imageLoading.clearAnimation();
            TabPlaying.this.imageLoading.setVisibility(View.GONE);
          }
          // For the first seconds (0, 1 or 2) the duration the engine reports replaces the track's
          // stored duration. A stream whose stored duration was 0 but which reports 245 therefore
          // gets a maximum of 245.
          if ((currentSecond <= 2))
          {
            TabPlaying.this.labDurable.setText(StringUtils.secondsToString(durationSecond));
            TabPlaying.this.skbProgress.setMax(durationSecond);
          }
          TabPlaying.this.labPlayedTime.setText(StringUtils.secondsToString(currentSecond));
          // While the user drags the thumb, progress ticks do not move it, so the drag is not
          // fought.
          if (!TabPlaying.this.trackingTouch)
            TabPlaying.this.skbProgress.setProgress(currentSecond);
        }

        // Enables the controls and saves the selected index in the application as the last played
        // track, which loadPlaylist later reads to restore the selection. It always returns true.
        public boolean onTrackStart()
        {
        	 LogUtil.i("@@@@@mPlayerEngineListener.onTrackStart");
          TabPlaying.this.btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause);
          TabPlaying.this.btnPlayAndPause.setTag(null);
          TabPlaying.this.proWaitBuffer.setVisibility(View.GONE);
          TabPlaying.this.imageLoading.clearAnimation();
          TabPlaying.this.imageLoading.setVisibility(View.GONE);
          TabPlaying.this.labPlayedTime.setVisibility(View.VISIBLE);
          TabPlaying.this.btnPlayAndPause.setEnabled(true);
          if (TabPlaying.this.getPlayerEngine().getPlaylist() !=null){
        	  int i = TabPlaying.this.getPlayerEngine().getPlaylist().getSelectedIndex();
	          TabPlaying.this.app.setLastPlaying(i); 
          }
          
          return true;
        }

        // Clears times, progress and the spinner and re-enables the play button, but leaves its
        // icon and tag as they were. DoonResume also calls it directly after a category switch.
        public void onTrackStop() {
        	
	        TabPlaying.this.labPlayedTime.setText(StringUtils.secondsToString(0));
	        TabPlaying.this.labDurable.setText(StringUtils.secondsToString(0));
	        TabPlaying.this.skbProgress.setMax(0);
	        TabPlaying.this.skbProgress.setProgress(0);
	        TabPlaying.this.skbProgress.setSecondaryProgress(0);
	        TabPlaying.this.proWaitBuffer.setVisibility(View.GONE);
	        TabPlaying.this.imageLoading.clearAnimation();
	        TabPlaying.this.imageLoading.setVisibility(View.GONE);
	        TabPlaying.this.labPlayedTime.setVisibility(View.VISIBLE);
	        TabPlaying.this.btnPlayAndPause.setEnabled(true);
        }
        
        // Shows the play icon with its true tag so that the next tap starts playback again; the
        // message comes from the given resource id.
        public void onTrackStreamError(int errorResourceId)
        {
          TabPlaying.this.proWaitBuffer.setVisibility(View.GONE);
          TabPlaying.this.imageLoading.clearAnimation();
          TabPlaying.this.imageLoading.setVisibility(View.GONE);
          TabPlaying.this.labPlayedTime.setVisibility(View.VISIBLE);
          TabPlaying.this.btnPlayAndPause.setEnabled(true);
          TabPlaying.this.btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
          TabPlaying.this.btnPlayAndPause.setTag(Boolean.valueOf(true));
          // The argument is a string resource id.
          Toast.makeText(TabPlaying.this, TabPlaying.this.getString(errorResourceId), Toast.LENGTH_LONG).show();
        }
      };
      
      

    /*
     * 进度条的监听
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
      // Left empty: the engine only seeks when the drag is released, not while the thumb moves.
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
    	  
      }

      public void onStartTrackingTouch(SeekBar seekBar)
      {
        TabPlaying.this.trackingTouch = true;
      }

      public void onStopTrackingTouch(SeekBar seekBar)
      {
        // Reads the released position in seconds, because the bar maximum is the duration in
        // seconds.
        int i = seekBar.getProgress();
        
        // 代理播放网络流时不能拖到已缓冲的位置之后
        if ((getPlayerEngine().useProxy()) && (!TabPlaying.this.getPlayerEngine().isPlayingLocal()) && (i >= seekBar.getSecondaryProgress()))
            i = seekBar.getSecondaryProgress() - 1;
        // With a proxy and a remote stream, releasing at 150 while 120 seconds are buffered seeks
        // to 119. Local playback, or playback without a proxy, seeks to the released value.
        TabPlaying.this.getPlayerEngine().seekTo(i);
        TabPlaying.this.trackingTouch = false;
      }
    };

    
	/**
	 * Stays hidden until an ad reply is parsed.
	 */
	private LinearLayout linearBanner;

    /**
     * Category id read from the application in onCreate when the engine has no playlist yet;
     * StoryApplication.CATEGORY_FAVORITE selects the favorites list.
     */
    private int playingCategory = 0;
    AsyncTaskGetAD taskAsyncTaskGetAD = null;
    AsyncTaskGetMenu taskAsyncTaskGetMenu = null;
    /**
     * Set by onStartTrackingTouch and cleared by onStopTrackingTouch; onTrackProgress checks it.
     */
    private boolean trackingTouch = false;

    
    public TabPlaying()
    {
    }  
    
    /**
     * Clearing first restarts the rotation rather than stacking a second animation on the view.
     * The linear interpolator keeps the speed even, and fillAfter keeps the last frame if the
     * animation ends.
     */
    private void Loading()
    {
        this.imageLoading.clearAnimation();
        this.imageLoading.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_blue_0);
        animation.setInterpolator(new LinearInterpolator());
        this.imageLoading.setAnimation(animation);
        animation.setFillAfter(true);
    }

    
    /**
     * Must run right after setContentView and before any other method touches the view fields.
     * Play, previous and next start disabled until loadPlaylist or DoonResume finds a playlist to
     * control.
     */
    private void initView()
    {
        this.labTitle = ((TextView)findViewById(R.id.labTitle));
        this.btnBack = ((Button)findViewById(R.id.btnBack));
        this.btnBack.setOnClickListener(this);
        this.btnBack.setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.btnBird)).setOnClickListener(this);
        this.listview = ((ListView)findViewById(R.id.listView1));
        this.listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
            // The list position counts header rows, so the header count is taken off. With one
            // header, tapping position 3 skips to track index 2.
            TabPlaying.this.getPlayerEngine().skipTo(position - TabPlaying.this.listview.getHeaderViewsCount());
            clickcount+=1;
      	    // Each tap also calls WindPPUtil.ProcessAd with MainActivity._act.
      	    WindPPUtil.ProcessAd(MainActivity._act);    
          }
        });
        this.labPlayedTime = ((TextView)findViewById(R.id.labPlayedTime));
        this.labDurable = ((TextView)findViewById(R.id.labDurable));
        this.skbProgress = ((SeekBar)findViewById(R.id.SeekBar01));
        this.skbProgress.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
        this.btnSleep = ((Button)findViewById(R.id.btnSleep));
        this.btnSleep.setOnClickListener(this);

        this.btnPlayAndPause = ((Button)findViewById(R.id.btnPlayAndPause));
        this.btnPlayAndPause.setOnClickListener(this);
        this.btnPlayAndPause.setEnabled(false);

        this.btnNext = ((Button)findViewById(R.id.btnNext));
        this.btnNext.setOnClickListener(this);
        this.btnNext.setEnabled(false);

        this.btnPrev = ((Button)findViewById(R.id.btnPrev));
        this.btnPrev.setOnClickListener(this);
        this.btnPrev.setEnabled(false);

        this.proWaitBuffer = ((ProgressBar)findViewById(R.id.proWaitBuffer));
        this.proWaitBuffer.setVisibility(View.GONE);
        this.imageLoading = ((ImageView)findViewById(R.id.imageLoading));
        this.imageLoading.clearAnimation();
        this.imageLoading.setVisibility(View.GONE);
        
        //refresh
        this.refresh_header = getLayoutInflater().inflate(R.layout.refresh_header, null);
        this.progress_refresh = ((ProgressBar)this.refresh_header.findViewById(android.R.attr.theme));
        // Panel and text in the inflated refresh header, which requestHotMedias and the request's
        // result use to show loading and retry states.
        this.pnlItem_refresh = ((LinearLayout)this.refresh_header.findViewById(R.id.pnlItem_refresh));
        this.pnlItem_head = ((LinearLayout)this.refresh_header.findViewById(R.id.pnlItem_head));
        this.loading_msg_refresh = ((TextView)this.refresh_header.findViewById(R.id.loading_msg_refresh));
        // Added as not selectable, so the item click handler never receives the header; its own
        // click listener below starts a refresh instead.
        this.listview.addHeaderView(refresh_header, Integer.valueOf(0),false);
        this.refresh_header.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view)
          {
        	  TabPlaying.this.requestHotMedias();
          }
        });

        this.linearBanner = ((LinearLayout)findViewById(R.id.linearBanner));
        this.linearBanner.setVisibility(View.GONE);
    }

    /**
     * Builds a Playlist from the list, restores the last played index, hands the playlist to the
     * engine and enables the controls. bolAutoPlay forces playback; otherwise playback starts only
     * when Utility.getAutoPlay is set.
     */
    private void loadPlaylist(List<MediaEntity> lst, boolean bolAutoPlay){
    	if (lst!= null)
    		LogUtil.i("APP","PlayerActivity.loadPlaylist..................................."+lst.size());
    	else
    		LogUtil.i("APP","PlayerActivity.loadPlaylist...................................00");
        Playlist playlist = new Playlist(lst);

        
        int lastPlaying = app.getLastPlaying();
        
        Utility.println("LastPlaying:" + lastPlaying);
        	
        // Restores the selection only when the saved index fits. A saved 5 with 3 tracks is
        // ignored and playback starts from the default selection. refreshListView reads the list's
        // current adapter, so bindData has to run before this method.
        if (lastPlaying < playlist.size()){
              playlist.select(lastPlaying);
              refreshListView(lastPlaying);
        }
        
        this.mPlaylist = playlist;
        // The playlist was just constructed, so it is a new object and never the same reference
        // the engine holds; the engine therefore always receives it here.
        if (this.mPlaylist != getPlayerEngine().getPlaylist()){
          getPlayerEngine().openPlaylist(this.mPlaylist);
        
          if ((bolAutoPlay) || (Utility.getAutoPlay(this)))
            getPlayerEngine().play();
        }
        this.btnPrev.setEnabled(true);  
        this.btnNext.setEnabled(true);
        this.btnPlayAndPause.setEnabled(true);
        this.imageLoading.clearAnimation();
        this.imageLoading.setVisibility(View.GONE);
        this.pnlItem_refresh.setVisibility(View.GONE);
        this.pnlItem_head.setMinimumHeight(0);

    }
    
    /**
     * The list has a header view, so getAdapter returns a HeaderViewListAdapter that wraps the
     * MediaAdapter. The wrapped adapter gets the new highlight and redraws, and the row is
     * scrolled into view if it is off screen.
     */
    private void refreshListView(int position)
    {
      HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)this.listview.getAdapter();
      if (headerAdapter != null) {
	    TabPlaying.MediaAdapter adapter = (TabPlaying.MediaAdapter)headerAdapter.getWrappedAdapter();
	    if (adapter != null) {
	      adapter.setCurrentPosition(position); 
	      adapter.notifyDataSetChanged();
	      if ((position >= 0) && (position < adapter.getCount())
	         && ((position > this.listview.getLastVisiblePosition())
	           || (position < this.listview.getFirstVisiblePosition()))) {
	    	  this.listview.setSelection(position); 
	      }
	    } 
      }
     
      // The refresh panel is hidden whether or not an adapter was found.
      this.pnlItem_refresh.setVisibility(View.GONE);
      this.pnlItem_head.setMinimumHeight(0);
    }
    
    private void reportResult(MediaEntity media, boolean isStart)
    {
      if (media == null)
        return;

      if (media.url != null)
      if (media.url.startsWith("http://"))
      {
        RequestPacket request = new RequestPacket();
        request.action = "Report";
        request.addArgument(media.url);
        if (!isStart){
          request.addArgument("1");
          new AsyncTaskReport().execute(new RequestPacket[] { request });
        }else{
            request.addArgument("0");
            new AsyncTaskReport().execute(new RequestPacket[] { request });
        }
        return;
      }
    }
    //刷新
    private void requestHotMedias()
    {
      
      // cancel(true) may interrupt the running task, and a cancelled AsyncTask runs onCancelled
      // instead of onPostExecute, so its reply never reaches the list.
      if ((this.asyncTaskRequest != null) && (this.asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING)))
        this.asyncTaskRequest.cancel(true);
      // A new task object is needed each time because an AsyncTask can only be executed once.
      this.asyncTaskRequest = new AsyncTaskRequest();
      this.pnlItem_refresh.setVisibility(View.VISIBLE);
      this.loading_msg_refresh.setText(getString(R.string.alert_loading));
      // Shows the loading text and progress bar with a header height of 52 until the reply
      // arrives.
      this.pnlItem_head.setMinimumHeight(52);
      this.progress_refresh.setVisibility(View.VISIBLE);
      // Requests GetStorysWithNewVersion with the arguments 1 and 0; the reply is handled in
      // AsyncTaskRequest.onPostExecute.
      RequestPacket request = new RequestPacket();
      request.action = "GetStorysWithNewVersion";
      request.addArgument(1);
      request.addArgument(0);
      this.asyncTaskRequest.execute(new RequestPacket[] { request });
    }
    
    
   //按钮，events,//菜单，listener
    public void onClick(View view)
    {
      // Dispatches on view id. The back button, which the back key also routes to, shows
      // WindPPUtil.dialog with the launcher icon; the bird opens PrivActivity; the sleep button
      // opens SleepDialog.
      switch (view.getId())
      {
      case R.id.btnBack:// 返回按钮onClick
    	  WindPPUtil.dialog(this, R.drawable.ic_launcher);
        return;
      case R.id.btnBird:// 小鸟按钮onClick
    	  startActivity(new Intent(TabPlaying.this, com.pp.sdk.PrivActivity.class));
        return;
      case R.id.btnSleep://闹钟 dialog
        new SleepDialog(this).show();
        return;
      case R.id.btnPlayAndPause:// 播放暂停onClick
    	  System.out.println("^^^^^^^^^^^^^^^getPlayerEngine().isPlaying():"+getPlayerEngine().isPlaying());
    	  // The toggle follows the engine's real state, not the button tag; the icon only changes
    	  // when the engine's listener callbacks arrive.
    	  if (getPlayerEngine().isPlaying()){
    		  System.out.println("^^^^^^^^^^^^^^^pause");
    		  getPlayerEngine().pause();
    	  }
    	  else{
    		  System.out.println("^^^^^^^^^^^^^^^play");
    		  getPlayerEngine().play(); 
    	  } 
    	return;
      case R.id.btnPrev:// 上一首onClick 
    	  getPlayerEngine().prev();
    	return;
      case R.id.btnNext:// 下一首onClick 
    	  getPlayerEngine().next();
    	return;
      default:
        return;
      }   
    }

    /**
     * Order matters here: initView fills the view fields before any request can touch them, and
     * app is set before the branch below, where loadPlaylist reads app.getLastPlaying.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.tabplaying);
      initView();
      
      // Publishes this instance through AppConstants so that code outside the activity can reach
      // it.
      AppConstants.tabPlaying = this;   
      
      app = StoryApplication.getInstance();
    
      getAD();
      
      LogUtil.d("xt-debug", "tabplay-onCreate"); 
      
		// When the engine already has a playlist, nothing is bound here; DoonResume sees the empty
		// adapter and binds the engine's tracks.
		if (getPlayerEngine() != null && getPlayerEngine().getPlaylist() != null)
		{   
			LogUtil.d("xt-debug", "tabplay-onCreate.getPlayerEngine=" + getPlayerEngine()); 
			LogUtil.d("xt-debug", "tabplay-onCreate.getPlayerEngine=" + getPlayerEngine()); 
	        
		}   
		        else 
		{
			this.playingCategory = this.app.getPlayingCategory();    
	        
			LogUtil.d("xt-debug", " this.app.getPlayingCategory()=" + this.playingCategory); 
			
			List<MediaEntity> playList;
			if (this.playingCategory != StoryApplication.CATEGORY_FAVORITE){
				playList = this.app.getMedias(this.playingCategory); 
			}
			else
			{	// -2 表示收藏列表
				playList = this.app.getFavorites(); 
			}

			// A cached non-empty list is bound and loaded without forced playback. Otherwise the
			// hot list is fetched from the server, and that reply loads with autoplay.
			if ((playList != null) && (playList.size() > 0))
			{
				bindData(playList);
				loadPlaylist(playList, false);
			}else{
				LogUtil.d("xt-debug", "requestHotMedias>>>>>>>>>>>>>>>>>>>");
				requestHotMedias();
			}
		} 
        //绑定文字
        this.labTitle.setText(this.app.getPlayingCategoryName());
        
        // The menu request is sent last, after the title label is set.
        checkMenu();
    }
    
    /**
     * Only the back key is handled: it goes through the back button's click path, and returning
     * true stops the default finish. Other keys return false without calling the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
      System.out.println(" tp-----------------onKeyDown :"+keyCode);
      
      if (keyCode != KeyEvent.KEYCODE_BACK)
        return false;
      onClick(this.btnBack);
      return true;
    }


    /**
     * Clearing the engine listener stops engine events from updating this screen's views while it
     * is not in the foreground.
     */
    public void onPause()
    {
      super.onPause();
      LogUtil.i("APP","PlayerActivity.onPause");
      StoryApplication.getInstance().setPlayerEngineListener(null);
    }
    /**
     * Delegates fully; DoonResume calls super.onResume, which meets the framework rule that
     * onResume must reach the superclass.
     */
    protected void onResume()
    {
    	DoonResume();
    } 
    
    
    /**
     * Brings the screen in line with the engine: play icon and tag, list rows and highlight,
     * enabled controls, seek position and title. It then registers the engine listener and handles
     * a pending category switch.
     */
    public void DoonResume()
    {
      super.onResume();
      LogUtil.d("xt-debug", "tabplay-onResume^^^^^^^^^^^^^^^^^^^^");
      
    if (getPlayerEngine() != null){
    	if (!getPlayerEngine().isPlaying()){
    		btnPlayAndPause.setBackgroundResource(R.drawable.btn_play); 
    		btnPlayAndPause.setTag(Boolean.valueOf(true));
          }
          else{
        	   btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause); 
        	   btnPlayAndPause.setTag(null);
          }  
		LogUtil.d("xt-debug", "btn_pause1");
		
        if (getPlayerEngine().getPlaylist() != null)
        {
          // A null adapter means nothing has been bound yet, as on the first resume after onCreate
          // found an engine playlist; otherwise the existing adapter is reused.
          if (this.listview.getAdapter() == null){
            bindData(getPlayerEngine().getPlaylist().getAllTracks());
            refreshListView(getPlayerEngine().getPlaylist().getSelectedIndex());
          }
	    else{
	        MediaAdapter adapter = (MediaAdapter)((HeaderViewListAdapter)this.listview.getAdapter()).getWrappedAdapter();
	        // Compares list references, not contents, so a new list object from the engine is
	        // reloaded even when its tracks are the same.
	        if (adapter.getAllItem() != getPlayerEngine().getPlaylist().getAllTracks()) {   
	          adapter.reload(getPlayerEngine().getPlaylist().getAllTracks());
	        }
	    
	        adapter.setCurrentPosition(getPlayerEngine().getPlaylist().getSelectedIndex());
	        adapter.notifyDataSetChanged();
	        
	        refreshListView(getPlayerEngine().getPlaylist().getSelectedIndex());
	    }
	      } 
        else{
          // Without an engine playlist an empty list is bound so that the header still shows.
          List<MediaEntity> lst = new ArrayList<MediaEntity>();
          bindData(lst);
        }
    }   
    LogUtil.d("xt-debug", "tabplay-onResume^^^^^^^^^^^^^^^^^^^^ 11");
    // Controls are enabled only when the playlist has at least one track.
    if ((getPlayerEngine().getPlaylist() != null) &&
        (getPlayerEngine().getPlaylist().size() > 0))
    {
      this.btnPrev.setEnabled(true);  
      this.btnNext.setEnabled(true); 
      this.btnPlayAndPause.setEnabled(true); 
      this.imageLoading.clearAnimation();
      this.imageLoading.setVisibility(View.GONE);
    }
     
    // Restores the bar maximum from the selected track's duration and the position from the
    // engine's current second, so the bar does not restart at zero after returning.
    if (getPlayerEngine().getPlaylist() != null){ 
      MediaEntity media = getPlayerEngine().getPlaylist().getSelectedTrack();
      if (media != null) {
      this.labDurable.setText(StringUtils.secondsToString(media.duration));
      this.skbProgress.setMax(media.duration);
      this.labPlayedTime.setText(StringUtils.secondsToString(getPlayerEngine().getCurrSeconds()));
      this.skbProgress.setProgress(getPlayerEngine().getCurrSeconds());
      LogUtil.d("xt-debug", "getPlayerEngine().getCurrSeconds():"+getPlayerEngine().getCurrSeconds()); 
      }
      }  
      
      System.out.println("^^^^^^^^^^^^^^^^^^StoryApplication.getInstance().setPlayerEngineListener( this.mPlayerEngineListener);");
      // Registered after the views are synced, so later callbacks start from a state that matches
      // the engine.
      StoryApplication.getInstance().setPlayerEngineListener(this.mPlayerEngineListener);
      //绑定文字
      this.labTitle.setText(this.app.getPlayingCategoryName());
     
      
    try
    {
	    LogUtil.d("xt-debug", "tabplay-onResume^^^^^^^^^^^^^^^^^^^^ :"+app.getIsFromCategory());
        // When the application flag is set, the screen is reset as on a stop and the spinner
        // starts with the application's stored duration. The flag is then cleared so this runs
        // once per switch; any exception is only printed.
        if (this.app.getIsFromCategory())
        {
          this.mPlayerEngineListener.onTrackStop();
          this.app.setIsFromCategory(false);
          Loading();
          labPlayedTime.setVisibility(View.VISIBLE);
          labDurable.setText(StringUtils.secondsToString(app.getDuration()));
        }
    }
    catch (Exception  e )
    {
    e.printStackTrace();
    }
    }
    
    /**
     * Sends a request and ignores both the reply and any error.
     */
    class AsyncTaskReport extends AsyncTask<RequestPacket, Void, Void>
    {
      AsyncTaskReport()
      {
      }

      protected Void doInBackground(RequestPacket[] requests)
      {
        RequestPacket request = requests[0];
        TransServer server = new TransServer(StoryApplication.getInstance().getHttpServerHost());
        server.request(request, new ResponseHandler()
        {
          public void onError(Object sender, RequestPacket requester, Exception exception)
          {
          }

          public void onReceive(Object sender, RequestPacket requester, String response)
          {
          }
        });
        return null;
      }

      protected void onCancelled()
      {
        super.onCancelled();
        Utility.println("AsyncTaskRequest Canceled");
      }

      protected void onPostExecute(Void result)
      {
      }
    }
    //刷新 run
    class AsyncTaskRequest extends AsyncTask<RequestPacket, Void, ResponsePacket>
    {
      /**
       * Fetches the hot list. The handler writes either an error or the raw reply into one
       * ResponsePacket, which onPostExecute reads on the UI thread.
       */
      AsyncTaskRequest() { }

      protected ResponsePacket doInBackground(RequestPacket[] requests)
      {
        RequestPacket request = requests[0];
        final ResponsePacket packet = new ResponsePacket();
        TransServer server = new TransServer(StoryApplication.getInstance().getHttpServerHost());
        server.request(request, new ResponseHandler()
        {
          public void onError(Object sender, RequestPacket requester, Exception exception)
          {
            packet.Error = new ResponseError();
            // The class is compared exactly, so only ServerException itself counts as a server
            // error; any other exception, including a subclass, is reported as a network error.
            // Code holds a string resource id.
            if (exception.getClass().equals(ServerException.class))
            {
              packet.Error.Code = R.string.error_ServerErr;
              packet.Error.Message = TabPlaying.this.getString(R.string.error_ServerErr);
              return;
            }
            packet.Error.Message = TabPlaying.this.getString(R.string.error_NetWorkErr);
            packet.Error.Code = R.string.error_NetWorkErr;
          }

          public void onReceive(Object sender, RequestPacket requester, String response)
          {
            // parseJson returning null means the reply is not an error object, so the raw text is
            // kept for parsing.
            packet.Error = ResponseError.parseJson(response);
            if (packet.Error == null){
              packet.ResponseHTML = response;
              return;
            }
          }
        });
        return packet;
      }

      protected void onCancelled()
      {
        super.onCancelled();
        Utility.println("AsyncTaskRequest Canceled");
      }

      protected void onPostExecute(ResponsePacket packet)
      {
        // The loading panel is hidden before the result is checked, so it never stays up after a
        // reply.
        pnlItem_refresh.setVisibility(View.GONE);
        pnlItem_head.setMinimumHeight(0);
        JSONArray items;
        if (packet.Error != null) {
          // When the list holds only the header, the retry text shows at height 52 so tapping the
          // header tries again; a filled list keeps its rows and only gets the toast.
          if (listview.getCount() <= 1){
            progress_refresh.setVisibility(View.GONE);
            pnlItem_refresh.setVisibility(View.VISIBLE);
            loading_msg_refresh.setText(R.string.alert_refresh);
            pnlItem_head.setMinimumHeight(52);
          }
          Utility.showToast(TabPlaying.this, packet.Error.Message, Toast.LENGTH_LONG);
          return;
        }
        try
        {
        	
          // The reply must be a JSON object with an Items array. The array text is saved under
          // StoryApplication.CATEGORY_HOT before the entities are built.
          JSONObject json = (JSONObject)new JSONParser().parse(packet.ResponseHTML);
          items = (JSONArray)json.get("Items");
          app.saveMedias(StoryApplication.CATEGORY_HOT, items.toJSONString());
          ArrayList<MediaEntity> medias = new ArrayList<MediaEntity>();
          
          for (int i = 0; i<items.size(); ++i){
	            
        	  JSONObject item = (JSONObject)items.get(i);
        	  MediaEntity media = new MediaEntity();
	          // json-simple parses whole numbers as Long, so each value goes through toString and
	          // Integer.parseInt: a Duration of 245 becomes the Long 245, then "245", then 245. A
	          // value outside the int range throws NumberFormatException, which the ParseException
	          // catch does not handle.
	          media.id = Integer.parseInt(item.get("Id").toString());
	          media.title =((String)item.get("Title") );
	          LogUtil.d("add Title..................:"+media.title);
	          media.format = ((String)item.get("Format"));
	          media.size = Integer.parseInt(item.get("Size").toString());
	          media.duration = Integer.parseInt(item.get("Duration").toString());
	          media.url = ((String)item.get("Url"));
	          medias.add(media);
          } 
          // A successful fetch makes the hot list the playing category under the current title,
          // resets the last played index to 0, then binds and loads with autoplay. An empty Items
          // array only shows a toast saying there is no playable content.
          app.setPlayingCategory(StoryApplication.CATEGORY_HOT); 
          app.setPlayingCategoryName(labTitle.getText().toString()); 
          app.setLastPlaying(0);  
          bindData(medias);
          if (medias.size() > 0) {
            loadPlaylist(medias, true);return;
          }
          Utility.showToast(TabPlaying.this, "没有可播放的内容", Toast.LENGTH_LONG);
          return;
        }
        catch (ParseException e){ Utility.printStackTrace(e); }
      }
    }
    //广告  run
    public class AsyncTaskGetAD extends AsyncTask<Object, Void, ResponsePacket>
    {
      /**
       * Expects params in the order request, activity, Boolean; a different order fails the casts.
       * The activity is only used for error strings, and inBackground is only stored.
       */
      private Activity context = null;
      private Boolean inBackground = false;

      public AsyncTaskGetAD()
      {
      }

      protected ResponsePacket doInBackground(Object[] params)
      {
        RequestPacket request = (RequestPacket)params[0];
        this.context = (Activity)params[1];
        this.inBackground = ((Boolean)params[2]).booleanValue();
        final ResponsePacket packet = new ResponsePacket();
        TransServer server = new TransServer(StoryApplication.getInstance().getHttpServerHost());

        server.request(request, new ResponseHandler()
        {
          public void onError(Object sender, RequestPacket requester, Exception exception)
          {
        packet.Error = new ResponseError();
            if (exception.getClass().equals(ServerException.class))
            {
               packet.Error.Code = R.string.error_ServerErr;
               packet.Error.Message = TabPlaying.AsyncTaskGetAD.this.context.getString(R.string.error_ServerErr);
              return;
            }
            packet.Error.Code = R.string.error_NetWorkErr;
             packet.Error.Message = TabPlaying.AsyncTaskGetAD.this.context.getString(R.string.error_NetWorkErr);

          }

          public void onReceive(Object sender, RequestPacket requester, String response)
          {
        	   packet.Error = ResponseError.parseJson(response);
              if (packet.Error == null){
                packet.ResponseHTML = response;
              }

          }
        });
        return packet;
      }

      protected void onCancelled()
      {
        super.onCancelled();
        Utility.println("AsyncTaskRequest Canceled");
      }

      protected void onPostExecute(ResponsePacket packet)
      {
        // On an error the banner stays hidden.
        if (packet.Error != null)
          return;
        // The raw reply is handed to Utility.setADList before parsing. On error the method has
        // already returned, so the banner stays hidden.
        Utility.setADList(TabPlaying.this, packet.ResponseHTML);
        try
        {
          // Here the reply is a top-level JSON array. listADEntity is emptied and refilled, and a
          // new ImageAdapter is built over that same list.
          JSONArray items = (JSONArray)new JSONParser().parse(packet.ResponseHTML);
          listADEntity.clear();
          for (int i = 0; i < items.size(); ++i){
            JSONObject json = (JSONObject)items.get(i);
            ADEntity ad = new ADEntity();
            ad.Pic = (String)json.get("Pic");
            ad.Url = (String)json.get("Url");
            ad.Title = (String)json.get("Title");
            // InZoom goes through toString and Boolean.parseBoolean, so "true" in any letter case
            // gives true and anything else gives false.
            ad.InZoom = Boolean.parseBoolean(json.get("InZoom").toString());
            ad.Tag = (String)json.get("Tag");
            listADEntity.add(ad);
          }
          ((Gallery)findViewById(R.id.galleryBanner)).setAdapter(new ImageAdapter(listADEntity));
          linearBanner.setVisibility(View.VISIBLE);
        }
        catch (ParseException e){ Utility.printStackTrace(e); }
      }
    }
    
    public class AsyncTaskGetMenu extends AsyncTask<Object, Void, ResponsePacket>
    {
      /**
       * Same request pattern as the ad task; the activity is again used only for error strings.
       */
      private Activity context = null;
      private Boolean inBackground = false;

      public AsyncTaskGetMenu()
      {
      }

      protected ResponsePacket doInBackground(Object[] params)
      {
        RequestPacket request = (RequestPacket)params[0];
        this.context = (Activity)params[1];
        this.inBackground = ((Boolean)params[2]).booleanValue();
        final ResponsePacket packet = new ResponsePacket();
        TransServer server = new TransServer(StoryApplication.getInstance().getHttpServerHost());
        server.request(request, new ResponseHandler()
        {
          public void onError(Object sender, RequestPacket requester, Exception exception)
          {
            packet.Error = new ResponseError();
            if (exception.getClass().equals(ServerException.class))
            {
              packet.Error.Code = R.string.error_ServerErr;
              packet.Error.Message = TabPlaying.AsyncTaskGetMenu.this.context.getString(R.string.error_ServerErr);
              return;
            }
            packet.Error.Message = TabPlaying.AsyncTaskGetMenu.this.context.getString(R.string.error_NetWorkErr);
            packet.Error.Code = R.string.error_NetWorkErr;
          }

          public void onReceive(Object sender, RequestPacket requester, String response)
          {
            packet.Error = ResponseError.parseJson(response);
            if (packet.Error == null)
              packet.ResponseHTML = response;
          }
        });
        return packet;
      }

      protected void onCancelled()
      {
        super.onCancelled();
        Utility.println("AsyncTaskRequest Canceled");
      }

      protected void onPostExecute(ResponsePacket packet)
      {
        // On success the reply text goes to Utility.setMenuList; on error no menu is stored and
        // Utility.cancelWaitDialog is called.
        if (packet.Error == null){
        	String str = packet.ResponseHTML;
        	if (str.equals("")){
                Utility.setMenuList(TabPlaying.this, "");
              }
        	else{
        		Utility.setMenuList(TabPlaying.this, str);
        	}
        }
        else{ 
        	Utility.cancelWaitDialog();
        }
      }
    }
    
    /**
     * Rows for the playing list. currentPosition marks the playing row, and each row's love button
     * adds or removes the track from the application's favorites.
     */
    protected class MediaAdapter extends BaseAdapter {  
        private LayoutInflater inflater;
        private List<MediaEntity> list;
        BitmapDrawable iconLove = null;
        BitmapDrawable iconUnlove = null;
        /**
         * Starts at 0, so the first row is highlighted until a caller sets the real index.
         */
        private int currentPosition = 0;
		private class ViewHolder { 
            Button btnLove;   
            ImageView imgMusic;
            TextView labDurable; 
            TextView labTitle;  
            LinearLayout pnlLayout;   
        } 
        
        
        /**
         * Keeps the list by reference; a null list is allowed because getCount treats it as empty.
         */
        public MediaAdapter(List<MediaEntity> lst)
        {
            inflater = getLayoutInflater();
        	this.list=lst;
        }
        
		public void addItem(MediaEntity entity) {
			this.list.add(entity); 
		}

		public void clear() {    
			this.list.clear(); 
		} 
		
		public List<MediaEntity> getAllItem() {
			return this.list;   
		} 

		public int getCount() { 
			if (this.list == null){
				return 0;
			}else{   
				return this.list.size(); 
			}
		}

		public int getCurrentPosition() {
			return this.currentPosition;
		}

		/**
		 * A position past the end returns null instead of throwing.
		 */
		public Object getItem(int position) { 
			if (position <this.list.size())
				return this.list.get(position);  
			return null; 
		}

		public long getItemId(int position) {
			return position; 
		}

		/**
		 * One listener shared by every row. It reads the MediaEntity from the button's tag, so a
		 * recycled row acts on the track it now shows. Removing a favorite sets btn_love_0; adding
		 * one calls WindPPUtil.ProcessAd, stores the entity, sets btn_love_1 and shows a toast.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				if (view.getId() == R.id.btnLove) 
				{
					MediaEntity entity = (MediaEntity) view.getTag(); 
					if (app.isFavorite(entity.id))
					{
						app.removeFavorite(entity.id);
		                view.setBackgroundResource(R.drawable.btn_love_0);
					}
					else
					{
						WindPPUtil.ProcessAd(MainActivity._act);      
						app.addFavorite(entity);
		                view.setBackgroundResource(R.drawable.btn_love_1); 
		                Utility.showToast(TabPlaying.this, "添加收藏 " + entity.title + "成功", Toast.LENGTH_SHORT); 
		                
					}
				}
			} 
		};
    	
		/**
		 * Favorite state is read from the application on every bind, so a change made elsewhere
		 * shows as soon as the list redraws.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
	        MediaAdapter.ViewHolder holder;
	        MediaEntity media = list.get(position); 
	          if (convertView == null)
	          {   
	            convertView = this.inflater.inflate(R.layout.item_playing, null);
	            holder = new MediaAdapter.ViewHolder();
	            holder.pnlLayout = ((LinearLayout)convertView.findViewById(R.id.pnlLayout));
	            holder.labTitle = ((TextView)convertView.findViewById(R.id.labTitle));  
	            holder.imgMusic = ((ImageView)convertView.findViewById(R.id.imgMusic));  
	            holder.labDurable = ((TextView)convertView.findViewById(R.id.labdurable)); 
	            holder.btnLove = ((Button)convertView.findViewById(R.id.btnLove));   
	            holder.btnLove.setOnClickListener(this.onClickListener); 
	            convertView.setTag(holder); 
	          }else{ 
	            holder = (MediaAdapter.ViewHolder)convertView.getTag(); 
	          } 
	          // The tag is set on every bind, not only at inflation, because the shared click
	          // listener reads it.
	          holder.btnLove.setTag(media); 
		          if (!TabPlaying.this.app.isFavorite(media.id)){
		            holder.btnLove.setBackgroundResource(R.drawable.btn_love_0); 
		          }
		          else{
		            holder.btnLove.setBackgroundResource(R.drawable.btn_love_1); 
		          }
		          holder.labTitle.setText(media.title); 
		          String duration = StringUtils.secondsToString(media.duration);
		          
		          System.out.println("^^^^:position"+position+",currentPosition="+this.currentPosition);
		          
		          holder.labDurable.setText(duration);  

		          // Only the row at currentPosition shows the music icon and the light title
		          // color. The duration uses the light color when that row is current, or when a
		          // file named after the url's file name exists in Utility.APP_DIR.
		          if (this.currentPosition != position){
		        	 holder.imgMusic.setVisibility(View.GONE);  
		        	 holder.labTitle.setTextColor(getResources().getColor(R.color.list_item_title_general)); 
		   		 
		   		  }else{
		   			 holder.imgMusic.setVisibility(View.VISIBLE);
		   			 holder.labTitle.setTextColor(getResources().getColor(R.color.list_item_title_light)); 
		   		          }
		   		          
		          //当前播放item显示
		          if ((FileUtils.isFileExist(Utility.APP_DIR + FileUtils.getFileName(media.url)))
		            || (this.currentPosition == position))
		            holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_light)); 
		          else
		            holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_general)); 

	          return convertView;
		}

		/**
		 * Swaps the list reference without redrawing; DoonResume calls notifyDataSetChanged right
		 * after.
		 */
		public void reload(List<MediaEntity> list)
		{
			this.list = list;
		} 
		
		public void removeItem(int position)
		{
			this.list.remove(position);
		} 
		
		/**
		 * Only stores the index; refreshListView and DoonResume call notifyDataSetChanged
		 * afterwards, and bindData sets it before the adapter is attached.
		 */
		public void setCurrentPosition(int currentPosition)
		{
			this.currentPosition = currentPosition;
		}
    }
}
