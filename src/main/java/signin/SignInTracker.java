package signin;

import android.content.Context;
import android.os.Build;

import com.ralrelor.core.UserInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.signin.AdBlockSettings;
import app.signin.SignInHelper;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Keeps the sign-in socket open while the app is in the foreground with a signed-in user, so the backend can
 * push what another device sends here; each message is posted on EventBus as a PushEvent.PushData.
 */
public final class SignInTracker {
    /**
     * One socket for the whole process; every caller goes through this instance and its lock.
     */
    private static final SignInTracker instance = new SignInTracker();
    private final OkHttpClient client = new OkHttpClient();
    private WebSocket socket;

    public static SignInTracker getInstance() {
        return instance;
    }

    /**
     * Does nothing without a signed-in user or while a socket is already open, so repeated
     * foreground calls open at most one.
     */
    public synchronized void onForeground(Context context) {
        UserInfo user = AdBlockSettings.getUserInfo();
        if (user == null || socket != null) {
            return;
        }
        // Both values are URL-encoded and a null one becomes an empty string. The space is encoded
        // too: "Maker Model1" becomes "Maker+Model1".
        String url = SignInHelper.signinUrl.replace("${sid}", encode(user.sid))
                .replace("${deviceName}", encode(Build.MANUFACTURER + " " + Build.MODEL));
        socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Runs on the socket's thread, not the main thread; subscribers pick their own
                // thread.
                EventBus.getDefault().post(new PushEvent.PushData(text));
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close with a normal close (1000) so the closing handshake
                // completes.
                webSocket.close(1000, null);
                closed(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // A failed connection also frees the slot, so the next foreground tries again.
                closed(webSocket);
            }
        });
    }

    public synchronized void onBackground(Context context) {
        if (socket != null) {
            socket.close(1000, "background");
            // The field is cleared at once rather than in the close callback. A quick return to
            // the foreground then opens a new socket while the old one is still closing.
            socket = null;
        }
    }

    /** A socket the server closed is opened again at the next foreground. */
    private synchronized void closed(WebSocket webSocket) {
        // Only the current socket clears the field, so an old socket that closes late cannot drop
        // a newer one.
        if (socket == webSocket) {
            socket = null;
        }
    }

    private static String encode(String s) {
        try {
            // Every Java platform supports UTF-8, so the catch is not expected to run.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
