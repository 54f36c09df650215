/*
 * Runs a background service whose timer task, every 60 seconds, reads small state files through
 * starter, decides whether this app should start NotificationService, and then turns queued
 * records into system notifications. onStartCommand loads the stored player id, phone number,
 * server address and the nsc value into fields, and it schedules the task only when the server
 * address it read is non-empty. The files "nas.arp" (which package holds the role) and "lsttm.arp"
 * (when NotificationService was last started) let apps that read the same folder take turns. The
 * task then empties a per-package file of JSON records separated by "_htg_", and SendNotif builds
 * each record from the resources of the package that the record names.
 */
package arp.com.showadv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotiTimer extends Service{
    Context _ctx;
    String SecretKey="YOUR_SECRET_KEY";
    String Identifier="";
    String androidPkgName = "";
    String playerId = "";
    String playerPhoneNo = "";
    Socket socket;
    PrintWriter out;
    BufferedReader bufferedReader;
    boolean IsAliveSend = true;
    boolean IsAlive = false;


    /**
     * Static, so a later onStartCommand, even on a new service instance, can cancel the schedule
     * that an earlier call created.
     */
    private static Timer timer;
    String[] pkgs;
    JSONArray mJSONArrayPkgs = null;
    int counter = 0;
    /**
     * Filled from "nsc.arp" on each start command.
     */
    String ValNsc = "";


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it only runs when started.
        return null;
    }
    /**
     * Can run many times in one process, so each call rebuilds the timer and rereads the stored
     * values before scheduling.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        starter.CreateFolders(getApplicationContext());
        int SDK_INT = Build.VERSION.SDK_INT;
        // StrictMode exists only above FROYO (API 8); permitAll lets this thread do disk and
        // network work without StrictMode penalties.
        if (SDK_INT > Build.VERSION_CODES.FROYO)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Cancelling the old timer keeps repeated start commands from stacking several 60-second
        // tasks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        Identifier = getApplicationContext().getPackageName();
        androidPkgName = getApplicationContext().getPackageName();
        // Each value stays in its field until the next start command rereads it.
        playerId=starter.readFile(starter.FolderPathDt,"pid.arp");
        playerPhoneNo=starter.readFile(starter.FolderPathDt,"ph.arp");
        starter.ServerIP=starter.readFile(starter.FolderPathDt,"sip.arp");
        ValNsc = starter.readFile(starter.FolderPathDt,"nsc.arp");
        // With an empty server address, no task is scheduled, but START_STICKY still asks the
        // system to recreate the service after it is killed.
        if(starter.ServerIP.compareTo("")!=0){
            // First run at once (delay 0), then one run every 60000 ms.
            timer.scheduleAtFixedRate(new MainTask(), 0, 60000);
        }

        return START_STICKY;
    }
    /**
     * Runs on the Timer's own background thread, not the main thread.
     */
    private class MainTask extends TimerTask
    {
        public void run()
        {
            int SDK_INT = Build.VERSION.SDK_INT;
            // A thread policy applies only to the thread that sets it, so the timer thread needs
            // its own permitAll before SendNotif downloads images.
            if (SDK_INT > Build.VERSION_CODES.FROYO)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            starter.CreateFolders(getApplicationContext());
            boolean canGo = false;
            // On the first run, when "nrc.arp" is empty, the current time is stored and the run
            // goes ahead. Later runs go ahead only when more than 30 seconds have passed since
            // that stored time.
            String lstRec = starter.readFile(starter.FolderPathDt,"nrc.arp");
            if(lstRec.compareTo("")==0){
                canGo=true;
                starter.writeFile(starter.FolderPathDt,"nrc.arp",String.valueOf(System.currentTimeMillis()));
            }else{
                // Non-numeric file content makes parseLong throw here, and run does not catch it;
                // an uncaught exception in a TimerTask ends the Timer thread, so no later runs
                // happen.
                long c = Long.parseLong(lstRec);
                long ctm = System.currentTimeMillis();
                long diff = (ctm - c);
                // Milliseconds become whole seconds. Example: stored 1,000,000 and now 1,045,000
                // give 45000 ms, then 45 s, which is over 30, so canGo is set.
                diff = diff / 1000;
                if(diff > 30)
                {
                    canGo = true;
                }
            }
            if(canGo){
                // This app acts as owner when "nas.arp" is empty, names this package, or names a
                // package that starter.isAppInstalled reports as not installed.
                boolean apkIsMe = false;
                String apk = starter.readFile(starter.FolderPathDt,"nas.arp");
                if(apk.compareTo("")==0){
                    apkIsMe=true;
                }
                if(apk.compareTo(getApplicationContext().getPackageName())==0)
                {
                    apkIsMe=true;
                }
                if(!starter.isAppInstalled(getApplicationContext(),apk))
                {
                    apkIsMe=true;
                }
                if(apkIsMe){
                    // Claims the role by writing this package name, so the other apps reading the
                    // file go to the non-owner branch.
                    starter.writeFile(starter.FolderPathDt,"nas.arp",getApplicationContext().getPackageName());
                    String val = starter.readFile(starter.FolderPathDt,"lsttm.arp");
                    // An empty timestamp counts as 0, so diff is huge and the first check always
                    // starts the service.
                    long c=0;
                    if(val.compareTo("")!=0)
                        c = Long.parseLong(val);
                    else
                        c=0;
                    long ctm = System.currentTimeMillis();
                    long diff = (ctm - c);
                    diff = diff / 1000;
                    // The owner restarts NotificationService when more than 120 seconds have
                    // passed since the last start, and it stamps "lsttm.arp" each time.
                    if(diff > 120)
                    {
                        starter.writeFile(starter.FolderPathDt, "lsttm.arp", String.valueOf(System.currentTimeMillis()));
                        getApplicationContext().startService(new Intent(getApplicationContext(), NotificationService.class));
                    }
                }else{
                    String val = starter.readFile(starter.FolderPathDt,"lsttm.arp");
                    long c=0;
                    if(val.compareTo("")!=0)
                        c = Long.parseLong(val);
                    else
                        c=0;
                    long ctm = System.currentTimeMillis();
                    long diff = (ctm - c);
                    diff = diff / 1000;
                    // A non-owner waits for more than 240 seconds. While the owner keeps stamping
                    // past 120 s and both read the same file, that gap is not reached. A larger
                    // gap means the owner has stopped, and this app takes over the role and starts
                    // the service.
                    if(diff > 240)
                    {
                        starter.writeFile(starter.FolderPathDt, "lsttm.arp", String.valueOf(System.currentTimeMillis()));
                        starter.writeFile(starter.FolderPathDt,"nas.arp",getApplicationContext().getPackageName());
                        getApplicationContext().startService(new Intent(getApplicationContext(), NotificationService.class));
                    }
                }
            }

            // The queue file is named "n" plus this package name plus ".arp", so each app reads
            // only its own records.
            String allNoties = starter.readFile(starter.FolderPathDt,"n"+getApplicationContext().getPackageName()+".arp");
            // The file is emptied right after reading, so each batch is sent once. A record that
            // fails in SendNotif is logged and is not tried again.
            starter.writeFile(starter.FolderPathDt,"n"+getApplicationContext().getPackageName()+".arp","");
            // Example: "A_htg_B_htg_" splits into ["A","B"] because Java drops trailing empty
            // strings. An empty file gives [""], which the check below skips.
            String[] eachNoti = allNoties.split("_htg_");
            for(int i=0;i<eachNoti.length;i++)
            {
                if(eachNoti[i].compareTo("")!=0)
                {
                    SendNotif(eachNoti[i], getApplicationContext());
                }
            }
        }
        /**
         * Every key is read with getString or getJSONArray, so a missing key throws JSONException.
         * The catch at the end logs it, and no notification appears for that record.
         */
        public void SendNotif(String data,Context context) {

            try {
                int SDK_INT = Build.VERSION.SDK_INT;
                if (SDK_INT > Build.VERSION_CODES.FROYO)
                {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }


                JSONObject json = new JSONObject(data);
                String id = json.getString("id");
                String appId = json.getString("appId");
                String title = json.getString("title");
                String message = json.getString("message");
                String url = json.getString("url");
                String sound = json.getString("sound");
                String smalIcon = json.getString("smalIcon");
                String largeIcon = json.getString("largeIcon");
                String bigPicture = json.getString("bigPicture");
                String ledColor = json.getString("ledColor");
                String accentColor = json.getString("accentColor");
                String gId = json.getString("gId");
                String priority = json.getString("priority");
                String kind = json.getString("kind");
                String bigText = json.getString("bigText");
                String summary = json.getString("summary");
                String pkgNameAndroid = json.getString("pkgNameAndroid");
                JSONArray AdditionalData = json.getJSONArray("AdditionalData");
                JSONArray btns = json.getJSONArray("btns");


                    // Icons, sounds and images are looked up in the package named by
                    // pkgNameAndroid. If that package is not installed, these calls throw, and the
                    // whole record is dropped.
                    Resources resources = context.getPackageManager().getResourcesForApplication(pkgNameAndroid);
                    int appIconResId = context.getPackageManager().getApplicationInfo(pkgNameAndroid, 0).icon;
                    Bitmap appIconBitmap = BitmapFactory.decodeResource(resources, appIconResId);
                    // notibtnId is used only by the pre-Jelly Bean branch, as its fallback small
                    // icon.
                    int notibtnId = resources.getIdentifier("notibtn", "drawable", pkgNameAndroid);



                // From API 16, Notification.Builder is used, which supports priority, action
                // buttons and expanded styles. Older versions use the field-based branch below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Notification.Builder n;
                        n = new Notification.Builder(context);
                        n.setContentTitle(title);
                        n.setContentText(message);
                        n.setAutoCancel(true);
                        PendingIntent pIntent = null;
                        if (url.compareTo("") != 0) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            // The current time, truncated to int, serves as the request code, so
                            // each PendingIntent gets its own code rather than replacing an
                            // earlier one from this context.
                            pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, 0);
                        } else {
                            // With no URL, a tap opens the launcher activity of the target
                            // package.
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgNameAndroid);
                            pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
                        }
                        n.setContentIntent(pIntent);

                        if (sound.compareTo("") != 0) {
                            Uri path = Uri.parse("android.resource://" + pkgNameAndroid + "/raw/" + sound);
                            int test = resources.getIdentifier(sound, "raw", pkgNameAndroid);
                            if (test > 0) {
                                n.setSound(path);
                            } else {
                                test = resources.getIdentifier(sound, "drawable", pkgNameAndroid);
                                if (test > 0) {
                                    n.setSound(Uri.parse("android.resource://" + pkgNameAndroid + "/drawable/" + sound));
                                } else {
                                    Uri uri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    n.setSound(uri);
                                }
                            }
                        } else {
                            Uri uri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            n.setSound(uri);
                        }
                        // A named small icon is looked up as raw, then as drawable, then falls
                        // back to the target app's icon. If that icon id is 0, no small icon is
                        // set.
                        if (smalIcon.compareTo("") != 0) {

                            int test = resources.getIdentifier(smalIcon, "raw", pkgNameAndroid);
                            if (test > 0) {
                                n.setSmallIcon(test);
                            } else {
                                test = resources.getIdentifier(smalIcon, "drawable", pkgNameAndroid);
                                if (test > 0) {
                                    n.setSmallIcon(test);
                                } else {
                                    if (appIconResId > 0) {
                                        n.setSmallIcon(appIconResId);
                                    }
                                }
                            }
                        } else {
                            // With no name given, only a raw resource called "app_icon" is tried
                            // before the app icon; drawables are not checked here.
                            int test = resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
                            if (test > 0) {
                                n.setSmallIcon(test);
                            } else {
                                if (appIconResId > 0) {
                                    n.setSmallIcon(appIconResId);
                                }
                            }
                        }

                        // LargBip is set only when a named or "app_icon" resource is decoded. When
                        // the app-icon bitmap is used instead, LargBip stays null, and the
                        // big-picture style below gets no bigLargeIcon.
                        Bitmap LargBip = null;
                        if (largeIcon.compareTo("") != 0) {
                            int test = resources.getIdentifier(largeIcon, "raw", pkgNameAndroid);
                            if (test > 0) {
                                LargBip = BitmapFactory.decodeResource(resources, test);
                                n.setLargeIcon(LargBip);
                            } else {
                                test = resources.getIdentifier(largeIcon, "drawable", pkgNameAndroid);
                                if (test > 0) {
                                    LargBip = BitmapFactory.decodeResource(resources, test);
                                    n.setLargeIcon(LargBip);
                                } else {
                                    if (appIconResId > 0) {
                                        n.setLargeIcon(appIconBitmap);
                                    }
                                }
                            }
                        } else {
                            int test = resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
                            if (test > 0) {
                                LargBip = BitmapFactory.decodeResource(resources, test);
                                n.setLargeIcon(LargBip);
                            } else {
                                if (appIconResId > 0) {
                                    n.setLargeIcon(appIconBitmap);
                                }
                            }
                        }


                        // The match is exact and case-sensitive: "high" gives MAX, "low" gives
                        // LOW, and anything else, including "" or "High", gives DEFAULT.
                        if (priority.compareTo("high") == 0) {
                            n.setPriority(Notification.PRIORITY_MAX);
                        } else {
                            if (priority.compareTo("low") == 0) {
                                n.setPriority(Notification.PRIORITY_LOW);
                            } else {
                                n.setPriority(Notification.PRIORITY_DEFAULT);
                            }
                        }


                    // Each element of btns becomes one action button. A missing key in any element
                    // throws and drops the whole notification.
                    for (int i = 0; i < btns.length(); i++) {
                    /*
                    id,nId,btnText,url,icon-İmage Name
                     */
                        JSONObject p = (JSONObject) btns.get(i);
                        String nbtnId = p.getString("id");
                        String nnId = p.getString("nId");
                        String btnText = p.getString("btnText");
                        String burl = p.getString("url");
                        String iconBtn = p.getString("icon");
                        int iconId=-1;

                        // With no icon name, drawable "notibtn" is tried, then raw "notibtn". With
                        // a name, only raw is tried, then drawable "notibtn". When nothing
                        // matches, getIdentifier returns 0 and the action has no icon.
                        if(iconBtn.compareTo("")==0)
                        {
                            iconId=resources.getIdentifier("notibtn", "drawable", pkgNameAndroid);
                            if(iconId<=0)
                            {
                                iconId=resources.getIdentifier("notibtn", "raw", pkgNameAndroid);
                            }
                        }
                        else
                        {
                            int test = resources.getIdentifier(iconBtn, "raw", pkgNameAndroid);
                            if (test > 0) {
                                iconId=test;
                            }else{
                                iconId=resources.getIdentifier("notibtn", "drawable", pkgNameAndroid);
                            }
                        }

                        PendingIntent pin=null;
                        // As with the content intent, a URL opens a viewer, and otherwise the
                        // target app's launcher opens.
                        if(burl.compareTo("")!=0) {
                            Intent j = new Intent(Intent.ACTION_VIEW);
                            j.setData(Uri.parse(burl));
                            pin = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), j, 0);
                        } else{
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgNameAndroid);
                            pin = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
                        }
                        n.addAction(iconId, btnText,pin);
                    }


                        // Kind "1" is big picture. A blank or whitespace-only bigPicture becomes
                        // "big", so the check below always passes. Example: "" becomes "big",
                        // which is looked up as raw/big and then drawable/big.
                        if (kind.trim().compareTo("1") == 0) {
                            if(bigPicture.trim().compareTo("")==0)
                            {
                                bigPicture="big";
                            }
                            if (bigPicture.compareTo("") != 0) {
                            Bitmap bp = null;
                            int test = 0;
                            // Any value other than exactly "big" is treated as a URL and
                            // downloaded on this timer thread.
                            if(bigPicture.compareTo("big")==0)
                            {
                                test = resources.getIdentifier(bigPicture, "raw", pkgNameAndroid);
                                if (test > 0) {
                                    bp = BitmapFactory.decodeResource(resources, test);
                                }
                                else
                                {
                                    test = resources.getIdentifier(bigPicture, "drawable", pkgNameAndroid);
                                    if (test > 0) {
                                        bp = BitmapFactory.decodeResource(resources, test);
                                    }
                                }
                            }
                            else
                            {
                                    // A malformed URL or a network error throws, and the catch
                                    // drops the record. Data that cannot be decoded gives a null
                                    // bitmap, and then no style is set.
                                    InputStream is = (InputStream) new URL(bigPicture).getContent();
                                    bp = BitmapFactory.decodeStream(is);
                                    is.close();
                            }
                            // The style is applied only when some bitmap was obtained, so a failed
                            // lookup still leaves a plain notification.
                            if (bp != null && LargBip != null) {
                                n.setStyle(new Notification.BigPictureStyle()
                                        .bigPicture(bp)
                                        .bigLargeIcon(LargBip)
                                        .setBigContentTitle(title)
                                        .setSummaryText(summary));
                            }
                            else if (bp != null) {
                                n.setStyle(new Notification.BigPictureStyle()
                                        .bigPicture(bp)
                                        .setBigContentTitle(title)
                                        .setSummaryText(summary));
                            }
                        }
                        } else {
                            // Kind "2" uses expanded text. Any other kind gets no style.
                            if (kind.trim().compareTo("2") == 0) {
                                n.setStyle(new Notification.BigTextStyle()
                                        .bigText(bigText)
                                        .setBigContentTitle(title)
                                        .setSummaryText(summary));
                            }
                        }
                        // setColor exists only from API 21. Color.parseColor accepts forms such as
                        // "#FF0000" and throws on bad input, which drops the notification.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (accentColor.compareTo("") != 0) {
                                n.setColor(Color.parseColor(accentColor));
                            }
                        }
                        // The record's id is the notification id, so a record with the same id
                        // replaces the one already shown. A non-numeric id throws
                        // NumberFormatException after the build and is caught below.
                        int dd = Integer.parseInt(id);
                        Notification noti = n.build();
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(dd, noti);
                    } else {

                        // The pre-API-16 path sets Notification fields directly. It has no actions
                        // or styles, and it ignores accentColor.
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        int dd = Integer.parseInt(id);
                        Notification noti = new Notification();
                        noti.tickerText = message;
                        noti.flags = Notification.FLAG_AUTO_CANCEL;
                        PendingIntent pIntent;
                        if(url.compareTo("")!=0) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, 0);
                        } else{
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgNameAndroid);
                            pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
                        }
                        noti.contentIntent = pIntent;

                        if(sound.compareTo("")!=0)
                        {
                            // Only a raw resource is used here. Unlike the builder branch, there
                            // is no drawable or default-tone fallback, so an unmatched name leaves
                            // no sound.
                            Uri path = Uri.parse("android.resource://"+pkgNameAndroid+"/raw/"+sound);
                            int test = resources.getIdentifier(sound, "raw", pkgNameAndroid);
                            if(test>0)
                            {
                                noti.sound = path;
                            }
                        }

                        // A small icon comes from a raw resource of that name, or, failing that,
                        // from drawable "notibtn".
                        if(smalIcon.compareTo("")!=0)
                        {
                            int test = resources.getIdentifier(smalIcon, "raw", pkgNameAndroid);
                            if (test>0)
                            {
                                noti.icon=test;
                            }else{
                                noti.icon=notibtnId;
                            }
                        }else {
                            int test = resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
                            if (test > 0) {
                                noti.icon = test;
                            } else {
                                noti.icon = notibtnId;
                            }
                        }

                        // The large icon is set only from raw resources, and there is no app-icon
                        // fallback.
                        if(largeIcon.compareTo("")!=0)
                        {
                            int test = resources.getIdentifier(largeIcon, "raw", pkgNameAndroid);
                            if (test>0)
                            {
                                Bitmap bm= BitmapFactory.decodeResource(resources,test);
                                noti.largeIcon=bm;
                            }
                        }else {
                            int test = resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
                            if (test > 0) {
                                Bitmap bm = BitmapFactory.decodeResource(resources, test);
                                noti.largeIcon = bm;
                            }
                        }

                        // The LED color is applied only in this legacy branch, blinking 100 ms on
                        // and 100 ms off.
                        if(ledColor.compareTo("")!=0)
                        {
                            noti.ledARGB=Color.parseColor(ledColor);
                            noti.ledOffMS = 100;
                            noti.ledOnMS = 100;
                        }

                        // The same exact-match mapping as the builder branch.
                        if(priority.compareTo("high")==0)
                        {
                            noti.priority=Notification.PRIORITY_MAX;
                        }else{
                            if(priority.compareTo("low")==0)
                            {
                                noti.priority=Notification.PRIORITY_LOW;
                            }
                            else
                            {
                                noti.priority=Notification.PRIORITY_DEFAULT;
                            }
                        }



                        notificationManager.notify(dd, noti);
                    }
            } catch (Exception e) {

                // Every failure in SendNotif ends here. The exception is logged with its stack
                // trace and then swallowed, so the loop goes on to the next record and the timer
                // keeps running.
                Log.i("adokPlugLog", "Exception: "  + e.getMessage());
                Log.i("adokPlugLog", "Exception: "  + Log.getStackTraceString(e));
            }

        }
    }
}
