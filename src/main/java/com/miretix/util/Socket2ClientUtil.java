/*
 * Client side of a socket link whose server is found through Android network service discovery.
 * createClient starts discovery, and each found service is resolved and reported through
 * onNsdServiceInfo; connecting still needs a separate connect2Server call. ConnectTask opens the
 * socket, starts a heartbeat and spawns a ReadTask that loops on readUTF, treating the server's
 * handshake string as success and forwarding everything else. When a read fails while connected,
 * the streams are dropped and a reconnect timer keeps launching ConnectTask, and resolved services
 * matching the previous host also trigger a connect. The singleton's socket, stream and flag
 * fields are shared by pool threads, the read thread, the timer thread and NSD callbacks.
 */
package com.miretix.util;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.DiscoveryListener;
import android.net.nsd.NsdManager.ResolveListener;
import android.net.nsd.NsdServiceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Socket2ClientUtil {

    /**
     * Codes for onConnectState: SUCCESS when the handshake string is read, FAIL when opening the
     * socket throws, EXIST_CONNECT when connect2Server is called while connected is true.
     */
    public static final int CONNECT_STATE_SUCCESS = 1;
    public static final int CONNECT_STATE_FAIL = 2;
    public static final int CONNECT_STATE_EXIST_CONNECT = 3;
    private static Socket2ClientUtil instance;

    private NsdManager nsdManager;
    private DiscoveryListener discoveryListener;
    private String serviceType;
    private OnSocket2ClientListener listener;
    private OnSocket2ClientListener.OnNsdListener nsdListener;
    private String host;
    private int port;
    /**
     * Set true as soon as ConnectTask holds a socket, before any handshake; writes happen only
     * while it is true, and disconnect clears it first so ReadTask's failure is not treated as a
     * server close.
     */
    private boolean connected;
    /**
     * Raised by each reconnect timer tick and cleared when a handshake arrives; while true,
     * resolved services are not reported and only the previous host is reconnected.
     */
    private boolean reconnecting;
    /**
     * Guards startDiscovery in initNsd; while set, createClient keeps the registered listener,
     * and stopDiscoveryNsdServer clears it so a later createClient starts discovery again.
     */
    private boolean discovering;
    /**
     * Must equal the string Socket2ServerUtil writes on accept, otherwise
     * onConnectState(CONNECT_STATE_SUCCESS) is never reached.
     */
    private String connectSuccessMsg = "demo_socket_connect_success";
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    private Timer reconnectTimer;
    private TimerTask reconnectTask;

    private Socket2ClientUtil() {
    }

    public static Socket2ClientUtil getInstance() {
        if (instance == null) {
            synchronized (Socket2ClientUtil.class) {
                if (instance == null) {
                    instance = new Socket2ClientUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 连接服务器
     */
    public void connect2Server(String host, int port) {
        // host and port are stored even when already connected, so the reconnect timer and the
        // resolve callback use the latest values.
        this.host = host;
        this.port = port;
        if (!connected) {
            // The connection runs on a pool thread; its outcome arrives through listener
            // callbacks, not a return value.
            executor.execute(new ConnectTask(host, port));
        } else {
            if (listener != null)
                listener.onConnectState(CONNECT_STATE_EXIST_CONNECT, socket);
        }
    }

    /**
     * 开启发现服务
     */
    public void createClient(Context context, String serviceType, OnSocket2ClientListener listener) {
        this.serviceType = serviceType;
        // The listener is stored before discovery starts because resolve callbacks read it.
        this.listener = listener;
        initNsd(context);
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        cancelReconnectTimer();
        reconnecting = false;
        if (null == socket) return;
        if (socket.isConnected()) {
            try {
                // Cleared before closing so the ReadTask blocked in readUTF sees connected false,
                // returns null and stops without reporting onServerClose or starting a reconnect.
                connected = false;
                System.out.println("断开连接");
                input.close();
                output.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Nulling socket in finally makes the next ConnectTask create a new Socket instead
                // of reusing the closed one.
                input = null;
                output = null;
                socket = null;
            }
        }

    }

    /**
     * 返回当前连接的主机或者设备
     */
    public String getConnectedHost() {
        if (null == socket) {
            return "Not Connect";
        }
        return socket.getInetAddress().getHostAddress();
    }

    /**
     * 检查当前是否已经连接服务器
     */
    public boolean isConnected() {
        if (null == socket) {
            return false;
        }
        // Socket.isConnected stays true after a socket has once connected, even when the peer is
        // gone; this turns false only because ReadTask and disconnect null the socket field.
        return socket.isConnected();
    }


    /**
     * 发送数据到服务器
     */
    public void sendMsgToServer(final String msg) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Messages are dropped without notice when there is no output stream or connected
                // is false; writeUTF adds a two-byte length prefix that the server's readUTF
                // expects.
                if (null == output || !connected) {
                    return;
                }
                try {
                    output.writeUTF(msg);
                    output.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setOnSocket2Client2NsdListener(OnSocket2ClientListener.OnNsdListener listener) {
        this.nsdListener = listener;
    }

    /**
     * 停止发现服务
     */
    public void stopDiscoveryNsdServer() {
        if (nsdManager != null && discovering) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            discovering = false;
        }
    }

    /**
     * Task and timer are cancelled together and both fields cleared, so startReconnectTimer's null
     * check lets a later disconnect schedule a new timer.
     */
    private void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTask.cancel();
            reconnectTimer.cancel();
            reconnectTimer.purge();
            reconnectTask = null;
            reconnectTimer = null;
        }
    }

    private void startDiscovery() {
        discovering = true;
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void initNsd(Context context) {
        // Instantiate a new DiscoveryListener
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (discovering) return;

        discoveryListener = new DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                if (nsdListener != null) nsdListener.onDiscoveryStarted(serviceType);
                System.err.println("onDiscoveryStarted / serviceType = " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                if (nsdListener != null)
                    nsdListener.onDiscoveryStopped(serviceType);
                System.err.println("onDiscoveryStopped / serviceType = " + serviceType);
            }

            /**
             *  A service was found! Resolve it.
             */
            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Discovery results are resolved first; the host address needed for connecting is
                // read from the resolved info.
                resolveService(service);
                System.err.println("onServiceFound / NsdServiceInfo = " + service);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                if (nsdListener != null)
                    nsdListener.onServiceLost(serviceInfo);
                System.err.println("onServiceLost / NsdServiceInfo = " + serviceInfo);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                if (nsdListener != null)
                    nsdListener.onStartDiscoveryFailed(serviceType, errorCode);
                System.err.println("onStartDiscoveryFailed / serviceType = " + serviceType + " / errorCode = " + errorCode);
            }


            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                if (nsdListener != null)
                    nsdListener.onStopDiscoveryFailed(serviceType, errorCode);
                System.err.println("onStopDiscoveryFailed / serviceType = " + serviceType + " / errorCode = " + errorCode);
            }
        };
        // Discovery starts when it is not already running; calls while it runs keep the
        // registered DiscoveryListener.
        if (!discovering) startDiscovery();
    }

    private void resolveService(NsdServiceInfo serviceInfo) {
        ResolveListener resolveListener = new ResolveListener() {

            /**
             *  Called when the resolve fails. Use the error code to debug.
             */
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                if (nsdListener != null)
                    nsdListener.onResolveFailed(serviceInfo, errorCode);
                System.err.println("onResolveFailed / NsdServiceInfo = " + serviceInfo + " / errorCode = " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                System.err.println("onServiceResolved / NsdServiceInfo = " + serviceInfo);
                // Outside a reconnect, the resolved service goes to both listeners; during a
                // reconnect it is only compared with the stored host.
                if (!reconnecting && nsdListener != null)
                    nsdListener.onServiceResolved(serviceInfo);
                if (!reconnecting && listener != null)
                    listener.onNsdServiceInfo(serviceInfo);
                String host = serviceInfo.getHost().getHostAddress();
                // 重连时只重新连接之前连接过的主机
                if (reconnecting && !connected && host.equals(instance.host)) {
                    executor.execute(new ConnectTask(instance.host, port));
                }
            }
        };
        nsdManager.resolveService(serviceInfo, resolveListener);
    }

    /**
     * @param delay  延迟
     * @param period 间隔
     */
    private void startReconnectTimer(float delay, float period) {
        // Only one timer runs at a time; another server close while it is scheduled adds nothing.
        if (reconnectTimer != null) return;
        reconnectTimer = new Timer();
        reconnectTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only hands work to the executor, so a slow connect does not
                // hold up the timer's later ticks.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks after a connection is up skip ConnectTask but still set
                        // reconnecting and report onReconnection(true) until a handshake cancels
                        // the timer.
                        if (!connected)
                            executor.execute(new ConnectTask(host, port));
                        reconnecting = true;
                        if (listener != null)
                            listener.onReconnection(reconnecting);
                    }
                });
            }
        };
        // delay and period are milliseconds rounded from float; ReadTask passes 10000 and 10000,
        // so the first attempt comes 10 s after the close and then every 10 s.
        reconnectTimer.schedule(reconnectTask, Math.round(delay), Math.round(period));
    }

    /**
     * 连接服务器的任务
     */
    class ConnectTask implements Runnable {
        private String host;
        private int port;

        public ConnectTask(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * 发送心跳包
         */
        private void startHeartbeat() {
            // Writes the text "heartbeat" through a TimerUtil started with 10000 and 10000; the
            // server's ClientHandler skips this exact text instead of forwarding it.
            new TimerUtil() {
                @Override
                public void runnable() {
                    if (null == output || !connected) return;
                    try {
                        output.writeUTF("heartbeat");
                        output.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start(10000, 10000);
        }

        @Override
        public void run() {
            synchronized (Socket2ClientUtil.this) {
            if (connected) return;
            try {
                // An existing socket is reused; only a null socket makes a new Socket, whose
                // constructor blocks until the TCP connect succeeds or throws.
                if (null == socket)
                    socket = new Socket(host, port);
                // connected goes true before the streams exist, which is why the heartbeat and
                // sendMsgToServer also check output for null.
                connected = true;
                startHeartbeat();
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
                // Each successful ConnectTask starts its own read thread outside the executor.
                new Thread(new ReadTask()).start();
            } catch (IOException e) {
                e.printStackTrace();
                // socket may still be null here when the Socket constructor threw.
                if (listener != null)
                    listener.onConnectState(CONNECT_STATE_FAIL, socket);
            }
            }
        }
    }

    /**
     * 读取服务器数据的线程
     */
    class ReadTask implements Runnable {

        private String readMessage() {
            String message = null;
            try {
                message = input.readUTF();
            } catch (Exception e) {
                // A read error after disconnect cleared connected is an expected close: return
                // null and end the loop without side effects.
                if (!connected) return null;
                // Otherwise the server side went away: report it, close and clear the shared
                // streams, mark disconnected and schedule reconnect attempts.
                if (listener != null)
                    listener.onServerClose(socket);

                try {
                    System.out.println("服务器关闭/ " + socket.getInetAddress());
                    input.close();
                    output.close();
                    socket.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                } finally {
                    input = null;
                    output = null;
                    socket = null;
                    connected = false;
                    startReconnectTimer(10000, 10000);
                }
                e.printStackTrace();
            }
            return message;
        }

        @Override
        public void run() {
            String message;
            while ((message = readMessage()) != null) {
                // The handshake ends any reconnect in progress by clearing the flag, stopping the
                // timer and reporting false, then reports SUCCESS; any other text goes to
                // onReadFromServerMsg.
                if (message.equals(connectSuccessMsg)) {
                    if (reconnecting && listener != null) {
                        reconnecting = false;
                        cancelReconnectTimer();
                        listener.onReconnection(reconnecting);
                    }
                    if (listener != null) listener.onConnectState(CONNECT_STATE_SUCCESS, socket);
                } else {
                    if (listener != null)
                        listener.onReadFromServerMsg(message);
                }
            }
        }
    }

    public interface OnSocket2ClientListener {
        /**
         * @see Socket2ClientUtil#CONNECT_STATE_SUCCESS
         * @see Socket2ClientUtil#CONNECT_STATE_FAIL
         * @see Socket2ClientUtil#CONNECT_STATE_EXIST_CONNECT
         */
        void onConnectState(int state, Socket socket);

        void onServerClose(Socket socket);

        void onNsdServiceInfo(NsdServiceInfo serviceInfo);

        void onReadFromServerMsg(String message);

        /**
         * 是否重连
         */
        void onReconnection(boolean isReconnection);


        public interface OnNsdListener {

            void onDiscoveryStarted(String serviceType);

            void onDiscoveryStopped(String serviceType);

            void onServiceResolved(NsdServiceInfo serviceInfo);

            void onServiceLost(NsdServiceInfo serviceInfo);

            void onStartDiscoveryFailed(String serviceType, int errorCode);

            void onStopDiscoveryFailed(String serviceType, int errorCode);

            void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode);
        }
    }
}
