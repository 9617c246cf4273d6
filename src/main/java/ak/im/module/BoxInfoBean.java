package ak.im.module;

/**
 * The server's answer to a box info request.
 */
public class BoxInfoBean {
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
        private String server_id;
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
}
