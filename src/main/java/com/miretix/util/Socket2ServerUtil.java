/*
 * Server side of the socket link. createServer registers a DNS-SD service through NsdManager and,
 * unless serverStarted is set, starts a ServerSocket accept loop on the same port. Each accepted
 * client gets a ClientHandler that records its output stream by socket, writes the handshake
 * string and loops on readUTF, dropping heartbeats and forwarding other messages. sendMsgToClient
 * finds the stream for a socket in that map. The client list, stream map and serverStarted flag
 * are shared by the executor's threads.
 */
package com.miretix.util;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.RegistrationListener;
import android.net.nsd.NsdServiceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用来创建一个服务器
 */
public class Socket2ServerUtil {

    private static Socket2ServerUtil instance;
    private RegistrationListener registrationListener;
    private NsdManager nsdManager;
    private OnSocket2ServerListener listener;
    private OnSocket2ServerListener.OnNsdListener nsdListener;
    /**
     * Written first to every accepted client; must match Socket2ClientUtil's string for the client
     * to report success.
     */
    private String connectSuccessMsg = "demo_socket_connect_success";
    /**
     * Set once the ServerSocket binds so createServer does not start a second accept loop on the
     * port; any ClientHandler clears it when its client leaves.
     */
    private boolean serverStarted;
    private ArrayList clients = new ArrayList();
    /**
     * Maps each accepted Socket to its DataOutputStream; sendMsgToClient looks up streams here,
     * and an unknown socket yields null.
     */
    private HashMap clientStreams = new HashMap();
    private final ArrayList registrationListeners = new ArrayList();
    private final ExecutorService executor = Executors.newCachedThreadPool();


    private Socket2ServerUtil() {
    }

