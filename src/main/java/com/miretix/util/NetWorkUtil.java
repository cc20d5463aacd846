/*
 * Reports connectivity and watches network changes in four ways. The static checks read the active
 * network from ConnectivityManager. Change is a broadcast receiver that turns connectivity and
 * Wi-Fi state broadcasts into listener calls, reusing getNetworkType. Ping runs a background
 * thread that pings a host in rounds and posts the parsed round-trip figures to the main thread
 * through MainHandler. WirelessInfo is a receiver that reads the current Wi-Fi connection again on
 * every broadcast it gets. The caller must register each receiver and later unregister it with the
 * same Context.
 */
package com.miretix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网络状态工具类
 */
public class NetWorkUtil {
    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_MOBILE = "mobile";
    public static final String NETWORK_NOT_NET = "notNet";

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service the state can't be read, so the device counts as offline.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 当前网络类型：wifi、mobile或notNet
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected gets the same answer as having no network
        // at all.
        if (info == null || !info.isConnected()) return NETWORK_NOT_NET;
        // Every connected type other than Wi-Fi is reported as mobile, including Ethernet.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    /**
     * 网络变化监听
     */
    public static class Change extends BroadcastReceiver {
        private final OnNetworkChangeListener listener;

        public Change(OnNetworkChangeListener listener) {
            this.listener = listener;
        }

        public void registerReceiver(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // Both actions arrive in onReceive. Pair this call with unregisterReceiver on the same
            // context.
            context.registerReceiver(this, filter);
        }

        public void unregisterReceiver(Context context) {
            // Unregistering a receiver that was never registered, or unregistering it twice,
            // throws IllegalArgumentException. Catching it here means calling this again does
            // nothing harmful.
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null) return;
            // A Wi-Fi state broadcast reports the raw WifiManager state, or WIFI_STATE_UNKNOWN if
            // the extra is missing. Any other action recomputes and reports the network type.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                listener.onWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            } else {
                listener.onNetworkChange(getNetworkType(context));
            }
        }

        public interface OnNetworkChangeListener {
            void onNetworkChange(String network);

            void onWifiState(int wifiState);
        }
    }

    /**
     * 周期ping一个主机，回调min/avg/max/mdev(毫秒)
     */
    public static class Ping {
        /**
         * Matches the ping summary line, for example "rtt min/avg/max/mdev =
         * 0.045/0.067/0.089/0.012 ms", and captures min, avg, max and mdev in that order.
         */
        private static final Pattern RTT = Pattern.compile("= *([\\d.]+)/([\\d.]+)/([\\d.]+)/([\\d.]+)");
        private final String host;
        private final OnPingListener listener;
        /**
         * running both stops the loop and silences results that are already posted. thread marks
         * which loop is the live one.
         */
        private volatile boolean running;
        private volatile Thread thread;

        public Ping(String host, OnPingListener listener) {
            this.host = host;
            this.listener = listener;
        }

        public void register() {
            // A second register while the loop is running is ignored.
            if (running) return;
            running = true;
            thread = new Thread(() -> {
                // If the thread field no longer points at this thread, the loop exits. This makes
                // an old loop stop after unregister followed by register, instead of running
                // alongside the new one.
                while (running && thread == Thread.currentThread()) {
                    ping();
                    try {
                        // Each round is one ping run followed by a one-second pause, so rounds
                        // come a little more than a second apart.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // The interrupt from unregister wakes the sleep and ends the loop at once.
                        break;
                    }
                }
            }, "NetWorkUtil.Ping");
            thread.start();
        }

        public void unregister() {
            running = false;
            if (thread != null) {
                // A ping that is already running still finishes, but the running check in the
                // posted callback drops its result.
                thread.interrupt();
                thread = null;
            }
        }

        private void ping() {
            Process process = null;
            try {
                // Sends 3 probes 0.2 s apart, waiting at most 1 s for each reply. Stderr is merged
                // into stdout so error text is read and discarded along with normal output.
                process = new ProcessBuilder("ping", "-c", "3", "-i", "0.2", "-W", "1", host).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = RTT.matcher(line);
                    // Only the summary line matches. When every probe is lost, ping prints no such
                    // line, so no callback is made for that round.
                    if (m.find()) {
                        final float min = Float.parseFloat(m.group(1));
                        final float avg = Float.parseFloat(m.group(2));
                        final float max = Float.parseFloat(m.group(3));
                        final float mdev = Float.parseFloat(m.group(4));
                        // Values are parsed on the worker thread and delivered on the main thread.
                        // The running check there drops results that arrive after unregister.
                        MainHandler.getInstance().post(() -> {
                            if (running && listener != null) listener.onPingData(min, avg, max, mdev);
                        });
                    }
                }
                process.waitFor();
            } catch (Exception e) {
                LogUtil.e("ping " + host + " : " + e.getMessage());
            } finally {
                // The process is destroyed even when reading or parsing failed partway through.
                if (process != null) process.destroy();
            }
        }

        public interface OnPingListener {
            void onPingData(float min, float avg, float max, float mdev);
        }
    }

    /**
     * WiFi信息监听：状态、信号等级(0-4)、速率、SSID、IP
     */
    public static class WirelessInfo extends BroadcastReceiver {
        private final OnWirelessInfoListener listener;

        public WirelessInfo(OnWirelessInfoListener listener) {
            this.listener = listener;
        }

        public void registerReceiver(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(this, filter);
        }

        public void unregisterReceiver(Context context) {
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The WifiManager is fetched on each broadcast, so the values always reflect the
            // current connection.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null || listener == null) return;
            WifiInfo info = wifiManager.getConnectionInfo();
            // Maps the RSSI onto 5 levels, 0 to 4. Missing connection info gives level 0.
            int level = info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), 5);
            int speed = info == null ? 0 : info.getLinkSpeed();
            String ssid = info == null ? "" : info.getSSID();
            int ip = info == null ? 0 : info.getIpAddress();
            // The lowest byte is printed first. For example, 0x0100A8C0 prints as 192.168.0.1.
            // With no info the address prints as 0.0.0.0. Masking with 0xff strips the sign bits
            // that ip >> 24 carries in.
            String ipAddress = String.format(Locale.getDefault(), "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
            // Every broadcast, whatever its action, reports a full snapshot, so the listener may
            // get identical values several times in a row.
            listener.onWifiInfo(wifiManager.getWifiState(), level, speed, ssid, ipAddress);
        }

        public interface OnWirelessInfoListener {
            void onWifiInfo(int wifiStatus, int signalLevel, int linkSpeed, String wifiSSID, String ipAddress);
        }
    }
}
