package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Casting to a DLNA media renderer of the test's own on loopback (an SSDP responder and an HTTP
 * server), driven the way CastHelper drives the control point: search, then SetAVTransportURI and Play.
 */
@RunWith(RobolectricTestRunner.class)
public class CastHelperTest {
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private DatagramSocket ssdp;
    private HttpServer http;
    private final List<String> soapCalls = new CopyOnWriteArrayList<>();
    private volatile String currentUri;

    @Before
    public void startRenderer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/desc.xml", ex -> answer(ex, 200, "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>Loopback TV</friendlyName>"
                + "<manufacturer>Test</manufacturer><serviceList><service><serviceType>" + AVT + "</serviceType>"
                + "<controlURL>/avt/control</controlURL><SCPDURL>/avt/scpd.xml</SCPDURL></service></serviceList></device></root>"));
        http.createContext("/avt/scpd.xml", ex -> answer(ex, 200, "<scpd><actionList>"
                + "<action><name>SetAVTransportURI</name><argumentList>" + in("InstanceID") + in("CurrentURI") + in("CurrentURIMetaData")
                + "</argumentList></action><action><name>Play</name><argumentList>" + in("InstanceID") + in("Speed")
                + "</argumentList></action></actionList></scpd>"));
        http.createContext("/avt/control", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            soapCalls.add(ex.getRequestHeaders().getFirst("SOAPACTION") + " " + body.replaceAll(".*<s:Body>|</s:Body>.*", ""));
            if (body.contains("SetAVTransportURI")) {
                currentUri = body.replaceAll(".*<CurrentURI>|</CurrentURI>.*", "");
                answer(ex, 200, "<ok/>");
            } else if (currentUri == null) {
                answer(ex, 500, "<s:Envelope><s:Body><s:Fault><detail><UPnPError><errorCode>701</errorCode>"
                        + "<errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
            } else {
                answer(ex, 200, "<ok/>");
            }
        });
        http.start();

        ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread responder = new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ssdp.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                    if (!msg.startsWith("M-SEARCH") || !msg.contains("ST: urn:schemas-upnp-org:device:MediaRenderer:1")) {
                        continue;
                    }
                    byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nLOCATION: http://127.0.0.1:"
                            + http.getAddress().getPort() + "/desc.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    // Renderers often answer twice; the device is reported once.
                    ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException closed) {
                // stopRenderer
            }
        });
        responder.setDaemon(true);
        responder.start();
        System.setProperty("upnp.ssdp.address", "127.0.0.1:" + ssdp.getLocalPort());
    }

    @After
    public void stopRenderer() {
        System.clearProperty("upnp.ssdp.address");
        ssdp.close();
        http.stop(0);
    }

    private static String in(String name) {
        return "<argument><name>" + name + "</name><direction>in</direction></argument>";
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void castsToARendererFoundOnLoopback() throws Exception {
        BlockingQueue<Device> found = new LinkedBlockingQueue<>();
        ControlPoint controlPoint = new ControlPoint();
        controlPoint.addDeviceChangeListener(new DeviceChangeListener() {
            @Override public void deviceAdded(Device device) {
                found.add(device);
            }

            @Override public void deviceRemoved(Device device) {
            }
        });
        controlPoint.start();
        controlPoint.search();
        Device device = found.poll(10, TimeUnit.SECONDS);
        assertEquals("urn:schemas-upnp-org:device:MediaRenderer:1", device.getDeviceType());
        assertEquals("Loopback TV", device.getFriendlyName());
        assertEquals("Test", device.getManufacture());

        Service transportService = device.getService(AVT);
        Action play = transportService.getAction("Play");
        play.setArgumentValue("InstanceID", 0);
        play.setArgumentValue("Speed", 1);
        assertFalse(play.postControlAction());
        assertEquals("Transition not available", play.getStatus().getDescription());

        Action transportAction = transportService.getAction("SetAVTransportURI");
        transportAction.setArgumentValue("InstanceID", 0);
        transportAction.setArgumentValue("CurrentURI", "http://media.example/v.mp4?a=1&b=2");
        assertTrue(transportAction.postControlAction());
        Action action = transportService.getAction("Play");
        action.setArgumentValue("InstanceID", 0);
        action.setArgumentValue("Speed", 1);
        assertTrue(action.postControlAction());
        controlPoint.stop();

        assertEquals("http://media.example/v.mp4?a=1&amp;b=2", currentUri);
        assertEquals("\"" + AVT + "#SetAVTransportURI\" <u:SetAVTransportURI xmlns:u=\"" + AVT + "\"><InstanceID>0</InstanceID>"
                + "<CurrentURI>http://media.example/v.mp4?a=1&amp;b=2</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"
                + "</u:SetAVTransportURI>", soapCalls.get(1));
        assertEquals("\"" + AVT + "#Play\" <u:Play xmlns:u=\"" + AVT + "\"><InstanceID>0</InstanceID><Speed>1</Speed></u:Play>",
                soapCalls.get(2));
        assertNull(transportService.getAction("Seek"));
        assertNull(found.poll(300, TimeUnit.MILLISECONDS));
    }
}
