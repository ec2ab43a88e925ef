/*
 * Media item that can pass through an Android Parcel or through Java serialization. writeToParcel
 * and CREATOR must use the same field order, because a Parcel is read back purely by position. The
 * id, size and duration fields are ints, and the rest are strings, except that speed is never
 * written to a Parcel.
 */
package com.renrolin.huitailangstory.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MediaEntity implements Serializable, Parcelable {

    public String album = "";
    public String author = "";
    public int duration = 0;
    public String format = "";
    public int id = 0;
    public int size = 0;
    /**
     * Not written to the Parcel, so a copy rebuilt by CREATOR always holds -1 here, whatever the
     * source held.
     */
    public int speed = -1;
    public String title = "";
    public String url = "";

    public MediaEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.format);
        parcel.writeInt(this.size);
        parcel.writeString(this.author);
        parcel.writeString(this.album);
        parcel.writeInt(this.duration);
        parcel.writeString(this.url);
    }

    /**
     * Reads id, title, format, size, author, album, duration and url in the order writeToParcel
     * wrote them.
     */
    public static final Parcelable.Creator<MediaEntity> CREATOR = new Parcelable.Creator<MediaEntity>() {  
        @Override  
        public MediaEntity createFromParcel(Parcel source)
        {  
        	MediaEntity obj = new MediaEntity();
        	obj.id = source.readInt();
            obj.title = source.readString();
            obj.format = source.readString();
            obj.size = source.readInt();
            obj.author = source.readString();
            obj.album = source.readString();
            obj.duration = source.readInt();
            obj.url = source.readString();
            return obj;
        }  

        @Override  
        public MediaEntity[] newArray(int size) {  
            return new MediaEntity[size];
        }  
    };  }
