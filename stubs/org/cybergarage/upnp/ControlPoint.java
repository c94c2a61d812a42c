// Replacement for CyberLink UPnP (org.cybergarage.upnp, not served): an SSDP control point that
// searches for media renderers, reads the description of each one that answers and hands it to the
// listeners. The search goes to 239.255.255.250:1900 unless the system property "upnp.ssdp.address"
// (host:port) points it elsewhere, e.g. at a renderer on loopback.
package org.cybergarage.upnp;

import android.util.Log;

import org.cybergarage.upnp.device.DeviceChangeListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens one unbound UDP socket on start and reads it on a daemon thread; search sends a media
 * renderer M-SEARCH, and each new LOCATION from a 200 reply is loaded once and passed to
 * deviceAdded. Unlike CyberLink, start sends no search, NOTIFY announcements are ignored and
 * deviceRemoved is never called.
 */
public class ControlPoint {
    static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> locations = ConcurrentHashMap.newKeySet();
    private volatile DatagramSocket socket;

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    public void start() {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        DatagramSocket s = socket;
        Thread receiver = new Thread(() -> receive(s), "ssdp-receiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    public void search() {
        String address = System.getProperty("upnp.ssdp.address", "239.255.255.250:1900");
        int colon = address.lastIndexOf(':');
        String host = address.substring(0, colon);
        int port = Integer.parseInt(address.substring(colon + 1));
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + host + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + "ST: " + SEARCH_TARGET + "\r\n\r\n";
        byte[] data = request.getBytes(StandardCharsets.US_ASCII);
        try {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[2048];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                return;
            }
            String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
            if (location == null || !locations.add(location)) {
                continue;
            }
            try {
                Device device = Device.load(location);
                for (DeviceChangeListener listener : listeners) {
                    listener.deviceAdded(device);
                }
            } catch (Exception e) {
                locations.remove(location);
                Log.w("ControlPoint", "device description " + location + ": " + e);
            }
        }
    }

    /** The value of an HTTP-style header in an SSDP answer, or null. */
    private static String header(String message, String name) {
        String[] lines = message.split("\r?\n");
        if (lines.length == 0 || !lines[0].startsWith("HTTP/") || !lines[0].contains(" 200")) {
            return null;
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
