package com.fenterex.capyguide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the app as the host does (stubs/host) against the portal stand-in (stubs/portal), each
 * test in a fresh process: the app's process-wide stores start empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public abstract class HostTest {
    protected Host host;
    protected String portal;

    @Before
    public void newProcess() throws Exception {
        portal = Host.portal();
        Catalog.clear();
        EpgStore.clear();
        host = new Host();
    }

    @After
    public void endProcess() {
        host.close();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent intent(Class<? extends Activity> type) {
        return new Intent(app(), type);
    }

    /** A session as a sign-in with these credentials stores it. */
    static Session signedIn(String username, String password) {
        Session session = new Session();
        session.username = username;
        session.password = password;
        session.playlists.add(Xtream.mergePlaylist());
        SessionStore.save(app(), session);
        return session;
    }

    /** Opens the player as the capy account and waits for the guide of the first channel. */
    PlayerActivity player() throws Exception {
        signedIn("capy", "guide");
        host.start(intent(HomeActivity.class));
        host.waitUntil(() -> host.front() instanceof PlayerActivity && !EpgStore.get("Acme:101").isEmpty());
        return (PlayerActivity) host.pass(1500);
    }

    /** A list row's two lines as the screen shows them. */
    static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.row_title)).getText() + " "
                + ((TextView) row.findViewById(R.id.row_sub)).getText();
    }

    String text(int id) {
        return ((TextView) host.front().findViewById(id)).getText().toString();
    }

    /** The player's video, as a viewer sees it. */
    static ExoPlayer exo(Activity player) {
        try {
            Field field = PlayerActivity.class.getDeclaredField("player");
            field.setAccessible(true);
            return (ExoPlayer) field.get(player);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    static boolean playing(Activity player) {
        return exo(player).isPlaying();
    }

    /** From the guide, Left twice to the menu, then OK on one of its items. */
    void menu(int navId) throws Exception {
        host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        ok(navId);
    }

    /** Focuses a control and presses OK on it, as the remote does. */
    void ok(int id) throws Exception {
        host.front().findViewById(id).requestFocus();
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** What a phone reads from the QR code in this view. */
    static String scan(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Opens a page as a phone's browser does; returns the status code. */
    static int open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) in.readAllBytes();
        }
        return code;
    }
}
