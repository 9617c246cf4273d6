package app.im;

import ak.db.KvStore;
import ak.im.module.AKCDiscoverGlobal;

/** Starts the stand-in's discovery service with a server id, trusts its certificate, and makes it the app's only discovery node. */
public final class DiscoveryStandIn {
    private DiscoveryStandIn() {
    }

    public static void use(ServerRule rule, String serverId) throws Exception {
        rule.server.discovery().register(serverId);
        rule.server.discovery().start();
        System.setProperty("javax.net.ssl.trustStore", rule.server.discovery().trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "imserver");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        int port = rule.server.discovery().getPort();
        // As the test-node import leaves it: one node, the stand-in.
        KvStore.KV().putString(AKCDiscoverGlobal.NODE_CACHE_PERFIX + "local", "{\"nodeId\":\"local\",\"nodeIp\":\"127.0.0.1\","
                + "\"discoveryServerNodePort\":{\"http\":\"" + port + "\",\"https\":\"" + port + "\"}}");
        KvStore.KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, "[\"local\"]");
    }
}
