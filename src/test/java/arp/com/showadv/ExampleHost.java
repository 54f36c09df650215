package arp.com.showadv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The shortest host: a game that starts the library against the stand-in ad server and shows one ad.
 * Not in the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String settings = Environment.getExternalStorageDirectory() + File.separator + "ADoK" + File.separator + "dt";
        starter.writeFile(settings, "lstserv.arp", System.getProperty("adok.server", "127.0.0.1:8080"));
        starter.writeFile(settings, "sip.arp", System.getProperty("adok.notify", "127.0.0.1:8081"));
        TestSupport.registerLauncher();
        shadowOf(TestSupport.app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        starter.Init(game, "example-api-key");
        // Robolectric runs no started service by itself: run the registration that Init started
        Robolectric.buildService(HandleUser.class, shadowOf(game).getNextStartedService()).create().startCommand(0, 1);

        game.startActivity(new Intent(game, LoadingPage.class));
        LoadingPage page = Robolectric.buildActivity(LoadingPage.class, shadowOf(game).getNextStartedActivity()).setup().get();
        TestSupport.idleUntil(page::isFinishing);
        MainWin win = Robolectric.buildActivity(MainWin.class, shadowOf(game).getNextStartedActivity()).setup().get();

        System.out.println("MainWin shows campaign " + starter.campid + ": " + win.txtName.getText() + " - "
                + win.txtDescription.getText() + ", button " + win.btnAction.getText() + ", video " + shadowOf(win.vidView).getVideoPath());
        System.out.println("pid.arp: " + starter.readFile(starter.FolderPathDt, "pid.arp"));
    }
}
