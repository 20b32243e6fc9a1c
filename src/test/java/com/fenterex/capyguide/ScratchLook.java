package com.fenterex.capyguide;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import java.io.File;
import host.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchLook {
    @Test public void look() throws Exception {
        Host.portal();
        Host host = new Host();
        Activity a = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) a.findViewById(R.id.username)).setText("capy");
        ((EditText) a.findViewById(R.id.password)).setText("guide");
        a.findViewById(R.id.sign_in).performClick();
        Activity p = host.waitUntil(() -> host.front() instanceof PlayerActivity);
        host.settle(2000);
        System.out.println("front " + host.front());
        host.picture(new File("target/guide.png"));
        host.settle(1600);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        host.settle(1000);
        host.picture(new File("target/osd.png"));
        host.close();
    }
}
