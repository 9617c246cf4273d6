/*
 * Serves a one-node JSON list from a local HTTP server, types the debug command naming that link
 * into the feedback screen, and checks both the dialog the screen then shows and the nodes that
 * discovery loads afterwards. serve must run before the command is built, since the link carries
 * the port the server got; tearDown stops the server.
 */
package app.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.AKCDiscoverNode;
import ak.view.AKeyDialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The feedback screen's debug command downloads a node list from a link and uses it for discovery. */
@RunWith(RobolectricTestRunner.class)
public class ImportTestNodesTaskTest {
    private static final String NODES = "[{\"nodeId\":\"test-1\",\"nodeName\":\"test\",\"nodeIp\":\"127.0.0.1\","
            + "\"discoveryServerNodePort\":{\"http\":\"8336\",\"https\":\"\"}}]";
    private HttpServer link;

    @After
    public void tearDown() {
        // Stops the server without waiting; the null check covers a test that failed before serve
        // ran.
        if (link != null) link.stop(0);
    }

    private String serve(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the link is built.
        link = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        link.createContext("/nodes.json", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The length header is the UTF-8 byte count, not the character count, so it matches
            // what is written.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        link.start();
        return "http://127.0.0.1:" + link.getAddress().getPort() + "/nodes.json";
    }

    private String runCommand(String command) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class);
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.contentInput)).setText(command);
        activity.findViewById(R.id.btn).performClick();
        // Polls up to 1200 times, 25 ms apart, which is about 30 seconds, running the main
        // looper's queued work each time; null is returned if no AKeyDialog showed, and the
        // assertEquals below then fails.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AKeyDialog && d.isShowing()) return ((AKeyDialog) d).getMessage().toString();
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void importedNodesBecomeTheDiscoveryNodes() throws Exception {
        // The command has the form nodes#debug# followed by the link, and the expected text is the
        // dialog's message.
        assertEquals("已使用测试节点", runCommand("nodes#debug#" + serve(NODES)));
        List<AKCDiscoverNode> nodes = AKCDiscoverNode.Companion.loadNodesSync();
        assertEquals(1, nodes.size());
        assertEquals("test-1", nodes.get(0).getId());
        assertEquals("http://127.0.0.1:8336", nodes.get(0).discoveryUrl());
    }
}
