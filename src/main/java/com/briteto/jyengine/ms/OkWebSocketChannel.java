/*
 * Wraps one OkHttp WebSocket for text signalling and reports its life to a WebSocketEvent. State
 * moves from NEW to CONNECTED on open, and to CLOSED or ERROR when the socket ends. disconnect
 * sets CLOSED itself first, which is why the listener then stays quiet. A latch made in connect
 * lets disconnect block until OkHttp confirms the close or fails.
 */
package com.briteto.jyengine.ms;

import com.miretix.util.LogUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A signalling WebSocket over OkHttp. Events arrive on OkHttp's reader thread. A close or error
 * is reported only when the other side or the network ends the socket, not after disconnect.
 */
public class OkWebSocketChannel {
    /**
     * Milliseconds disconnect(true) waits for the close to be confirmed before returning anyway.
     */
    private static final int CLOSE_TIMEOUT = 1000;
    /**
     * Shared by every channel; the 30-second ping keeps idle sockets alive and lets OkHttp fail a
     * socket whose peer stops answering.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build();

    public enum WebSocketConnectionState {
        NEW, CONNECTED, CLOSED, ERROR
    }

    public interface WebSocketEvent {
        void onWebsocketOpen();

        void onWebsocketMessage(String message);

        void onWebSocketClose();

        void onWebSocketError(String description);
    }

    private final WebSocketEvent events;
    private WebSocket ws;
    /**
     * Volatile because the caller's thread and OkHttp's reader thread both read and write it.
     */
    private volatile WebSocketConnectionState state = WebSocketConnectionState.NEW;
    private CountDownLatch closeEvent;

    public OkWebSocketChannel(WebSocketEvent events) {
        this.events = events;
    }

    public WebSocketConnectionState getState() {
        return state;
    }

    public void connect(String ws_url) {
        // Only a NEW channel connects; state leaves NEW only when the socket opens or ends, so a
        // channel that was CONNECTED, CLOSED or in ERROR cannot be reused.
        if (state != WebSocketConnectionState.NEW) {
            LogUtil.e("WebSocket is already connected.");
            return;
        }
        // The latch exists before the socket does, so onClosed or onFailure always has one to
        // count down.
        closeEvent = new CountDownLatch(1);
        ws = client.newWebSocket(new Request.Builder().url(ws_url).build(), new Listener());
    }

    public boolean async_send(String message) {
        // Messages before the open or after the end are logged and reported as false.
        if (ws == null || state != WebSocketConnectionState.CONNECTED) {
            LogUtil.e("WebSocket send in state " + state + ": " + message);
            return false;
        }
        return ws.send(message);
    }

    /**
     * Closes the socket after the messages already queued. With waitForComplete the caller waits
     * up to a second for the other side to confirm.
     */
    public void disconnect(boolean waitForComplete) {
        if (ws == null) {
            return;
        }
        // Marking CLOSED before closing makes the listener drop the resulting onClosed or
        // onFailure, and any late onOpen, without calling events.
        state = WebSocketConnectionState.CLOSED;
        ws.close(1000, "disconnect");
        if (waitForComplete) {
            try {
                // Returns when the latch opens or after CLOSE_TIMEOUT ms, whichever comes first; a
                // timeout is not reported.
                closeEvent.await(CLOSE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (state == WebSocketConnectionState.CLOSED) {
                return;
            }
            state = WebSocketConnectionState.CONNECTED;
            events.onWebsocketOpen();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (state == WebSocketConnectionState.CONNECTED) {
                events.onWebsocketMessage(text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the peer's close frame so OkHttp can finish the handshake and call onClosed.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // Counted down before the state check so a waiting disconnect returns even when no
            // event is sent.
            closeEvent.countDown();
            if (state != WebSocketConnectionState.CLOSED) {
                state = WebSocketConnectionState.CLOSED;
                events.onWebSocketClose();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closeEvent.countDown();
            if (state != WebSocketConnectionState.CLOSED) {
                state = WebSocketConnectionState.ERROR;
                events.onWebSocketError(String.valueOf(t));
            }
        }
    }
}
