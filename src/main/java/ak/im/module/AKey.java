package ak.im.module;

/**
 * A hardware security key bound to the account: its name, type and serial number.
 */
public class AKey {
    private String name;
    private String type;
    private String serialNumber;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
