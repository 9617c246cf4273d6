/*
 * Holds the reply to a box info request: a return code and a description at the top level, and a
 * nested Server_info with the box's id, its license end time and its user counts. Each field is
 * read and written only through a plain getter and setter with no checks, so every value is kept
 * exactly as given.
 */
package ak.im.module;

/**
 * The server's answer to a box info request.
 */
public class BoxInfoBean {
    /**
     * Null until setServer_info is called, since nothing here creates a default, so callers must
     * check it before reading the box's id or counts.
     */
    private Server_info server_info;
    private int return_code;
    private String description;

    public int getReturn_code() {
        return return_code;
    }

    public String getDescription() {
        return description;
    }

    /** A box's id, license and user counts. */
    public static class Server_info {
        public void setServer_id(String server_id) {
            this.server_id = server_id;
        }

        public void setLicense_endtime(long license_endtime) {
            this.license_endtime = license_endtime;
        }

        public void setLicense_max_user_count(int license_max_user_count) {
            this.license_max_user_count = license_max_user_count;
        }

        public void setCurrent_user_count(int current_user_count) {
            this.current_user_count = current_user_count;
        }

        private String server_id;
        /**
         * Kept as a long exactly as given; nothing here sets a unit for it, and it stays 0 until
         * its setter is called.
         */
        private long license_endtime;
        private int license_max_user_count;
        private int current_user_count;

        public String getServer_id() {
            return server_id;
        }

        public long getLicense_endtime() {
            return license_endtime;
        }

        public int getLicense_max_user_count() {
            return license_max_user_count;
        }

        public int getCurrent_user_count() {
            return current_user_count;
        }
    }

    public void setReturn_code(int return_code) {
        this.return_code = return_code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Server_info getServer_info() {
        return server_info;
    }

    public void setServer_info(Server_info server_info) {
        this.server_info = server_info;
    }
}
