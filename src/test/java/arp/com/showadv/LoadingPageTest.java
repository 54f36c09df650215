/*
 * Robolectric tests of LoadingPage. With neither a server nor a cache it closes with a toast, and
 * its wait on the server leaves the main thread free. GetFromStorage picks cached campaigns from
 * ch/<id>/lvd.arp in turn. Each test starts from TestSupport.reset().
 */
package arp.com.showadv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import java.io.FileFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadingPageTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void withNoServerAndNoCacheToastsAndCloses() throws Exception {
        LoadingPage page = Robolectric.buildActivity(LoadingPage.class).setup().get();
        TestSupport.idleUntil(page::isFinishing);
        // The toast text is compared exactly, so changing the string in LoadingPage breaks this
        // test.
        assertEquals("نیاز به برقراری اینترنت", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itWaitsOnTheServerOffTheMainThread() throws Exception {
        TestSupport.SilentServer silent = new TestSupport.SilentServer();
        starter.writeFile(starter.FolderPathDt, "lstserv.arp", silent.address());
        LoadingPage page = Robolectric.buildActivity(LoadingPage.class).setup().get();
        // idleUntil keeps the main looper running while the silent server holds the request, so
        // the page can only reach the request if it waits off the main thread; release then lets
        // it finish.
        TestSupport.idleUntil(silent::hasRequest);
        assertTrue(silent.release());
        TestSupport.idleUntil(page::isFinishing);
    }

    @Test
    public void withAPrefetchedCampaignAndNoServerItOpensOneCachedCampaign() throws Exception {
        for (String id : new String[] {"31", "32", "33"}) {
            starter.writeFile(starter.FolderPathCh + File.separator + id, "lvd.arp", TestSupport.campaign(id, "1"));
        }
        starter.writeFile(starter.FolderPathDt, "lv.arp", "31");
        Activity host = TestSupport.showLoadingPage();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void getFromStorageRotatesAfterTheLastShownAndPassesOverAShortCampaign() {
        for (String id : new String[] {"11", "12", "13"}) {
            starter.writeFile(starter.FolderPathCh + File.separator + id, "lvd.arp", TestSupport.campaign(id, "1"));
        }
        // the cache is walked in the order the folder lists it
        File[] dirs = new File(starter.FolderPathCh).listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        // The first listed folder is marked as last shown, so the next pick must be the second
        // listed folder, whatever the folder names are.
        starter.writeFile(starter.FolderPathDt, "lvo.arp", dirs[0].getName());
        starter.writeFile(starter.FolderPathDt, "lvoi.arp", "0");

        assertTrue(LoadingPage.GetFromStorage());
        assertEquals(dirs[1].getName(), starter.campid);
        assertEquals("name " + dirs[1].getName(), starter.name);
        assertEquals(dirs[1].getName(), starter.readFile(starter.FolderPathDt, "lvo.arp"));

        // Rewriting the third campaign with only three "#"-separated fields makes it too short, so
        // after the second folder the walk passes over the third and wraps to the first.
        starter.writeFile(dirs[2].getPath(), "lvd.arp", dirs[2].getName() + "#too#few");
        assertTrue(LoadingPage.GetFromStorage());
        assertEquals(dirs[0].getName(), starter.campid);
    }
}
