/*
 * Drives the sign-in screen as a TV user would, through Host: key presses move focus and submit,
 * and waitUntil pumps the main looper until the expected screen or message appears. Good
 * credentials reach PlayerActivity with a stored session, and refusals or a down portal keep
 * LoginActivity with a message. The pairing code both signs in a phone through its QR page and is
 * replaced once it lapses.
 */
package com.fenterex.capyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Jobs 2 and 3: signing in with the remote and from a phone. */
public class SignInTest extends HostTest {
    /** Types both fields, Down to Sign in and OK, with the remote alone. */
    private Activity typeAndSubmit(String username, String password) throws Exception {
        Activity login = host.start(intent(LoginActivity.class));
        type(username);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        type(password);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // The two Down presses reach the button only through the window's focus search, which
        // Host.press runs for arrow keys the app leaves unhandled; a changed focus order fails
        // here.
        assertTrue(login.findViewById(R.id.sign_in).isFocused());
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        return login;
    }

    private String errorAfter(String username, String password) throws Exception {
        Activity login = typeAndSubmit(username, password);
        // Submitting is asynchronous, so the message is read only once the error view turns
        // visible.
        host.waitUntil(() -> login.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        return text(R.id.error);
    }

    @Test
    public void goodCredentialsStoreTheSessionAndOpenTheGuide() throws Exception {
        typeAndSubmit("capy", "guide");
        host.waitUntil(() -> host.front() instanceof PlayerActivity);
        assertEquals("capy", SessionStore.load(app()).username);
        assertEquals(5, Catalog.all().size());
        assertTrue(host.front().getIntent().getBooleanExtra("open_guide", false));
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        assertEquals("Enter your Xtream username and password.", errorAfter("capy", ""));
        assertEquals("Wrong username or password.", errorAfter("capy", "wrong"));
        assertEquals(app().getString(R.string.empty_live), errorAfter("radio", "guide"));
        assertTrue(host.front() instanceof LoginActivity);
    }

    @Test
    public void anUnreachablePortalShowsTheError() throws Exception {
        Host.portalDown();
        try {
            // The screen shows the exception's message: here the refused connection.
            assertEquals("Connection refused", errorAfter("capy", "guide"));
            assertEquals("QR is unavailable. Sign in with the remote.", text(R.id.pair_hint));
            assertNull(SessionStore.load(app()));
        } finally {
            // Restores the sample portal on the same port, which Host.portal reads back from the
            // capyguide.portal property.
            Host.portal();
        }
    }

    @Test
    public void aPhoneSignsTheTvInOnTheQrPage() throws Exception {
        Activity login = host.start(intent(LoginActivity.class));
        host.waitUntil(() -> ((ImageView) login.findViewById(R.id.qr)).getDrawable() != null);
        String page = scan(login.findViewById(R.id.qr));
        // The QR image decodes to the pair page carrying the same code the screen shows as text.
        assertTrue(page, page.startsWith(portal + "/pair?code=" + text(R.id.pair_code)));
        assertEquals(200, open(page + "&username=capy&password=guide&room=Den"));
        // Each look lets 1600 ms of the app's clock pass, so work it posts with a delay on the
        // main looper comes due.
        host.waitUntil(1600, () -> host.front() instanceof PlayerActivity);
        assertEquals("capy", SessionStore.load(app()).username);
        assertEquals("Den", SessionStore.roomName(app()));
    }

    @Test
    public void anExpiredCodeIsReplaced() throws Exception {
        Path data = Files.createTempFile("short-codes", ".json");
        Files.writeString(data, "{\"pair_seconds\": 1}");
        Host.portal(data);
        try {
            host.start(intent(LoginActivity.class));
            host.waitUntil(() -> text(R.id.pair_code).length() == 6);
            String first = text(R.id.pair_code);
            Thread.sleep(1100);
            // A text that is not six characters long, or the first code again, does not count as
            // the new code.
            host.waitUntil(1600, () -> text(R.id.pair_code).length() == 6 && !text(R.id.pair_code).equals(first));
            assertTrue(host.front() instanceof LoginActivity);
        } finally {
            Host.portal();
        }
    }
}
