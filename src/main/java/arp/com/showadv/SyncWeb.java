/*
 * On each start it writes the current time to ch/dlingw.arp and starts GetVideoAsync only when
 * ch/dling.arp is missing or empty, then stops itself at once.
 */
package arp.com.showadv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

//below API 21: marks the sync time and starts a prefetch when none runs
public class SyncWeb extends Service {

    public int onStartCommand(Intent intent, int flags, int startId) {
        starter.CreateFolders(getApplicationContext());
        starter.writeFile(starter.FolderPathCh, "dlingw.arp", String.valueOf(System.currentTimeMillis()));
        // readFile returns "" for a missing file, so a missing dling.arp is treated the same as an
        // empty one.
        if (starter.readFile(starter.FolderPathCh, "dling.arp").compareTo("") == 0) {
            new GetVideoAsync(getApplicationContext()).execute();
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
