package ak.im.module;

/**
 * What a box answers to discovery: its server, its id, its network type ("boxnet" on the box
 * network) and its address there.
 */
public class BoxDiscoverInfo extends Server {
    private String server_id = "";
    private String network_type = "";
    private BoxNetInfo server_net_info = new BoxNetInfo();

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getNetwork_type() {
        return network_type;
    }

    public void setNetwork_type(String network_type) {
        this.network_type = network_type;
    }

    public BoxNetInfo getServer_net_info() {
        return server_net_info;
    }

    public void setServer_net_info(BoxNetInfo server_net_info) {
        this.server_net_info = server_net_info == null ? new BoxNetInfo() : server_net_info;
    }
}
