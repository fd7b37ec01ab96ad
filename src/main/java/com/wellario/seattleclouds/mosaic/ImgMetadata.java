package com.wellario.seattleclouds.mosaic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of a mosaic page: its title, the file it is read from and its caption.
 */
public class ImgMetadata implements Parcelable {

	public String title;
	public String filename;
	public String caption;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(filename);
		dest.writeString(caption);
	}

	public static final Parcelable.Creator<ImgMetadata> CREATOR = new Parcelable.Creator<ImgMetadata>() {
		public ImgMetadata createFromParcel(Parcel in) {
			ImgMetadata img = new ImgMetadata();
			img.title = in.readString();
			img.filename = in.readString();
			img.caption = in.readString();
			return img;
		}

		public ImgMetadata[] newArray(int size) {
			return new ImgMetadata[size];
		}
	};
}
