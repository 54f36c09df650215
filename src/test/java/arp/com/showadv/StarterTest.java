/*
 * Checks that starter.Init, given a host activity and a key, installs MyExceptionHandler as the
 * default handler, schedules exactly the NotiTimerJS and CrashReportJS jobs, stores the key in
 * <package>.arp and starts HandleUser.
 */
package arp.com.showadv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void initArmsTheJobsTheCrashHandlerAndTheRegistration() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The default handler is process-wide, so the finally block restores it to keep
        // MyExceptionHandler out of later tests.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        try {
            starter.Init(host, "key-1");
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        // Collects service class names into a set, so two jobs for the same service count once.
        Set<String> jobs = new HashSet<>();
        JobScheduler scheduler = (JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            jobs.add(job.getService().getClassName());
        }
        assertEquals(Set.of(NotiTimerJS.class.getName(), CrashReportJS.class.getName()), jobs);
        assertEquals("key-1", starter.readFile(starter.FolderPathDt, host.getPackageName() + ".arp"));
        assertEquals(HandleUser.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
    }
}
