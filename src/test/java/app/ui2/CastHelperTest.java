/*
 * Runs the cast screen against a fake media renderer built from two loopback servers. An HTTP
 * server serves a device description and a service description, and records each request body sent
 * to its control path. A UDP socket answers search datagrams with a pointer to that description.
 * startRenderer publishes the UDP socket's address in a system property, and stopRenderer clears
 * the property and closes both servers. Tests steer the responder through searchesUnanswered and
 * read searchPort and soapCalls, which the server threads fill while the test thread waits.
 */
package app.ui2;

import static app.signin.AccountTestApp.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JRecyclerView;
import com.valretro.vfat.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.browser.VfatApplication;
import app.res2.ViewIds;

/** Casting from the program's own cast screen to a DLNA renderer of the test's own on loopback (SSDP and HTTP). */
@RunWith(RobolectricTestRunner.class)
public class CastHelperTest {
    /**
     * Used both in the served description and in the expected SOAP namespaces, so the two always
     * match.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private DatagramSocket ssdp;
    private HttpServer http;
    /**
     * Each control request body with the envelope cut away, in arrival order; copy-on-write
     * because the HTTP server's thread adds while the test thread reads.
     */
    private final List<String> soapCalls = new CopyOnWriteArrayList<>();
    /**
     * Searches the responder drops before replying, decremented on every datagram: set to 1, the
     * first datagram is dropped and leaves 0, and the next gets a reply and leaves -1.
     */
    private final AtomicInteger searchesUnanswered = new AtomicInteger();
    /**
     * Source port of the latest datagram received, which is the port of the searching socket.
     */
    private final AtomicInteger searchPort = new AtomicInteger();

    @Before
    public void startRenderer() throws IOException {
        // Port 0 lets the system choose a free port; the SSDP reply reads it back through
        // getAddress.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One AVTransport service whose controlURL and SCPDURL are relative paths served by the
        // two contexts below.
        http.createContext("/desc.xml", ex -> answer(ex, "<root><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1"
                + "</deviceType><friendlyName>Loopback TV</friendlyName><manufacturer>Test</manufacturer><serviceList><service>"
                + "<serviceType>" + AVT + "</serviceType><controlURL>/avt</controlURL><SCPDURL>/scpd.xml</SCPDURL></service>"
                + "</serviceList></device></root>"));
        // Declares only SetAVTransportURI and Play, with the in-arguments built by in().
        http.createContext("/scpd.xml", ex -> answer(ex, "<scpd><actionList><action><name>SetAVTransportURI</name><argumentList>"
                + in("InstanceID") + in("CurrentURI") + in("CurrentURIMetaData") + "</argumentList></action><action><name>Play</name>"
                + "<argumentList>" + in("InstanceID") + in("Speed") + "</argumentList></action></actionList></scpd>"));
        http.createContext("/avt", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Removes everything up to <s:Body> and from </s:Body> on, leaving just the action
            // element that the test compares.
            soapCalls.add(body.replaceAll(".*<s:Body>|</s:Body>.*", ""));
            answer(ex, "<ok/>");
        });
        http.start();

        // Bound to loopback on a free port; the port is published in the system property at the
        // end of setup.
        ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread responder = new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                // Runs until stopRenderer closes the socket, which makes receive throw and ends
                // the thread through the catch.
                while (true) {
                    // A new packet each pass resets its length to the whole buffer, which the
                    // previous receive had shrunk.
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ssdp.receive(p);
                    searchPort.set(p.getPort());
                    // getAndDecrement returns the value before the decrement, so only a positive
                    // count drops the datagram.
                    if (searchesUnanswered.getAndDecrement() > 0) {
                        continue;
                    }
                    // An HTTP-style search response whose LOCATION points at the description on
                    // the HTTP server's port.
                    byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nLOCATION: http://127.0.0.1:"
                            + http.getAddress().getPort() + "/desc.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                            // Sent back to the sender's address so it reaches the socket that
                            // searched.
                            ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException closed) {
                // stopRenderer
            }
        });
        // Daemon, so a receive still blocked after the test cannot keep the JVM alive.
        responder.setDaemon(true);
        responder.start();
        // Host and UDP port of the fake renderer, given to the code under test through this
        // property.
        System.setProperty("upnp.ssdp.address", "127.0.0.1:" + ssdp.getLocalPort());
    }

    @After
    public void stopRenderer() {
        // Cleared before closing so no later test sees the port of a closed socket.
        System.clearProperty("upnp.ssdp.address");
        ssdp.close();
        // A delay of 0 stops the server without waiting for open exchanges.
        http.stop(0);
    }

    /**
     * One input argument entry for the service description.
     */
    private static String in(String name) {
        return "<argument><name>" + name + "</name><direction>in</direction></argument>";
    }

    /**
     * A fixed length in the headers followed by closing the stream completes the exchange.
     */
    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Taps a clickable view inside row pos of a JRecyclerView, as bound by its adapter. */
    public static void tapInRow(JRecyclerView list, int pos, int viewId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder bound outside the layout, so its click runs the listener that the adapter
        // sets in binding.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(pos));
        adapter.bindViewHolder(row, pos);
        row.itemView.findViewById(viewId).performClick();
    }

    @Test
    public void castsToARendererFoundOnLoopbackByRefresh() {
        VfatApplication.getInstance(RuntimeEnvironment.getApplication()).prepare();
        searchesUnanswered.set(1); // the renderer starts answering after the screen's first search
        // The ampersand in the URL checks that it arrives escaped as &amp; in CurrentURI.
        ProxyHostActivity cast = Screens.launch(c -> CastHelper.launch(c, "http://media.example/v.mp4?a=1&b=2"));
        JRecyclerView renderers = cast.findViewById(ViewIds.deviceRecyclerView);
        // Waits for the first search to arrive and be dropped, so the empty list below reflects an
        // unanswered search.
        await(() -> searchesUnanswered.get() == 0);
        assertEquals(0, renderers.getAdapter().getItemCount());
        // Refresh sends another search, which the responder now answers.
        Screens.click(cast, "Refresh");
        await(() -> renderers.getAdapter().getItemCount() == 1);

        tapInRow(renderers, 0, R.id.castButton);
        await(() -> ShadowToast.showedToast("cast success"));
        // Two control calls in order: SetAVTransportURI with instance 0, the escaped URL and empty
        // metadata, then Play at speed 1.
        assertEquals("<u:SetAVTransportURI xmlns:u=\"" + AVT + "\"><InstanceID>0</InstanceID>"
                + "<CurrentURI>http://media.example/v.mp4?a=1&amp;b=2</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"
                + "</u:SetAVTransportURI>", soapCalls.get(0));
        assertEquals("<u:Play xmlns:u=\"" + AVT + "\"><InstanceID>0</InstanceID><Speed>1</Speed></u:Play>", soapCalls.get(1));
    }

    @Test
    public void leavingTheScreenStopsItsSearch() throws IOException {
        VfatApplication.getInstance(RuntimeEnvironment.getApplication()).prepare();
        searchesUnanswered.set(1);
        // A plain caller activity; the intent that CastHelper.launch starts is read back so the
        // cast screen gets a controller that can destroy it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CastHelper.launch(caller, "http://media.example/v.mp4");
        ActivityController<ProxyHostActivity> cast = Robolectric.buildActivity(ProxyHostActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        await(() -> searchesUnanswered.get() == 0);
        // If the search socket were still open, binding its port below would throw and fail the
        // test.
        cast.destroy();
        new DatagramSocket(searchPort.get()).close(); // the search's socket was closed, so its port binds again
    }
}
