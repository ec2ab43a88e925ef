/*
 * A started service that keeps a queue of file downloads and reports to Handlers registered
 * through addListener. onStart turns intents into calls to add, stop or cancel entries, and
 * addDownload either runs the new entry through download() or queues it behind current. download()
 * starts an AsyncTaskDownload, which streams the url through TransServer into saveAs plus .dwl and
 * renames that file to saveAs on success. Its onPostExecute then calls downloadNext, which polls
 * the queue.
 */
package com.renrolin.huitailangstory;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.renrolin.huitailangstory.control.RequestPacket;
import com.renrolin.huitailangstory.control.ResponseHandler;
import com.renrolin.huitailangstory.control.ServerException;
import com.renrolin.huitailangstory.control.TransServer;
import com.renrolin.huitailangstory.model.Download;
import com.renrolin.huitailangstory.model.ResponseError;
import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs at most one download at a time; the rest wait in the queue. Intent extras are Url, SaveAs
 * and Title. A download is STATUS_DOWNLOADING while it runs, then STATUS_COMPLETED, or
 * STATUS_CANCELED when stopped, cancelled or failed.
 * Listeners get the event code in arg1, not what.
 */
public class DownloadService extends Service {
	public static final String ACTION_ADD = "add";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_CANCEL_ALL ="cancelall";
	
	private Queue<Download> queue = new LinkedList<Download>();
	private Download current = null;
	/**
	 * Every added download, keyed by url, kept after completion or failure until removeDownload or
	 * onDestroy. This same map object is sent as obj in queue-changed and next events, so
	 * receivers read its live contents.
	 */
	private Map<String, Download> downloadHistorys = new HashMap<String, Download>();
	AsyncTaskDownload asyncTask = null;
	/**
	 * Static and keyed by hashCode, so two handlers with equal hashes replace each other. Concurrent,
	 * because the download's worker thread walks it while screens add and remove listeners.
	 */
	private static Map<Integer, Handler> listeners = new ConcurrentHashMap<Integer, Handler>();
	/**
	 * Event codes carried in arg1. For start, cancel, status, success and failure events, obj is
	 * the Download. For queue-changed and next events, obj is the downloadHistorys map.
	 */
	public static final int ON_START = 1;
	public static final int ON_STOP = 2;
	public static final int ON_QUEUE_CHANGED = 3;
	public static final int ON_DONWLOAD_STATUS_CHANGED = 4;
	public static final int ON_DONWLOAD_SUCCESSED = 5;
	public static final int ON_DONWLOAD_FAILED = 6;
	public static final int ON_DONWLOAD_NEXT = 7;
	public static final int ON_DONWLOAD_CANCELED = 8;
	
	@Override
	public void onCreate() {
		queue.clear();
	}

	/**
	 * A null intent or action is ignored. Cancel stops and advances past a running url, or drops a
	 * waiting one from the queue. Cancel-all stops without advancing, so nothing is polled from a
	 * queue that is about to be emptied.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		String action;
		if(intent == null) {
			return;
		}
		action = intent.getAction();
		if(action == null){
			return;
		}
		if (action.equals(ACTION_ADD)) {
			Download download = new Download();
			download.url = intent.getStringExtra("Url");
			download.saveAs = intent.getStringExtra("SaveAs");
			download.title = intent.getStringExtra("Title");
			addDownload(download);
		} else if(action.equals(ACTION_CANCEL)) {
			String url = intent.getStringExtra("Url");
			if(current!= null && current.url.equals(url)) {
				stopDownload(url, true);
			}else {
				removeDownload(url);
			}
		} else if(action.equals(ACTION_STOP)) {
			String url = intent.getStringExtra("Url");
			stopDownload(url, true);
		}else if(action.equals(ACTION_CANCEL_ALL)) {
			if(current != null && current.status == Download.STATUS_DOWNLOADING) {
				stopDownload(current.url, false);
			}
			// Waiting entries are marked cancelled before the queue is emptied, so anyone holding those
			// objects sees them as cancelled.
			for(Download download : queue) {
				download.status = Download.STATUS_CANCELED;
			}
			clear();
		}
	}

	public Download find(String url) {
		for (Download download : queue) {
			if (download.url != null && download.url.equals(url)) {
				return download;
			}
		}
		return null;
	}
	
	public static Download find(Queue<Download> queue, String url) {
		for (Download download : queue) {
			if (download.url != null && download.url.equals(url)) {
				return download;
			}
		}
		return null;
	}
	/**
	 * Looks only at waiting entries. A url equal to the running one is not matched here, so
	 * addDownload queues it behind that download.
	 */
	public boolean exist(String url) {
		for (Download download : queue) {
			if (download.url != null && download.url.equals(url)) {
				return true;
			}
		}
		return false;
	}

