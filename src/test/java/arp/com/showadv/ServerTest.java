/*
 * Runs the library's server-facing code (loading page, video and logo prefetch, player
 * registration, crash-report upload and notifications) against an AdServer on free ports that
 * serves a temporary copy of stubs/data. Each test starts from TestSupport.reset, with lstserv.arp
 * and sip.arp pointing at that server. It then drives an activity, service or task and polls the
 * main looper with idleUntil until files under the starter folders, or the notification manager,
 * show the outcome. Some tests point starter.ServerName at the AdServer, at a silent socket or at
 * a stopped port instead.
 */
package arp.com.showadv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubs.AdServer;

/** The jobs that talk to the ad server, against the stand-in started here on free ports. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Per-test copy of stubs/data that the AdServer serves from, so a test can rewrite a campaign
     * without touching the source tree.
     */
    File data;
    AdServer server;
    /**
     * Address of the AdServer's Files/ folder, ending in '/'. It matches campaign data because the
     * AdServer expands {files} from the request's Host header, and the library reaches it as
     * 127.0.0.1.
     */
    String files;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data");
        // A relative path, so the test run must start in the folder that holds stubs/.
        Path from = Paths.get("stubs", "data");
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields the root first and each directory before its contents. The root
            // relativizes to an empty path and lands on data itself, so every folder exists before
            // files are copied into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 for both lets the system pick free ports, which httpPort and notifyPort read
        // back.
        server = new AdServer(0, 0, data);
        files = "http://127.0.0.1:" + server.httpPort() + "/GamesData/ADok/Files/";
        // Must come before the writes below, since reset runs starter.CreateFolders and sets
        // Identifier to the package name that the AdServer later puts into report names.
        TestSupport.reset();
        TestSupport.registerLauncher();
        // Both addresses are written as host:port with no scheme: the HTTP one into lstserv.arp,
        // the notification socket into sip.arp.
        starter.writeFile(starter.FolderPathDt, "lstserv.arp", "127.0.0.1:" + server.httpPort());
        starter.writeFile(starter.FolderPathDt, "sip.arp", "127.0.0.1:" + server.notifyPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // NotiTimer keeps its timer in a static field, so a started timer would keep firing into
        // later tests unless cancelled here.
        TestSupport.stopNotiTimer();
    }

    @Test
    public void loadingPageShowsTheServersCampaign() throws Exception {
        // The AdServer answers with the first campaign after lastCampId in id order, wrapping to
        // the lowest, so 101 is expected when no campaign has been seen.
        TestSupport.showLoadingPage();
        assertEquals("101", starter.campid);
        assertEquals("Sample racing game", starter.name);
        // lvd.arp is the '#'-joined cache line: campId first, then the logo as a full AdServer
        // URL, then the name.
        assertTrue(starter.readFile(starter.FolderPathCh + "/101", "lvd.arp")
                .startsWith("101#" + files + "logo.png#Sample racing game#"));
    }

    @Test
    public void getVideoAsyncPrefetchesTheVideoAndLoadImageTheLogo() throws Exception {
        GetVideoAsync task = new GetVideoAsync(TestSupport.app());
        task.execute();
        // get blocks for up to 20 s and returns the raw getVideo.php line, which starts with the
        // campaign's campId.
        assertTrue(task.get(20, TimeUnit.SECONDS).startsWith("{\"campId\":\"101\""));
        assertEquals("101", starter.readFile(starter.FolderPathDt, "lv.arp"));
        // The cached video must be exactly as long as the AdServer's file; its name carries the
        // same suffix as the logo below.
        assertEquals(new File(data, "Files/video.mp4").length(), new File(starter.FolderPathCh + "/101", "vid_202612011200").length());
        // The check on the next line assumes LoadImage has finished downloading by the time it
        // returns.
        task.LoadImage("logo");
        assertEquals(new File(data, "Files/logo.png").length(), new File(starter.FolderPathCh + "/101", "logo202612011200").length());
    }

    @Test
    public void loadingPageShowsThePrefetchedCampaignAndNotTheNextCachedOne() throws Exception {
        starter.writeFile(starter.FolderPathCh + "/31", "lvd.arp", TestSupport.campaign("31", "1"));
        // ch/102 exists but holds no lvd.arp. listFiles has no fixed order, so lvoi.arp is
        // computed from the real order (1 when 31 is listed first, else 0), keeping 31 as the next
        // cached pick on any file system.
        new File(starter.FolderPathCh, "102").mkdirs();
        // GetFromStorage would take the cached 31 next
        starter.writeFile(starter.FolderPathDt, "lvoi.arp", new File(starter.FolderPathCh).listFiles(File::isDirectory)[0].getName().equals("31") ? "1" : "0");
        // lv.arp marks 102 as prefetched and lvl.arp marks 101 as last shown. Because ch/102 is
        // empty, the expected name can only come from the AdServer's campaign 102.
        starter.writeFile(starter.FolderPathDt, "lv.arp", "102");
        starter.writeFile(starter.FolderPathDt, "lvl.arp", "101");
        TestSupport.showLoadingPage();
        assertEquals("102", starter.campid);
        assertEquals("Sample puzzle game", starter.name);
    }

    @Test
    public void getVideoAsyncPrefetchesWithoutThePhoneStatePermission() throws Exception {
        // Reading the device id now throws; the prefetch must still finish and record 101.
        TestSupport.denyPhoneState();
        GetVideoAsync task = new GetVideoAsync(TestSupport.app());
        task.execute();
        task.get(20, TimeUnit.SECONDS);
        assertEquals("101", starter.readFile(starter.FolderPathDt, "lv.arp"));
    }

    @Test
    public void getVideoAsyncKeepsNoVideoCutOffMidway() throws Exception {
        // A one-shot raw HTTP responder on a free port serves the video for this test.
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    // Reads the request once so the reply goes out after the client has sent it.
                    s.getInputStream().read(new byte[4096]);
                    // The header promises 4096 body bytes but only 100 follow, so the download
                    // ends short.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n" + "x".repeat(100)).getBytes());
                    s.getOutputStream().flush();
                    // Linger on with a 0 s timeout makes the close at the end of the try reset the
                    // connection, so the client gets an error mid-body instead of a normal end.
                    s.setSoLinger(true, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            Path campaign = data.toPath().resolve("campaigns/101.json");
            // Works only while 101.json holds the literal {files}/video.mp4, which the AdServer
            // would otherwise expand to its own address.
            Files.writeString(campaign, Files.readString(campaign).replace("{files}/video.mp4", "http://127.0.0.1:" + cut.getLocalPort() + "/video.mp4"));
            GetVideoAsync task = new GetVideoAsync(TestSupport.app());
            task.execute();
            task.get(20, TimeUnit.SECONDS);
            // The campaign is still recorded as prefetched, but no partial video may remain under
            // its name.
            assertEquals("101", starter.readFile(starter.FolderPathDt, "lv.arp"));
            assertFalse(new File(starter.FolderPathCh + "/101", "vid_202612011200").exists());
        }
    }

    @Test
    public void loginActivityAndHandleUserStoreThePlayer() throws Exception {
        starter.ServerName = "127.0.0.1:" + server.httpPort();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.idleUntil(login::isFinishing);
        // The AdServer gives pid 1000 to the first imei it sees, because players is still empty
        // when computeIfAbsent computes the value.
        assertPlayerStored();
        // The AdServer derives the code only from pkgName and playerId, so asking it again with
        // the same pair must give the code the library stored in sh.arp.
        String shareCode = starter.getResponseText("http://" + starter.ServerName + "/GamesData/ADok/addToUserApp.php?pkgName="
                + TestSupport.app().getPackageName() + "&playerId=1000");
        assertEquals("{\"shareCode\":\"" + starter.readFile(starter.FolderPathMe, "sh.arp") + "\"}", shareCode);
        // Removing the stored player makes HandleUser register again; the AdServer maps the same
        // imei back to 1000.
        for (String name : new String[] {"pid.arp", "nm.arp", "em.arp", "ph.arp", "md.arp"}) {
            new File(starter.FolderPathDt, name).delete();
        }
        Robolectric.buildService(HandleUser.class).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> starter.readFile(starter.FolderPathDt, "md.arp").length() > 0);
        assertPlayerStored();
    }

    @Test
    public void handleUserRegistersWithoutThePhoneStatePermissionAndWithAHashInTheModel() throws Exception {
        TestSupport.denyPhoneState();
        // '#' separates fields in the cached data and starts the fragment in a URL; registration
        // must still store pid 1000.
        ShadowBuild.setModel("Note#5");
        starter.ServerName = "127.0.0.1:" + server.httpPort();
        Robolectric.buildService(HandleUser.class).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> starter.readFile(starter.FolderPathDt, "md.arp").length() > 0);
        assertPlayerStored();
    }

    @Test
    public void registrationWaitsOnTheServerOffTheMainThread() throws Exception {
        TestSupport.SilentServer silent = new TestSupport.SilentServer();
        starter.ServerName = silent.address();
        Robolectric.buildService(HandleUser.class).create().startCommand(0, 1);
        // release returns true only if the test reached it within 5 s while the request was still
        // held, which fails if startCommand had waited for the answer on this thread.
        assertTrue(silent.release());
        silent = new TestSupport.SilentServer();
        starter.ServerName = silent.address();
        // Same check for LoginActivity, whose setup must return before any answer arrives.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(silent.release());
        // release closes the socket, so the request fails and the activity must still finish.
        TestSupport.idleUntil(login::isFinishing);
    }

    /**
     * The AdServer echoes Name, email and phoneno back, so "none" is what the library sent; md.arp
     * is pid, name, email and phone joined with nothing between them.
     */
    private void assertPlayerStored() {
        assertEquals("1000", starter.readFile(starter.FolderPathDt, "pid.arp"));
        assertEquals("none", starter.readFile(starter.FolderPathDt, "nm.arp"));
        assertEquals("none", starter.readFile(starter.FolderPathDt, "em.arp"));
        assertEquals("none", starter.readFile(starter.FolderPathDt, "ph.arp"));
        assertEquals("1000nonenonenone", starter.readFile(starter.FolderPathDt, "md.arp"));
    }

    @Test
    public void withTheServerDownNoPlayerIsStored() throws Exception {
        // The port number stays known but nothing listens on it any more.
        server.stop();
        starter.ServerName = "127.0.0.1:" + server.httpPort();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.idleUntil(login::isFinishing);
        assertFalse(new File(starter.FolderPathDt, "pid.arp").exists());
    }

    @Test
    public void crashReportSendsEachLogAndDeletesIt() throws Exception {
        // a fresh process, as when CrashReportRec fires after boot: starter.ServerName is not set yet
        starter.writeFile(starter.FolderPathLog, "20261216_120000.txt", "20261216_htg_120000_htg_boom_htg_stack");
        File log = new File(starter.FolderPathLog, "20261216_120000.txt");
        // reset left ServerName empty, so in this test only setUp's lstserv.arp holds the
        // AdServer's address.
        Robolectric.buildService(CrashReport.class).create().startCommand(0, 1);
        // The log's absence marks the upload. The AdServer stored the report as
        // <Identifier>_<fileName>, and reset set Identifier to the package name.
        TestSupport.idleUntil(() -> !log.exists());
        assertEquals("20261216_htg_120000_htg_boom_htg_stack",
                starter.readFile(new File(data, "reports").getPath(), TestSupport.app().getPackageName() + "_20261216_120000.txt"));

        // Cleared again so the job also starts without a ServerName, whatever the service left in
        // it.
        starter.ServerName = "";
        starter.writeFile(starter.FolderPathLog, "20261216_130000.txt", "by the job");
        File jobLog = new File(starter.FolderPathLog, "20261216_130000.txt");
        // The job is started with null JobParameters.
        Robolectric.buildService(CrashReportJS.class).create().get().onStartJob(null);
        TestSupport.idleUntil(() -> !jobLog.exists());
    }

    @Test
    public void sendNotifDownloadsTheBigPictureFromTheServer() {
        // bigPicture points at the AdServer's logo; EXTRA_PICTURE in the extras of notification 9
        // shows the picture was fetched.
        new notificationReciever().SendNotif(TestSupport.notification("9", "1").replace("\"bigPicture\":\"\"", "\"bigPicture\":\"" + files + "logo.png\""), TestSupport.app());
        NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getNotification(9).extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void notificationServiceQueuesTheServersNotificationAndNotiTimerPostsIt() throws Exception {
        // The queue file is n + package name + .arp in FolderPathDt.
        String queue = "n" + TestSupport.app().getPackageName() + ".arp";
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // The AdServer sends each notification file whose pkgNameAndroid is in the client's hello
        // pkgs; the wait ends once the one with id 5 is queued.
        TestSupport.idleUntil(() -> starter.readFile(starter.FolderPathDt, queue).contains("\"id\":\"5\""));
        Robolectric.buildService(NotiTimer.class).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted through the main looper.
        TestSupport.idleUntil(() -> shadowOf(manager).size() == 1);
        // The title comes from the AdServer's notification 5.
        assertEquals("Welcome", shadowOf(manager).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
    }
}
