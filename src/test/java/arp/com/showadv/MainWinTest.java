/*
 * Robolectric tests of MainWin. setUp caches campaigns 21 and 22, each with a vid_7 file, sets
 * dt/lvo.arp to "0" and loads one campaign with LoadingPage.GetFromStorage. It then clears the
 * static skip and click flags, which would otherwise carry over between tests.
 */
package arp.com.showadv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainWinTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        starter.writeFile(starter.FolderPathCh + File.separator + "21", "lvd.arp", TestSupport.campaign("21", "1"));
        starter.writeFile(starter.FolderPathCh + File.separator + "22", "lvd.arp", TestSupport.campaign("22", "1"));
        starter.writeFile(starter.FolderPathCh + File.separator + "21", "vid_7", "video");
        starter.writeFile(starter.FolderPathCh + File.separator + "22", "vid_7", "video");
        starter.writeFile(starter.FolderPathDt, "lvo.arp", "0");
        LoadingPage.GetFromStorage();
        starter.IsSkiped = false;
        starter.IsClicked = false;
    }

    @Test
    public void playsTheCachedVideoAndSkipRecordsTheCampaignOnClose() {
        ActivityController<MainWin> controller = Robolectric.buildActivity(MainWin.class).setup();
        MainWin win = controller.get();
        // The expected path holds only if the loaded campaign's dateTimeUpd is 7, matching the
        // vid_7 files from setUp, so the cached file plays instead of the remote address.
        assertEquals(new File(starter.FolderPathCh + File.separator + starter.campid, "vid_7").getPath(),
                shadowOf(win.vidView).getVideoPath());

        win.btnSkip.performClick();
        assertTrue(starter.IsSkiped);
        assertTrue(win.isFinishing());
        // onDestroy writes its files only while finishing, so the skip click has to come before
        // destroy.
        controller.pause().stop().destroy();
        assertEquals(starter.campid, starter.readFile(starter.FolderPathDt, "lvl.arp"));
        assertEquals("0", starter.readFile(starter.FolderPathDt, "lv.arp"));
    }

    @Test
    public void theButtonOpensWhatTheCampaignsKindNames() {
        MainWin win = Robolectric.buildActivity(MainWin.class).setup().get();
        win.btnAction.performClick();
        assertTrue(starter.IsClicked);
        Intent dial = shadowOf(win).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // In OpenAction, ACTION_DIAL comes only from btnKind "5", so the cached campaign must have
        // that kind and phonenoAnd "0912".
        assertEquals("tel:0912", dial.getDataString());
    }
}
