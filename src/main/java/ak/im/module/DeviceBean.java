/*
 * Holds one device entry (name, time, IP, master and online flags, app version, id) and carries it
 * between Android components as a Parcelable. The creator rebuilds an instance through the
 * protected Parcel constructor, which must read fields in exactly the order writeToParcel writes
 * them. Two getters derive their values instead of returning a field: the name falls back to part
 * of the id, and the time is formatted as a localized date string.
 */
package ak.im.module;

import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.utils.DateUtils;
import ak.im.utils.ResourceUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

public class DeviceBean implements Parcelable {

    /**
     * Used by the framework when unparcelling; each instance is built by the Parcel constructor
     * below.
     */
    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel source) {
            return new DeviceBean(source);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };

    String deviceName;
    /**
     * Raw epoch milliseconds; getTime returns it unchanged, while getDeviceTime formats it.
     */
    long   deviceTime;
    String deviceIp;
    boolean isMaster;
    String appVersion;
    boolean isOnline;

    public DeviceBean(String deviceName, long deviceTime, String deviceIp, boolean isMaster, String appVersion, boolean isOnline, String deviceId) {
        this.deviceName = deviceName;
        this.deviceTime = deviceTime;
        this.deviceIp = deviceIp;
        this.isMaster = isMaster;
        this.appVersion = appVersion;
        this.isOnline = isOnline;
        this.deviceId = deviceId;
    }

    /**
     * Declared after the constructor, but written and read last in the parcel, after isOnline.
     */
    String deviceId;

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDeviceName() {
        // With no name set, uses the id text before the first dot: id "phone.abc123" gives
        // "phone". An empty id, or one with no dot, returns the empty or null name as it is.
        if(TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceId) && deviceId.contains(".")){
            return deviceId.split("\\.")[0];
        }
        return deviceName;
    }

    public String getDeviceTime() {
        try{
            // Formats with the pattern from the date_format string resource; any failure in the
            // lookup or the formatting is printed and becomes an empty string.
            return DateUtils.date2Str(new Date(deviceTime), ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.date_format));
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public long getTime() {
        return deviceTime;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceTime(long deviceTime) {
        this.deviceTime = deviceTime;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceName);
        dest.writeLong(this.deviceTime);
        dest.writeString(this.deviceIp);
        // Each boolean is written as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.isMaster ? (byte) 1 : (byte) 0);
        dest.writeString(this.appVersion);
        dest.writeByte(this.isOnline ? (byte) 1 : (byte) 0);
        dest.writeString(this.deviceId);
    }

    /**
     * Reads name, time, IP, master, version, online and id in the same order writeToParcel writes
     * them; changing one order without the other mixes up the fields.
     */
    protected DeviceBean(Parcel in) {
        this.deviceName = in.readString();
        this.deviceTime = in.readLong();
        this.deviceIp = in.readString();
        this.isMaster = in.readByte() != 0;
        this.appVersion = in.readString();
        this.isOnline = in.readByte() != 0;
        this.deviceId = in.readString();
    }
}