	public boolean addDownload(Download download) {
		if (exist(download.url)) {
			return false;
		}
		downloadHistorys.put(download.url, download);
		Utility.println("addDownload:"+download.title+download.url);
		for (Handler lis : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_QUEUE_CHANGED;
			msg.obj = downloadHistorys;
			lis.sendMessage(msg);
		}
		// Runs at once whenever nothing is marked downloading, which includes a current left
		// cancelled by a stop or failure. In that case true is returned even if download()
		// declines because storage is not writable.
		if (current == null  || current.status != Download.STATUS_DOWNLOADING ) {
			current = download;
			download(current);
			return true;
		} else {
			return queue.add(download);
		}
	}

	public boolean removeDownload(String url) {
		// The history entry is removed in every case. Only a waiting entry can be found, cancelled
		// and dequeued; the running one has to go through stopDownload.
		downloadHistorys.remove(url);
		Download download = find(url);
		if (download == null) {
			return false;
		}else { 
			download.status = Download.STATUS_CANCELED;
			if(queue.remove(download)) {
				for (Handler lis : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_QUEUE_CHANGED;
					msg.obj = downloadHistorys;
					lis.sendMessage(msg);
				}
				return true;
			}else {
				return false;
			}	
		} 
	}

	public boolean startDownload(String url) {
		// The stopped download is not put back in the queue.
		if(current!= null) {
			stopDownload(current.url, false);
		}
		if(find(url) == null) {
			return false;
		}
		// Runs url's download once it is confirmed queued. The current download is stopped first
		// without advancing.
		current = find(url);
		queue.remove(current);
		if (current == null){
			return false;
		}
		download(current);
		return true;
	}
	private void download(Download download){
		// Storage that is not writable only produces a toast. Status stays as it was, and
		// listeners get no start event.
		if(!FileUtils.isSDWriteable()) {
			Utility.showToast(this, R.string.error_SDCardInvalid, Toast.LENGTH_SHORT);
			return;
		}
		if (asyncTask != null && asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			asyncTask.cancel(true);
		}
		asyncTask = new AsyncTaskDownload(download);
		// Marked running as its task starts, so a quick second add waits in the queue.
		download.status = Download.STATUS_DOWNLOADING;
		asyncTask.execute(new String[] { download.url, download.saveAs});
		for (Handler lis : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_START;
			msg.obj = download;
			lis.sendMessage(msg);
		}

	}
	public boolean stopDownload(String url, boolean downloadNext) {
		if(current == null || !current.url.equals(url)) {
			return false;
		}
		// Marked cancelled and reported as such even when its task is not running.
		current.status = Download.STATUS_CANCELED;
		for (Handler lis : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_DONWLOAD_CANCELED;
			msg.obj = current;
			lis.sendMessage(msg);
		}
		// True only when the running task belongs to current and was cancelled, and only then does
		// the queue advance. A cancelled AsyncTask skips onPostExecute, so this call is what moves
		// the queue on after a stop.
		if (asyncTask != null 
				&& asyncTask.getDownload() == current
				&& asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			asyncTask.cancel(true);
			if(downloadNext) {
				downloadNext();
			}
			return true;
		}
		return false;
	}

	public boolean downloadNext() {
		for (Handler lis : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_DONWLOAD_NEXT;
			msg.obj = downloadHistorys;
			lis.sendMessage(msg);
		}
		// current becomes null when the queue is empty, which lets the next addDownload start at
		// once.
		current = queue.poll();
		if (current != null) {
			download(current);
			return true;
		}
		return false;
	}
	public void clear() {
		queue.clear();
		for(Handler lis : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_QUEUE_CHANGED;
			msg.obj = downloadHistorys;
			lis.sendMessage(msg);
		}
	}
	
