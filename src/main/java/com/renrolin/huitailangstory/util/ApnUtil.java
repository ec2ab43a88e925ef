/*
 * Reads and writes the phone's preferred-APN row through the telephony carriers content provider,
 * and separately reports Wi-Fi state. getWapAPN queries that row and returns its lowercased name
 * only when it is cmwap or uniwap, otherwise null. setSelectedApnKey writes an apn_id value to the
 * same URI. usingWifi shares no state with the other two and only asks ConnectivityManager about
 * the Wi-Fi network.
 */
package com.renrolin.huitailangstory.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class ApnUtil {


    /**
     * Column key that setSelectedApnKey writes; the value passed in is stored under it as given.
     */
    public static final String APN_ID = "apn_id";
    private static Uri PREFERRED_APN_URI = Uri
            .parse("content://telephony/carriers/preferapn");
    private final int ID_INDEX = 0;

    // 返回当前的wap接入点（cmwap/uniwap），否则返回null
    public static String getWapAPN(Context mContext) {
        String CMWAP = null;
        // Only rows marked current=1 are asked for, and only the first returned row is read below.
        Cursor cr = mContext.getContentResolver().query(PREFERRED_APN_URI,
                null, "current=1", null, null);

        if (cr != null && cr.moveToFirst()) {
            String proxy = null;
            String port = null;
            proxy = cr
                    .getString(cr
                            .getColumnIndex(android.provider.Telephony.Carriers.PROXY));
            String apn = cr.getString(cr
                    .getColumnIndex(android.provider.Telephony.Carriers.APN));
            port = cr.getString(cr
                    .getColumnIndex(android.provider.Telephony.Carriers.PORT));
            String index = cr.getString(cr.getColumnIndex("current"));
            Utility.println("apn=" + apn + ",proxy=" + proxy + ",port=" + port + ", current=" + index);
            // The comparison is case-insensitive: "CMWAP" returns "cmwap", while "cmnet" or a null
            // APN leaves the result null.
            if (apn != null
                    && (apn.toLowerCase().equals("cmwap") || apn.toLowerCase().equals("uniwap")))
                CMWAP = apn.toLowerCase();
        }
        // The cursor is closed whether or not a row was found, so the early-exit path does not
        // leak it.
        if (cr != null) {
            cr.close();
        }
        return CMWAP;
    }

    // 设置
    public static void setSelectedApnKey(Context mContext, String key) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(APN_ID, key);

        // No selection is passed, so which rows change is left to the provider for this URI.
        resolver.update(PREFERRED_APN_URI, values, null, null);
    }

    public static boolean usingWifi(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = networkInfo.getState();
        // CONNECTING counts as using Wi-Fi, so this can return true before the link carries
        // traffic.
        boolean bWifi = NetworkInfo.State.CONNECTED.equals(wifi)
                || NetworkInfo.State.CONNECTING.equals(wifi);

        return bWifi;
    }
}
