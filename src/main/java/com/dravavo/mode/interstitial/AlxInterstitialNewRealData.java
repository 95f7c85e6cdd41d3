/*
 * Parcelable form of a loaded interstitial. writeToParcel writes the inherited native fields, then
 * mSpaceId and videoData. CREATOR rebuilds the object through the Parcel constructor, which reads
 * them back in exactly that order.
 */
package com.dravavo.mode.interstitial;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravavo.mode.nativead.AlxNativeRealData;
import com.dravavo.view.video.AlxVideoRealData;

/**
 * A loaded interstitial: the native ad fields, its video when it is a video ad, and mSpaceId,
 * the placement id that whoever shows it sets. It travels to AlxInterstitialAdActivity as the
 * intent's "data" extra, without imageData and iconData, which nothing there reads.
 */
public class AlxInterstitialNewRealData extends AlxNativeRealData implements Parcelable {
    public String mSpaceId;
    public AlxVideoRealData videoData;

    public AlxInterstitialNewRealData() {
    }

    /**
     * Field order must match writeToParcel one for one; a field added to one side only shifts
     * every read after it and corrupts the rest.
     */
    protected AlxInterstitialNewRealData(Parcel in) {
        acid = in.readString();
        crid = in.readString();
        targetUrl = in.readString();
        // createStringArrayList gives back null when a null list was written, so either tracker
        // list can come back null.
        impressionTrackers = in.createStringArrayList();
        clickTrackers = in.createStringArrayList();
        fillType = in.readInt();
        title = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        imageUrl = in.readString();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        mImgFile = in.readString();
        mIconFile = in.readString();
        mSpaceId = in.readString();
        // videoData travels by Java serialization; writeSerializable's parameter type requires
        // AlxVideoRealData to be Serializable, and a null videoData comes back null.
        videoData = (AlxVideoRealData) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(acid);
        dest.writeString(crid);
        dest.writeString(targetUrl);
        dest.writeStringList(impressionTrackers);
        dest.writeStringList(clickTrackers);
        dest.writeInt(fillType);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(imageUrl);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeString(mImgFile);
        dest.writeString(mIconFile);
        dest.writeString(mSpaceId);
        dest.writeSerializable(videoData);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    public static final Creator<AlxInterstitialNewRealData> CREATOR = new Creator<AlxInterstitialNewRealData>() {
        @Override
        public AlxInterstitialNewRealData createFromParcel(Parcel in) {
            return new AlxInterstitialNewRealData(in);
        }

        @Override
        public AlxInterstitialNewRealData[] newArray(int size) {
            return new AlxInterstitialNewRealData[size];
        }
    };
}
