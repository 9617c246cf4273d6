/*
 * Holds one member's username, nickname, akeyid, creation date and registration type, and lets
 * Android pass the member between components as a Parcelable. The parcel constructor reads the
 * fields back in exactly the order that writeToParcel writes them.
 */
package ak.im.module;

import android.os.Parcel;

/**
 * A member of a box.
 */
public class BoxTalkMember implements android.os.Parcelable {
    private String username;
    private String nickname;
    private String akeyid;
    private long creationdate;
    private String register_type;

    public BoxTalkMember() {
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAkeyid() {
        return akeyid;
    }

    public long getCreationdate() {
        return creationdate;
    }

    public String getRegister_type() {
        return register_type;
    }

    /**
     * Reads three strings, then a long, then a string, which matches the order in writeToParcel;
     * changing one side without the other would mix up the fields.
     */
    protected BoxTalkMember(Parcel in) {
        username = in.readString();
        nickname = in.readString();
        akeyid = in.readString();
        creationdate = in.readLong();
        register_type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeString(akeyid);
        dest.writeLong(creationdate);
        dest.writeString(register_type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name to rebuild members from a parcel, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<BoxTalkMember> CREATOR = new Creator<BoxTalkMember>() {
        @Override
        public BoxTalkMember createFromParcel(Parcel source) {
            return new BoxTalkMember(source);
        }

        @Override
        public BoxTalkMember[] newArray(int size) {
            return new BoxTalkMember[size];
        }
    };
}
