/*
 * Browses a server-supplied category tree in a grid and lists the stories of a leaf category,
 * starting playback when one is tapped. onResume shows the root (cid 0), and grid taps then go to
 * subcategories or to a media list. Each level is read from the StoryApplication cache or fetched
 * by an AsyncTask whose onPostExecute binds the result on the UI thread. Every bind records its
 * category in comeBackPaths, an id/name path stack that the back button and back key walk upward.
 * The tasks parse JSON replies, store each category's version and raw item array in the
 * application, and treat an empty reply as meaning nothing newer exists.
 */
package com.renrolin.huitailangstory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pp.sdk.WindPPUtil;
import com.renrolin.huitailangstory.control.RequestPacket;
import com.renrolin.huitailangstory.control.ResponseHandler;
import com.renrolin.huitailangstory.control.ResponsePacket;
import com.renrolin.huitailangstory.control.ServerException;
import com.renrolin.huitailangstory.control.TransServer;
import com.renrolin.huitailangstory.model.CategoryEntity;
import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.model.Playlist;
import com.renrolin.huitailangstory.model.ResponseError;
import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.LogUtil;
import com.renrolin.huitailangstory.util.StringUtils;
import com.renrolin.huitailangstory.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TabCategory extends Activity implements View.OnClickListener
{
	/**
	 * Kept so a new category request can cancel one that is still running; AsyncTask instances can
	 * only be executed once, so each request gets a fresh task.
	 */
	AsyncTaskRequestCategorys asyncTaskRequest = null;
	AsyncTaskRequestMedias asyncTaskRequestMedias = null;
	private ListView list;	
	private Button btnBack;
	private Button btnSearch;
	private EditText txtKeyword;
	private TextView labTitle;
	/**
	 * Path from the root to the current screen, bottom first; each entry is {id as a String,
	 * display name}, and the id is parsed back with Integer.parseInt when going back.
	 */
	private Stack<String[]> comeBackPaths = new Stack<String[]>();
	private StoryApplication app;
	private long exitTime = 0;
	private GridView grdView = null;
	
	/**
	 * Shows categories in the grid and hides the media list. The title view holds the name and, as
	 * its tag, the cid. The existing adapter is reused by swapping its list reference, and a null
	 * list simply gives a count of 0.
	 */
	private void bindData(int cid, String cName, List<CategoryEntity> categorys)
	{
		if (categorys != null) {
			LogUtil.i(" bindData..categorys.size=" + categorys.size());
		} else {
			LogUtil.i(" bindData..categorys.size= null");
		}

		labTitle.setText(cName);
		// The tag is read back as an Integer when a story is played, which works because setTag
		// boxes this int.
		labTitle.setTag(cid);
		pushStack(cid, cName);
		printStack("bindData", comeBackPaths);
		
		list.setVisibility(View.GONE);
		grdView.setVisibility(View.VISIBLE);
		

		CategoryAdapter adapter = (CategoryAdapter)grdView.getAdapter();
		if (adapter == null) {
			LogUtil.i(" bindData.setAdapter.");
			adapter = new CategoryAdapter(categorys);			
			grdView.setAdapter(adapter);
		} else {
			LogUtil.i(" bindData.reload.");
			adapter.reload(categorys);
			adapter.notifyDataSetChanged();
		}
		// Scrolls back to the first cell only when there is one.
		if (adapter.getCount() > 0)
			grdView.setSelection(0);
	}

	/**
	 * Media counterpart of bindData: shows the list, hides the grid, records the path entry and
	 * reuses the MediaAdapter in the same way.
	 */
	private void bindMediasData(int cid, String cName, List<MediaEntity> medias)
	{
		if (medias != null) {
			LogUtil.i("bindMediasData.medias=" + medias.size());
		} else {
			LogUtil.i("bindMediasData.medias=null");
		}
		labTitle.setText(cName);
		labTitle.setTag(cid);
		pushStack(cid, cName);
		
		printStack("bindMediasData", comeBackPaths);

		this.list.setVisibility(View.VISIBLE);
		grdView.setVisibility(View.GONE);
		

		MediaAdapter adapter = (MediaAdapter) this.list
				.getAdapter();
		if (adapter == null) {
			LogUtil.i("bindMediasData.new adapter");
			adapter = new MediaAdapter(medias);
			this.list.setAdapter(adapter);
		} else {
			LogUtil.i("bindMediasData.new adapter.notifyDataSetChanged()");
			adapter.reload(medias);
			adapter.notifyDataSetChanged();
		}
		if (adapter.getCount() > 0){
			this.list.setSelection(0);
		}
		// A media list always sits below some category, so going back is always offered here.
		btnBack.setVisibility(View.VISIBLE);

	}

	/**
	 * Only the root uses the cache: if app.getCategorys(0) has data it is bound directly,
	 * otherwise it is requested with the stored version. Any other cid is always requested with
	 * version 0, so for cid 5 the call is requestCategorys(5, name, 0), and the wait dialog
	 * appears because 0 <= 0.
	 */
	private void gotoShowCategorys(int cid, String cName) {
		LogUtil.i(" gotoShowCategorys.." + cid);
		int version = app.getCategoryVersion(cid);
		if (cid == 0) {
			btnBack.setVisibility(View.GONE);
			List<CategoryEntity> categorys = app.getCategorys(cid);
			LogUtil.i(" gotoShowCategorys.categorys." + categorys);

			if (categorys == null) {
				requestCategorys(cid, cName, version);
			} else {
				bindData(cid, cName, categorys);
				// On the root's request path, the back button stays hidden as set above.
				btnBack.setVisibility(View.VISIBLE);
			}
		} else {
			btnBack.setVisibility(View.VISIBLE);
			requestCategorys(cid, cName, 0);
		}
	}

	/**
	 * Cached medias are bound at once. Otherwise they are requested with the stored category
	 * version, and a version above 0 skips the wait dialog.
	 */
	private void gotoShowMedias(int cid, String cname) {
		List<MediaEntity> medias = app.getMedias(cid);
		if (medias != null) {
			bindMediasData(cid, cname, medias);

			app.getCategoryVersion(cid);
		} else {
			requestMedias(cid, cname, app.getCategoryVersion(cid));
		}
	}

	private void initView()
	{
		this.labTitle = ((TextView) findViewById(R.id.labTitle));
		this.btnBack = ((Button) findViewById(R.id.btnBack));
		this.btnBack.setOnClickListener(this);

		btnSearch = ((Button) findViewById(R.id.btnSearch));
		this.btnSearch.setOnClickListener(this);
		
		ImageView btnBird = ((ImageView) findViewById(R.id.btnBird));
		btnBird.setImageResource(R.anim.birdmove);
		AnimationDrawable anim = (AnimationDrawable) btnBird.getDrawable();
		anim.start();
		
		this.txtKeyword = ((EditText) findViewById(R.id.txtKeyword));
		
		grdView = (GridView)findViewById(R.id.gridView1);
		// A category with children opens its subcategories. Any other category is a leaf and opens
		// its story list.
		grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id)
			{
				LogUtil.i("grdView.onclick:" + position);
				CategoryEntity category = (CategoryEntity) parent
						.getAdapter().getItem(position);
				if (category != null)
					LogUtil.i("grdView.category:"
							+ category.title + ",haschild=" + category.hasChild);
				else {
					LogUtil.i("grdView.category:null");
				}
				if (category.hasChild) {
					gotoShowCategorys(category.id, category.title);
				} else {
					gotoShowMedias(category.id, category.title);
				}
			}
		});
		
		this.list = ((ListView) findViewById(R.id.listView1));
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id){
                // The position is adjusted by the list's header view count before reading the
                // media whose duration is recorded below.
                final MediaEntity media = (MediaEntity)((MediaAdapter)parent.getAdapter())
                        .getItem(position-list.getHeaderViewsCount());
                
                // The playlist is built from the adapter's whole list with the tapped position
                // selected, then opened and played through the application's player engine.
                Playlist p=new Playlist(((MediaAdapter)parent.getAdapter()).getAllItem());
                p.select(position);
                app.getPlayerEngineInterface().openPlaylist(p);
                app.getPlayerEngineInterface().play();
                
                // The playing context (category id from the title tag, title text, position,
                // origin flag) is stored in the application before switching views.
                app.setPlayingCategory((Integer)labTitle.getTag());
                app.setPlayingCategoryName(labTitle.getText().toString());
                app.setLastPlaying(position);
                app.setIsFromCategory(true);
                app.setDuration(media.duration);
                
                // Switches to index 0 through the activity reference held in AppConstants.
                AppConstants.mActivity.JumpToActivity(0);
            }
        });
	}

	/**
	 * Logs the path names root first, because Stack.get(0) is the bottom. For [0,"Stories"] then
	 * [12,"Fables"] with debugInfo "bindData", it prints "bindData:Stories->Fables->".
	 */
	private void printStack(String debugInfo, Stack<String[]> stack)
	{
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < stack.size(); i++) {
			String[] path = stack.get(i);
			names.append(path[1] + "->");
		}
		Utility.println(debugInfo + ":" + names.toString());
	}

	// Adds the category to the path stack unless it is already on it
	private void pushStack(int cid, String cname) {
		for (int i = 0; i < comeBackPaths.size(); i++) {
			String[] path = this.comeBackPaths.get(i);
			// Ids are compared as strings, so cid 12 matches "12". If the id is anywhere on the
			// stack nothing is pushed, and revisiting an ancestor drops the entries above it.
			if (path[0].equals(String.valueOf(cid))) {
				// Keeps entries 0..i. For a stack of ids [0,5,12], pushStack(5) matches at i = 1,
				// sets the size to 2 and leaves [0,5].
				comeBackPaths.setSize(i + 1);
				return;
			}
		}

		// Not on the stack, so the new level goes on top.
		String[] path = new String[2];
		path[0] = String.valueOf(cid);
		path[1] = cname;
		this.comeBackPaths.push(path);
	}

	/**
	 * Cancels a still-running category task and builds a new one that remembers cid and cname for
	 * binding. The server action receives the cid and the locally known version as its arguments.
	 */
	private void requestCategorys(int cid, String cname, int version) {
		LogUtil.i(" requestCategorys." + cid + "," + cname + "," + version);
		if ((this.asyncTaskRequest != null)
				&& (this.asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING)))
			this.asyncTaskRequest.cancel(true);
		this.asyncTaskRequest = new AsyncTaskRequestCategorys(cid, cname);
		if (version <= 0) {
			// The dialog appears only for a first load (version <= 0); onPostExecute dismisses it
			// through Utility.cancelWaitDialog whatever the outcome.
			Utility.showWaitDialog(this, R.string.alert_wait, this.asyncTaskRequest);
		}
		RequestPacket request = new RequestPacket();
		request.action = "GetStoryCategorysWithNewVersion";
		request.addArgument(cid);
		request.addArgument(version);
		this.asyncTaskRequest.execute(new RequestPacket[] { request });
	}

	/**
	 * Same pattern as requestCategorys, but for the story list of a leaf category, using its own
	 * task field so category and media requests do not cancel each other.
	 */
	private void requestMedias(int cid, String cname, int version) {
		LogUtil.d("requestMedias:" + cid + "," + version);
		if ((this.asyncTaskRequestMedias != null)
				&& (this.asyncTaskRequestMedias.getStatus()
						.equals(AsyncTask.Status.RUNNING)))
			this.asyncTaskRequestMedias.cancel(true);
		this.asyncTaskRequestMedias = new AsyncTaskRequestMedias(cid, cname);
		if (version <= 0) {
			Utility.showWaitDialog(this, R.string.alert_wait, this.asyncTaskRequestMedias);
		}
		RequestPacket request = new RequestPacket();
		request.action = "GetStorysWithNewVersion";
		request.addArgument(cid);
		request.addArgument(version);
		this.asyncTaskRequestMedias
				.execute(new RequestPacket[] { request });
	}

	/**
	 * btnBird opens AppsUnion and btnBack goes up one level. Every other id, btnSearch included,
	 * falls to the search branch.
	 */
	public void onClick(View view)
	{
		switch (view.getId())
		{
		
		case R.id.btnBird:
			{
				 Intent intent=new Intent(TabCategory.this, AppsUnion.class);
				 startActivity(intent);
			}
			break;
		case R.id.btnBack: {
			printStack("back0", comeBackPaths);
			// With no path left, the back button is hidden and a WindPPUtil dialog is shown
			// instead of navigating.
			if (comeBackPaths.isEmpty()) {
					btnBack.setVisibility(View.GONE);
					WindPPUtil.dialog(TabCategory.this,R.drawable.ic_launcher);
				} else {
					// Drops the current level. Reloading the new top goes through
					// gotoShowCategorys, then bindData, then pushStack, which finds the id already
					// on the stack and truncates to it instead of duplicating it. From [0,5,12],
					// for example, the pop leaves [0,5], category 5 is requested, and pushStack(5)
					// keeps size 2.
					comeBackPaths.pop();
					
					if (comeBackPaths.isEmpty()) {
						// Popping the root leaves the stack empty, so the root entry is restored
						// before the dialog is shown, keeping a root entry for later.
						pushStack(0, getString(R.string.tab_category_title));
						WindPPUtil.dialog(TabCategory.this,R.drawable.ic_launcher);
					} else {
						String[] path = comeBackPaths
								.get(comeBackPaths.size() - 1);
						gotoShowCategorys(Integer.parseInt(path[0]),
								path[1]);
					}
				}
			break;
		}
		
		default:
			{
				// Search needs a non-empty keyword; TabSearch is started with CLEAR_TOP so an
				// existing instance above it in the task is reused.
				if (txtKeyword.getText().length() > 0) {
					Intent intent = new Intent(this, TabSearch.class);
					intent.putExtra("Keyword", this.txtKeyword.getText().toString());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					txtKeyword.setError(getString(R.string.alert_miss_input));
				}
			}
			break;
		
		}
	}

	/**
	 * Only inflates the layout and wires the views. Data loading happens in onResume, so it runs
	 * on every return to this screen.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d("xt-debug","TabCategory1"+new Date());
		this.app = StoryApplication.getInstance();
		setContentView(R.layout.tabcategory);

		initView();
		LogUtil.d("xt-debug","TabCategory2"+new Date());
	}

	/**
	 * The hardware back key is routed to the back button's logic. At the root (one path entry) the
	 * button is hidden first, and returning true keeps the activity from closing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (comeBackPaths.size() == 1){
				btnBack.setVisibility(View.GONE);
			}
			onClick(btnBack);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause()
	{
		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();
		// Always goes back to the root. If the root entry is on the stack, pushStack truncates the
		// stack to it, so any deeper path is discarded.
		gotoShowCategorys(0, getString(R.string.tab_category_title));
	}
	
	
	/**
	 * Holds the caller's list directly, without a copy. reload replaces the reference, and
	 * addItem, clear and removeItem change the caller's list.
	 */
	protected class CategoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<CategoryEntity> list;

		public CategoryAdapter(List<CategoryEntity> list) {
			this.list = list;
			this.inflater = TabCategory.this .getLayoutInflater();
		}

		public void addItem(CategoryEntity category) {
			this.list.add(category);
		}

		public void clear() {
			this.list.clear();
		}

		public List<CategoryEntity> getAllItem() {
			return this.list;
		}

		public int getCount() {
			if (this.list == null) {
				return 0;
			}
			return this.list.size();
		}

		/**
		 * Positions past the end return null rather than throwing.
		 */
		public Object getItem(int position) {
			if (position < this.list.size()) {
				return this.list.get(position);
			} else {
				return null;
			}
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the view-holder pattern. The icon's download listener is attached only when a new
		 * row view is inflated, and the relative icon path is rewritten at most once per entity.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryEntity category = this.list.get(position);
			LogUtil.i("CategoryAdapter.getview..");
			ViewHolder holder;
			if (convertView == null) {
				 convertView = this.inflater.inflate( R.layout.item_category, null);
				holder =new ViewHolder();
				holder.labTitle = ((TextView) convertView.findViewById(R.id.labTitle));
				holder.imgIcon = ((AutoImageView)convertView.findViewById(R.id.imgIcon));

				if (holder.imgIcon.getOnImageDownloadedListener() == null){
					
					holder.imgIcon.setOnImageDownloadedListener(new OnImageDownloadedListener() {
				        @Override
				        public void OnImageDownloaded(String url, String sdcardPath, boolean isNet) {
				        	
				        	// Redraws the whole grid only when the callback reports isNet as
				        	// false.
				        	if(!isNet) {
				        		notifyDataSetChanged();
				        	}
				        }
				     });
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			LogUtil.i("category.IconUrl ="+category.IconUrl);
			// Icon URLs that are null or shorter than 2 characters are not loaded.
			if (category.IconUrl != null && category.IconUrl.length() > 1) {
			if (!category.IconUrl.startsWith("http://")) {
				// Relative icon paths are resolved against the server host
				category.IconUrl = "http://"+StoryApplication.getInstance().getHttpServerHost().replace("/babyServer", "") + "/upfiles/catapics/" + category.IconUrl;
				LogUtil.i("category.IconUrl2 ="+category.IconUrl);
			}
			holder.imgIcon.setImageURL(category.IconUrl);
			}
			holder.labTitle.setText(category.title);
			return convertView;
		}

		public void reload(List<CategoryEntity> list) {
			this.list = list;
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		private class ViewHolder {
			AutoImageView imgIcon;
			TextView labTitle;

			private ViewHolder() {
			}
		}
	}
	
	
	
	/**
	 * Story list adapter that shares the caller's list like CategoryAdapter; currentPosition is
	 * only stored and returned here.
	 */
	protected class MediaAdapter extends BaseAdapter {
		private List<MediaEntity> list;
		private LayoutInflater inflater;
		private int currentPosition = 0;

		public MediaAdapter(List<MediaEntity> list) {
			this.list = list;
			this.inflater = TabCategory.this.getLayoutInflater();
		}

		public void addItem(MediaEntity media) {
			this.list.add(media);
		}

		public void clear() {
			this.list.clear();
		}

		public List<MediaEntity> getAllItem() {
			return this.list;
		}

		public int getCount() {
			if (this.list == null) {
				return 0;
			}
			return this.list.size();
		}

		public int getCurrentPosition() {
			return this.currentPosition;
		}

		public Object getItem(int position) {
			if (position < this.list.size()) {
				return this.list.get(position);
			}
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * All rows share one love-button listener. Because rows are recycled, the button's tag and
		 * background are reset on every bind. The duration text is coloured by whether a file
		 * named after the media URL exists under Utility.APP_DIR.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaEntity media = this.list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				 convertView = this.inflater.inflate( R.layout.item_playing, null);
				holder = new ViewHolder();
				holder.labTitle = ((TextView)convertView.findViewById(R.id.labTitle));
				holder.labDurable = ((TextView) convertView.findViewById(R.id.labdurable));
				holder.btnLove = ((Button) convertView.findViewById(R.id.btnLove));
				
				holder.btnLove.setOnClickListener(this.onClickListener);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.btnLove.setTag(media);
			if (!app.isFavorite(media.id))
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);
			else
				{
				
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
				}
			holder.labTitle.setText(media.title);
			holder.labDurable.setText(StringUtils.secondsToString(media.duration));
			// Downloaded items are shown with a highlighted duration
			String fileName = FileUtils.getFileName(media.url);
			 if (!FileUtils.isFileExist(Utility.APP_DIR + fileName)) {
				holder.labDurable.setTextColor(TabCategory.this.getResources().getColor(R.color.list_item_durable_general));
			}
			else{
				holder.labDurable.setTextColor(TabCategory.this.getResources().getColor(R.color.list_item_durable_light));
			}
			return convertView;
		}

		public void reload(List<MediaEntity> list) {
			this.list = list;
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		private class ViewHolder {
			Button btnLove;
			TextView labDurable;
			TextView labTitle;

			private ViewHolder() {
			}
		}
		/**
		 * Reads the media from the button's tag and toggles its favorite state, updating the
		 * background to match. Adding a favorite first calls WindPPUtil.ProcessAd and then shows a
		 * confirmation toast.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener(){

		
			public void onClick(View view)
			{
				switch (view.getId())
				{
				case R.id.btnLove:
					
						MediaEntity media = (MediaEntity)view.getTag();
						if (app.isFavorite(media.id))
						{
							app.removeFavorite(media.id);
							view.setBackgroundResource(R.drawable.btn_love_0);
						}else{
							WindPPUtil.ProcessAd(TabCategory.this);
							app.addFavorite(media);
							view.setBackgroundResource(R.drawable.btn_love_1);
							
							Utility.showToast(TabCategory.this, "收藏 " + media.title + " 成功", Toast.LENGTH_SHORT);
						}	
					
					break;
				}
			}};
		
	}


	/**
	 * Fetches one level of categories for cid. The anonymous handler fills the final packet that
	 * doInBackground returns, and onPostExecute then binds it using the remembered cid and cname.
	 */
	class AsyncTaskRequestCategorys extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		int cid;
		String cname;

		public AsyncTaskRequestCategorys(int cid, String cname) {
			this.cid = cid;
			this.cname = cname;
		}

		@Override
		protected ResponsePacket doInBackground(RequestPacket[] requests) {
			final ResponsePacket packet = new ResponsePacket();
			RequestPacket request = requests[0];

			TransServer server = new TransServer(StoryApplication.getInstance().getHttpServerHost());
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object sender, RequestPacket requester, Exception exception) {
					packet.Error = new ResponseError();
					// Only an exception whose exact class is ServerException is reported as a
					// server error. Everything else, subclasses included, is reported as a network
					// error.
					if (exception.getClass().equals(ServerException.class)) {
						packet.Error.Code = R.string.error_ServerErr;
						packet.Error.Message = TabCategory.this.getString(R.string.error_ServerErr);
					} else {
						packet.Error.Message = TabCategory.this.getString(R.string.error_NetWorkErr);
						packet.Error.Code = R.string.error_NetWorkErr;
					}
				}

				@Override
				public void onReceive(Object sender, RequestPacket requester, String response) {
					// A non-null parse result means the server sent an error reply. An empty body
					// means the local copy is current and leaves Result null.
					packet.Error = ResponseError.parseJson(response);
					if (packet.Error == null) {
						packet.ResponseHTML = response;
						if (packet.ResponseHTML.trim().length() > 0) {
							try {
								
								JSONParser parser = new JSONParser();
								JSONObject json = (JSONObject) parser.parse(packet.ResponseHTML);
								
								// The reply's version is stored for cid before the items are read.
								// The raw item array is cached with saveCategorys only after every
								// item has been turned into an entity.
								int version = Integer.parseInt(json.get("Version").toString());
								app.setCategoryVersion(cid, version);
								JSONArray itemArray = (JSONArray) json.get("Items");
								List<CategoryEntity> categorys = new ArrayList<CategoryEntity>();
								for (int i = 0; i < itemArray.size(); i++) {
									JSONObject itemObj = (JSONObject) itemArray.get(i);
									CategoryEntity category = new CategoryEntity();
									        category.id = Integer.parseInt(itemObj.get("Id").toString());
											category.title = (String) itemObj.get("Title");
											category.total = Integer.parseInt(itemObj.get("Total").toString());
											category.hasChild = Boolean.parseBoolean(itemObj.get("HasChild").toString());
									        category.IconUrl = (String) itemObj.get("IconUrl");
											category.version = Integer.parseInt(itemObj.get("Version").toString());
											categorys.add(category);
									
								}
								app.saveCategorys(cid, itemArray.toJSONString());
								packet.Result = categorys;
							} catch (ParseException e) {
								Utility.printStackTrace(e);
								packet.Error = new ResponseError();
								packet.Error.Code = R.string.error_parsejson_fail;
								packet.Error.Message = TabCategory.this
										.getString(R.string.error_parsejson_fail);
							}
						}
					}
				}
			});
			return packet;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}

		@Override
		protected void onPostExecute(ResponsePacket packet) {
			// Shows any error as a toast. An empty body binds nothing. Otherwise the categories
			// are shuffled and bound, and the wait dialog is dismissed in every case.
			if (packet.Error != null) {
				Utility.showToast(TabCategory.this, packet.Error.Message, Toast.LENGTH_LONG);
			} else {
				if (packet.ResponseHTML.trim().length() <= 0) {
					Utility.println("local is the last version");

				} else {
					List<CategoryEntity> categorys = (List<CategoryEntity>)packet.Result;
						// The grid order is randomized on each server load; the cached-root path
						// in gotoShowCategorys binds without shuffling.
						Collections.shuffle(categorys);
					if (categorys != null) {
						bindData(cid, cname, categorys);
					} else {
						Utility.showToast(TabCategory.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
					}
				}
			}
			Utility.cancelWaitDialog();
		}
	}

	/**
	 * Fetches the story list of leaf category cid. It mirrors AsyncTaskRequestCategorys but does
	 * not shuffle, and it caches the array with saveMedias.
	 */
	class AsyncTaskRequestMedias extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		int cid;
		String cname;

		public AsyncTaskRequestMedias(int cid, String cname) {
			this.cid = cid;
			this.cname = cname;
		}

		protected ResponsePacket doInBackground(RequestPacket[] requests)
		{
			RequestPacket request = requests[0];
			final ResponsePacket packet = new ResponsePacket();
			TransServer server = new TransServer(StoryApplication.getInstance().getHttpServerHost());
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object sender, RequestPacket requester, Exception exception) {
					packet.Error = new ResponseError();
					if (exception.getClass().equals(ServerException.class)) {
						packet.Error.Code = R.string.error_ServerErr;
						packet.Error.Message = TabCategory.this.getString(R.string.error_ServerErr);
					} else {
						packet.Error.Message = TabCategory.this.getString(R.string.error_NetWorkErr);
						packet.Error.Code = R.string.error_NetWorkErr;
					}
				}

				@Override
				public void onReceive(Object sender, RequestPacket requester, String response) {
					packet.Error = ResponseError.parseJson(response);
					LogUtil.i("AsyncTaskRequestMedias,onReceive.packet.Error :"+packet.Error);
					if (packet.Error == null) {
						packet.ResponseHTML = response;
						if (packet.ResponseHTML.trim().length() > 0) {
							try {
								JSONParser parser = new JSONParser();
								JSONObject json = (JSONObject) parser.parse(packet.ResponseHTML);
								
								// As with categories, the version is recorded under the category
								// id, and gotoShowMedias later passes it back as the request
								// version.
								int version = Integer.parseInt(json.get("Version").toString());
								app.setCategoryVersion(cid,version);
								
								JSONArray itemArray = (JSONArray) json.get("Items");
								List<MediaEntity> medialist = new ArrayList<MediaEntity>();
								for (int i = 0; i < itemArray.size(); i++) {
			
									JSONObject obj = (JSONObject) itemArray.get(i);
									MediaEntity mediaentity = new MediaEntity();
									// Each item's Id, Size and Duration are parsed from their
									// string form; Duration is in seconds and is shown with
									// StringUtils.secondsToString.
									mediaentity.id = Integer.parseInt(obj.get("Id").toString());
									mediaentity.title=(String) obj.get("Title");
									mediaentity.format=(String) obj.get("Format");
									mediaentity.size=Integer.parseInt(obj.get("Size").toString());
									mediaentity.duration=Integer.parseInt(obj.get("Duration").toString());
									
									mediaentity.url=(String) obj.get("Url");

									medialist.add(mediaentity);
								}
								app.saveMedias(cid, itemArray.toJSONString());
								packet.Result = medialist;
							} catch (ParseException e) {
						Utility.printStackTrace(e);
								packet.Error = new ResponseError();
								packet.Error.Code = R.string.error_parsejson_fail;
								packet.Error.Message = TabCategory.this.getString(R.string.error_parsejson_fail);
							}
						}
					}
				}
			});
			return packet;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}

		@Override
		protected void onPostExecute(ResponsePacket packet) {
			if (packet.Error != null) {
				Utility.showToast(TabCategory.this, packet.Error.Message, Toast.LENGTH_LONG);
			} else {
				// An empty body means the stored version is current, so the current view is left
				// unchanged.
				if (packet.ResponseHTML.trim().length() <= 0) {
					Utility.println("local medias is the last version");
				} else {
					List<MediaEntity> medias =  (List<MediaEntity>)packet.Result;
					if (medias != null) {
						LogUtil.i("AsyncTaskRequestMedias,onReceive."+"onPostExecute."+"   ");
						bindMediasData(cid, cname, medias);
					} else {
						Utility.showToast(TabCategory.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
					}
				}
			}
			Utility.cancelWaitDialog();
		}
	}
}
