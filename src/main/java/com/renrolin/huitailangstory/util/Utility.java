/*
 * Static helpers for an Android app: reading and writing default shared preferences under fixed
 * keys, showing dialogs and toasts, turning telephony and build details into strings or a hashed
 * id, checking network and storage, and downloading then opening an update package. Two pieces of
 * shared static state link the methods: progressDialog, set by each showWaitDialog and dismissed
 * by cancelWaitDialog, and one reused toast. installUpdate ties these together by showing a
 * cancelable wait dialog bound to its background task, whose completion dismisses it through
 * cancelWaitDialog. An updateing flag stops a second update download from starting while one is
 * pending.
 */
package com.renrolin.huitailangstory.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.renrolin.huitailangstory.DownloadService;
import com.renrolin.huitailangstory.PlayerService;
import com.renrolin.huitailangstory.R;
import com.renrolin.huitailangstory.control.RequestPacket;
import com.renrolin.huitailangstory.control.ResponsePacket;
import com.renrolin.huitailangstory.model.ResponseError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {
	public final static int RESULT_EXIT = -99;
	public final static int Notification_RunatBackgroud = 1;
	/**
	 * Evaluated once when the class loads, so a later change in the external storage location is
	 * not picked up.
	 */
	public static final String APP_DIR = Environment
			.getExternalStorageDirectory() + "/babystory/";
	public static final String PIC_CACHE_DIR = APP_DIR + "/pic/";
	public static boolean debug = true;
	/**
	 * One Toast shared by every showToast call, so a new message replaces the visible text instead
	 * of queueing another toast.
	 */
	private static Toast toast = null;
	/**
	 * Holds only the most recent wait dialog; each showWaitDialog overwrites it and
	 * cancelWaitDialog dismisses whatever it points to.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * Set while an update download is in flight and cleared in either onPostExecute or onCancelled
	 * of that task.
	 */
	private static boolean updateing = false;

	/**
	 * Clears every notification posted by this app, then asks the activity manager to restart this
	 * package by name.
	 */
	public static void cancelAllNotificationMessage(Context context) {
		final NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		final ActivityManager myManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		myManager.restartPackage(context.getPackageName());
	}

	/**
	 * Cancels only the notification posted with this id, unlike cancelAllNotificationMessage.
	 */
	public static void cancelNotification(Context context, int id) {
		final NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	/**
	 * dismiss can throw IllegalArgumentException when the dialog's window is no longer attached,
	 * for example after its activity has gone, and that case is absorbed; a null reference, before
	 * any wait dialog was shown, is a no-op.
	 */
	public static void cancelWaitDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			Utility.printStackTrace(e);
		}
	}

	/**
	 * Choosing OK in the quit prompt stops the player and download services through exitClient;
	 * the cancel button only closes the dialog.
	 */
	public static void confirmQuit(final Activity activity) {
		Utility.showMessageDialog(activity,
				activity.getString(R.string.alert_quit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utility.exitClient(activity);
					}
				});
	}

	/**
	 * 对字符串编码：字母和数字保持不变，其余小于256的字符编码为%xx，
	 * 其他字符编码为%uxxxx
	 * 
	 * @param s
	 *            要进行编码的串
	 */
	public static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		// Capacity is reserved for the worst case of six output chars per input char, the length
		// of %uXXXX.
		sb.ensureCapacity(s.length() * 6);
		// Digits and cased letters pass through, including non-ASCII ones such as é; other chars
		// under 256 become % plus two hex digits (space gives "%20", newline "%0a"), and the rest
		// become %u plus four hex digits, e.g. 0x4e2d gives "%u4e2d" and 0x0800 gives "%u0800".
		for (int i = 0; i < s.length(); i++) {
			char j = s.charAt(i);
			if (Character.isDigit(j) || Character.isLowerCase(j)
					|| Character.isUpperCase(j))
				sb.append(j);
			else if (j < 256) {
				sb.append("%");
				if (j < 16)
					sb.append("0");
				sb.append(Integer.toString(j, 16));
			} else {
				sb.append("%u");
				if (j < 0x1000)
					sb.append("0");
				sb.append(Integer.toString(j, 16));
			}
		}
		return sb.toString();
	}

	/**
	 * Only stops the two background services; activities are not finished here.
	 */
	public static void exitClient(Context context) {
		context.stopService(new Intent(context, PlayerService.class));
		context.stopService(new Intent(context, DownloadService.class));
	}

	/**
	 * The preference getters read the default shared preferences under fixed keys that match the
	 * setters below; an absent ADList key yields an empty string.
	 */
	public static String getADList(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString("ADList", "");
	}

	public static String getAboutAus(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString("AboutUS", "");
	}

	public static boolean getAutoPlay(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean("AutoPlay", false);
	}

	/**
	 * Reads an application meta-data entry; a missing key gives the text "null" through
	 * String.valueOf, while a failed package lookup returns null itself.
	 */
	public static String getChannelName(Context context) {
		String channelID = null;
		try {
			ApplicationInfo appi = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			channelID = String
					.valueOf(appi.metaData.get("UMENG_CHANNEL"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channelID;
	}

	/**
	 * Concatenates the telephony device id, a pseudo id built from build fields, the secure
	 * Android id and the Wi-Fi MAC, then MD5-hashes the text into 32 upper-case hex characters;
	 * any part that is null enters the text as "null".
	 */
	public static String getCombinedDeviceId(Context ctx) {
		final TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String deviceid = tm.getDeviceId();
		// "35" is followed by thirteen digits, each the length of a build string modulo 10; e.g. a
		// BOARD of "msm8960" (7 chars) contributes 7.
		final String pseudoid = "35" + Build.BOARD.length() % 10
				+ Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
				+ Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10
				+ Build.HOST.length() % 10 + Build.ID.length() % 10
				+ Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
				+ Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10
				+ Build.TYPE.length() % 10 + Build.USER.length() % 10;
		final String androidid = android.provider.Settings.Secure.getString(
				ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		final WifiManager wm = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		final String wifimac = wm.getConnectionInfo().getMacAddress();
		String combinedDeviceId = deviceid + pseudoid + androidid + wifimac;
		String encodeString = "";
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(combinedDeviceId.getBytes(), 0,
					combinedDeviceId.length());
			byte[] destBytes = digester.digest();
			StringBuilder result = new StringBuilder(new String());
			for (int i = 0; i < destBytes.length; i++) {
				// Masking with 0xff turns the signed byte into 0 to 255, and values up to 15 get a
				// leading zero so every byte gives two hex digits, e.g. 0x0a becomes "0a".
				int number = destBytes[i] & 0xff;
				// 小于16的字节前补一个"0"
				if (number <= 15) {
					result.append("0");
				}
				result.append(Integer.toHexString(number));
			}
			encodeString = result.toString().toUpperCase(); 
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// When no MD5 provider is available the result stays the empty string.
		return encodeString;
	}

	public static boolean getEnableOffLine(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean("EnableOffLine", false);
	}

	/**
	 * Builds a brace-wrapped list of quoted values without keys, in fixed order: model, SDK,
	 * release, brand, the given width and height, device id, line number, network operator, SIM
	 * serial, SIM state and subscriber id, so readers must go by position.
	 */
	public static String getHandSetInfo(Context context, int screenWidth,
			int screenHeight) {
		String strHandset = "{";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		strHandset += "\"" + android.os.Build.MODEL + "\",";
		strHandset += "\"" + android.os.Build.VERSION.SDK + "\",";
		strHandset += "\"" + android.os.Build.VERSION.RELEASE + "\",";
		strHandset += "\"" + android.os.Build.BRAND + "\",";
		strHandset += "\"" + screenWidth + "\",";
		strHandset += "\"" + screenHeight + "\",";
		strHandset += "\"" + tm.getDeviceId() + "\",";
		strHandset += "\"" + tm.getLine1Number() + "\",";
		strHandset += "\"" + tm.getNetworkOperator() + "\",";
		strHandset += "\"" + tm.getSimSerialNumber() + "\",";
		strHandset += "\"" + tm.getSimState() + "\",";
		strHandset += "\"" + tm.getSubscriberId() + "\"";
		strHandset += "}";
		return strHandset;
	}

	/**
	 * Defaults to 1000 when no value has been stored.
	 */
	public static int getIgnoreUpdate(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getInt("IgnoreUpdate", 1000);
	}

	public static boolean getLoopPlayMode(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean("LoopPlayMode", false);
	}

	public static String getMenuList(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString("MenuList", "");
	}

	public static boolean getRandPlayMode(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean("RandPlayMode", false);
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED, the state for a mounted, writable
	 * volume.
	 */
	public static boolean getSDCanWrite() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment
						.getExternalStorageState());
	}

	/**
	 * Same meta-data lookup as getChannelName but for Setting_Value, returning "" instead of null
	 * when the package lookup fails.
	 */
	public static String getSettingValue(Context context) {
		String channelID = "";
		try {
			ApplicationInfo appi = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			channelID = String.valueOf(appi.metaData.get("Setting_Value"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channelID;
	}

	public static String getShowNewsIco(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString("ShowNewsIco", "");
	}

	/**
	 * Defaults to 15 minutes when unset.
	 */
	public static int getSleepMinute(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getInt("SleepMinute", 15);
	}

	public static String getSmsText(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString("SmsText", "");
	}

	/**
	 * Unlike getHandSetInfo, each value here is labelled with a key, and every value, numeric ones
	 * such as NetworkType included, is wrapped in quotes.
	 */
	public static String getTermnalInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String strTerm = "{";
		strTerm += "\"CellLocation\":\"" + tm.getCellLocation() + "\"";
		strTerm += ",\"SoftwareVersion\":\"" + tm.getDeviceSoftwareVersion()
				+ "\"";
		strTerm += ",\"Line1Number\":\"" + tm.getLine1Number() + "\"";
		strTerm += ",\"NetworkCountryIso\":\"" + tm.getNetworkCountryIso()
				+ "\"";
		strTerm += ",\"NetworkOperator\":\"" + tm.getNetworkOperator() + "\"";
		strTerm += ",\"NetworkOperatorName\":\""
				+ tm.getNetworkOperatorName() + "\"";
		strTerm += ",\"NetworkType\":\"" + tm.getNetworkType() + "\"";
		strTerm += ",\"PhoneType\":\"" + tm.getPhoneType() + "\"";
		strTerm += ",\"SimCountryIso\":\"" + tm.getSimCountryIso() + "\"";
		strTerm += ",\"SimOperator\":\"" + tm.getSimOperator() + "\"";
		strTerm += ",\"SimOperatorName\":\"" + tm.getSimOperatorName() + "\"";
		strTerm += ",\"SimSerialNumber\":\"" + tm.getSimSerialNumber() + "\"";
		strTerm += ",\"SimState\":\"" + tm.getSimState() + "\"";
		strTerm += ",\"SubscriberId\":\"" + tm.getSubscriberId() + "\"";
		strTerm += "}";
		return strTerm;
	}

	/**
	 * Stored as text, so callers compare against the string "false" rather than a boolean; the
	 * default is "false".
	 */
	public static String getUpdated(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString("Updated", "false");
	}

	/**
	 * Defaults to true, unlike the other boolean settings here, which default to false.
	 */
	public static boolean getWakeLock(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean("WakeLock", true);
	}

	/**
	 * Downloads the file at url on a background thread, writes it to BabyStory2.apk at the root of
	 * external storage, then starts an ACTION_VIEW activity on it; a wait dialog bound to the task
	 * is shown meanwhile, and cancelling that dialog cancels the download.
	 */
	public static void installUpdate(final Activity activity, final String url,
			final boolean exitOnFail) {
		// A call while a download is pending only shows a toast and returns, so the pending
		// download is not duplicated.
		if (updateing) {
			Utility.showToast(activity, R.string.Setting_version_updateing,
					Toast.LENGTH_LONG);
			return;
		}
		updateing = true;
		Utility.println(url);
		AsyncTask<RequestPacket, Integer, ResponsePacket> requestTask = new AsyncTask<RequestPacket, Integer, ResponsePacket>() {
			@Override
			protected ResponsePacket doInBackground(RequestPacket... params) {
				ResponsePacket pkt = new ResponsePacket();
				// The request packet passed to execute is not read; the url captured from the
				// enclosing call drives the download, and a null buffer is reported as a network
				// error.
				byte[] buf = WebUtils.Download(url);
				if (buf == null) {
					pkt.Error = new ResponseError();
					pkt.Error.Code = R.string.error_NetWorkErr;
					pkt.Error.Message = activity
							.getString(R.string.error_NetWorkErr);
				} else {
					try {
						String downloadPath = Environment
								.getExternalStorageDirectory()
								+ "/BabyStory2.apk";
						File file = new File(downloadPath);
						// FileOutputStream truncates an existing file, so an earlier download at
						// the same path is overwritten.
						if (!file.exists())
							file.createNewFile();
						FileOutputStream fo = new FileOutputStream(file);
						// The finally closes the stream even when write throws, and the
						// IOException then reaches the catch below as an update failure.
						try {
							fo.write(buf);
						} finally {
							fo.close();
						}
						// Result carries the file path to onPostExecute on the UI thread.
						pkt.Result = downloadPath;
					} catch (IOException e) {
						Utility.printStackTrace(e);
						pkt.Error = new ResponseError();
						pkt.Error.Code = R.string.Setting_version_update_fail;
						pkt.Error.Message = activity
								.getString(R.string.Setting_version_update_fail);
					}
				}
				return pkt;
			}

			// Runs instead of onPostExecute after a cancel, so the flag must be cleared here too
			// or every later update attempt would be refused.
			@Override
			protected void onCancelled() {
				super.onCancelled();
				updateing = false;
				Utility.println("AsyncTaskRequest Canceled");
			}

			// Runs on the UI thread with the packet from doInBackground; an error shows its
			// message as a toast, otherwise the saved file is opened with the MIME type looked up
			// from its extension.
			@Override
			protected void onPostExecute(ResponsePacket pkt) {
				updateing = false;
				if (pkt.Error != null) {
					Utility.showToast(activity, pkt.Error.Message,
							Toast.LENGTH_LONG);
				} else {
					if (pkt.Result == null) {
						Utility.showToast(activity,
								R.string.Setting_version_update_fail,
								Toast.LENGTH_LONG);
						if (exitOnFail) {
							Utility.exitClient(activity);
						}
					}
					File file = new File((String) pkt.Result);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(file),
							MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							MimeTypeMap.getFileExtensionFromUrl(file.getPath())));
					activity.startActivity(intent);
				}
				// Dismisses the wait dialog shown below once the task completes.
				Utility.cancelWaitDialog();
			}
		};
		// The dialog is stored in progressDialog before execute, so the task's completion finds it
		// to dismiss.
		Utility.showWaitDialog(activity,
				R.string.Setting_version_updateing_wait, requestTask);
		RequestPacket pkt = new RequestPacket();
		pkt.action = "Upload";
		requestTask.execute(pkt);
	}

	/**
	 * True exactly when an active network exists and is both connected and available; roaming is
	 * ORed onto a value already true, so it does not change the result.
	 */
	public static boolean onNetwork(Context context) {
		boolean netState = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info != null && info.isConnected() && info.isAvailable()) {
			netState |= true;
			boolean isRoaming = info.isRoaming();
			netState |= isRoaming;
		}
		return netState;
	}

	public static void println(String text) {
		Log.d("log", text);
	}

	/**
	 * Each setter writes one key with commit, which saves synchronously before returning; its
	 * boolean result is not checked.
	 */
	public static void
			setADList(Context context, String ADList) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("ADList", ADList);
		editor.commit();
	}

	/**
	 * Uses the key AboutUS, the same one getAboutAus reads.
	 */
	public static void setAboutAus(Context context, String AboutAus) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("AboutUS", AboutAus);
		editor.commit();
	}

	public static void setAutoPlay(Context context, boolean autoPlay) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("AutoPlay", autoPlay);
		editor.commit();
	}

	public static void setEnableOffLine(Context context, boolean flag) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("EnableOffLine", flag);
		editor.commit();
	}

	public static void setMenuList(Context context, String MenuList) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("MenuList", MenuList);
		editor.commit();
	}

	public static void setRandPlayMode(Context context, boolean randPlayMode) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("RandPlayMode", randPlayMode);
		editor.commit();
	}

	public static void setShowNewsIco(Context context, String ShowNewsIco) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("ShowNewsIco", ShowNewsIco);
		editor.commit();
	}

	public static void setSleepMinute(Context context, int minute) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("SleepMinute", minute);
		editor.commit();
	}

	public static void setSmsText(Context context, String smsText) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("SmsText", smsText);
		editor.commit();
	}

	public static void setUpdated(Context context, String value) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("Updated", value);
		editor.commit();
	}

	/**
	 * 显示系统询问对话框
	 * 
	 * @param context
	 *            调用上下文
	 * @param msg
	 *            要显示的信息
	 * @param okListener
	 *            点击了确定按钮的监听器
	 * @param cancelListener
	 *            点击了取消按钮的监听器
	 */
	public static void showConfirmDialog(Context context, String msg,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		// Same layout as showQuestionDialog except for the OK and Cancel labels; a null listener
		// just lets the button close the dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setCancelable(true);
		alertDialog.setTitle(R.string.alert_title);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(context.getString(R.string.btn_ok),
				okListener);
		alertDialog.setNegativeButton(context.getString(R.string.btn_cancel),
				cancelListener);
		alertDialog.create().show();
	}

	/**
	 * 显示系统消息对话框
	 * 
	 * @param context
	 *            调用上下文
	 * @param msg
	 *            要显示的信息
	 */
	public static void showMessageDialog(Context context, String msg) {
		// The only button dismisses the dialog; the back key also closes it because the builder is
		// cancelable.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setCancelable(true);
		alertDialog.setTitle(R.string.alert_title);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(context.getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.create().show();
	}

	/**
	 * 显示系统消息对话框
	 * 
	 * @param context
	 *            调用上下文
	 * @param msg
	 *            要显示的信息
	 * @param okListener
	 *            点击了确定按钮的监听器
	 */
	public static void showMessageDialog(Context context, String msg,
			DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setCancelable(true);
		alertDialog.setTitle(R.string.alert_title);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(context.getString(R.string.btn_ok),
				okListener);
		// The empty listener does no work; the dialog still closes, since AlertDialog buttons
		// dismiss it after their listener runs.
		alertDialog.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.create().show();
	}

	/**
	 * 显示系统询问对话框
	 * 
	 * @param context
	 *            调用上下文
	 * @param msg
	 *            要显示的信息
	 * @param yesListener
	 *            点击了确定按钮的监听器
	 * @param noListener
	 *            点击了取消按钮的监听器
	 */
	public static void showQuestionDialog(Context context, String msg,
			DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setCancelable(true);
		alertDialog.setTitle(R.string.alert_title);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(context.getString(R.string.btn_yes),
				yesListener);
		alertDialog.setNegativeButton(context.getString(R.string.btn_no),
				noListener);
		alertDialog.create().show();
	}

	/**
	 * 显示toast信息
	 * 
	 * @param context
	 *            调用上下文
	 * @param msg
	 *            要显示的toast
	 * @param duration
	 *            Toast.LENGTH_LONG or Toast.LENGTH_SHORT
	 */
	public static void showToast(Context context, int msg, int duration) {
		// Resolves the string resource, then goes through the CharSequence overload and its single
		// reused toast.
		showToast(context, context.getString(msg), duration);
	}

	/**
	 * 显示toast信息
	 * 
	 * @param context
	 *            调用上下文
	 * @param msg
	 *            要显示的toast
	 * @param duration
	 *            Toast.LENGTH_LONG or Toast.LENGTH_SHORT
	 */
	public static void showToast(Context context, CharSequence msg, int duration) {
		try {
			// The toast is built from the first context passed in and reused afterwards, with only
			// its text and duration updated; a RuntimeException, such as one from calling on a
			// thread without a Looper, is absorbed.
			if (toast == null) {
				toast = Toast.makeText(context, msg, duration);
			} else {
				toast.setText(msg);
				toast.setDuration(duration);
			}
			toast.show();
		} catch (RuntimeException e) {
			Utility.printStackTrace(e);
		}
	}

	/**
	 * @param task
	 *            可取消的AsyncTask
	 */
	public static void showWaitDialog(Context context, int messageId,
			final AsyncTask task) {
		// Replaces the reference to any earlier dialog without dismissing it, so only the newest
		// one can later be closed by cancelWaitDialog.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(messageId));
		progressDialog.setIndeterminate(true);
		// The back key can cancel the dialog only when there is a task to cancel.
		progressDialog.setCancelable(task != null);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (task != null) {
					// Only a RUNNING task is cancelled; cancel(true) may interrupt doInBackground,
					// after which onCancelled runs in place of onPostExecute.
					if (task.getStatus().equals(AsyncTask.Status.RUNNING)) {
						task.cancel(true);
						Utility.println("asyncTask cancel");
					}
				}
			}
		});
		progressDialog.show();
	}

	/**
	 * Same dialog without a task, so cancelling it stops nothing; cancelable decides whether the
	 * back key can dismiss it.
	 */
	public static void showWaitDialog(Context context, int messageId,
			boolean cancelable) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(messageId));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	public static void showWaitDialog(Context context, CharSequence message,
			boolean cancelable) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	/**
	 * 异常堆栈信息不输出
	 * @param ex
	 */
	public static void printStackTrace(Throwable ex) {
	}

	/**
	 * Attribute id arrays with index constants into them; each index must stay inside its array,
	 * e.g. CircleFlowIndicator has nine entries, so valid indices run from 0 to 8, and
	 * ViewFlow_sidebuffer 0 selects the single ViewFlow entry.
	 */
	public static final class styleable {
		public static int ViewFlow_sidebuffer = 0x0;

		public static final int[] ViewFlow = { 0x7f0401aa };

		/**
		 * Attributes that can be used with a CircleFlowIndicator; the
		 * CircleFlowIndicator_* constants are offsets into this array.
		 */
		public static final int[] CircleFlowIndicator = { 0x7f040021, 0x7f040103,
				0x7f040196, 0x7f040064, 0x7f0400d5, 0x7f040104, 0x7f040023,
				0x7f04007e, 0x7f040022 };

		public static final int CircleFlowIndicator_activeColor = 0;

		public static final int CircleFlowIndicator_activeRadius = 8;

		public static final int CircleFlowIndicator_activeType = 6;

		public static final int CircleFlowIndicator_centered = 3;

		public static final int CircleFlowIndicator_circleSeparation = 7;

		public static final int CircleFlowIndicator_fadeOut = 4;

		public static final int CircleFlowIndicator_inactiveColor = 1;

		public static final int CircleFlowIndicator_inactiveType = 5;

		public static final int CircleFlowIndicator_radius = 2;
	}

	/**
	 * Returns the same fixed literal on every call.
	 */
	public static String GetBaiduPushApiKey() {
		return "YOUR_BAIDU_PUSH_API_KEY";
	}
}
