/*
 * Keeps one TCP connection to the notification server whose host:port is in dt/sip.arp. It sends
 * the player id and the installed packages that have a folder under dt, then appends each JSON
 * line the server sends to a per-package queue file. onStartCommand runs Listen on a new thread
 * and stops the service when the connection ends, and NotificationServiceJS runs the same Listen
 * from a job.
 */
package arp.com.showadv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//listens on the notification server (dt/sip.arp) and queues what it sends in dt/n<pkg>.arp
public class NotificationService extends Service {

    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            public void run() {
                Listen(getApplicationContext());
                stopSelf();
            }
        }).start();
        // START_NOT_STICKY means the system does not recreate this service on its own if it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //runs until the server closes the connection
    public static void Listen(Context ctx) {
        starter.CreateFolders(ctx);
        String sip = starter.readFile(starter.FolderPathDt, "sip.arp");
        int colon = sip.lastIndexOf(':');
        try {
            Socket socket = new Socket(sip.substring(0, colon), Integer.parseInt(sip.substring(colon + 1)));
            JSONArray pkgs = new JSONArray();
            // Each subfolder of dt named after an installed package is reported; listFiles gives
            // null when dt cannot be listed, and the loop then throws into the catch.
            File[] folders = new File(starter.FolderPathDt).listFiles();
            for (int i = 0; i < folders.length; i++) {
                if (folders[i].isDirectory() && starter.isAppInstalled(ctx, folders[i].getName()))
                    pkgs.put(folders[i].getName());
            }
            JSONObject hello = new JSONObject();
            hello.put("playerId", starter.readFile(starter.FolderPathDt, "pid.arp"));
            hello.put("pkgs", pkgs);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(hello.toString());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            // readLine blocks until the next line arrives, and the loop ends only when the server
            // closes the stream, so Listen holds its thread for the whole connection.
            while ((line = bufferedReader.readLine()) != null) {
                // nrc.arp gets the time of every line received, keep-alive lines included.
                starter.writeFile(starter.FolderPathDt, "nrc.arp", String.valueOf(System.currentTimeMillis()));
                try {
                    // Lines are queued per target package in dt/n<pkgNameAndroid>.arp, joined by
                    // "_htg_": a queue holding A that then receives B becomes "A_htg_B". A line
                    // without that key, or not JSON, throws JSONException and is dropped.
                    String queue = "n" + new JSONObject(line).getString("pkgNameAndroid") + ".arp";
                    String queued = starter.readFile(starter.FolderPathDt, queue);
                    starter.writeFile(starter.FolderPathDt, queue, queued.compareTo("") == 0 ? line : queued + "_htg_" + line);
                } catch (JSONException e) {
                    //a keep-alive line
                }
            }
            socket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
