package com.fenterex.capyguide;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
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
 * Runs the app as the host does (stubs/host) against the portal stand-in (stubs/portal). Each test
 * gets a fresh application and preferences, but the JVM and the app's static stores carry over:
 * they are emptied here as a new process would have them.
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
        Field lastSave = EpgStore.class.getDeclaredField("lastSaveAt");
        lastSave.setAccessible(true);
        lastSave.setLong(null, 0);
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

    /** From the guide, Left to the menu, then Up or Down to one of its items and OK. */
    void menu(int navId) throws Exception {
        moveTo(R.id.sidebar, KeyEvent.KEYCODE_DPAD_LEFT);
        moveTo(navId, navId == R.id.nav_search ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Presses an arrow until the view, or one inside it, has focus, as a user does. */
    void moveTo(int id, int arrow) throws Exception {
        View view = host.front().findViewById(id);
        for (int i = 0; i < 10 && !view.hasFocus(); i++) host.press(arrow);
        assertTrue("No focus on " + app().getResources().getResourceEntryName(id), view.hasFocus());
    }

    /** Types into the focused field, as the TV's keyboard does. */
    void type(String text) {
        EditText field = (EditText) host.front().getWindow().getDecorView().findFocus();
        field.setText(text);
        field.setSelection(text.length());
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
