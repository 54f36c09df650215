/*
 * Installs no handler itself, but once set as a thread's uncaught exception handler it saves the
 * crash to a text file under the external ADoK log folder for this package, schedules a relaunch
 * of the app and ends the process. The folders are created on each crash, so the log can be
 * written even if the app never made them. The relaunch uses the package's launch intent marked
 * with crash=true, fired by an alarm shortly after exit.
 */
package arp.com.showadv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
	
    private String FolderPath, FolderPathDt, FolderPathCh, FolderPathMe, FolderPathLog;
    private Context appContext;
    /**
     * Package whose launch intent is used to restart the app after a crash.
     */
    private String pkg = "";

    public MyExceptionHandler(Context context, String pkgName) 
    {
    	appContext = context;
    	pkg = pkgName;
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	ex.printStackTrace(pw);
    	String sStackTrace = sw.toString(); // stack trace as a string

    	//get date and time
    	Calendar c = Calendar.getInstance();
    	SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(c.getTime());
        df = new SimpleDateFormat("HHmmss");
        String time = df.format(c.getTime());
    	// The name is the date as yyyyMMdd and the time as HHmmss joined by an underscore, so two
    	// crashes within the same second write to the same file.
    	String FileName = date+"_"+time+".txt";
    	
    	//Create ADoK folder if it does not exist
		FolderPath = Environment.getExternalStorageDirectory()+File.separator+"ADoK";
	    File folderd = new File(FolderPath);
	    if (!folderd.exists()) {
	    	folderd.mkdirs();
	    }	    
	    //Create channel folder if it does not exist
		FolderPathCh = Environment.getExternalStorageDirectory()+File.separator+"ADoK"+File.separator+"ch";
	    File folderCh = new File(FolderPathCh);
	    if (!folderCh.exists()) {
	    	folderCh.mkdirs();
	    }	    
		//Create data folder if it does not exist
		FolderPathDt = Environment.getExternalStorageDirectory()+File.separator+"ADoK"+File.separator+"dt";
	    File folder = new File(FolderPathDt);
	    if (!folder.exists()) {
	    	folder.mkdirs();
	    }
		//Create my folder if it does not exist
		FolderPathMe = Environment.getExternalStorageDirectory()+File.separator+"ADoK"+File.separator+"dt"+File.separator+appContext.getPackageName();
	    File folderMe = new File(FolderPathMe);
	    if (!folderMe.exists()) {
	    	folderMe.mkdirs();
	    }
		//Create log folder if it does not exist
		FolderPathLog = Environment.getExternalStorageDirectory()+File.separator+"ADoK"+File.separator+"log"+File.separator+appContext.getPackageName();
	    File folderLog = new File(FolderPathLog);
	    if (!folderLog.exists()) {
	    	folderLog.mkdirs();
	    }
	    
    	try {
    		//create the log file
    		File file = new File(FolderPathLog, FileName);
    		FileOutputStream stream = new FileOutputStream(file);
    		// Fields are joined with "_htg_" in this order: date, time, exception message (which
    		// may be the text null), full stack trace.
    		String logText = date+"_htg_"+time+"_htg_"+ex.getMessage()+"_htg_"+sStackTrace;
    		stream.write(logText.getBytes());
    		stream.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(pkg);
    	intent.putExtra("crash", true);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    // FLAG_ONE_SHOT lets the pending intent fire only once, so a single crash schedules a
	    // single relaunch.
	    PendingIntent pendingIntent = PendingIntent.getActivity(
        appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
	    AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
	    // The alarm is set 100 ms ahead so it is registered before System.exit ends the process
	    // with status 2.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
	    System.exit(2);
  }
}