	@Override
	public void onDestroy() {
		clear();
		// listeners is static, so this drops the handlers registered by every screen.
		listeners.clear();
		downloadHistorys.clear();
		if (asyncTask != null && asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			asyncTask.cancel(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class AsyncTaskDownload extends AsyncTask<String, Void, ResponseError> {
		/**
		 * Set by the IOException catch in doInBackground or by the listener's onError. A null
		 * value after the run means success.
		 */
		private ResponseError error = null;
		private Download download = null;
		private FileOutputStream fileStream = null;

		public AsyncTaskDownload(Download download) {
			this.download = download;
		}

		public Download getDownload() {
			return this.download;
		}

		@Override
		protected ResponseError doInBackground(String... params) {
			String url = params[0], saveas = params[1];
			// Data goes to a temporary name, so the final path is written only by the rename in
			// onPostExecute.
			saveas += ".dwl";
			try {
				fileStream = new FileOutputStream(new File(saveas));
				new TransServer().Download(url, listener);
				fileStream.close();
			} catch (IOException e) {
				error = new ResponseError();
				error.Message = e.getMessage();
				e.printStackTrace();
			}
			return error;
		}

		@Override
		protected void onPostExecute(ResponseError result) {
			if (result != null) {
				Utility.showToast(DownloadService.this, result.Message, Toast.LENGTH_LONG);
				this.download.status = Download.STATUS_CANCELED;
				for (Handler lis : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_DONWLOAD_FAILED;
					msg.obj = download;
					lis.sendMessage(msg);
				}
			} else {			
				// Any existing file at saveAs is deleted before the .dwl file is renamed onto it.
				// Success and failure both end by advancing the queue.
				File file = new File(download.saveAs);
				if(file.exists()) {
					file.delete();
				}
				(new File(this.download.saveAs+".dwl")).renameTo(file);
				this.download.status = Download.STATUS_COMPLETED;
				for (Handler lis : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_DONWLOAD_SUCCESSED;
					msg.obj = download;
					lis.sendMessage(msg);
				}
			} 		
			downloadNext();
		}

		/**
		 * Closes the partial stream and sends a status event. stopDownload has already sent the
		 * cancel event, and the .dwl file stays on disk.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			listener.Stop();
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			for (Handler lis : listeners.values()) {
				Message msg = Message.obtain();
				msg.arg1 = ON_DONWLOAD_STATUS_CHANGED;
				msg.obj = download;
				lis.sendMessage(msg);
			}
		}

		ResponseHandler listener = new ResponseHandler() {
			// Called for each received slice with running totals. It copies the totals onto the
			// download, appends length bytes to the .dwl stream and sends a status event for that
			// slice.
			@Override
			public void onArriveSlice(Object tag, int totalBytes, int position, int downloadBytes,
					byte[] buffer, int length) throws IOException {
				download.totalBytes = totalBytes;
				download.downloadBytes = downloadBytes;
				fileStream.write(buffer, 0, length);
				for (Handler lis : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_DONWLOAD_STATUS_CHANGED;
					msg.obj = download;
					lis.sendMessage(msg);
				}
			}

			@Override
			public void onError(Object tag, RequestPacket packet, Exception exception) {
				error = new ResponseError();
				// The class is compared exactly, so a subclass of ServerException is reported as a
				// network error.
				if (exception.getClass().equals(ServerException.class)) {
					error.Code = R.string.error_ServerErr;
					error.Message = getString(R.string.error_ServerErr);
				} else {
					error.Code = R.string.error_NetWorkErr;
					error.Message = getString(R.string.error_NetWorkErr);
				}
			}
		};
	}
	
	/**
	 * Static, so a handler can register before the service starts, and it keeps receiving events
	 * until removed or until onDestroy clears the map.
	 */
	public static void addListener(Handler handler) {
		listeners.put(Integer.valueOf(handler.hashCode()), handler);
	}

	public static void removeListener(Handler handler) {
		listeners.remove(Integer.valueOf(handler.hashCode()));
	}

}
