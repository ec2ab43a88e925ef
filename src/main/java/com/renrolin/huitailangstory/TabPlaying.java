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
	private static int clickcount = 0;
    private StoryApplication app;
    private Button btnBack;
    private Button btnNext;
    public Button btnPlayAndPause;
    private Button btnPrev;
    private Button btnSleep;
    private ImageView imageLoading;
    private ListView listview;
    private TextView loading_msg_refresh;
    private Playlist mPlaylist;
    private ProgressBar progress_refresh;
    private TextView labDurable;
    private TextView labPlayedTime;
    private TextView labTitle;
    private LinearLayout pnlItem_head;
    private LinearLayout pnlItem_refresh;
    private ProgressBar proWaitBuffer;
    private View refresh_header;
    private SeekBar skbProgress;
    AsyncTaskRequest asyncTaskRequest = null;
    private long exitTime = 0;

    private void checkMenu() {
    	RequestPacket localRequestPacket = new RequestPacket();
    	localRequestPacket.action = "GetMenu";
    	this.taskAsyncTaskGetMenu = new AsyncTaskGetMenu();
    	this.taskAsyncTaskGetMenu.execute(new Object[] { localRequestPacket, this, Boolean.valueOf(true) });
	}


    private void getAD(){
    	RequestPacket localRequestPacket = new RequestPacket();
    	localRequestPacket.action = "GetAD";
    	this.taskAsyncTaskGetAD = new AsyncTaskGetAD();
    	this.taskAsyncTaskGetAD.execute(new Object[] { localRequestPacket, this, Boolean.valueOf(true) });
    }
    
    public List<ADEntity> listADEntity = new ArrayList<ADEntity>(); 
    
    /**
     * Gallery adapter for ad banners. Tapping an item opens its Url in WebBrower with its title
     * and zoom flag.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater; 
        private List<ADEntity> list;
        /**
         * Created with the adapter, so it posts to the looper of the thread that builds it.
         * Message 0 redraws the gallery, and any exception in handling is swallowed.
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
        private class ViewHolder { 	    	    	
            AutoImageView gallery_image; 
        } 
        public ImageAdapter(List<ADEntity> lst)
        {
            inflater = getLayoutInflater();
        	this.list=lst;
        }
		public void addItem(ADEntity entity) {
			this.list.add(entity);  
		}

		public void clear() {    
			this.list.clear();  
		}


		public List<ADEntity> getAllItem() {
			return this.list;  

		} 

		public int getCount() {
			if (this.list == null){ 
				return 0;
			}else{
				return this.list.size(); 
			}
		}

		public Object getItem(int paramInt) {
			return this.list.get(paramInt); 
		}

		public long getItemId(int paramInt) {
			return paramInt; 
		} 

        public View getView(int paramInt, View convertView,ViewGroup paramViewGroup)
        {   
        	final ADEntity ad = this.list.get(paramInt);  
            ImageAdapter.ViewHolder holder; 
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.image_item, null);    
                holder = new ImageAdapter.ViewHolder ();
                holder.gallery_image = (AutoImageView)convertView.findViewById(R.id.gallery_image_iv); 
             
                // A recycled view keeps its listener, so it is attached once per inflated view. A
                // failed download redraws the gallery.
                if(holder.gallery_image.getOnImageDownloadedListener()==null){
                	holder.gallery_image.setOnImageDownloadedListener(new OnImageDownloadedListener(){
                		public void OnImageDownloaded(String Url,String fileName,boolean loaded){
                			if(!loaded){
                				notifyDataSetChanged(); 
                			}
                		}
                	});
                }
                          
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
            holder.gallery_image.setScaleType(ImageView.ScaleType.FIT_XY); 
            final String Url = ad.Url;  
            convertView.setOnClickListener(new View.OnClickListener(){ 
				public void onClick(View arg0) {    
					ad.Tag.equals("vote");
					   Intent localIntent = new Intent(TabPlaying.this, WebBrower.class);
		               localIntent.putExtra("url", ad.Url);
		               localIntent.putExtra("InZoom", ad.InZoom);
		               localIntent.putExtra("Title", ad.Title);
					   startActivity(localIntent);
				} 
			});
            return convertView;
        }

		public void reload(List<ADEntity> paramArrayList)
		{
			this.list = paramArrayList;
		} 
		
		public void removeItem(int paramInt)
		{
			this.list.remove(paramInt);
		} 
    }
    
    private void bindData(List<MediaEntity>  lst)
    {
    	if (lst!= null)
    		System.out.println("TabPlaying..............binddata:"+lst.size());
    	else
    		System.out.println("TabPlaying..............binddata:00");
    	
    	List<MediaEntity> list = lst;   
        // A new adapter is built on every call. Its current row is the engine's selected index, or
        // 0 when there is no playlist.
        MediaAdapter adapter = new MediaAdapter(list);   
        int currentPosition = 0;
        if (getPlayerEngine() != null && getPlayerEngine().getPlaylist() != null)
        	currentPosition = getPlayerEngine().getPlaylist().getSelectedIndex();
        adapter.setCurrentPosition(currentPosition);
        listview.setAdapter(adapter);
        
        // The list scrolls only when the current index is a valid track that is not already on
        // screen, so a visible row never jumps.
        if ((currentPosition >= 0) && (currentPosition < adapter.getCount())
           && ((currentPosition > listview.getLastVisiblePosition())
           || (currentPosition < listview.getFirstVisiblePosition())))
        	listview.setSelection(adapter.currentPosition);
        
        if (listview.getCount() > 1)
            pnlItem_head.setMinimumHeight(0);
          // Shown on every call, whatever the list size. loadPlaylist and refreshListView hide it
          // again.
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
    	 return StoryApplication.getInstance().getPlayerEngineInterface();
    }

    /*
     * 播放器事件的监听
     */
    private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
        public void onTrackBuffering(int paramAnonymousInt)
        {
          // Buffering arrives as a percentage and is scaled to the seek bar range. For example, 50
          // with a max of 300 gives 150.
          int i = (int)(paramAnonymousInt / 100.0F * TabPlaying.this.skbProgress.getMax());
          TabPlaying.this.skbProgress.setSecondaryProgress(i);
        }

        public void onTrackChanged(MediaEntity paramAnonymousMediaEntity)
        {
        	 LogUtil.i("@@@@@mPlayerEngineListener.onTrackChanged");
        	 TabPlaying.this.labPlayedTime.setText(StringUtils.secondsToString(0));
        	 TabPlaying.this.labDurable.setText(StringUtils.secondsToString(paramAnonymousMediaEntity.duration));
        	 TabPlaying.this.skbProgress.setMax(paramAnonymousMediaEntity.duration);
        	 TabPlaying.this.skbProgress.setProgress(0);
        	 TabPlaying.this.skbProgress.setSecondaryProgress(0);
        	 TabPlaying.this.Loading();
        	 TabPlaying.this.labPlayedTime.setVisibility(View.VISIBLE);
        	 // Stays disabled until onTrackStart, onTrackStop or onTrackStreamError enables it
        	 // again.
        	 TabPlaying.this.btnPlayAndPause.setEnabled(false);
        	 if ( TabPlaying.this.getPlayerEngine() != null){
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
        	 int i = TabPlaying.this.getPlayerEngine().getPlaylist().getSelectedIndex();
        	 TabPlaying.this.refreshListView(i);
        }

        public void onTrackPause() { 
        	   LogUtil.i("@@@@@mPlayerEngineListener.onTrackPause");
          TabPlaying.this.btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
          TabPlaying.this.btnPlayAndPause.setTag(Boolean.valueOf(true));
        }
      
        public void onTrackProgress(int paramAnonymousInt1, int paramAnonymousInt2)
        {
        	LogUtil.i("@@@@@mPlayerEngineListener.onTrackProgress");
        	// A non-null tag means the button shows the play icon, and a null tag means it shows
        	// pause. The first progress tick after a load switches to pause and hides the spinner.
        	// Later ticks skip this block.
        	if (TabPlaying.this.btnPlayAndPause.getTag() != null)
          {
            TabPlaying.this.btnPlayAndPause.setBackgroundResource(R.drawable.btn_pause);
            TabPlaying.this.btnPlayAndPause.setTag(null);
            TabPlaying.this.imageLoading.clearAnimation();
            TabPlaying.this.imageLoading.setVisibility(View.GONE);
          }
          // For the first two seconds, the engine's reported length replaces the duration from the
          // track data. For example, a track listed at 0 gets a seek range of 180 once the engine
          // reports 180.
          if ((paramAnonymousInt1 <= 2))
          {
            TabPlaying.this.labDurable.setText(StringUtils.secondsToString(paramAnonymousInt2));
            TabPlaying.this.skbProgress.setMax(paramAnonymousInt2);
          }
          TabPlaying.this.labPlayedTime.setText(StringUtils.secondsToString(paramAnonymousInt1));
          // Ticks do not move the thumb while the user is dragging, so the thumb stays under the
          // finger.
          if (!TabPlaying.this.trackingTouch)
            TabPlaying.this.skbProgress.setProgress(paramAnonymousInt1);
        }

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
	          // Saved so a later loadPlaylist reselects this track.
	          TabPlaying.this.app.setLastPlaying(i); 
          }
          
          return true;
        }

        public void onTrackStop() {
        	
	        TabPlaying.this.labPlayedTime.setText(StringUtils.secondsToString(0));
	        TabPlaying.this.labDurable.setText(StringUtils.secondsToString(0));
	        // A max of 0 leaves the bar with no range until the next track sets one.
	        TabPlaying.this.skbProgress.setMax(0);
	        TabPlaying.this.skbProgress.setProgress(0);
	        TabPlaying.this.skbProgress.setSecondaryProgress(0);
	        TabPlaying.this.proWaitBuffer.setVisibility(View.GONE);
	        TabPlaying.this.imageLoading.clearAnimation();
	        TabPlaying.this.imageLoading.setVisibility(View.GONE);
	        TabPlaying.this.labPlayedTime.setVisibility(View.VISIBLE);
	        TabPlaying.this.btnPlayAndPause.setEnabled(true);
        }
        
        public void onTrackStreamError(int paramAnonymousInt)
        {
          TabPlaying.this.proWaitBuffer.setVisibility(View.GONE);
          TabPlaying.this.imageLoading.clearAnimation();
          TabPlaying.this.imageLoading.setVisibility(View.GONE);
          TabPlaying.this.labPlayedTime.setVisibility(View.VISIBLE);
          TabPlaying.this.btnPlayAndPause.setEnabled(true);
          TabPlaying.this.btnPlayAndPause.setBackgroundResource(R.drawable.btn_play);
          TabPlaying.this.btnPlayAndPause.setTag(Boolean.valueOf(true));
          // The argument is a string resource id.
          Toast.makeText(TabPlaying.this, TabPlaying.this.getString(paramAnonymousInt), Toast.LENGTH_LONG).show();
        }
      };
      
      

    /*
     * 进度条的监听
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
      public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean){
    	  
      }

      public void onStartTrackingTouch(SeekBar paramSeekBar)
      {
        TabPlaying.this.trackingTouch = true;
      }

      public void onStopTrackingTouch(SeekBar paramSeekBar)
      {
        int i = paramSeekBar.getProgress();
        
        // 代理播放网络流时不能拖到已缓冲的位置之后
        if ((getPlayerEngine().useProxy()) && (!TabPlaying.this.getPlayerEngine().isPlayingLocal()) && (i >= paramSeekBar.getSecondaryProgress()))
            i = paramSeekBar.getSecondaryProgress() - 1;
        // Local files and non-proxy streams seek to the raw thumb position. A proxied stream
        // buffered to 120 with the thumb at 150 seeks to 119.
        TabPlaying.this.getPlayerEngine().seekTo(i);
        // Cleared after the seek so progress ticks move the thumb again.
        TabPlaying.this.trackingTouch = false;
      }
    };

    
	private LinearLayout linearBanner;

    /**
     * -2 selects favourites, and -1 is the hot list cached by AsyncTaskRequest.
     */
    private int playingCategory = 0;
    AsyncTaskGetAD taskAsyncTaskGetAD = null;
    AsyncTaskGetMenu taskAsyncTaskGetMenu = null;
    /**
     * True while the user drags the seek bar.
     */
    private boolean trackingTouch = false;

    
    public TabPlaying()
    {
    }  
    
    /**
     * Any earlier rotation is cleared first so repeated calls restart the spinner instead of
     * stacking. fillAfter keeps the last frame.
     */
    private void Loading()
    {
        this.imageLoading.clearAnimation();
        this.imageLoading.setVisibility(View.VISIBLE);
        Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_blue_0);
        localAnimation.setInterpolator(new LinearInterpolator());
        this.imageLoading.setAnimation(localAnimation);
        localAnimation.setFillAfter(true);
    }

    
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
          public void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
          {
            // List positions include the header row, so the header count is subtracted to get the
            // track index. With the one refresh header, row 1 plays track 0.
            TabPlaying.this.getPlayerEngine().skipTo(paramAnonymousInt - TabPlaying.this.listview.getHeaderViewsCount());
            clickcount+=1;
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
        this.pnlItem_refresh = ((LinearLayout)this.refresh_header.findViewById(R.id.pnlItem_refresh));
        this.pnlItem_head = ((LinearLayout)this.refresh_header.findViewById(R.id.pnlItem_head));
        this.loading_msg_refresh = ((TextView)this.refresh_header.findViewById(R.id.loading_msg_refresh));
        // The header is added before any adapter is set, so ListView wraps every later adapter in
        // a HeaderViewListAdapter. refreshListView and DoonResume rely on that cast. The header
        // counts as a row, so a list count of 1 means no tracks.
        this.listview.addHeaderView(refresh_header, Integer.valueOf(0),false);
        this.refresh_header.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View paramAnonymousView)
          {
        	  TabPlaying.this.requestHotMedias();
          }
        });

        this.linearBanner = ((LinearLayout)findViewById(R.id.linearBanner));
        this.linearBanner.setVisibility(View.GONE);
    }

    private void loadPlaylist(List<MediaEntity> lst, boolean bolAutoPlay){
    	if (lst!= null)
    		LogUtil.i("APP","PlayerActivity.loadPlaylist..................................."+lst.size());
    	else
    		LogUtil.i("APP","PlayerActivity.loadPlaylist...................................00");
        Playlist localPlaylist = new Playlist(lst);

        
        int lastPlaying = app.getLastPlaying();
        
        Utility.println("LastPlaying:" + lastPlaying);
        	
        // The saved index is applied only when it is below the new list's size. Otherwise the
        // playlist keeps its own default selection.
        if (lastPlaying < localPlaylist.size()){
              localPlaylist.select(lastPlaying);
              refreshListView(lastPlaying);
        }
        
        this.mPlaylist = localPlaylist;
        // Compared by identity, so the engine is given the new playlist unless it already holds
        // this same object.
        if (this.mPlaylist != getPlayerEngine().getPlaylist()){
          getPlayerEngine().openPlaylist(this.mPlaylist);
        
          // Playback starts on its own when the caller asks for it or the user's auto-play setting
          // is on.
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
    
    private void refreshListView(int position)
    {
      // The cast holds because initView adds a header view before any adapter is set.
      HeaderViewListAdapter localHeaderViewListAdapter = (HeaderViewListAdapter)this.listview.getAdapter();
      if (localHeaderViewListAdapter != null) {
	    TabPlaying.MediaAdapter localMediaAdapter = (TabPlaying.MediaAdapter)localHeaderViewListAdapter.getWrappedAdapter();
	    if (localMediaAdapter != null) {
	      localMediaAdapter.setCurrentPosition(position); 
	      localMediaAdapter.notifyDataSetChanged();
	      // Same rule as in bindData: scroll only to a valid index that is off screen.
	      if ((position >= 0) && (position < localMediaAdapter.getCount())
	         && ((position > this.listview.getLastVisiblePosition())
	           || (position < this.listview.getFirstVisiblePosition()))) {
	    	  this.listview.setSelection(position); 
	      }
	    } 
      }
     
      this.pnlItem_refresh.setVisibility(View.GONE);
      this.pnlItem_head.setMinimumHeight(0);
    }
    
    private void reportResult(MediaEntity paramMediaEntity, boolean isStart)
    {
      if (paramMediaEntity == null)
        return;

      if (paramMediaEntity.url != null)
      if (paramMediaEntity.url.startsWith("http://"))
      {
        RequestPacket localRequestPacket = new RequestPacket();
        localRequestPacket.action = "Report";
        localRequestPacket.addArgument(paramMediaEntity.url);
        if (!isStart){
          localRequestPacket.addArgument("1");
          new AsyncTaskReport().execute(new RequestPacket[] { localRequestPacket });
        }else{
            localRequestPacket.addArgument("0");
            new AsyncTaskReport().execute(new RequestPacket[] { localRequestPacket });
        }
        return;
      }
    }
    //刷新
    private void requestHotMedias()
    {
      
      // Only one refresh runs at a time, so a running request is cancelled and its onPostExecute
      // does not run. A fresh task is created because an AsyncTask instance can only be executed
      // once.
      if ((this.asyncTaskRequest != null) && (this.asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING)))
        this.asyncTaskRequest.cancel(true);
      this.asyncTaskRequest = new AsyncTaskRequest();
      this.pnlItem_refresh.setVisibility(View.VISIBLE);
      this.loading_msg_refresh.setText(getString(R.string.alert_loading));
      // 52 gives the header room for the loading row. Every path that hides the row sets the
      // height back to 0.
      this.pnlItem_head.setMinimumHeight(52);
      this.progress_refresh.setVisibility(View.VISIBLE);
      RequestPacket localRequestPacket = new RequestPacket();
      localRequestPacket.action = "GetStorysWithNewVersion";
      localRequestPacket.addArgument(1);
      localRequestPacket.addArgument(0);
      this.asyncTaskRequest.execute(new RequestPacket[] { localRequestPacket });
    }
    
    
   //按钮，events,//菜单，listener
    public void onClick(View view)
    {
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

    protected void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      
      setContentView(R.layout.tabplaying);
      initView();
      
      AppConstants.tabPlaying = this;   
      
      // Must be set before bindData and loadPlaylist below, which read app.
      app = StoryApplication.getInstance();
    
      getAD();
      
      LogUtil.d("xt-debug", "tabplay-onCreate"); 
      
		// When the engine already holds a playlist, nothing is loaded here, and DoonResume binds
		// the engine's tracks instead.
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

			// A missing or empty cached list falls back to fetching the hot list from the server.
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
        
        checkMenu();
    }
    
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
    {
      System.out.println(" tp-----------------onKeyDown :"+paramInt);
      
      // The back key goes through the same handler as btnBack and is consumed. Other keys return
      // false without the default handling.
      if (paramInt != KeyEvent.KEYCODE_BACK)
        return false;
      onClick(this.btnBack);
      return true;
    }


    public void onPause()
    {
      super.onPause();
      LogUtil.i("APP","PlayerActivity.onPause");
      // Engine callbacks are detached while the activity is in the background so they do not touch
      // these views. DoonResume first brings the button and seek bar up to date, because missed
      // updates are not replayed, and then attaches the listener again.
      StoryApplication.getInstance().setPlayerEngineListener(null);
    }
    protected void onResume()
    {
    	DoonResume();
    } 
    
    
    /**
     * super.onResume() is called here, so onResume must keep delegating to this method. Android
     * raises an error when an onResume override does not reach the super call.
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
          // A null adapter means bindData has not run for this instance. Otherwise the adapter is
          // reloaded only when the engine's track list is a different object, compared by
          // identity.
          if (this.listview.getAdapter() == null){
            bindData(getPlayerEngine().getPlaylist().getAllTracks());
            refreshListView(getPlayerEngine().getPlaylist().getSelectedIndex());
          }
	    else{
	        MediaAdapter localMediaAdapter = (MediaAdapter)((HeaderViewListAdapter)this.listview.getAdapter()).getWrappedAdapter();
	        if (localMediaAdapter.getAllItem() != getPlayerEngine().getPlaylist().getAllTracks()) {   
	          localMediaAdapter.reload(getPlayerEngine().getPlaylist().getAllTracks());
	        }
	    
	        localMediaAdapter.setCurrentPosition(getPlayerEngine().getPlaylist().getSelectedIndex());
	        localMediaAdapter.notifyDataSetChanged();
	        
	        refreshListView(getPlayerEngine().getPlaylist().getSelectedIndex());
	    }
	      } 
        else{
          // With no playlist, an empty list is bound, leaving only the header row.
          List<MediaEntity> lst = new ArrayList<MediaEntity>();
          bindData(lst);
        }
    }   
    LogUtil.d("xt-debug", "tabplay-onResume^^^^^^^^^^^^^^^^^^^^ 11");
    if ((getPlayerEngine().getPlaylist() != null) &&
        (getPlayerEngine().getPlaylist().size() > 0))
    {
      this.btnPrev.setEnabled(true);  
      this.btnNext.setEnabled(true); 
      this.btnPlayAndPause.setEnabled(true); 
      this.imageLoading.clearAnimation();
      this.imageLoading.setVisibility(View.GONE);
    }
     
    if (getPlayerEngine().getPlaylist() != null){ 
      MediaEntity localMediaEntity = getPlayerEngine().getPlaylist().getSelectedTrack();
      if (localMediaEntity != null) {
      this.labDurable.setText(StringUtils.secondsToString(localMediaEntity.duration));
      this.skbProgress.setMax(localMediaEntity.duration);
      this.labPlayedTime.setText(StringUtils.secondsToString(getPlayerEngine().getCurrSeconds()));
      this.skbProgress.setProgress(getPlayerEngine().getCurrSeconds());
      LogUtil.d("xt-debug", "getPlayerEngine().getCurrSeconds():"+getPlayerEngine().getCurrSeconds()); 
      }
      }  
      
      System.out.println("^^^^^^^^^^^^^^^^^^StoryApplication.getInstance().setPlayerEngineListener( this.mPlayerEngineListener);");
      StoryApplication.getInstance().setPlayerEngineListener(this.mPlayerEngineListener);
      //绑定文字
      this.labTitle.setText(this.app.getPlayingCategoryName());
     
      
    try
    {
	    LogUtil.d("xt-debug", "tabplay-onResume^^^^^^^^^^^^^^^^^^^^ :"+app.getIsFromCategory());
        // After a category switch, the UI is reset through onTrackStop and then shows loading with
        // the duration stored by the application. The flag is cleared so this happens once per
        // switch.
        if (this.app.getIsFromCategory())
        {
          this.mPlayerEngineListener.onTrackStop();
          this.app.setIsFromCategory(false);
          Loading();
          labPlayedTime.setVisibility(View.VISIBLE);
          labDurable.setText(StringUtils.secondsToString(app.getDuration()));
        }
    }
    catch (Exception  localException )
    {
    localException.printStackTrace();
    }
    }
    
    class AsyncTaskReport extends AsyncTask<RequestPacket, Void, Void>
    {
      AsyncTaskReport()
      {
      }

      /**
       * The response is ignored; the report is sent and nothing waits on it.
       */
      protected Void doInBackground(RequestPacket[] paramArrayOfRequestPacket)
      {
        RequestPacket localRequestPacket = paramArrayOfRequestPacket[0];
        TransServer localTransServer = new TransServer(StoryApplication.getInstance().getHttpServerHost());
        localTransServer.request(localRequestPacket, new ResponseHandler()
        {
          public void onError(Object paramAnonymousObject, RequestPacket paramAnonymousRequestPacket, Exception paramAnonymousException)
          {
          }

          public void onReceive(Object paramAnonymousObject, RequestPacket paramAnonymousRequestPacket, String paramAnonymousString)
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

      protected void onPostExecute(Void paramVoid)
      {
      }
    }
    //刷新 run
    class AsyncTaskRequest extends AsyncTask<RequestPacket, Void, ResponsePacket>
    {
      AsyncTaskRequest() { }

      protected ResponsePacket doInBackground(RequestPacket[] paramArrayOfRequestPacket)
      {
        RequestPacket localRequestPacket = paramArrayOfRequestPacket[0];
        final ResponsePacket localResponsePacket = new ResponsePacket();
        TransServer localTransServer = new TransServer(StoryApplication.getInstance().getHttpServerHost());
        localTransServer.request(localRequestPacket, new ResponseHandler()
        {
          public void onError(Object paramAnonymousObject, RequestPacket paramAnonymousRequestPacket, Exception paramAnonymousException)
          {
            localResponsePacket.Error = new ResponseError();
            // The class must match ServerException exactly. Subclasses and every other exception
            // are reported as network errors.
            if (paramAnonymousException.getClass().equals(ServerException.class))
            {
              localResponsePacket.Error.Code = R.string.error_ServerErr;
              localResponsePacket.Error.Message = TabPlaying.this.getString(R.string.error_ServerErr);
              return;
            }
            localResponsePacket.Error.Message = TabPlaying.this.getString(R.string.error_NetWorkErr);
            localResponsePacket.Error.Code = R.string.error_NetWorkErr;
          }

          public void onReceive(Object paramAnonymousObject, RequestPacket paramAnonymousRequestPacket, String paramAnonymousString)
          {
            // ResponseHTML is filled only when the body does not parse as an error, so callers
            // test Error first.
            localResponsePacket.Error = ResponseError.parseJson(paramAnonymousString);
            if (localResponsePacket.Error == null){
              localResponsePacket.ResponseHTML = paramAnonymousString;
              return;
            }
          }
        });
        // Returned as soon as request() returns, so its fields hold only what the handler set
        // before that.
        return localResponsePacket;
      }

      protected void onCancelled()
      {
        super.onCancelled();
        Utility.println("AsyncTaskRequest Canceled");
      }

      protected void onPostExecute(ResponsePacket paramResponsePacket)
      {
        pnlItem_refresh.setVisibility(View.GONE);
        pnlItem_head.setMinimumHeight(0);
        JSONArray localJSONArray;
        if (paramResponsePacket.Error != null) {
          // A count of 1 or less means only the header row is shown, so the header becomes a retry
          // prompt. Tapping it calls requestHotMedias again.
          if (listview.getCount() <= 1){
            progress_refresh.setVisibility(View.GONE);
            pnlItem_refresh.setVisibility(View.VISIBLE);
            loading_msg_refresh.setText(R.string.alert_refresh);
            pnlItem_head.setMinimumHeight(52);
          }
          Utility.showToast(TabPlaying.this, paramResponsePacket.Error.Message, Toast.LENGTH_LONG);
          return;
        }
        try
        {
        	
          // Only ParseException is handled. The header row was already hidden at the top of this
          // method, so a parse failure leaves the list as it was.
          JSONObject localJSONObject = (JSONObject)new JSONParser().parse(paramResponsePacket.ResponseHTML);
          localJSONArray = (JSONArray)localJSONObject.get("Items");
          app.saveMedias(StoryApplication.CATEGORY_HOT, localJSONArray.toJSONString());
          ArrayList<MediaEntity> localArrayList = new ArrayList<MediaEntity>();
          
          for (int i = 0; i<localJSONArray.size(); ++i){
	            
        	  JSONObject localJSONObject1 = (JSONObject)localJSONArray.get(i);
        	  MediaEntity localMediaEntity = new MediaEntity();
	          // Numbers are read through toString(), so a JSON number and a numeric string both
	          // parse: 125 and "125" both give 125. Duration is in seconds, as secondsToString
	          // shows.
	          localMediaEntity.id = Integer.parseInt(localJSONObject1.get("Id").toString());
	          localMediaEntity.title =((String)localJSONObject1.get("Title") );
	          LogUtil.d("add Title..................:"+localMediaEntity.title);
	          localMediaEntity.format = ((String)localJSONObject1.get("Format"));
	          localMediaEntity.size = Integer.parseInt(localJSONObject1.get("Size").toString());
	          localMediaEntity.duration = Integer.parseInt(localJSONObject1.get("Duration").toString());
	          localMediaEntity.url = ((String)localJSONObject1.get("Url"));
	          localArrayList.add(localMediaEntity);
          } 
          // Must match the category passed to saveMedias above.
          app.setPlayingCategory(StoryApplication.CATEGORY_HOT); 
          app.setPlayingCategoryName(labTitle.getText().toString()); 
          // Reset so the following loadPlaylist selects the first track of the new list.
          app.setLastPlaying(0);  
          bindData(localArrayList);
          // Playback starts automatically only for a non-empty result. An empty one only shows a
          // message.
          if (localArrayList.size() > 0) {
            loadPlaylist(localArrayList, true);return;
          }
          Utility.showToast(TabPlaying.this, "没有可播放的内容", Toast.LENGTH_LONG);
          return;
        }
        catch (ParseException localParseException){ Utility.printStackTrace(localParseException); }
      }
    }
    //广告  run
    public class AsyncTaskGetAD extends AsyncTask<Object, Void, ResponsePacket>
    {
      private Activity context = null;
      private Boolean inBackground = false;

      public AsyncTaskGetAD()
      {
      }

      protected ResponsePacket doInBackground(Object[] paramArrayOfObject)
      {
        // Arguments are positional: [0] the request, [1] the activity used for error strings, [2]
        // a Boolean. Other types fail with ClassCastException.
        RequestPacket pack = (RequestPacket)paramArrayOfObject[0];
        this.context = (Activity)paramArrayOfObject[1];
        this.inBackground = ((Boolean)paramArrayOfObject[2]).booleanValue();
        final ResponsePacket localResponsePacket = new ResponsePacket();
        TransServer localTransServer = new TransServer(StoryApplication.getInstance().getHttpServerHost());

        localTransServer.request(pack, new ResponseHandler()
        {
          public void onError(Object paramAnonymousObject, RequestPacket paramAnonymousRequestPacket, Exception paramAnonymousException)
          {
        localResponsePacket.Error = new ResponseError();
            if (paramAnonymousException.getClass().equals(ServerException.class))
            {
               localResponsePacket.Error.Code = R.string.error_ServerErr;
               localResponsePacket.Error.Message = TabPlaying.AsyncTaskGetAD.this.context.getString(R.string.error_ServerErr);
              return;
            }
            localResponsePacket.Error.Code = R.string.error_NetWorkErr;
             localResponsePacket.Error.Message = TabPlaying.AsyncTaskGetAD.this.context.getString(R.string.error_NetWorkErr);

          }

          public void onReceive(Object paramAnonymousObject, RequestPacket paramAnonymousRequestPacket, String paramAnonymousString)
          {
        	   localResponsePacket.Error = ResponseError.parseJson(paramAnonymousString);
              if (localResponsePacket.Error == null){
                localResponsePacket.ResponseHTML = paramAnonymousString;
              }

          }
        });
        return localResponsePacket;
      }

      protected void onCancelled()
      {
        super.onCancelled();
        Utility.println("AsyncTaskRequest Canceled");
      }

      protected void onPostExecute(ResponsePacket paramResponsePacket)
      {
        // On an error the banner stays hidden.
        if (paramResponsePacket.Error != null)
          return;
        Utility.setADList(TabPlaying.this, paramResponsePacket.ResponseHTML);
        try
        {
          JSONArray localJSONArray = (JSONArray)new JSONParser().parse(paramResponsePacket.ResponseHTML);
          listADEntity.clear();
          for (int i = 0; i < localJSONArray.size(); ++i){
            JSONObject localJSONObject = (JSONObject)localJSONArray.get(i);
            ADEntity localADEntity = new ADEntity();
            localADEntity.Pic = (String)localJSONObject.get("Pic");
            localADEntity.Url = (String)localJSONObject.get("Url");
            localADEntity.Title = (String)localJSONObject.get("Title");
            localADEntity.InZoom = Boolean.parseBoolean(localJSONObject.get("InZoom").toString());
            localADEntity.Tag = (String)localJSONObject.get("Tag");
            listADEntity.add(localADEntity);
          }
          ((Gallery)findViewById(R.id.galleryBanner)).setAdapter(new ImageAdapter(listADEntity));
          linearBanner.setVisibility(View.VISIBLE);
        }
        catch (ParseException localParseException){ Utility.printStackTrace(localParseException); }
      }
    }
    
    public class AsyncTaskGetMenu extends AsyncTask<Object, Void, ResponsePacket>
    {
      private Activity context = null;
      private Boolean inBackground = false;

      public AsyncTaskGetMenu()
      {
      }

      protected ResponsePacket doInBackground(Object[] paramArrayOfObject)
      {
        // Same positional arguments as AsyncTaskGetAD.
        RequestPacket localRequestPacket = (RequestPacket)paramArrayOfObject[0];
        this.context = (Activity)paramArrayOfObject[1];
        this.inBackground = ((Boolean)paramArrayOfObject[2]).booleanValue();
        final ResponsePacket localResponsePacket = new ResponsePacket();
        TransServer localTransServer = new TransServer(StoryApplication.getInstance().getHttpServerHost());
        localTransServer.request(localRequestPacket, new ResponseHandler()
        {
          public void onError(Object paramAnonymousObject, RequestPacket paramAnonymousRequestPacket, Exception paramAnonymousException)
          {
            localResponsePacket.Error = new ResponseError();
            if (paramAnonymousException.getClass().equals(ServerException.class))
            {
              localResponsePacket.Error.Code = R.string.error_ServerErr;
              localResponsePacket.Error.Message = TabPlaying.AsyncTaskGetMenu.this.context.getString(R.string.error_ServerErr);
              return;
            }
            localResponsePacket.Error.Message = TabPlaying.AsyncTaskGetMenu.this.context.getString(R.string.error_NetWorkErr);
            localResponsePacket.Error.Code = R.string.error_NetWorkErr;
          }

          public void onReceive(Object paramAnonymousObject, RequestPacket paramAnonymousRequestPacket, String paramAnonymousString)
          {
            localResponsePacket.Error = ResponseError.parseJson(paramAnonymousString);
            if (localResponsePacket.Error == null)
              localResponsePacket.ResponseHTML = paramAnonymousString;
          }
        });
        return localResponsePacket;
      }

      protected void onCancelled()
      {
        super.onCancelled();
        Utility.println("AsyncTaskRequest Canceled");
      }

      protected void onPostExecute(ResponsePacket paramResponsePacket)
      {
        // A successful body, empty or not, goes to setMenuList. On error only the wait dialog is
        // closed.
        if (paramResponsePacket.Error == null){
        	String str = paramResponsePacket.ResponseHTML;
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
     * List adapter for the playlist. Positions are track indices without the header row, and
     * currentPosition marks the playing track.
     */
    protected class MediaAdapter extends BaseAdapter {  
        private LayoutInflater inflater;
        private List<MediaEntity> list;
        BitmapDrawable iconLove = null;
        BitmapDrawable iconUnlove = null;
        private int currentPosition = 0;
		private class ViewHolder { 
            Button btnLove;   
            ImageView imgMusic;
            TextView labDurable; 
            TextView labTitle;  
            LinearLayout pnlLayout;   
        } 
        
        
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

		public Object getItem(int paramInt) { 
			// An index at or past the end gives null instead of throwing.
			if (paramInt <this.list.size())
				return this.list.get(paramInt);  
			return null; 
		}

		public long getItemId(int paramInt) {
			return paramInt; 
		}

		private View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View paramAnonymousView) {
				if (paramAnonymousView.getId() == R.id.btnLove) 
				{
					MediaEntity entity = (MediaEntity) paramAnonymousView.getTag(); 
					// Toggles the favourite and swaps the heart icon to match. The list is not
					// redrawn, so only this button changes.
					if (app.isFavorite(entity.id))
					{
						app.removeFavorite(entity.id);
		                paramAnonymousView.setBackgroundResource(R.drawable.btn_love_0);
					}
					else
					{
						WindPPUtil.ProcessAd(MainActivity._act);      
						app.addFavorite(entity);
		                paramAnonymousView.setBackgroundResource(R.drawable.btn_love_1); 
		                Utility.showToast(TabPlaying.this, "添加收藏 " + entity.title + "成功", Toast.LENGTH_SHORT); 
		                
					}
				}
			} 
		};
    	
		public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
		{
	        MediaAdapter.ViewHolder localViewHolder;
	        MediaEntity file = list.get(paramInt); 
	          if (paramView == null)
	          {   
	            paramView = this.inflater.inflate(R.layout.item_playing, null);
	            localViewHolder = new MediaAdapter.ViewHolder();
	            localViewHolder.pnlLayout = ((LinearLayout)paramView.findViewById(R.id.pnlLayout));
	            localViewHolder.labTitle = ((TextView)paramView.findViewById(R.id.labTitle));  
	            localViewHolder.imgMusic = ((ImageView)paramView.findViewById(R.id.imgMusic));  
	            localViewHolder.labDurable = ((TextView)paramView.findViewById(R.id.labdurable)); 
	            localViewHolder.btnLove = ((Button)paramView.findViewById(R.id.btnLove));   
	            localViewHolder.btnLove.setOnClickListener(this.onClickListener); 
	            paramView.setTag(localViewHolder); 
	          }else{ 
	            localViewHolder = (MediaAdapter.ViewHolder)paramView.getTag(); 
	          } 
	          // Set on every bind so a recycled row's button points at the entity now shown. The
	          // click listener reads the entity from this tag.
	          localViewHolder.btnLove.setTag(file); 
		          if (!TabPlaying.this.app.isFavorite(file.id)){
		            localViewHolder.btnLove.setBackgroundResource(R.drawable.btn_love_0); 
		          }
		          else{
		            localViewHolder.btnLove.setBackgroundResource(R.drawable.btn_love_1); 
		          }
		          localViewHolder.labTitle.setText(file.title); 
		          String str = StringUtils.secondsToString(file.duration);
		          
		          System.out.println("^^^^:paramInt"+paramInt+",currentPosition="+this.currentPosition);
		          
		          localViewHolder.labDurable.setText(str);  

		          // Only the row whose index equals currentPosition gets the playing icon and the
		          // light title.
		          if (this.currentPosition != paramInt){
		        	 localViewHolder.imgMusic.setVisibility(View.GONE);  
		        	 localViewHolder.labTitle.setTextColor(getResources().getColor(R.color.list_item_title_general)); 
		   		 
		   		  }else{
		   			 localViewHolder.imgMusic.setVisibility(View.VISIBLE);
		   			 localViewHolder.labTitle.setTextColor(getResources().getColor(R.color.list_item_title_light)); 
		   		          }
		   		          
		          //当前播放item显示
		          if ((FileUtils.isFileExist(Utility.APP_DIR + FileUtils.getFileName(file.url)))
		            || (this.currentPosition == paramInt))
		            localViewHolder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_light)); 
		          else
		            localViewHolder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_general)); 

	          return paramView;
		}

		public void reload(List<MediaEntity> paramArrayList)
		{
			this.list = paramArrayList;
		} 
		
		public void removeItem(int paramInt)
		{
			this.list.remove(paramInt);
		} 
		
		public void setCurrentPosition(int paramInt)
		{
			this.currentPosition = paramInt;
		}
    }
}
