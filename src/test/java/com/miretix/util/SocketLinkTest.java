/*
 * Runs a server and a client singleton on this host and checks discovery, the handshake and
 * messages both ways. The server registers an NSD service of type _roam._tcp on a free port, and
 * the client starts discovery for that type; since Robolectric's NSD manager has no daemon, the
 * test calls the client's discovery and resolve listeners itself. Callbacks run on other threads,
 * so each side writes into a blocking queue that the test polls with timeouts, reading events in
 * the order they happened.
 */
package com.miretix.util;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketLinkTest {
    private final BlockingQueue<String> server = new LinkedBlockingQueue<>();
    /**
     * Holds connect states as integers, resolved service infos and messages in one queue, so each
     * poll must expect the next kind in order.
     */
    private final BlockingQueue<Object> client = new LinkedBlockingQueue<>();
    /**
     * One slot so the anonymous listener can hand the accepted socket to the test for sending
     * back.
     */
    private final Socket[] accepted = new Socket[1];

    private static int freePort() throws Exception {
        // Binds port 0 to learn a free port, then closes the socket, so nothing listens there
        // afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void clientFindsTheServerByNsdShakesHandsAndTradesMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = freePort();
        Socket2ServerUtil host = Socket2ServerUtil.getInstance();
        host.setOnSocket2Server2NsdListener(new Socket2ServerUtil.OnSocket2ServerListener.OnNsdListener() {
            public void onRegisterFailed(NsdServiceInfo info, int errorCode) { server.add("nsd failed"); }
            public void onServiceRegistered(NsdServiceInfo info) { server.add("nsd " + info.getServiceName() + ":" + info.getPort()); }
            public void onServiceUnregistered(NsdServiceInfo info) { }
            public void onUnregisterFailed(NsdServiceInfo info, int errorCode) { }
        });
        host.createServer(app, "roam", "_roam._tcp", port, new Socket2ServerUtil.OnSocket2ServerListener() {
            public void onConnectSuccess(Socket socket) { accepted[0] = socket; server.add("joined"); }
            public void onClientClose(Socket socket) { server.add("left"); }
            public void onReadFromClientMsg(String message) { server.add(message); }
        });
        // Registration reports the service name and the port it was given.
        assertEquals("nsd roam:" + port, server.poll(5, SECONDS));

        Socket2ClientUtil link = Socket2ClientUtil.getInstance();
        link.createClient(app, "_roam._tcp", new Socket2ClientUtil.OnSocket2ClientListener() {
            public void onConnectState(int state, Socket socket) { client.add(state); }
            public void onServerClose(Socket socket) { client.add("server closed"); }
            public void onNsdServiceInfo(NsdServiceInfo info) { client.add(info); }
            public void onReadFromServerMsg(String message) { client.add(message); }
            public void onReconnection(boolean isReconnection) { }
        });
        // A fresh free port with no listener, so the connect reports CONNECT_STATE_FAIL.
        link.connect2Server("127.0.0.1", freePort());
        assertEquals(Socket2ClientUtil.CONNECT_STATE_FAIL, client.poll(5, SECONDS));

        // NSD has no daemon here: play its part, finding and resolving the service on this host
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("roam");
        found.setServiceType("_roam._tcp");
        // The client's discovery listener for the type; finding the service makes the client ask
        // to resolve it, which registers the resolve listener used below.
        nsd.getDiscoveryListeners("_roam._tcp").get(0).onServiceFound(found);
        // Host and port are filled in only after discovery, as a resolve result would add them.
        found.setHost(InetAddress.getByName("127.0.0.1"));
        found.setPort(port);
        nsd.getResolveListeners(found).get(0).onServiceResolved(found);
        // The client passes the resolved info on through onNsdServiceInfo.
        NsdServiceInfo resolved = (NsdServiceInfo) client.poll(5, SECONDS);

        Object state = Socket2ClientUtil.CONNECT_STATE_FAIL;
        // Up to 50 tries, each waiting 100 ms first and up to 5 seconds for the state reply.
        for (int i = 0; i < 50 && state.equals(Socket2ClientUtil.CONNECT_STATE_FAIL); i++) {
            Thread.sleep(100); // until the accept loop is up
            link.connect2Server(resolved.getHost().getHostAddress(), resolved.getPort());
            state = client.poll(5, SECONDS);
        }
        assertEquals(Socket2ClientUtil.CONNECT_STATE_SUCCESS, state);
        assertEquals("joined", server.poll(5, SECONDS));

        // The heartbeat text does not reach onReadFromClientMsg: the next message the server sees
        // is hello.
        link.sendMsgToServer("heartbeat");
        link.sendMsgToServer("hello");
        assertEquals("hello", server.poll(5, SECONDS));
        host.sendMsgToClient(accepted[0], "welcome");
        assertEquals("welcome", client.poll(5, SECONDS));
        // A second connect while linked reports CONNECT_STATE_EXIST_CONNECT.
        link.connect2Server("127.0.0.1", port);
        assertEquals(Socket2ClientUtil.CONNECT_STATE_EXIST_CONNECT, client.poll(5, SECONDS));

        link.disconnect();
        // The server notices the closed socket and reports the client gone.
        assertEquals("left", server.poll(5, SECONDS));
        assertNull(client.poll(500, MILLISECONDS)); // a client's own disconnect is no server close
    }
}
