/*
 * Holds a page description, an id, a type and an extra string, so it can be passed between Android
 * components as a Parcel or through Java serialization. A profile built with the no-argument
 * constructor keeps the defaults -1, -1 and "".
 */
package tice.twitterwalk.Utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PageProfile implements Parcelable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private long mId = -1;
	private int mType = -1;
	private String mExtraData = "";
	
	public static final Parcelable.Creator<PageProfile> CREATOR = new Parcelable.Creator<PageProfile>() {

		@Override
		public PageProfile createFromParcel(Parcel source) {
			PageProfile item = new PageProfile();
			// The instance starts with the defaults, and every field is then overwritten from the
			// parcel.
			item.readFromParcel(source);
			return item;
		}

		@Override
		public PageProfile[] newArray(int size) {
			return new PageProfile[size];
		}
	};
	
	public PageProfile() {
		
	}
	
	public PageProfile(long id, int type, String extradata) {
		mId = id;
		mType = type;
		mExtraData = extradata;
	}
	
	public void setId(long value) {
		mId = value;
	}
	
	public long getId() {
		return mId;
	}
	
	public void setType(int value) {
		mType = value;
	}
	
	public int getType() {
		return mType;
	}
	
	public void setExtraData(String value) {
		mExtraData = value;
	}
	
	public String getExtraData() {
		return mExtraData;
	}
	
	/**
	 * Reads in the order writeToParcel writes, long then int then string; changing one side
	 * without the other would mix up the fields.
	 */
	protected void readFromParcel(Parcel in) {
		mId = in.readLong();
		mType = in.readInt();
		mExtraData = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeInt(mType);
		dest.writeString(mExtraData);
	}
}
