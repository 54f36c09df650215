package arp.com.showadv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Shared set-up of the tests: a fresh ADoK tree, the host's launcher, waiting on the library's threads. */
class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the state that starter keeps between tests and makes the folders of this test. */
    static void reset() {
        starter.CreateFolders(app());
        starter.ServerName = "";
        starter.ServerIP = "";
        starter.playerId = "";
        starter.Identifier = app().getPackageName();
        starter.currentActivity = null;
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    /** Takes the phone-state permission away, so reading the device id throws. */
    static void denyPhoneState() {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
    }

    /** Registers the host game's launcher activity, which getLaunchIntentForPackage finds. */
    static void registerLauncher() {
        ComponentName game = new ComponentName(app(), "arp.com.showadv.host.Game");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(game);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, filter);
    }

    /** The minute timer of the last started NotiTimer. */
    static Timer notiTimer() throws Exception {
        Field timer = NotiTimer.class.getDeclaredField("timer");
        timer.setAccessible(true);
        return (Timer) timer.get(null);
    }

    /** Cancels the minute timer that a started NotiTimer leaves running. */
    static void stopNotiTimer() throws Exception {
        if (notiTimer() != null) {
            notiTimer().cancel();
        }
    }

    /** A server that takes one request and leaves it unanswered until released, or for 5 s, then closes. */
    static class SilentServer {
        final ServerSocket socket;
        final CountDownLatch taken = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        final Thread thread;
        volatile boolean releasedInTime;

        SilentServer() throws IOException {
            socket = new ServerSocket(0);
            socket.setSoTimeout(20000);
            thread = new Thread(() -> {
                try (ServerSocket s = socket; Socket request = s.accept()) {
                    taken.countDown();
                    releasedInTime = released.await(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // no request came
                }
            });
            thread.start();
        }

        String address() {
            return "127.0.0.1:" + socket.getLocalPort();
        }

        boolean hasRequest() {
            return taken.getCount() == 0;
        }

        /** Drops the held request; true when the caller got here first, so it had not waited on the answer. */
        boolean release() throws InterruptedException {
            released.countDown();
            thread.join();
            return releasedInTime;
        }
    }

    /** Runs the main looper until the condition holds, as the library's own threads post to it. */
    /** Opens LoadingPage over a host activity, waits until it finishes and checks that it started MainWin. */
    static Activity showLoadingPage() throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        starter.currentActivity = host;
        LoadingPage page = Robolectric.buildActivity(LoadingPage.class).setup().get();
        idleUntil(page::isFinishing);
        assertEquals(MainWin.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        return host;
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** A campaign as the cache stores it in ch/<campId>/lvd.arp: 23 fields joined by '#'. */
    static String campaign(String campId, String canSkip) {
        return campId + "#logo.png#name " + campId + "#description#Open#5#1#http://127.0.0.1:9/vid#7#" + canSkip
                + "#1#i1#i2#i3#i4#bazaar://details#market://details#android.intent.action.VIEW#http://example.com#0912#0935#pkg#1";
    }

    /** One notification as the server sends it, with one button. */
    static String notification(String id, String kind) {
        return "{\"id\":\"" + id + "\",\"appId\":\"1\",\"title\":\"title " + id + "\",\"message\":\"message\",\"url\":\"\","
                + "\"sound\":\"\",\"smalIcon\":\"\",\"largeIcon\":\"\",\"bigPicture\":\"\",\"ledColor\":\"\",\"accentColor\":\"\","
                + "\"gId\":\"2\",\"priority\":\"high\",\"kind\":\"" + kind + "\",\"bigText\":\"big text\",\"summary\":\"summary\","
                + "\"pkgNameAndroid\":\"" + app().getPackageName() + "\",\"AdditionalData\":[],"
                + "\"btns\":[{\"id\":\"1\",\"nId\":\"" + id + "\",\"btnText\":\"Open\",\"url\":\"http://example.com\",\"icon\":\"\"}]}";
    }
}
