/*
 * Robolectric tests of notificationReciever.SendNotif, the NotiTimer service and its job form
 * NotiTimerJS. Queues are written to dt/n<package>.arp with the same "_htg_" separator that
 * NotificationService.Listen uses. sip.arp points at port 1 on the local host, where no test
 * server listens. stopTimer stops the notification timer after each test.
 */
package arp.com.showadv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    NotificationManager manager;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.registerLauncher();
        manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopTimer() throws Exception {
        TestSupport.stopNotiTimer();
    }

    @Test
    public void sendNotifPostsABigTextNotificationWithItsButton() {
        new notificationReciever().SendNotif(TestSupport.notification("7", "2"), TestSupport.app());
        // The notification is looked up by the id given as the first argument to
        // TestSupport.notification, here 7.
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("title 7", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("big text", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, posted.actions.length);
        assertEquals("Open", posted.actions[0].title.toString());
    }

    @Test
    public void sendNotifPostsNothingWhenAKeyIsMissing() {
        // With the summary key renamed, SendNotif must post nothing, and the test fails if it
        // throws instead.
        new notificationReciever().SendNotif(TestSupport.notification("8", "2").replace("\"summary\"", "\"other\""), TestSupport.app());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void notiTimerPostsTheQueuedNotificationsAndEmptiesTheQueue() throws Exception {
        String queue = "n" + TestSupport.app().getPackageName() + ".arp";
        starter.writeFile(starter.FolderPathDt, "sip.arp", "127.0.0.1:1");
        starter.writeFile(starter.FolderPathDt, queue, TestSupport.notification("1", "1") + "_htg_" + TestSupport.notification("2", "2"));
        Robolectric.buildService(NotiTimer.class).create().startCommand(0, 1);
        // Two queued messages joined by "_htg_" must give two notifications, and the queue file
        // must then be emptied to "".
        TestSupport.idleUntil(() -> shadowOf(manager).size() == 2);
        assertEquals("", starter.readFile(starter.FolderPathDt, queue));
    }

    @Test
    public void aSecondStartOfNotiTimerCancelsTheFirstTimer() throws Exception {
        starter.writeFile(starter.FolderPathDt, "sip.arp", "127.0.0.1:1");
        ServiceController<NotiTimer> service = Robolectric.buildService(NotiTimer.class).create();
        service.startCommand(0, 1);
        // The first Timer is kept; after a second start it must be cancelled, which Timer.schedule
        // reports by throwing IllegalStateException.
        Timer first = TestSupport.notiTimer();
        service.startCommand(0, 2);
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 60000));
    }

    @Test
    public void theJobFormPostsTheQueueAndSchedulesTheNotificationJob() throws Exception {
        String queue = "n" + TestSupport.app().getPackageName() + ".arp";
        starter.writeFile(starter.FolderPathDt, "sip.arp", "127.0.0.1:1");
        starter.writeFile(starter.FolderPathDt, queue, TestSupport.notification("3", "2"));
        // The job is started directly, with null parameters.
        Robolectric.buildService(NotiTimerJS.class).create().get().onStartJob(null);
        TestSupport.idleUntil(() -> shadowOf(manager).size() == 1);
        assertEquals("title 3", shadowOf(manager).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", starter.readFile(starter.FolderPathDt, queue));
        JobScheduler scheduler = (JobScheduler) TestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // After posting, the job form must have scheduled NotificationServiceJS under job id 3.
        assertEquals(NotificationServiceJS.class.getName(), scheduler.getPendingJob(3).getService().getClassName());
    }

    @Test
    public void theJobFormDownloadsAPictureOffTheMainThread() throws Exception {
        // The bigPicture URL points at a server that holds the request, so onStartJob must return
        // true without waiting on it, and the job finishes only after release lets the download
        // end.
        TestSupport.SilentServer silent = new TestSupport.SilentServer();
        starter.writeFile(starter.FolderPathDt, "sip.arp", "127.0.0.1:1");
        starter.writeFile(starter.FolderPathDt, "n" + TestSupport.app().getPackageName() + ".arp", TestSupport.notification("4", "1")
                .replace("\"bigPicture\":\"\"", "\"bigPicture\":\"http://" + silent.address() + "/big.png\""));
        NotiTimerJS job = Robolectric.buildService(NotiTimerJS.class).create().get();
        assertTrue(job.onStartJob(null));
        assertTrue(silent.release());
        TestSupport.idleUntil(() -> shadowOf(job).getIsJobFinished());
    }
}
