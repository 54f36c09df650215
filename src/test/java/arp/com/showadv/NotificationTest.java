package arp.com.showadv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("title 7", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("big text", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, posted.actions.length);
        assertEquals("Open", posted.actions[0].title.toString());
    }

    @Test
    public void sendNotifPostsNothingWhenAKeyIsMissing() {
        new notificationReciever().SendNotif(TestSupport.notification("8", "2").replace("\"summary\"", "\"other\""), TestSupport.app());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void notiTimerPostsTheQueuedNotificationsAndEmptiesTheQueue() throws Exception {
        String queue = "n" + TestSupport.app().getPackageName() + ".arp";
        starter.writeFile(starter.FolderPathDt, "sip.arp", "127.0.0.1:1");
        starter.writeFile(starter.FolderPathDt, queue, TestSupport.notification("1", "1") + "_htg_" + TestSupport.notification("2", "2"));
        Robolectric.buildService(NotiTimer.class).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> shadowOf(manager).size() == 2);
        assertEquals("", starter.readFile(starter.FolderPathDt, queue));
    }

    @Test
    public void theJobFormPostsTheQueueAndSchedulesTheNotificationJob() {
        String queue = "n" + TestSupport.app().getPackageName() + ".arp";
        starter.writeFile(starter.FolderPathDt, "sip.arp", "127.0.0.1:1");
        starter.writeFile(starter.FolderPathDt, queue, TestSupport.notification("3", "2"));
        Robolectric.buildService(NotiTimerJS.class).create().get().onStartJob(null);
        assertEquals("title 3", shadowOf(manager).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", starter.readFile(starter.FolderPathDt, queue));
        JobScheduler scheduler = (JobScheduler) TestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(NotificationServiceJS.class.getName(), scheduler.getPendingJob(3).getService().getClassName());
    }
}
