/*
 * Holds one feedback field's id, type, label and required flag, and can be passed through an
 * Intent or Bundle as a Parcelable.
 */
package com.wellario.seattleclouds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One field of a feedback page, as app.xml describes it.
 */
public class Field implements Parcelable {

	public String fieldId;
	public String fieldType;
	public String fieldLabel;
	public boolean fieldRequired;

	public Field(String fieldId) {
		this.fieldId = fieldId;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public void setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
	}

	public void setFieldRequired(String required) {
		// Only the text true, in any case, sets the flag; null, yes or 1 give false.
		this.fieldRequired = "true".equalsIgnoreCase(required);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel, or values land in the
		// wrong members.
		dest.writeString(fieldId);
		dest.writeString(fieldType);
		dest.writeString(fieldLabel);
		// Stored as 1 or 0 and read back as true only for 1.
		dest.writeInt(fieldRequired ? 1 : 0);
	}

	public static final Parcelable.Creator<Field> CREATOR = new Parcelable.Creator<Field>() {
		public Field createFromParcel(Parcel in) {
			Field f = new Field(in.readString());
			f.fieldType = in.readString();
			f.fieldLabel = in.readString();
			f.fieldRequired = in.readInt() == 1;
			return f;
		}

		public Field[] newArray(int size) {
			return new Field[size];
		}
	};
}
