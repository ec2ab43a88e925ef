/*
 * Shows the user's favourite stories as a list, plays a tapped story as a playlist, and lets each
 * row start or cancel a download, report that a file is already local, or remove the story from
 * favourites. Favourites come from StoryApplication through bindData, which runs on each onResume
 * and whenever message 1001 reaches mHandler through the static favhandle. DownloadService pushes
 * queue snapshots and progress into downloadListener, registered in onCreate and removed in
 * onDestroy. MediaAdapter.getView reads downloadList and the files on disk to pick which controls
 * a row shows. Row clicks go through one shared listener that starts DownloadService with add or
 * cancel actions.
 */
package com.renrolin.huitailangstory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pp.sdk.WindPPUtil;
import com.renrolin.huitailangstory.model.Download;
import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.model.Playlist;
import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.StringUtils;
import com.renrolin.huitailangstory.util.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabFavorite extends Activity implements View.OnClickListener{
	private StoryApplication app;
    private ListView list;
    private String mediaServer;
	private TextView labTitle;
	private Button btnBack;
	private TextView labNothing;
    /**
     * The keys are rewritten download URLs. The map is empty until the first ON_QUEUE_CHANGED
     * message arrives.
     */
    private Map<String, Download> downloadList = new HashMap<String, Download>();
    /**
     * Messages are told apart by arg1, not by what. Queue changes, finished, failed and cancelled
     * downloads redraw the rows from downloadList.
     */
    private Handler downloadListener = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case DownloadService.ON_QUEUE_CHANGED:
                // The message object replaces the whole map instead of being merged into it, so
                // each row's state is whatever the latest snapshot says; the rows are then redrawn
                // so getView reads it.
                downloadList = (Map<String, Download>)msg.obj;
                Utility.println("downloadList changed, size:" + downloadList.size());
                if (list.getAdapter() != null)
                    ((MediaAdapter)list.getAdapter()).notifyDataSetChanged();
                break;
            case DownloadService.ON_DONWLOAD_STATUS_CHANGED:
                Download d = (Download)msg.obj;
                // Only the progress bar tagged with this download's URL is touched, so a progress
                // update moves one bar without rebinding the list. If that row is off screen or
                // its tag was cleared in getView, findViewWithTag returns null and the update is
                // dropped.
                ProgressBar p = (ProgressBar)list.findViewWithTag(d.url);
                if (p != null && p.getVisibility() == View.VISIBLE){
                    p.setMax(d.totalBytes);
                    p.setProgress(d.downloadBytes);
                }
                break;
            case DownloadService.ON_DONWLOAD_SUCCESSED:
                // The app is asked to update its download count before the rows redraw.
                app.updateDownloadCount();
                if (list.getAdapter() != null)
                    ((MediaAdapter)list.getAdapter()).notifyDataSetChanged();
                break;
            case DownloadService.ON_DONWLOAD_FAILED:
                if (list.getAdapter() != null)
                    ((MediaAdapter)list.getAdapter()).notifyDataSetChanged();
                break;
            case DownloadService.ON_DONWLOAD_NEXT:
                // Before the next queued download starts, the daily limit is checked. For example,
                // with a limit of 5 and a count of 5 or more, the whole queue is cancelled and the
                // dialog shown. hadAlertDownloadMaxLimit then stops both from repeating for later
                // messages in this activity instance.
                if (!hadAlertDownloadMaxLimit) {
                    if (app.getDownloadCount() >= StoryApplication.FreeDownloadOnDay) {
                        Utility.println("cancel all Download");
                        Intent intent = new Intent(TabFavorite.this, DownloadService.class);
                        intent.setAction(DownloadService.ACTION_CANCEL_ALL);
                        startService(intent);
                        hadAlertDownloadMaxLimit = true;
                        Utility.showMessageDialog(TabFavorite.this, getString(R.string.alert_download_restricted, StoryApplication.FreeDownloadOnDay));
                    }
                }
                break;
            case DownloadService.ON_DONWLOAD_CANCELED:
                if (list.getAdapter() != null){
                    ((MediaAdapter) list.getAdapter()).notifyDataSetChanged();
                }
                break;
            }
        }
    };
    
    
    
	/**
	 * Message 1001 rebinds the favourites list, and any other what value is ignored; other code
	 * reaches this handler through favhandle.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1001) {
				bindData();
			}
		}
	};
	/**
	 * Static handle to mHandler, assigned in onResume; it stays null until an instance has
	 * resumed.
	 */
	public static Handler favhandle;
    
    /**
     * Builds a new MediaAdapter over the list from app.getFavorites on every call, so each row's
     * favourite and download state comes from a fresh getView pass. A null or empty list hides the
     * ListView and shows labNothing; the previous adapter stays attached to the hidden list.
     */
    private void bindData(){
    	System.out.println("tabfavorite:bindData");
    	List<MediaEntity> favorites = app.getFavorites();
    	System.out.println("tabfavorite:bindData.favorites="+favorites);
    	if (favorites != null && favorites.size() > 0){
    		System.out.println("tabfavorite:bindData.favorites.size="+favorites.size());
	        MediaAdapter adapter = new MediaAdapter(favorites);
	        list.setAdapter(adapter);
	        list.setVisibility(View.VISIBLE);
	        labNothing.setVisibility(View.GONE);
    	}else{
    		System.out.println("tabfavorite:bindData.favorites.size=0");
    		list.setVisibility(View.GONE);
    		labNothing.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Looks up the header views and the list and wires the item click. It must run after
     * setContentView and before bindData, which uses list and labNothing.
     */
    private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.GONE);

		ImageView btnBird = (ImageView) findViewById(R.id.btnBird);
		btnBird.setImageResource(R.anim.birdmove);
		AnimationDrawable birdmove = (AnimationDrawable) btnBird.getDrawable();
		birdmove.start();
		
		labNothing=(TextView)findViewById(R.id.labNothing);
        // The empty-state text embeds two img tags, and imgGetter resolves their src names to the
        // same love button drawables the rows use.
        labNothing.setText(Html.fromHtml("你还没有收藏喜欢的故事<br/><br/><img src=\"btn_love_0\"/>点击它收藏喜欢的故事。<br/><img src=\"btn_love_1\"/>点击它取消收藏。<br/>", imgGetter, null));
        

		list = (ListView) findViewById(R.id.listView1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// A tap stops the current player and stores the favourites category, the title
            	// taken from labTitle and the tapped position. It then opens and plays a playlist
            	// before calling AppConstants.mActivity.JumpToActivity(0).
            	app.setPlayingCategory(StoryApplication.CATEGORY_FAVORITE);
                app.getPlayerEngineInterface().stop();
                app.setPlayingCategoryName(labTitle.getText().toString());
                app.setLastPlaying(position);
                
                // The playlist is built from the adapter's whole list, so position indexes the
                // same list that select uses.
                Playlist pls = new Playlist(((MediaAdapter)parent.getAdapter()).getAllItem());
                pls.select(position);


                app.getPlayerEngineInterface().openPlaylist(pls);
                app.getPlayerEngineInterface().play();
                AppConstants.mActivity.JumpToActivity(0);
            }
        });
	}
    
    /**
     * Adapter over a list of MediaEntity whose rows are rebuilt in getView from the favourite
     * state, files in Utility.APP_DIR and downloadList. It keeps the list it is given, so addItem,
     * clear and removeItem change that same list object.
     */
    protected class MediaAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<MediaEntity> list;
        /**
         * Only read and written through its getter and setter; getView does not use it.
         */
        private int currentPosition = 0;
        
        public MediaAdapter(List<MediaEntity> entries) {
            inflater = getLayoutInflater();
            list = entries;
        }

        public void addItem(MediaEntity entity){
            list.add(entity);
        }
        
        public void clear(){
            list.clear();
        }
        
        public int getCount() {
            // A null list gives zero rows.
            return list == null ? 0 : list.size();
        }

        public Object getItem(int position) {
            // A position past the end gives null instead of throwing.
            return position < list.size()? list.get(position) : null;
        }

        public long getItemId(int position) {
            // The row id is its position, so ids shift when items before it are removed.
            return position;
        }
        public List<MediaEntity> getAllItem(){
            return list;
        }
        public void reload(List<MediaEntity> entities){
            list = entities;
        }

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}
		
        public void removeItem(int position){
            list.remove(position);
        }
        
        /**
         * Sends ACTION_CANCEL with the URL under the "Url" extra. Callers pass the rewritten URL
         * so it matches the downloadList key.
         */
        private void cancelDownload(String url){
            Utility.println("cancelDownload:" + url);
            Intent intent = new Intent(TabFavorite.this, DownloadService.class);
            intent.setAction(DownloadService.ACTION_CANCEL);
            intent.putExtra("Url", url);
            startService(intent);
        }
    
        
        
        private View.OnClickListener onClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The entity comes from the tag getView put on each button, and the action is
                // chosen by the button id.
                final MediaEntity entity = (MediaEntity)v.getTag();
                final String url;
                // The story host in the URL is rewritten to the current media host before use. It must match the
                // rewrite in getView exactly, because the result is both the downloadList key and
                // the progress bar tag.
                if (entity.url.toLowerCase().indexOf("http://story.example") >= 0)
                    url = entity.url.replace("story.example", mediaServer);
                else
                	url = entity.url;
                switch (v.getId()) {
                case R.id.btnCancel:
                    if (downloadList.containsKey(url)) {
                        Download d = downloadList.get(url);
                        // Only a running download asks for confirmation. Other statuses, and
                        // URLs not in the map, are cancelled directly.
                        if (d.status == Download.STATUS_DOWNLOADING) {
                            Utility.showQuestionDialog(TabFavorite.this, 
                            		getString(R.string.alert_cancel_download), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelDownload(url);
                                }}, null);
                        }else {
                            cancelDownload(url);
                        }
                    } else {
                        cancelDownload(url);
                    }
                    break;
                case R.id.btnDownload:
                	// A download is refused with a dialog and no service call in two cases. One is
                	// inside the app's peak range, whose begin and end fill {0} and {1}. The other
                	// is when today's count has reached FreeDownloadOnDay.
                	if (app.isFastigiumRange()) {
                		Utility.showMessageDialog(TabFavorite.this, 
                				getString(R.string.alert_fastigium_nodownload).
                				replace("{0}", String.valueOf(app.FastigiumRangeBegin)).
                				replace("{1}", String.valueOf(app.FastigiumRangeEnd)));
                	    return;
                	} else {
	                    int downloads = app.getDownloadCount();
	                    Utility.println("getDownloadCount=" + downloads);
	                    if (downloads >= app.FreeDownloadOnDay) {
	                        Utility.showMessageDialog(TabFavorite.this, 
	                        		getString(R.string.alert_download_restricted, app.FreeDownloadOnDay));
	                        return;
	                    }
	                    // The saved file is the entity id plus the URL's extension, taken from its
	                    // last dot. For example, id 42 and a URL ending in /story.mp3 give 42.mp3.
	                    // getView builds the same name to decide whether a row is already
	                    // downloaded.
	                    String fileName = entity.id
	                            + url.substring(url.lastIndexOf("."), url.length());
	                    File f = new File(Utility.APP_DIR + fileName);
	                    // An existing file of that name is deleted first, so getView does not show
	                    // the row as done while the new download runs.
	                    if (f.exists())
	                        f.delete();
	                    // The service gets the rewritten URL, the full save path and the title as
	                    // the "Url", "SaveAs" and "Title" extras.
	                    Intent intent = new Intent(TabFavorite.this, DownloadService.class);
	                    intent.setAction(DownloadService.ACTION_ADD);
	                    intent.putExtra("Url", url);
	                    intent.putExtra("SaveAs", Utility.APP_DIR + fileName);
	                    intent.putExtra("Title", entity.title);
	                    startService(intent);
                	}
                    break;
                case R.id.btnLove:
                	// Removing the favourite rebinds the whole list, so the row disappears; when
                	// it was the last one, the empty-state text appears.
                	app.removeFavorite(entity.id);
                	TabFavorite.this.bindData();
                	break;
                case R.id.btnDone:
                // The done button, and any id not matched above, only show a short toast.
                default:
                    Utility.showToast(TabFavorite.this, "该故事文件已下载到本地", Toast.LENGTH_SHORT);
                    break;
                }
            }
        };
        
        
        /**
         * Binds one row from scratch on each call: it finds every view, reattaches the shared
         * listener and tags the four buttons with the entity. It then hides all download controls
         * and reveals one set. A local file named as in the download branch wins over any
         * downloadList entry and shows done.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final MediaEntity entity = list.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_favorite, null);
            }
            ViewHolder holder = new ViewHolder();
            holder.labTitle = (TextView) convertView.findViewById(R.id.labTitle);
            holder.labDurable = (TextView) convertView.findViewById(R.id.labdurable);
            holder.btnLove = (Button) convertView.findViewById(R.id.btnLove);
            holder.btnLove.setOnClickListener(onClickListener);
            holder.btnDownload = (Button) convertView.findViewById(R.id.btnDownload);
            holder.btnDownload.setOnClickListener(onClickListener);
            holder.btnCancel = (Button) convertView.findViewById(R.id.btnCancel);
            holder.btnCancel.setOnClickListener(onClickListener);
            holder.btnDone = (Button) convertView.findViewById(R.id.btnDone);
            holder.btnDone.setOnClickListener(onClickListener);
            holder.prsDownload = (ProgressBar) convertView.findViewById(R.id.prsDownload);
            
            holder.btnLove.setTag(entity);
            holder.btnDownload.setTag(entity);
            holder.btnCancel.setTag(entity);
            holder.btnDone.setTag(entity);
            
            if (app.isFavorite(entity.id)){
            	holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
            }else{
            	holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);
            }
            
            holder.labTitle.setText(entity.title);
            holder.labDurable.setText(StringUtils.secondsToString(entity.duration));
            holder.btnDownload.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.GONE);
            holder.btnDone.setVisibility(View.GONE);
            holder.prsDownload.setVisibility(View.GONE);
            // Clearing the bar's tag stops a recycled row from keeping another story's URL, which
            // downloadListener would otherwise use to move the wrong bar.
            holder.prsDownload.setTag(null);

            String fileName = entity.id
                    + entity.url.substring(entity.url.lastIndexOf("."), entity.url.length());

            if (FileUtils.isFileExist(Utility.APP_DIR + fileName)) {
                holder.btnDone.setVisibility(View.VISIBLE);
                holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_light));
            } else {
                holder.labDurable.setTextColor(getResources().getColor(R.color.list_item_durable_general));
                final String url;
                if (entity.url.toLowerCase().indexOf("http://story.example") >= 0)
                    url = entity.url.replace("story.example", mediaServer);
                else
                    url = entity.url;
                // Tagging the bar with the rewritten URL lets ON_DONWLOAD_STATUS_CHANGED find it
                // through Download.url.
                holder.prsDownload.setTag(url);
                if (downloadList.containsKey(url)) {
                    Download d = downloadList.get(url);
                    // Waiting shows cancel and an empty bar, downloading shows cancel and live
                    // progress, completed shows done, and cancelled offers download again. Any
                    // other status leaves every control hidden.
                    switch (d.status) {
                    case Download.STATUS_WAIT:
                        holder.btnCancel.setVisibility(View.VISIBLE);
                        holder.prsDownload.setVisibility(View.VISIBLE);
                        holder.prsDownload.setMax(0);
                        holder.prsDownload.setProgress(0);
                        break;
                    case Download.STATUS_DOWNLOADING:
                        holder.btnCancel.setVisibility(View.VISIBLE);
                        holder.prsDownload.setVisibility(View.VISIBLE);
                        holder.prsDownload.setMax(d.totalBytes);
                        holder.prsDownload.setProgress(d.downloadBytes);
                        break;
                    case Download.STATUS_COMPLETED:
                        holder.btnDone.setVisibility(View.VISIBLE);
                        break;
                    case Download.STATUS_CANCELED:
                        holder.btnDownload.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                    }
                } else {
                    // A URL the service has not reported offers the download button.
                    holder.btnDownload.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
        
        /**
         * Holds the row's views while getView binds them.
         */
        private class ViewHolder {
            TextView labTitle;
            TextView labDurable;
            Button btnLove;
            Button btnDownload;
            Button btnCancel;
            Button btnDone;
            ProgressBar prsDownload;
        }
    }
  
 
    

	@Override
	public void onClick(View v) {
		// btnBird opens AppsUnion, and btnBack calls WindPPUtil.dialog with the launcher icon.
		// btnBack is the only view registered with this listener in initView, where it is also
		// hidden.
		switch (v.getId()) {
		case R.id.btnBird:
			Intent i=new Intent(this,AppsUnion.class);
			startActivity(i);
			break;

		case R.id.btnBack:
			WindPPUtil.dialog(this,R.drawable.ic_launcher);
			break;
			
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabfavorite);       
        app = StoryApplication.getInstance();
        // The listener is added here and removed in onDestroy, so it keeps receiving while the
        // activity is paused and downloadList is current at the next onResume.
        DownloadService.addListener(downloadListener);
        initView();
    }
    
    @Override
    protected void onDestroy() {
		DownloadService.removeListener(downloadListener);
		super.onDestroy();
    }

    
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls WindPPUtil.dialog and returns true, which consumes the key so the default
		// back handling does not finish the activity. Other keys fall through to Activity.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			WindPPUtil.dialog(this,R.drawable.ic_launcher);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The media host is read again before bindData so the URL rewrite in getView and in the
		// click listener uses the current host.
		mediaServer = StoryApplication.getInstance().getMediaServerHost();
		bindData();
	      // The static field always points at the handler of the instance that resumed last.
	      if(favhandle!=mHandler){
	            favhandle=mHandler;
	        }
	}

	/**
	 * Set once the daily-limit cancel has been sent and its dialog shown; nothing in this class
	 * clears it.
	 */
	boolean hadAlertDownloadMaxLimit = false;

    
    
	/**
	 * Maps img src names in the empty-state HTML to drawables: the two love names get their own
	 * icons, and any other name falls back to btn_addto_dl_0.
	 */
	private Html.ImageGetter imgGetter=new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if(source.equals("btn_love_0")){
				drawable=TabFavorite.this.getResources().getDrawable(R.drawable.btn_love_0);
			}else if(source.equals("btn_love_1")){
				drawable=TabFavorite.this.getResources().getDrawable(R.drawable.btn_love_1);
			}else {
				drawable=TabFavorite.this.getResources().getDrawable(R.drawable.btn_addto_dl_0);
			}
            drawable.setDither(true);
            // Html lays out an embedded image by its bounds, so they are set to the drawable's
            // intrinsic size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
		}
	};
}