    public static Socket2ServerUtil getInstance() {
        if (instance == null) {
            synchronized (Socket2ServerUtil.class) {
                if (instance == null) {
                    instance = new Socket2ServerUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 创建Socket服务器
     *
     * @param serviceName serviceName
     * @param serviceType serviceType
     * @param port        port
     * @param listener    listener
     */
    public void createServer(Context context, String serviceName, String serviceType, int port, OnSocket2ServerListener listener) {
        // The listener is replaced and the service registered again on every call, while the
        // accept loop starts only if serverStarted is false.
        this.listener = listener;
        executor.execute(new RegisterTask(context, serviceName, serviceType, port));
        if (!serverStarted)
            executor.execute(new AcceptTask(port));
    }

    /**
     * 发送消息到客户端
     */
    public void sendMsgToClient(final Socket socket, final String msg) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DataOutputStream os;
                synchronized (clientStreams) {
                    os = (DataOutputStream) clientStreams.get(socket);
                }
                // A socket with no stored stream means the message is dropped; write failures are
                // only printed.
                if (os != null) {
                    try {
                        os.writeUTF(msg);
                        os.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void setOnSocket2Server2NsdListener(OnSocket2ServerListener.OnNsdListener listener) {
        this.nsdListener = listener;
    }

    /**
     * 注销NsdService服务
     */
    public void unregisterNsdService() {
        // Unregisters with every listener made by registerService; does nothing
        // before createServer has registered.
        if (nsdManager != null)
            synchronized (registrationListeners) {
                for (Object l : registrationListeners)
                    nsdManager.unregisterService((RegistrationListener) l);
                registrationListeners.clear();
            }
    }

    /**
     * 注册NSD服务
     */
    private void registerService(Context context, String serviceName, String serviceType, int port) {
        // The listener must exist before registerService is called with it; results come back
        // asynchronously to it and are forwarded to nsdListener.
        createRegistrationListener();
        synchronized (registrationListeners) {
            registrationListeners.add(registrationListener);
        }
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setPort(port);
        serviceInfo.setServiceType(serviceType);
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    /**
     * 创建服务广播监听
     */
    private void createRegistrationListener() {
        registrationListener = new RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                synchronized (registrationListeners) {
                    registrationListeners.remove(this);
                }
                if (nsdListener != null) nsdListener.onRegisterFailed(serviceInfo, errorCode);
                System.err.println("onRegistrationFailed = " + serviceInfo + " / errorCode = " + errorCode);
            }


            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                if (nsdListener != null) nsdListener.onServiceRegistered(serviceInfo);
                System.err.println("onServiceRegistered = " + serviceInfo);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                if (nsdListener != null) nsdListener.onServiceUnregistered(serviceInfo);
                System.err.println("onServiceUnregistered = " + serviceInfo);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                if (nsdListener != null) nsdListener.onUnregisterFailed(serviceInfo, errorCode);
                System.err.println("onUnregistrationFailed = " + serviceInfo + " / errorCode = " + errorCode);
            }
        };
    }

    class RegisterTask implements Runnable {

        private final Context context;
        private final String serviceName;
        private final String serviceType;
        private final int port;

        public RegisterTask(Context context, String serviceName, String serviceType, int port) {
            this.context = context;
            this.serviceName = serviceName;
            this.serviceType = serviceType;
            this.port = port;
        }

        @Override
        public void run() {
            registerService(context, serviceName, serviceType, port);
        }
    }

    class AcceptTask implements Runnable {

        private int port;

        public AcceptTask(int port) {
            this.port = port;
        }

        @Override
        public void run() {
            try {
                // Binding failure throws IOException, ending the task with serverStarted still
                // false, so a later createServer tries again.
                ServerSocket server = new ServerSocket(port);
                System.err.println("服务器创建成功");
                serverStarted = true;
                // Only an IOException from accept ends this loop; each client is then served on
                // its own pool thread.
                while (true) {
                    Socket client = server.accept();
                    executor.execute(new ClientHandler(client));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    class ClientHandler implements Runnable {

        private Socket socket;
        private DataInputStream input;
        private DataOutputStream output;

        public ClientHandler(Socket socket) {
            this.socket = socket;
            // The constructor runs on the accept thread, so the handshake is written before the
            // next client is accepted.
            synchronized (clients) {
                clients.add(socket);
            }
            try {
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
                synchronized (clientStreams) {
                    clientStreams.put(socket, output);
                }
                output.writeUTF(connectSuccessMsg);
                output.flush();
                if (listener != null)
                    listener.onConnectSuccess(socket);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * On any read failure: report onClientClose, drop the socket from clients, close the
         * streams and return null, which ends run's loop.
         */
        private String readMessage() {
            String message = null;
            try {
                message = input.readUTF();
            } catch (Exception e) {
                if (listener != null) listener.onClientClose(socket);
                try {
                    System.out.println("客户/ " + socket.getInetAddress() + " /退出");
                    synchronized (clients) {
                        clients.remove(socket);
                    }
                    synchronized (clientStreams) {
                        clientStreams.remove(socket);
                    }
                    input.close();
                    output.close();
                    socket.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
                e.printStackTrace();
                // Clearing this only affects createServer's check; the running accept loop keeps
                // going.
                serverStarted = false;
            }
            return message;
        }

        public void run() {
            String message;
            while ((message = readMessage()) != null) {
                // Heartbeats from the client's timer are consumed here and never reach
                // onReadFromClientMsg.
                if ("heartbeat".equals(message)) {
                    System.err.println("心跳接收");
                    continue;
                }
                if (listener != null)
                    listener.onReadFromClientMsg(message);
            }
        }
    }


    public interface OnSocket2ServerListener {
        void onConnectSuccess(Socket socket);

        void onClientClose(Socket socket);

        void onReadFromClientMsg(String message);

        public interface OnNsdListener {
            void onRegisterFailed(NsdServiceInfo serviceInfo, int errorCode);

            void onServiceRegistered(NsdServiceInfo serviceInfo);

            void onServiceUnregistered(NsdServiceInfo serviceInfo);

            void onUnregisterFailed(NsdServiceInfo serviceInfo, int errorCode);
        }
    }
}
