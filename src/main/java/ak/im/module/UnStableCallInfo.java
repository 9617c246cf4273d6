/*
 * Holds a call's peer JID and state string, and carries them across Android Parcels. There are
 * only getters, so the values read by the parcel constructor are the only non-null ones an
 * instance can hold.
 */
package ak.im.module;

import android.os.Parcel;

/**
 * The state of a call in a temporary chat, and its peer.
 */
public class UnStableCallInfo implements android.os.Parcelable {
    private String JID;
    private String state;

    public UnStableCallInfo() {
    }

    public String getJID() {
        return JID;
    }

    public String getState() {
        return state;
    }

    protected UnStableCallInfo(Parcel in) {
        // Reads in the order writeToParcel writes, JID then state; changing only one of the two
        // orders swaps the values.
        JID = in.readString();
        state = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JID);
        dest.writeString(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UnStableCallInfo> CREATOR = new Creator<UnStableCallInfo>() {
        @Override
        public UnStableCallInfo createFromParcel(Parcel source) {
            return new UnStableCallInfo(source);
        }

        @Override
        public UnStableCallInfo[] newArray(int size) {
            return new UnStableCallInfo[size];
        }
    };
}
