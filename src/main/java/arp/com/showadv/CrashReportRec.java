/*
 * Throttles crash-report runs: on any broadcast, it starts CrashReport only if more than 60
 * seconds have passed since the time stored in crbr.arp.
 */
package arp.com.showadv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CrashReportRec extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        starter.CreateFolders(context);
        long c=0;
        String val = starter.readFile(starter.FolderPathMe,"crbr.arp");
        if(val.compareTo("")!=0)
            c=Long.parseLong(val);
        else
            c=0;
        long ctm = System.currentTimeMillis();
        long diff = ctm - c;
        diff = diff / 1000;
        // Example: stored 1000000 and now 1061500 give diff 61, so the service starts; a missing
        // file gives c=0, so it always starts. The new time is written first so that closely
        // spaced broadcasts are skipped.
        if (diff > 60) {
            starter.writeFile(starter.FolderPathMe, "crbr.arp", String.valueOf(ctm));
            context.startService(new Intent(context, CrashReport.class));
        }
    }

}
