/*
 * The start: launches the app here as Android's launcher does. It starts the portal stand-in
 * from stubs/portal with its sample data on this machine, points the app at it, launches the
 * activity that the manifest's MAIN/LAUNCHER intent names, does the host's part (Host) until the
 * app is quiet, then prints which activity is in front and saves a picture of its window.
 * Run it with README's start command; it is not part of the test run.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        System.out.println("Portal: " + Host.portal());
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Host host = new Host();
        host.start(launcher);
        Activity front = host.settle(1500);
        System.out.println("In front: " + front.getClass().getName());
        System.out.println("Picture of the screen: " + host.picture(new File("target/screen.png")));
    }
}
