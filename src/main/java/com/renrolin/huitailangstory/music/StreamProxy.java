package com.renrolin.huitailangstory.music;

import com.renrolin.huitailangstory.model.MediaEntity;
import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A local HTTP proxy for the player. A request for http://127.0.0.1:port/original-url is fetched
 * from the original url and relayed, status, headers and body, to the player. When cacheable and
 * the whole body arrived, the file is kept in the cache directory under the name
 * DefaultPlayerEngine.build looks for first, so the next play of that story is local.
 */
public class StreamProxy implements Runnable {
	private int port = 0;
	private boolean cacheable = false;
	private String cacheDirectory;
	private ServerSocket socket;
	private volatile boolean running = false;
	private volatile boolean connectionReset = false;
	private volatile MediaEntity currMedia;

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public void setCacheDirectory(String cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * True when the latest relay ended on a connection reset.
	 */
	public boolean isConnectionReset() {
		return connectionReset;
	}

	/**
	 * The media now playing, whose id names the cached file.
	 */
	public void setCurrMedia(MediaEntity media) {
		this.currMedia = media;
	}

	/**
	 * Makes the cache directory.
	 */
	public void init() {
		if (cacheable) {
			FileUtils.createDir(cacheDirectory);
		}
	}

	/**
	 * Listens on 127.0.0.1 at the port set; throws when it can't.
	 */
	public void start() throws IOException {
		socket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		running = true;
		new Thread(this, "StreamProxy").start();
	}

	public void stop() {
		running = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			LogUtil.e("StreamProxy stop: " + e.getMessage());
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				final Socket client = socket.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						relay(client);
					}
				}, "StreamProxy relay").start();
			} catch (IOException e) {
				// accept fails once stop() closed the socket
				running = false;
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("ISO-8859-1");
	}

	private void relay(Socket client) {
		connectionReset = false;
		File temp = null;
		try {
			InputStream in = client.getInputStream();
			// "GET /http://host/path HTTP/1.1": the original url follows the first '/'.
			String url = readLine(in).split(" ")[1].substring(1);
			String range = null;
			for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
				if (header.toLowerCase().startsWith("range:")) {
					range = header.substring(6).trim();
				}
			}
			LogUtil.d("StreamProxy relays " + url);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (range != null) {
				conn.setRequestProperty("Range", range);
			}
			int status = conn.getResponseCode();
			StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + conn.getResponseMessage() + "\r\n");
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				String name = header.getKey();
				// The body is relayed de-chunked and the connection closes after it.
				if (name != null && !name.equalsIgnoreCase("Transfer-Encoding") && !name.equalsIgnoreCase("Connection")) {
					for (String value : header.getValue()) {
						head.append(name).append(": ").append(value).append("\r\n");
					}
				}
			}
			head.append("Connection: close\r\n\r\n");
			OutputStream out = client.getOutputStream();
			out.write(head.toString().getBytes("ISO-8859-1"));

			InputStream body = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			// Only a whole answer is worth keeping.
			FileOutputStream cache = null;
			if (cacheable && status == 200) {
				temp = File.createTempFile("proxy", ".tmp", new File(cacheDirectory));
				cache = new FileOutputStream(temp);
			}
			long total = 0;
			byte[] buffer = new byte[8192];
			int n;
			while (body != null && (n = body.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
				if (cache != null) {
					cache.write(buffer, 0, n);
				}
				total += n;
			}
			out.flush();
			if (cache != null) {
				cache.close();
				long length = conn.getContentLengthLong();
				if (length < 0 || total == length) {
					File file = new File(cacheDirectory, cacheName(url));
					file.delete();
					if (temp.renameTo(file)) {
						temp = null;
					}
				}
			}
		} catch (SocketException e) {
			connectionReset = e.getMessage() != null && e.getMessage().toLowerCase().contains("reset");
			LogUtil.e("StreamProxy: " + e.getMessage());
		} catch (IOException e) {
			LogUtil.e("StreamProxy: " + e.getMessage());
		} finally {
			if (temp != null) {
				temp.delete();
			}
			try {
				client.close();
			} catch (IOException e) {
				LogUtil.e("StreamProxy: " + e.getMessage());
			}
		}
	}

	/**
	 * The id of the current media plus the url's extension, e.g. "42.mp3", when the url is that
	 * media's file; else the url's own file name, which build looks for second.
	 */
	private String cacheName(String url) {
		String fileName = FileUtils.getFileName(url);
		MediaEntity media = currMedia;
		if (media != null && FileUtils.getFileName(media.url).equals(fileName)) {
			return media.id + fileName.substring(fileName.lastIndexOf('.'));
		}
		return fileName;
	}
}
