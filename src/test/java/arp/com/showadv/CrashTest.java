/*
 * Robolectric tests of crash handling: MyExceptionHandler writes one log, schedules an alarm and
 * exits, and CrashReportRec starts CrashReport only once for two broadcasts in a row. Each test
 * starts from TestSupport.reset().
 */
package arp.com.showadv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void theHandlerWritesTheLogSetsTheRelaunchAlarmAndExits() {
        TestSupport.registerLauncher();
        MyExceptionHandler handler = new MyExceptionHandler(TestSupport.app(), TestSupport.app().getPackageName());
        SecurityManager old = System.getSecurityManager();
        // This SecurityManager allows everything but turns System.exit into a SecurityException
        // carrying the status, so the handler's exit can be seen without ending the test JVM; the
        // old manager is put back in finally.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the handler did not exit");
        } catch (SecurityException e) {
            // The handler must exit with status 2.
            assertEquals("exit 2", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        File[] logs = new File(starter.FolderPathLog).listFiles();
        assertEquals(1, logs.length);
        // The log name must be eight digits, an underscore, six digits and .txt.
        assertTrue(logs[0].getName().matches("\\d{8}_\\d{6}\\.txt"));
        String log = starter.readFile(starter.FolderPathLog, logs[0].getName());
        // The log must begin with the two digit groups of its name and the message, joined by
        // "_htg_", e.g. 11112222_333444.txt must begin with "11112222_htg_333444_htg_boom_htg_".
        assertTrue(log.startsWith(logs[0].getName().replace(".txt", "").replace("_", "_htg_") + "_htg_boom_htg_"));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        AlarmManager alarms = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
        // This only checks that some alarm was scheduled, not what it targets.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void theReceiverStartsCrashReportAtMostOnceAMinute() {
        CrashReportRec receiver = new CrashReportRec();
        receiver.onReceive(TestSupport.app(), new Intent());
        // Two broadcasts in a row must start CrashReport once, so the second getNextStartedService
        // finds nothing.
        receiver.onReceive(TestSupport.app(), new Intent());
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(CrashReport.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
    }
}
