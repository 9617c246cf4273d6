package ak.im.module;

/**
 * An account that has logged in on this device, offered again on the login screen.
 */
public class AccountInfo {
    private String phone = "";

    public AccountInfo() {
    }

    public AccountInfo(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
