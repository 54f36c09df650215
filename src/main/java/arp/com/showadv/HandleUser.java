/*
 * Registers the device with the ad server when the service starts and stores the returned player
 * profile. The request is made on a new thread and runs CancelEvent. CancelEvent sends the device
 * id, brand and model to AddUser.php on starter.ServerName, along with an MD5 of those three
 * joined. It then parses the JSON reply into starter's shared player fields. The profile files are
 * written only when a real player id comes back.
 */
package arp.com.showadv;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleUser extends Service
{

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT > Build.VERSION_CODES.FROYO)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        //the registration waits on the network, so it runs off the main thread
        new Thread(new Runnable() {
            public void run() {
                CancelEvent();
            }
        }).start();
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * starter.ServerName must already hold the server, because it is read directly here and not
     * from lstserv.arp.
     */
    public void CancelEvent() {
        String imei = starter.DeviceId(this);
        String BRAND = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String MODEL = Build.MODEL.toLowerCase(Locale.ENGLISH);
        String md=starter.md5(imei+BRAND+MODEL);
        String res = starter.getResponseText("http://"+ starter.ServerName+"/GamesData/ADok/AddUser.php?imei="+Uri.encode(imei)+"&BRAND="+Uri.encode(BRAND)+"&MODEL="+Uri.encode(MODEL)+"&phoneno=none&email=none&Name=none&h="+md);
        // playerId is reset first so that a reply that fails to parse leaves "none" and nothing is
        // saved.
        starter.playerId="none";
        JSONObject json=null;
        String CodeTaied="";
        try {
            json = new JSONObject(res);
            starter.playerId = json.getString("pid");
            starter.playerName = json.getString("plname");
            starter.playerEmail = json.getString("plemail");
            starter.playerPhoneNo = json.getString("plphone");
            // This value is set only when all four keys parse; otherwise it stays empty.
            CodeTaied="123456789";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any id that contains "none" counts as a failed registration, not only the exact value
        // "none".
        if(starter.playerId.contains("none")==false)
        {
            starter.writeFile(starter.FolderPathDt, "pid.arp", starter.playerId);
            starter.writeFile(starter.FolderPathDt, "nm.arp", starter.playerName);
            starter.writeFile(starter.FolderPathDt, "em.arp", starter.playerEmail);
            starter.writeFile(starter.FolderPathDt, "ph.arp", starter.playerPhoneNo);
            starter.writeFile(starter.FolderPathDt, "ac.arp", CodeTaied);
            // md.arp holds the id, name, phone and email joined with nothing between them, in that
            // order.
            starter.writeFile(starter.FolderPathDt, "md.arp", starter.playerId+starter.playerName+starter.playerPhoneNo+starter.playerEmail);
        }
    }
}
