/*
 * Stand-in for the app's servers, which can't be had here: the API of www.roamhost.example (api/ApiInterface and
 * api/AsApiInterface), the jyapi calls of www.playcloud.example, the pay server's callback/GoogleCallback at
 * www.pay-server.example, the download links its replies give, the MS signalling WebSocket of api/device/getMsLimit
 * and the game's signalling route /signal/game/<sc_id>. One MockWebServer serves HTTPS on 127.0.0.1:443 for all of
 * these names; the JVM reaches it through -Djdk.net.hosts.file and trusts it through -Djavax.net.ssl.trustStore,
 * both made by the build under target/standin. Its key is the one in that trust store.
 */
package standin.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StandInServer {

    public static final String API_HOST = "www.roamhost.example";

    private static StandInServer running;

    private MockWebServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final GameHall hall = new GameHall();
    final Downloads downloads = new Downloads();
    private final Map<Integer, GameServerSide> gameSides = new ConcurrentHashMap<>();

    /**
     * Starts the stand-in once; later calls return the one running.
     */
    public static synchronized StandInServer start() {
        if (running == null) {
            StandInServer standIn = new StandInServer();
            try {
                standIn.listen();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server: " + e, e);
            }
            running = standIn;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            try {
                running.server.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
            running = null;
        }
    }

    /**
     * "METHOD host/path" of every request that reached the stand-in, in order.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * The game server's side of the session sc_id names, once the engine has opened its signalling.
     */
    public GameServerSide gameSide(int scId) {
        return gameSides.get(scId);
    }

    /**
     * A purchase token as Google Play would hand it to a paid purchase of productId; GoogleCallback verifies only these.
     * Only test code sets a purchase to paid.
     */
    public static String issuePurchaseToken(String productId) {
        return start().hall.issuePurchaseToken(productId);
    }

    private void listen() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        if (store == null) {
            throw new IllegalStateException("no -Djavax.net.ssl.trustStore (target/standin/standin.p12)");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Routes());
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    private class Routes extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String host = request.getHeader("Host");
            if (host != null && host.contains(":")) {
                host = host.substring(0, host.indexOf(':'));
            }
            String path = request.getRequestUrl().encodedPath().substring(1);
            requests.add(request.getMethod() + " " + host + "/" + path);

            if (path.startsWith("files/")) {
                return downloads.serve(path, request.getHeader("Range"));
            }
            if (path.equals(GameHall.MS_PATH)) {
                return new MockResponse().withWebSocketUpgrade(new MsSignal(hall));
            }
            if (path.startsWith("signal/game/")) {
                GameHall.Session session = hall.session(path.substring("signal/game/".length()));
                if (session == null) {
                    return new MockResponse().setResponseCode(404);
                }
                GameServerSide side = new GameServerSide(session.scId, session.token);
                gameSides.put(session.scId, side);
                return new MockResponse().withWebSocketUpgrade(side);
            }
            return hall.answer(path, new GameHall.Params(request));
        }
    }
}
