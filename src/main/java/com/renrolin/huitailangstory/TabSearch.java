/*
 * Searches for stories by keyword and lists the hits, then plays the one the user taps. onCreate
 * reads the keyword from the launching Intent, builds the views and starts a search.
 * AsyncTaskRequestMedias asks the story server first and falls back to a web search portal when
 * the server has nothing. onPostExecute hands the results to bindData, which feeds MediaAdapter. A
 * tapped row either plays at once or first has its address resolved by AsyncTaskRequestRealUrl.
 * The two task fields let a new request cancel one that is still running.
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

import com.renrolin.huitailangstory.control.RequestPacket;
import com.renrolin.huitailangstory.control.ResponseHandler;
import com.renrolin.huitailangstory.control.ResponsePacket;
import com.renrolin.huitailangstory.control.ServerException;
import com.renrolin.huitailangstory.control.TransServer;
import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.model.Playlist;
import com.renrolin.huitailangstory.model.ResponseError;
import com.renrolin.huitailangstory.util.LogUtil;
import com.renrolin.huitailangstory.util.SogouParser;
import com.renrolin.huitailangstory.util.StringUtils;
import com.renrolin.huitailangstory.util.Utility;
import com.renrolin.huitailangstory.util.WebUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TabSearch extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate before any view or adapter code runs; the adapter's favorite checks and
	 * playMedia both go through it.
	 */
	private StoryApplication app;
	private Button btnBack, btnSearch;
	private TextView labTitle;
	private EditText txtKeyword;
	private ListView list;
	AsyncTaskRequestMedias asyncTaskRequestMedias = null;
	AsyncTaskRequestRealUrl asyncTaskRequestRealUrl = null;
	private GridView grdView = null;
	/**
	 * Comes from the Intent extra "Keyword" at start, and afterwards from the text box each time
	 * Search is pressed.
	 */
	private String keyword = null;

	/**
	 * Creates the adapter on first use and afterwards swaps the list into the same adapter, so the
	 * ListView keeps one adapter. An empty result still replaces the old rows, then shows a toast.
	 */
	private void bindData(List<MediaEntity> list) {
		MediaAdapter adapter = (MediaAdapter) this.list.getAdapter();
		if (adapter == null) {
			adapter = new MediaAdapter(list);
			this.list.setAdapter(adapter);
		} else {
			adapter.reload(list);
			adapter.notifyDataSetChanged();
		}
		if (adapter.getCount() > 0) {
			// Scrolls back to the top so a new search does not open partway down the old list.
			this.list.setSelection(0);
		}
		if (list.size() <= 0) {
			Utility.showToast(this, R.string.list_is_empty, Toast.LENGTH_LONG);
		}
	}

	private void getParameters() {
		Intent intent = getIntent();
		keyword = intent.getStringExtra("Keyword");
	}

	/**
	 * Needs keyword to be set already, because it is copied into the text box; onCreate calls
	 * getParameters first for that reason.
	 */
	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		ImageView im = (ImageView) this.findViewById(R.id.btnBird);
		im.setImageResource(R.anim.birdmove);
		AnimationDrawable movieAnt = (AnimationDrawable) im.getDrawable();
		movieAnt.start();

		txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		txtKeyword.setText(keyword);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);

		grdView = (GridView) findViewById(R.id.gridView1);
		grdView.setVisibility(View.GONE);

		list = (ListView) this.findViewById(R.id.listView1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MediaEntity media = (MediaEntity) parent
						.getItemAtPosition(position);
				if (media.url == null || media.url.length() == 0
						|| !media.url.toLowerCase().startsWith("http://")) {
					Utility.showToast(TabSearch.this, R.string.error_play_fail,
							Toast.LENGTH_LONG);
					return;
				}
				// URLs on the story host play at once. Others must first be resolved to a real
				// address by AsyncTaskRequestRealUrl.
				if (media.url.toLowerCase()
						.startsWith("http://story.example")) {
					playMedia(media);
				} else {
					// Only one address lookup runs at a time: a running lookup is cancelled before
					// the new one starts.
					if (asyncTaskRequestRealUrl != null
							&& asyncTaskRequestRealUrl.getStatus().equals(
									AsyncTask.Status.RUNNING)) {
						asyncTaskRequestRealUrl.cancel(true);
					}
					asyncTaskRequestRealUrl = new AsyncTaskRequestRealUrl();
					Utility.showWaitDialog(TabSearch.this,
							R.string.alert_wait, asyncTaskRequestRealUrl);
					// The tapped entity itself is the only argument; the task reads it back with
					// getArgument(0) and may write the resolved address into it.
					RequestPacket requestPacket = new RequestPacket();
					requestPacket.action = "GetRealUrl";
					requestPacket.addArgument(media);
					asyncTaskRequestRealUrl.execute(requestPacket);
				}// end if
			}// end onitemclick()

		});
		list.setVisibility(View.VISIBLE);

	}

	/**
	 * Builds a playlist holding just this item, starts playback, closes this screen and then moves
	 * the main tabs to the playing tab when they exist.
	 */
	private void playMedia(MediaEntity media) {
		Playlist playlist = new Playlist();
		playlist.addPlayMedia(media);
		app.getPlayerEngineInterface().openPlaylist(playlist);
		app.getPlayerEngineInterface().play();
		finish();
		if (app.getMainTabs() != null) {
			app.getMainTabs().switchTab(R.id.radio_playing);
		}
	}

	/**
	 * The argument order matters: index 0 holds the number 0 and index 1 the keyword, which the
	 * fallback search reads back with getArgument(1).
	 */
	private void requestMedias() {
		labTitle.setText("搜索\"" + keyword + "\"");
		// A search still running is cancelled so its late result cannot overwrite the new one.
		if (asyncTaskRequestMedias != null
				&& asyncTaskRequestMedias.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			asyncTaskRequestMedias.cancel(true);
		}
		asyncTaskRequestMedias = new AsyncTaskRequestMedias();
		Utility.showWaitDialog(this, R.string.alert_wait,
				asyncTaskRequestMedias);
		RequestPacket requestPacket = new RequestPacket();
		requestPacket.action = "SearchStorys";
		requestPacket.addArgument(0);
		requestPacket.addArgument(keyword);
		asyncTaskRequestMedias.execute(requestPacket);

	}

	/**
	 * Runs off the UI thread and returns a ResponsePacket that has one of Error, Result or
	 * ResponseHTML set, or none of them.
	 */
	class AsyncTaskRequestMedias extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... params) {
			LogUtil.i("tsearch.AsyncTaskRequestMedias.dobackground..");
			RequestPacket requestPacket = params[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer ts = new TransServer(StoryApplication.getInstance()
					.getHttpServerHost());
			ts.request(requestPacket, new ResponseHandler() {
				public void onError(Object sender, RequestPacket requestPacket,
						Exception ex) {
					LogUtil.i("tsearch.AsyncTaskRequestMedias.onError..");
					// Any failure becomes an error with a string resource as its code:
					// ServerException maps to the server error, anything else to the network
					// error.
					response.Error = new ResponseError();
					if (ex instanceof ServerException) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {

						response.Error.Message = getString(R.string.error_NetWorkErr);
						response.Error.Code = R.string.error_NetWorkErr;
					}
				}

				public void onReceive(Object sender,
						RequestPacket requestPacket, String responseHTML) {
					LogUtil.i("tsearch.AsyncTaskRequestMedias.onReceive..");
					// A reply that parses as an error is kept only as the error; otherwise the raw
					// text is kept for JSON parsing on the UI thread.
					response.Error = ResponseError.parseJson(responseHTML);
					if (response.Error == null) {
						response.ResponseHTML = responseHTML;
					}
				}

			});
			// 如果服务端查找不到任何内容，去网站搜索
			LogUtil.i("tsearch.AsyncTaskRequestMedias.response.ResponseHTML =.."
					+ response.ResponseHTML);
			// The fields the handler filled are read as soon as request returns. A reply of "[]",
			// an empty JSON array, trims to length 2 and so also triggers the web search.
			if (response.ResponseHTML == null
					|| response.ResponseHTML.trim().length() <= 2) {
				final SogouParser searchParser = new SogouParser();
				String url = searchParser
						.getSearchPortal((String) requestPacket.getArgument(1));
				ts.request(url, new ResponseHandler() {

					@Override
					public void onError(Object sender,
							RequestPacket requestPacket, Exception ex) {
						System.out.println("onError");
						response.Error = new ResponseError();
						if (ex instanceof ServerException) {
							response.Error.Code = R.string.error_ServerErr;
							response.Error.Message = getString(R.string.error_ServerErr);
						} else {
							response.Error.Message = getString(R.string.error_NetWorkErr);
							response.Error.Code = R.string.error_NetWorkErr;
						}
					}

					@Override
					public void onReceive(Object sender,
							RequestPacket requestPacket,
							String responseContent) {
						// A null list leaves the packet as the first request left it, so an
						// earlier error or empty reply still decides what onPostExecute shows.
						ArrayList<MediaEntity> list = searchParser
								.parseHTML(responseContent);
						if (list != null) {
							// Results from the web replace an error of the first request.
							response.Error = null;
							response.Result = list;
						}
					}
				});
			}
			return response;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}

		@Override
		protected void onPostExecute(ResponsePacket pckResponse) {
			// Precedence is Error, then Result, then ResponseHTML. The web fallback clears an error
			// of the first request when it fills Result.
			if (pckResponse.Error != null) {
				Utility.showToast(TabSearch.this, pckResponse.Error.Message,
						Toast.LENGTH_LONG);
			} else if (pckResponse.Result != null) {
				// The unchecked cast holds because only the web fallback sets Result, and it
				// always stores an ArrayList of MediaEntity there.
				List<MediaEntity> list = (List<MediaEntity>) pckResponse.Result;
				bindData(list);
			} else if (pckResponse.ResponseHTML != null) {
				try {
					JSONParser jp = new JSONParser();
					JSONArray jarr = (JSONArray) jp
							.parse(pckResponse.ResponseHTML);
					List<MediaEntity> list = new ArrayList<MediaEntity>();
					// Each element is read on its own: an element missing Id, Size or Duration, or
					// holding a value that is not a number, is skipped and the rest are still
					// shown.
					for (int i = 0; i < jarr.size(); i++) {
						try {
							JSONObject job = (JSONObject) jarr.get(i);
							MediaEntity media = new MediaEntity();
							media.id = Integer.parseInt(job.get("Id")
									.toString());
							media.title = (String) job.get("Title");
							media.format = (String) job.get("Format");
							media.size = Integer.parseInt(job.get("Size")
									.toString());
							media.duration = Integer.parseInt(job
									.get("Duration").toString());
							media.url = (String) job.get("Url");
							list.add(media);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					bindData(list);
				} catch (ParseException e) {
					Utility.printStackTrace(e);
					Utility.showToast(TabSearch.this,
							R.string.error_parsejson_fail, Toast.LENGTH_LONG);

				}
			}

			// The wait dialog is closed on every completed path, including after an error toast.
			Utility.cancelWaitDialog();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSearch:
			// An empty box shows an error on the field and starts no request.
			if (this.txtKeyword.getText().length() <= 0) {
				this.txtKeyword.setError(getString(R.string.alert_miss_input));
				return;
			}
			this.keyword = this.txtKeyword.getText().toString();
			requestMedias();
			break;
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnBird:
			Intent it = new Intent(this, AppsUnion.class);
			startActivity(it);
			break;
		}

	}

	/**
	 * Holds the result list by reference, so reload and the add, remove and clear methods act on
	 * the caller's list directly.
	 */
	protected class MediaAdapter extends BaseAdapter {
		private LayoutInflater inflater = TabSearch.this.getLayoutInflater();
		private int currentPosition = 0;
		private List<MediaEntity> list;

		public MediaAdapter(List<MediaEntity> list) {
			this.list = list;
		}

		public void reload(List<MediaEntity> list) {
			this.list = list;
		}

		public int getCount() {
			if (list == null)
				return 0;
			else
				return list.size();
		}

		/**
		 * Positions past the end return null rather than throwing.
		 */
		public Object getItem(int position) {
			if (position < list.size()) {
				return list.get(position);
			} else {
				return null;
			}
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView labTitle;
			TextView labDurable;
			TextView labSize;
			TextView labFormat;
			TextView labAuthor;
			Button btnLove;
			ImageView imgSpeed;
		}

		public void addItem(MediaEntity media) {
			list.add(media);
		}

		public void removeItem(int index) {
			list.remove(index);
		}

		public void clear() {
			list.clear();
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		public List<MediaEntity> getAllItem() {

			return list;
		}

		/**
		 * Shared by every row's heart button; each button's tag holds its MediaEntity, so one
		 * listener serves all rows. It flips the favorite state and the button background
		 * together.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.btnLove:
					MediaEntity media = (MediaEntity) view.getTag();
					if (app.isFavorite(media.id)) {

						app.removeFavorite(media.id);
						view.setBackgroundResource(R.drawable.btn_love_0);
					} else {

						app.addFavorite(media);
						view.setBackgroundResource(R.drawable.btn_love_1);
						Utility.showToast(TabSearch.this, "收藏 " + media.title
								+ " 成功", Toast.LENGTH_SHORT);
					}
					break;
				}
			}
		};

		/**
		 * Inflates a new item_search row on each call and does not reuse convertView.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MediaEntity media = list.get(position);
			View v = null;

			if (media.speed < 0) {

				v = inflater.inflate(R.layout.item_playing, null);
			}
			v = inflater.inflate(R.layout.item_search, null);
			ViewHolder holder = new ViewHolder();
			holder.labTitle = (TextView) v.findViewById(R.id.labTitle);
			holder.labDurable = (TextView) v.findViewById(R.id.labdurable);
			holder.btnLove = (Button) v.findViewById(R.id.btnLove);
			holder.btnLove.setOnClickListener(onClickListener);
			holder.labSize = (TextView) v.findViewById(R.id.labSize);
			holder.labFormat = (TextView) v.findViewById(R.id.labFormat);
			holder.labAuthor = (TextView) v.findViewById(R.id.labAuthor);
			holder.imgSpeed = (ImageView) v.findViewById(R.id.imgSpeed);

			holder.btnLove.setTag(media);
			if (app.isFavorite(media.id)) {
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
			} else {
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);
			}
			holder.labTitle.setText(media.title);
			// The labels are null-checked because the row layout may lack some of them.
			if (holder.labDurable != null) {
				holder.labDurable.setText(StringUtils
						.secondsToString(media.duration));
			}
			if (holder.labSize != null) {
				holder.labSize.setText(StringUtils.formatFileSize(media.size));
			}
			if (holder.labFormat != null) {
				holder.labFormat.setText(media.format);
			}
			if (holder.labAuthor != null) {
				holder.labAuthor.setText(media.author);
			}
			if (holder.imgSpeed != null) {
				// speed icons are consecutive drawable resources
				int ir = media.speed + R.drawable.spd_0;
				// For example, speed 3 gives the fourth icon, while a negative speed or one above
				// 9 falls outside the range and leaves the image as the layout sets it.
				if (ir >= R.drawable.spd_0 && ir <= R.drawable.spd_9) {
					holder.imgSpeed.setImageResource(ir);
				}
			}
			return v;
		}
	}

	/**
	 * Fetches the page at a search result's address and takes a playable audio address from it
	 * before playback.
	 */
	class AsyncTaskRequestRealUrl extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {

		@Override
		protected ResponsePacket doInBackground(RequestPacket... params) {
			RequestPacket requestPacket = params[0];
			final ResponsePacket response = new ResponsePacket();

			// Built without a host because the request goes to the full address stored in the
			// entity.
			TransServer ts = new TransServer();
			final MediaEntity media = (MediaEntity) requestPacket
					.getArgument(0);
			ts.request(media.url, new ResponseHandler() {
				public void onError(Object sender, RequestPacket requestPacket,
						Exception ex) {
					System.out.println("onError");
					response.Error = new ResponseError();
					if (ex instanceof ServerException) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {

						response.Error.Message = getString(R.string.error_NetWorkErr);
						response.Error.Code = R.string.error_NetWorkErr;
					}
				}

				public void onReceive(Object sender,
						RequestPacket requestPacket, String responseHTML) {
					SogouParser parser = new SogouParser();
					// url on the same entity the list row holds is overwritten only by a real
					// address that answers, so a failed lookup can be tried again.
					String realUrl = parser.parseMP3Url(responseHTML);
					Utility.println("RealUrl:" + realUrl);
					// An address of ten characters or fewer is treated as no result, and a longer
					// one is used only if fetching its headers returns something.
					if (realUrl != null && realUrl.length() > 10) {
						Object headers = WebUtils
								.requestHeaders(realUrl);
						if (headers != null) {
							media.url = realUrl;
							response.Result = media;
						}
					}

				}

			});
			return response;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}

		@Override
		protected void onPostExecute(ResponsePacket result) {
			// With neither an error nor a result, the page gave no usable address, so a
			// playback-failed message is shown instead.
			if (result.Error != null) {
				Utility.showToast(TabSearch.this, result.Error.Message,
						Toast.LENGTH_LONG);
			} else if (result.Result != null) {
				MediaEntity media = (MediaEntity) result.Result;
				playMedia(media);
			} else {
				Utility.showToast(TabSearch.this, "播放失败，该媒体来源于搜索引擎，可能已经过时失效",
						Toast.LENGTH_LONG);
			}
			Utility.cancelWaitDialog();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// app must be set before anything that reads it; getParameters must then run before
		// initView, and initView before requestMedias, which writes to labTitle.
		app = StoryApplication.getInstance();
		this.setContentView(R.layout.tabcategory);
		LogUtil.i("tabSearch.oncreate");
		getParameters();
		initView();

		requestMedias();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)// 捕捉返回事件按钮
	{

		// The back key goes through the same path as the on-screen back button, and the event is
		// still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClick(btnBack);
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
	}

}
