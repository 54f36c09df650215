/*
 * Holds the library's process-wide static state: the ADoK folder paths on external storage, the
 * server addresses, the host and player identity, the campaign values MainWin shows and the flags
 * it sets. Init is the entry point: it sets the paths, stores the api key in dt/<package>.arp,
 * loads the server name, installs the crash handler, starts HandleUser when no player id is saved,
 * arms the periodic work and starts GetVideoAsync. Settings pass between components as small UTF-8
 * files through readFile and writeFile, and readFile gives "" for a missing or unreadable file.
 */
package arp.com.showadv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class starter {
	//folders of ADoK; the package folders are set by CreateFolders
	public static String FolderPath = Environment.getExternalStorageDirectory() + File.separator + "ADoK";
	public static String FolderPathCh = FolderPath + File.separator + "ch";
	public static String FolderPathDt = FolderPath + File.separator + "dt";
	/**
	 * These two stay empty until CreateFolders runs, because they contain the host package name.
	 */
	public static String FolderPathMe = "";
	public static String FolderPathLog = "";

	//server host:port, from dt/lstserv.arp and dt/sip.arp
	public static String ServerName = "";
	public static String ServerIP = "";

	public static String Identifier = "";
	public static String apiKey = "";
	public static String playerId = "";
	public static String playerName = "";
	public static String playerEmail = "";
	public static String playerPhoneNo = "";
	public static String ShareCode = "";

	//the campaign shown by MainWin
	public static String campid = "";
	public static String logoAdd = "";
	public static String name = "";
	public static String description = "";
	public static String btnText = "";
	public static String btnKind = "";
	public static String tablighKindId = "";
	public static String vidAddress = "";
	public static String dateTimeUpd = "";
	public static String canSkip = "";
	public static String ghalebId = "";
	public static String img1 = "";
	public static String img2 = "";
	public static String img3 = "";
	public static String img4 = "";
	public static String cafebazarLinkAnd = "";
	public static String playstoreLinkAnd = "";
	public static String intentAnd = "";
	public static String linkAnd = "";
	public static String phonenoAnd = "";
	public static String smsAnd = "";
	public static String androidPkgName = "";
	public static String vidOrientation = "";

	/**
	 * The ad's outcome flags are static, so they outlive MainWin; nothing in this class resets
	 * them.
	 */
	public static boolean IsShowCompelete = false;
	public static boolean IsClicked = false;
	public static boolean IsSkiped = false;

	public static Activity currentActivity;

	//the start: the host calls it once
	public static void Init(Activity activity, String apiKey) {
		currentActivity = activity;
		Context ctx = activity.getApplicationContext();
		Identifier = ctx.getPackageName();
		starter.apiKey = apiKey;
		// The folders must exist before the file calls below, and CreateFolders also sets
		// FolderPathMe and FolderPathLog, which depend on the package.
		CreateFolders(ctx);
		writeFile(FolderPathDt, Identifier + ".arp", apiKey);
		// GetServerName runs after CreateFolders, so it reads lstserv.arp from the freshly set dt
		// path.
		GetServerName();
		// The handler replaces the default for every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(ctx, Identifier));
		playerId = readFile(FolderPathDt, "pid.arp");
		// When no player id is saved, HandleUser is started as a service.
		if (playerId.compareTo("") == 0) {
			ctx.startService(new Intent(ctx, HandleUser.class));
		}
		InitServices(ctx, null);
		new GetVideoAsync(ctx).execute();
	}

	public static void CreateFolders(Context ctx) {
		// Every path is derived again on each call, so services can call this without Init having
		// run; this matters for FolderPathMe and FolderPathLog, which start empty.
		FolderPath = Environment.getExternalStorageDirectory() + File.separator + "ADoK";
		FolderPathCh = FolderPath + File.separator + "ch";
		FolderPathDt = FolderPath + File.separator + "dt";
		FolderPathMe = FolderPathDt + File.separator + ctx.getPackageName();
		FolderPathLog = FolderPath + File.separator + "log" + File.separator + ctx.getPackageName();
		String[] folders = {FolderPath, FolderPathCh, FolderPathDt, FolderPathMe, FolderPathLog};
		for (int i = 0; i < folders.length; i++) {
			File folder = new File(folders[i]);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		}
	}

	public static String readFile(String folder, String fileName) {
		File file = new File(folder, fileName);
		if (!file.exists()) {
			return "";
		}
		try {
			FileInputStream stream = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0, length;
			// Reading stops when the buffer is full or read returns -1, and only the bytes read
			// are decoded, so a file that shrank meanwhile gives its shorter content.
			while (read < data.length && (length = stream.read(data, read, data.length - read)) > 0) {
				read += length;
			}
			stream.close();
			return new String(data, 0, read, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void writeFile(String folder, String fileName, String data) {
		File dir = new File(folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			// Without append, FileOutputStream replaces the whole file, so each setting file holds
			// only the last value written.
			FileOutputStream stream = new FileOutputStream(new File(dir, fileName));
			stream.write(data.getBytes("UTF-8"));
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// Each digest byte is masked with 0xff and printed as two lowercase hex digits,
				// giving 32 characters; e.g. byte -1 becomes "ff".
				hex.append(String.format("%02x", digest[i] & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getResponseText(String stringUrl) {
		return LoginActivity.getResponseText(stringUrl);
	}

	//downloads an image into folder/fileName and decodes it; null on failure
	public static Bitmap DownloadImage(Context ctx, String url, String folder, String fileName) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// On any status other than 200, nothing is written and the result is null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			File dir = new File(folder);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, fileName);
			InputStream input = conn.getInputStream();
			FileOutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.close();
			input.close();
			// decodeFile returns null when the saved bytes are not an image, so a successful
			// download can still give null.
			return BitmapFactory.decodeFile(file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	//the device id; the Android id where it can't be read: without the phone-state permission, or from Android 10
	public static String DeviceId(Context ctx) {
		String id = null;
		try {
			id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return id != null ? id : Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void GetServerName() {
		ServerName = readFile(FolderPathDt, "lstserv.arp");
	}

	public static boolean isAppInstalled(Context ctx, String pkg) {
		try {
			ctx.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The period is given in seconds and widened to long milliseconds, e.g. 60 becomes 60000L.
	 */
	public static JobInfo CreateJob(String className, int jobId, Context ctx, int seconds) {
		return new JobInfo.Builder(jobId, new ComponentName(ctx, className))
				.setPeriodic(seconds * 1000L)
				.build();
	}

	//(re)arms the background work: jobs from API 21, repeating alarms below
	public static void InitServices(Context ctx, Exception ex) {
		// The exception is only printed; passing null just rearms the work.
		if (ex != null) {
			ex.printStackTrace();
		}
		// Job ids 1 and 2 and broadcast request codes 1 and 2 are fixed, so calling this again
		// replaces the same two jobs or alarms instead of adding more.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			JobScheduler mScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			mScheduler.schedule(CreateJob(NotiTimerJS.class.getName(), 1, ctx, 60));
			mScheduler.schedule(CreateJob(CrashReportJS.class.getName(), 2, ctx, 60));
		} else {
			AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			PendingIntent noti = PendingIntent.getBroadcast(ctx, 1, new Intent(ctx, notificationReciever.class), 0);
			PendingIntent crash = PendingIntent.getBroadcast(ctx, 2, new Intent(ctx, CrashReportRec.class), 0);
			// Both alarms fire first now and then every 60000 ms, waking the device.
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, noti);
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, crash);
		}
	}
}
