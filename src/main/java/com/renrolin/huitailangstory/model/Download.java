/*
 * Download record that can pass through an Android Parcel or through Java serialization. A Parcel
 * stores no field names, so writeToParcel and CREATOR must handle the fields in one fixed order:
 * title, url, saveAs, totalBytes, downloadBytes, status.
 */
package com.renrolin.huitailangstory.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Download implements Serializable, Parcelable {

    /**
     * These are the values for the status field; a new object starts with status 0, which is
     * STATUS_WAIT.
     */
    public static final int STATUS_CANCELED = 3;
    public static final int STATUS_COMPLETED = 2;

    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_WAIT = 0;

    public int downloadBytes = 0;
    public String saveAs = null;
    public int status = 0;
    public String title = null;
    public int totalBytes = 0;
    public String url = null;

    public Download() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.title);
        parcel.writeString(this.url);
        parcel.writeString(this.saveAs);
        parcel.writeInt(this.totalBytes);
        parcel.writeInt(this.downloadBytes);
        parcel.writeInt(this.status);
    }

    /**
     * Rebuilds a Download by reading values back in the order writeToParcel wrote them; newArray
     * lets the platform create typed arrays of Download.
     */
    public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {  
        @Override  
        public Download createFromParcel(Parcel source)
        {  
            Download download = new Download();
            download.title = source.readString();
            download.url = source.readString();
            download.saveAs = source.readString();
            download.totalBytes = source.readInt();
            download.downloadBytes = source.readInt();
            download.status = source.readInt();
            return download;
        }  

        @Override  
        public Download[] newArray(int size) {  
            return new Download[size];
        }  
    };  }
