/*
 * Performs blocking HTTP calls and reports outcomes through a ResponseHandler instead of return
 * values or thrown exceptions. The POST request sends a RequestPacket as form fields to
 * touch_do.asp on the configured host, strips tag-like text from the reply and passes it to the
 * handler's JSON-parsing onReceive; the GET request passes the reply through unchanged. Download
 * streams a URL in chunks to onArriveSlice and honours the handler's stop flag. Each call builds
 * and shuts down its own HTTP client, so no connection state is shared between calls.
 */
package com.renrolin.huitailangstory.control;

import com.renrolin.huitailangstory.util.LogUtil;
import com.renrolin.huitailangstory.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class TransServer {

	/**
	 * Both limits are in milliseconds (30 s); a connect or read that stalls this long ends in an
	 * IOException, which reaches onError.
	 */
	public static final int SO_TIMEOUT = 30000;
	public static final int CONNECTION_TIMEOUT = 30000;
	private String serverAddress;
	/**
	 * Used for both the form body and the response text.
	 */
	private String charset = "GBK";

	public TransServer(String serverUrl) {
		this.serverAddress = serverUrl;
	}

	/**
	 * Without an address, only Download and the GET request have a usable target, since both take
	 * a full URL.
	 */
	public TransServer() {
	}

	public void request(RequestPacket request, ResponseHandler handler) {
		String urlStr = "http://" + this.serverAddress + "/touch_do.asp";
		HttpPost httppost = new HttpPost(urlStr);

		// 创建参数队列
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("ClientOS", request.clientOS));
		formParams.add(new BasicNameValuePair("Action", request.action));
		// ArgLen tells the server how many ArgN fields follow; it is the argument list's size at
		// the moment of the call.
		formParams.add(new BasicNameValuePair("ArgLen", String
				.valueOf(request.arguments.size())));
		LogUtil.d("Request("+Thread.currentThread().getId()+"):urlString=" + urlStr + "?Action="+request.action
				+ "&ClientOS=" + request.clientOS + "&ArgLen=" +String
				.valueOf(request.arguments.size()));

		// Arguments become Arg1, Arg2, ... in list order through toString(), so a packet with
		// arguments [5, "x"] sends Arg1=5 and Arg2=x.
		for (int i = 0; i < request.arguments.size(); i++) {
			formParams.add(new BasicNameValuePair("Arg" + (i + 1), request
					.getArgument(i).toString()));
			LogUtil.d(request.action+":&Arg" + (i + 1) + "=" + request.getArgument(i).toString());
		}
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
		// A fresh client per call carries the timeouts and is shut down in finally, so nothing is
		// reused between requests.
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
			// The form body is encoded in the same charset that is used to decode the reply.
			httppost.setEntity(new UrlEncodedFormEntity(formParams, charset));
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {

				String strResult = EntityUtils.toString(response.getEntity(),
						charset);
				// Removes a tag-like run and its surrounding whitespace within each line before
				// JSON parsing; . does not match newlines and is greedy, so "ok <br> done" becomes
				// "okdone", and a line with two tags also loses everything between its first < and
				// its last >.
				strResult = strResult.replaceAll("\\s*<.*>\\s*", "");	
				LogUtil.i("Response("+Thread.currentThread().getId()+"):" + strResult);
				// Passing a String selects the JSON-parsing overload of onReceive, so the
				// handler's Object overload receives the parsed tree.
				handler.onReceive(this, request, strResult);			
			} else {
				handler.onError(this, request, new ServerException("Server error code:"
						+ response.getStatusLine().getStatusCode()));
			}
		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
			handler.onError(this, request, e);
		} catch (ClientProtocolException e) {
			Utility.printStackTrace(e);
			handler.onError(this, request, e);
		} catch (IOException e) {
			Utility.printStackTrace(e);
			handler.onError(this, request, e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Streams urlStr on the calling thread through one reused 8 KB buffer, so a handler must copy
	 * or write the first size bytes before returning; the request argument passed to the handler
	 * is always null here.
	 */
	public void Download(String urlStr, ResponseHandler handler) {
		InputStream in = null;
		try {
			URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(SO_TIMEOUT);
			connection.connect();
			in = connection.getInputStream();

			// 获取文件大小
			int nContentLen = connection.getContentLength();
			// sliceCount is 1-based: the first delivered chunk has index 1, and currentLen is the
			// running byte total including that chunk.
			int currentLen = 0, sliceCount = 0;
			byte[] buffer = new byte[8192];
			int readSize = 0;

			while ((readSize = in.read(buffer)) >= 0) {
				// The flag is checked after a read but before delivery, so the chunk just read is
				// discarded; the return still passes through finally, which closes the stream
				// again and ignores any IOException.
				if (handler.callStop) {
					in.close();
					handler.onStop(this, null);
					return;
				}
				// read can return 0, which is neither end of stream nor data, so such a pass only
				// loops again.
				if (readSize != 0) {
					currentLen += readSize;
					sliceCount++;
					handler.onArriveSlice(this, nContentLen, sliceCount,
							currentLen, buffer, readSize);
				}
			}
			// getContentLength() is -1 when the length is unknown, so then this always holds; the
			// int is boxed and reaches the Object overload of onReceive, not the JSON one. A stream
			// that ends short of the length is an error.
			if (currentLen >= nContentLen) {
				handler.onReceive(this, null, nContentLen);
			} else {
				handler.onError(this, null, new IOException("Download ended at " + currentLen + " of " + nContentLen));
			}
			
		} catch (MalformedURLException e) {
			handler.onError(this, null, e);
		} catch (IOException e) {
			handler.onError(this, null, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * GET variant for a full URL: the body is decoded in the same charset but its tags are not
	 * stripped, and the handler gets a null request.
	 */
	public void request(String urlStr, ResponseHandler handler) {
		HttpGet request = new HttpGet(urlStr);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		try {
			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(response.getEntity(),
						charset);
				handler.onReceive(this, null, strResult);
			} else {
				handler.onError(
						this,
						null,
						new ServerException("Server error code:"
								+ response.getStatusLine().getStatusCode()));
			}
		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
			handler.onError(this, null, e);
		} catch (ClientProtocolException e) {
			Utility.printStackTrace(e);
			handler.onError(this, null, e);
		} catch (IOException e) {
			Utility.printStackTrace(e);
			handler.onError(this, null, e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
