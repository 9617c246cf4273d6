package ak.im.module;

/**
 * What a Bluetooth key reports about itself: revisions, serial number and battery.
 */
public class BleDeviceInfo {
    private String systemId;
    private String serialNumber;
    private String firmwareRevision;
    private String hardwareRevision;
    private String softwareRevision;
    private String capacity;
    private float batteryLevel;
    private int batteryLevelCount;

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public String getCapacity() {
        return capacity;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryLevelCount() {
        return batteryLevelCount;
    }

    /** Forgets the battery level until the key reports it again. */
    public void clearBatteryLevel() {
        batteryLevel = 0;
        batteryLevelCount = 0;
    }

    /** A battery level the key reported. */
    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
        this.batteryLevelCount = 1;
    }

    /** What the key reported when it was opened: serial number, firmware and hardware revisions, capacity. */
    public void setReported(String serialNumber, String firmwareRevision, String hardwareRevision, String capacity) {
        this.serialNumber = serialNumber;
        this.firmwareRevision = firmwareRevision;
        this.hardwareRevision = hardwareRevision;
        this.capacity = capacity;
    }
}
