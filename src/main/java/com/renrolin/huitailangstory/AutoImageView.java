/*
 * An ImageView that loads a remote image by one of two paths. autoDownload turns the url given to
 * setUrl into a file under PIC_CACHE_DIR, shows any cached copy, and otherwise starts an
 * AsyncTaskRequest that downloads into that file. setImageURL skips the cache: it fetches and
 * decodes on a plain thread and hands the result to the handler. All instances share the static
 * requestHistorys.
 */
package com.renrolin.huitailangstory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.LogUtil;
import com.renrolin.huitailangstory.util.Utility;
import com.renrolin.huitailangstory.util.WebUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AutoImageView extends ImageView {
	/**
	 * Used as a set of cache file paths, with every value null. It is shared by all views, and
	 * each access locks on the map itself, because addHistory runs on task worker threads.
	 */
	public static Map<String, Object> requestHistorys = new HashMap<String, Object>();
	private AsyncTaskRequest task = null;
	private OnImageDownloadedListener onImageDownloadedListener;
	private String url;

	class AsyncTaskRequest extends AsyncTask<String, Void, String[]> {

		@Override
		protected String[] doInBackground(String... params) {
			// params holds the url and then the cache path, in the order autoDownload builds them.
			// The path is recorded before any network work, so a later autoDownload that finds the
			// file cached starts no further task for it. Only a successful fresh download returns
			// the pair; the other paths return null, which onPostExecute ignores.
			String url = params[0], file = params[1];
			LogUtil.i("AutoImageView begin doInBackground  url:" + url + ",");
			addHistory(file);
			if (FileUtils.isFileExist(file)) {
				LogUtil.i("AutoImageView   doInBackground  file     exist,");
				long filesize = WebUtils.requestContentLength(url);
				int retval;
				if (filesize < 0)
					retval = -1;
				else if (filesize == 0)
					retval = 0;
				else
					retval = 1;

			} else {
				LogUtil.i("AutoImageView   doInBackground  file  not  exist,");
				LogUtil.i("AutoImageView begin download image:" + url + "," + file);
				if (WebUtils.Download(url, file))
					return new String[] { url, file };
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskLogin Canceled");
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (result != null) {
				boolean newone;
				String url, file;
				url = result[0];
				file = result[1];
				Utility.println("AutoImageView finish download image:" + url + ", save as " + file);
				// The view may have been given a new url while the download ran. The image is
				// shown only if the url still matches, but the listener is told either way, with
				// newone false for a stale result.
				newone = url.equals(getUrl());
				if (newone) {
					setImageSrc(file);
				}
				if (onImageDownloadedListener != null) {
					onImageDownloadedListener.OnImageDownloaded(url, file, newone);
				}

			}

		}

	}

	public static final int GET_DATA_SUCCESS = 1;
	public static final int NETWORK_ERROR = 2;
	public static final int SERVER_ERROR = 3;
	/**
	 * Built with the no-argument constructor, so it handles messages on the thread that constructs
	 * the view. It takes the Bitmap from obj on success and shows a toast for either error code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA_SUCCESS:
				Bitmap bm = (Bitmap) msg.obj;
				AutoImageView.this.setImageBitmap(bm);
				break;

			case NETWORK_ERROR:
				Toast.makeText(getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
				break;

			case SERVER_ERROR:
				Toast.makeText(getContext(), "服务器发生错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public AutoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageURL(final String path) {

		// A 200 response is decoded straight into a Bitmap, and any other status posts
		// SERVER_ERROR. An IOException posts NETWORK_ERROR. Only the connect wait is capped, at 10
		// 000 ms.
		new Thread() {

			public void run() {
				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(10 * 1000);
					int code = conn.getResponseCode();
					if (code == 200) {
						InputStream is = conn.getInputStream();// 已经获得了服务器图片的输入流
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						Message msg = Message.obtain();
						msg.obj = bitmap;// 将图片数据赋值给msg
						msg.what = GET_DATA_SUCCESS;
						handler.sendMessage(msg);
						is.close();
					} else {
						// 服务器发生错误
						handler.sendEmptyMessage(SERVER_ERROR);
					}
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(NETWORK_ERROR);
				}
			}

		}.start();
	}

	private void addHistory(String keyfilename) {
		synchronized (requestHistorys) {
			if (!requestHistorys.containsKey(keyfilename)) {
				requestHistorys.put(keyfilename, null);
			}
		}
	}

	public void autoDownload() {
		String file;

		if (url == null) {
			return;
		} else {
			if (!FileUtils.isFileExist(Utility.PIC_CACHE_DIR)) {
				FileUtils.createDir(Utility.PIC_CACHE_DIR);
			}
			// For a cached file the image is shown at once. If the path is also in
			// requestHistorys, the method stops; otherwise a task still starts, finds the file
			// present and returns null without downloading.
			file = Utility.PIC_CACHE_DIR + FileUtils.getFileName(url);
			if (FileUtils.isFileExist(file)) {
				setImageSrc(file);
				synchronized (requestHistorys) {
					if (requestHistorys.containsKey(file)) {
						return;
					}
				}
			}

			task = new AsyncTaskRequest();
			task.execute(new String[] { url, file });
		}
	}

	public OnImageDownloadedListener getOnImageDownloadedListener() {
		return onImageDownloadedListener;
	}

	public String getUrl() {
		return url;
	}

	public void setImageSrc(String fileName) {
		setImageDrawable(BitmapDrawable.createFromPath(fileName));
	}

	public void setOnImageDownloadedListener(OnImageDownloadedListener listener) {
		this.onImageDownloadedListener = listener;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
