/*
 * Performs the same crash-log upload as the CrashReport service, but as a JobService for scheduled
 * runs. It reads the last server from lstserv.arp and stops if none is recorded. Otherwise it
 * creates the ADoK folders, stores their paths in starter's static fields, and starts a
 * SendCrashReport for each plain file in the package log folder and in the shared "ad" log folder.
 * Exceptions go to starter.InitServices. When the job is stopped, InitServices is called with a
 * null exception.
 */
package arp.com.showadv;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import java.io.File;

public class CrashReportJS extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            int SDK_INT = Build.VERSION.SDK_INT;
            // Job callbacks run on the main thread, so StrictMode is relaxed to allow the disk and
            // network calls below.
            if (SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            starter.ServerName = starter.readFile(starter.FolderPathDt, "lstserv.arp");
            // An empty server name ends the job without touching any folder.
            if(starter.ServerName.compareTo("")!=0)
            {
                File folderd = new File(starter.FolderPath);
                if (!folderd.exists()) {

                    folderd.mkdirs();
                }
                starter.FolderPathCh = Environment.getExternalStorageDirectory() + File.separator + "ADoK" + File.separator + "ch";
                File folderCh = new File(starter.FolderPathCh);
                if (!folderCh.exists()) {

                    folderCh.mkdirs();
                }
                starter.FolderPathDt = Environment.getExternalStorageDirectory() + File.separator + "ADoK" + File.separator + "dt";
                File folder = new File(starter.FolderPathDt);
                if (!folder.exists()) {

                    folder.mkdirs();
                }
                starter.FolderPathMe = Environment.getExternalStorageDirectory() + File.separator + "ADoK" + File.separator + "dt" + File.separator + this.getApplicationContext().getPackageName();
                File folderMe = new File(starter.FolderPathMe);
                if (!folderMe.exists()) {

                    folderMe.mkdirs();
                }
                starter.FolderPathLog = Environment.getExternalStorageDirectory() + File.separator + "ADoK" + File.separator + "log" + File.separator + this.getApplicationContext().getPackageName();
                File folderLog = new File(starter.FolderPathLog);
                if (!folderLog.exists()) {

                    folderLog.mkdirs();
                }
                File[] files = folderLog.listFiles();
                // Each plain file is handed to its own SendCrashReport; directories are skipped.
                for (int i = 0; i < files.length; i++) {
                    if(files[i].isDirectory()==false)
                        new SendCrashReport(starter.FolderPathLog,files[i].getName(),starter.ServerName,this.getApplicationContext()).execute();
                }
                String FolderPathAdLog=Environment.getExternalStorageDirectory() + File.separator + "ADoK" + File.separator + "log" + File.separator+"ad";
                File myDirectoryad=new File(FolderPathAdLog);
                File[] filesad = myDirectoryad.listFiles();
                for (int i = 0; i < filesad.length; i++) {
                    if(filesad[i].isDirectory()==false)
                        new SendCrashReport(FolderPathAdLog,filesad[i].getName(),starter.ServerName,this.getApplicationContext()).execute();
                }
            }
        } catch (Exception ex) {
            starter.InitServices(this.getApplicationContext(),ex);
        }
        // Returning false tells the scheduler the job is finished when this method returns, so it
        // does not wait for the reports just started.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A null exception is passed because stopping is not an error.
        starter.InitServices(this.getApplicationContext(),null);
        // false means the system should not reschedule the stopped job.
        return false;
    }
}
