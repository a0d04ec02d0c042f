package com.box.onecloud.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Stand-in for the Box OneCloud SDK (not available): the session in which the Box app hands a
 * file to another app and takes its new version back. No Box app is here to hand one over, so no
 * session is ever received; an upload through one reports an error.
 */
public class OneCloudData implements Parcelable
    {
    /** Hears an upload of a new version of the file. */
    public interface UploadListener
        {
        void onProgress(long progress, long maxProgress);

        void onError();

        void onComplete();
        }

    private final String fileName;

    public OneCloudData(String fileName)
        {
        this.fileName = fileName;
        }

    public String getFileName()
        {
        return fileName;
        }

    /** Sends the file to Box as the new version: there is no Box app to take it. */
    public void uploadNewVersion(File file, UploadListener listener)
        {
        listener.onError();
        }

    @Override
    public int describeContents()
        {
        return 0;
        }

    @Override
    public void writeToParcel(Parcel dest, int flags)
        {
        dest.writeString(fileName);
        }

    public static final Creator<OneCloudData> CREATOR = new Creator<OneCloudData>()
        {
        @Override
        public OneCloudData createFromParcel(Parcel in)
            {
            return new OneCloudData(in.readString());
            }

        @Override
        public OneCloudData[] newArray(int size)
            {
            return new OneCloudData[size];
            }
        };
    }
