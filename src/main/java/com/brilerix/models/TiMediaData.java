/*
 * Pairs a media Uri with its file path and lets both travel through Android Parcels, writing and
 * reading them in the same order.
 */
package com.brilerix.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class TiMediaData implements Parcelable {
    public Uri uri;
    public String path;


    public TiMediaData(Parcel in) {
        // The reads must take uri then path, the order writeToParcel writes them; changing either
        // side alone misreads the Parcel.
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
    }

    public static final Creator<TiMediaData> CREATOR = new Creator<TiMediaData>() {
        @Override
        public TiMediaData createFromParcel(Parcel in) {
            return new TiMediaData(in);
        }

        @Override
        public TiMediaData[] newArray(int size) {
            return new TiMediaData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(path);
    }

    public TiMediaData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The paths of the media ChoiceImagesActivity returns, for the screens that work on paths. */
    public static java.util.ArrayList<String> paths(java.util.List<TiMediaData> medias) {
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        for (TiMediaData media : medias)
            paths.add(media.path);
        return paths;
    }
}
