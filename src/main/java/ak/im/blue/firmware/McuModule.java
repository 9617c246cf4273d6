package ak.im.blue.firmware;

/**
 * A part of the Bluetooth key whose firmware can be updated ("mcu"), and its current version.
 */
public class McuModule {
    private String module;
    private String current_version;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getCurrent_version() {
        return current_version;
    }

    public void setCurrent_version(String current_version) {
        this.current_version = current_version;
    }
}
