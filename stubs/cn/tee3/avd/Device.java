// Stand-in for the AVD media engine's media device (not served): a camera or shared screen
// known by its id.
package cn.tee3.avd;

public abstract class Device {
    private final String id;

    protected Device(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + id + ")";
    }

    public enum DeviceStatus {
        none, ready, published, muted
    }
}
