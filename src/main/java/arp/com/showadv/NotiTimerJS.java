/*
 * Shows notifications that the wider program has queued in files, running as a scheduled job.
 * onStartJob reads saved settings from files under starter.FolderPathDt and, if a server address
 * is stored, runs CheckNoti on a new thread and ends the job when it returns. CheckNoti uses
 * timestamp files to decide whether this package should schedule NotificationServiceJS. It then
 * empties the queue file and passes each entry to SendNotif. SendNotif parses one JSON entry and
 * builds a notification from resources of the package named in it. All state shared between runs
 * and between packages lives in those files, not in fields.
 */
package arp.com.showadv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotiTimerJS extends JobService {
	Context _ctx;

	String SecretKey = "YOUR_SECRET_KEY";
	String Identifier = "";
	String androidPkgName = "";
	String playerId = "";
	String playerPhoneNo = "";

	Socket socket;
	PrintWriter out;
	BufferedReader bufferedReader;
	boolean IsAliveSend = true;
	boolean IsAlive = false;
	/**
	 * Static so that each job start cancels the Timer left by an earlier instance before it
	 * creates a new one.
	 */
	private static Timer timer;

	String[] pkgs;
	JSONArray mJSONArrayPkgs = null;

	int counter = 0;

	String ValNsc="";
	@Override
	public boolean onStartJob(final JobParameters jobParameters) {
		// Must run before the readFile calls below, which all read from starter.FolderPathDt.
		starter.CreateFolders(getApplicationContext());
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		if (SDK_INT > Build.VERSION_CODES.FROYO) {
			// permitAll relaxes StrictMode for this thread. StrictMode exists from API 9, hence
			// the check.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();

		String pkg = getApplicationContext().getPackageName();
		this.Identifier = pkg;
		androidPkgName = pkg;

		// An empty string read from these files is treated as "not set" throughout this class.
		playerId = starter.readFile(starter.FolderPathDt, "pid.arp");
		playerPhoneNo = starter.readFile(starter.FolderPathDt, "ph.arp");
		starter.ServerIP = starter.readFile(starter.FolderPathDt, "sip.arp");
		ValNsc=starter.readFile(starter.FolderPathDt,"nsc.arp");

		// With no stored server address the job returns false at once, so the system treats it as
		// finished with no work done.
		if(starter.ServerIP.compareTo("")!=0) {
			// SendNotif may download a picture, so CheckNoti runs off the main thread and the job
			// ends when it is done.
			new Thread(new Runnable() {
				public void run() {
					CheckNoti();
					// Passing false asks for no reschedule; the return of true below tells the
					// system that work continues on this thread until jobFinished is called.
					jobFinished(jobParameters, false);
				}
			}).start();
			return true;
		}

		return false; // Answers the question: "Is there still work going on?"
	}

	@Override
	public boolean onStopJob(JobParameters workParams) {
		// Returning false means a job the system stops early is not rescheduled.
		return false; // Answers the question: "Should this job be retried?"
	}

	/**
	 * FLAG_IMMUTABLE exists from API 23 (M); older versions get 0, the default mutable
	 * PendingIntent.
	 */
	private static int pendingIntentFlags() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}



	/**
	 * Throttles, may schedule the companion job, then drains the queue; the draining at the end
	 * runs whatever the throttle decides.
	 */
	public void CheckNoti() {
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		if (SDK_INT > Build.VERSION_CODES.FROYO) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		starter.CreateFolders(getApplicationContext());



		// The first run (empty nrc.arp) stores the current time and proceeds. Later runs proceed
		// only when more than 30 s have passed since the stored time, e.g. stored 1,000,000 ms and
		// now 1,045,000 ms gives 45 s, so canGo is true. Here nrc.arp is written only when it is
		// empty.
		boolean canGo=false;
		String lstRec=starter.readFile(starter.FolderPathDt,"nrc.arp");
		if(lstRec.compareTo("")==0){
			canGo=true;
			starter.writeFile(starter.FolderPathDt,"nrc.arp",String.valueOf(System.currentTimeMillis()));

		}
		else{
			long c =Long.parseLong(lstRec);
			long ctm= System.currentTimeMillis();
			long diff=ctm-c;
			diff=diff/1000;
			if(diff>30){
				canGo=true;
			}
			else{
				canGo=false;
			}
		}
		if(canGo){
			// nas.arp names the package that currently owns scheduling. This package takes over
			// when the file is empty, already names this package, or names a package that
			// isRecognised as not installed by starter.isAppInstalled.
			boolean apkIsMe=false;
			String apk=starter.readFile(starter.FolderPathDt,"nas.arp");
			if(apk.compareTo("")==0){
				apkIsMe=true;
			}
			if(apk.compareTo(getApplicationContext().getPackageName())==0){
				apkIsMe=true;
			}
			if(!starter.isAppInstalled(getApplicationContext(),apk)){
				apkIsMe=true;
			}

			// The owner reschedules once more than 120 s have passed since lsttm.arp. The else
			// branch waits more than 240 s before a non-owner claims ownership and schedules. For
			// example, with lsttm.arp written at t=0, the owner acts at t=130 s, while another
			// package waits past t=240 s, so a live owner keeps its role.
			if(apkIsMe){
				starter.writeFile(starter.FolderPathDt,"nas.arp",getApplicationContext().getPackageName());
				String val=starter.readFile(starter.FolderPathDt,"lsttm.arp");
				// An empty lsttm.arp counts as time 0, so the elapsed time is huge and the first
				// check always passes.
				long c=0;
				if(val.compareTo("")!=0) {
					c = Long.parseLong(val);
				}
				else{
					c=0;
				}
				long ctm= System.currentTimeMillis();
				long diff=ctm-c;
				diff=diff/1000;
				if(diff>120){
					starter.writeFile(starter.FolderPathDt,"lsttm.arp",String.valueOf(System.currentTimeMillis()));
					JobScheduler mScheduler=(JobScheduler)getApplicationContext().getSystemService( Context.JOB_SCHEDULER_SERVICE );
					// Stores the new time before scheduling, so the next run measures from this
					// moment.
					mScheduler.schedule( starter.CreateJob(NotificationServiceJS.class.getName(), 3, getApplicationContext(), 60));

				}

			}
			else{
				String val=starter.readFile(starter.FolderPathDt,"lsttm.arp");
				long c=0;
				if(val.compareTo("")!=0) {
					c = Long.parseLong(val);
				}
				else{
					c=0;
				}
				long ctm= System.currentTimeMillis();
				long diff=ctm-c;
				diff=diff/1000;
				if(diff>240){
					starter.writeFile(starter.FolderPathDt,"lsttm.arp",String.valueOf(System.currentTimeMillis()));
					starter.writeFile(starter.FolderPathDt,"nas.arp",getApplicationContext().getPackageName());
					JobScheduler mScheduler=(JobScheduler)getApplicationContext().getSystemService( Context.JOB_SCHEDULER_SERVICE );
					mScheduler.schedule( starter.CreateJob(NotificationServiceJS.class.getName(), 3, getApplicationContext(), 60));
				}
			}
		}
		// Pending notifications are stored in one file, separated by "_htg_"
		String allNoties=starter.readFile(starter.FolderPathDt,  "n" + getApplicationContext().getPackageName() + ".arp");
		// The queue file is cleared before any entry is shown, so an entry that fails in SendNotif
		// is dropped, not retried.
		starter.writeFile(starter.FolderPathDt,"n"+getApplicationContext().getPackageName()+".arp","");
		// split drops trailing empty pieces; a leading or doubled separator yields empty strings,
		// which the check below skips. An empty file gives one empty piece and shows nothing.
		String[] eachNoti=allNoties.split("_htg_");
		for(int i=0;i<eachNoti.length;i++){
			if(eachNoti[i].compareTo("")!=0){
				SendNotif(eachNoti[i],getApplicationContext());
			}

		}

	}


	/**
	 * Every getString and getJSONArray key below is required; a missing key throws JSONException,
	 * which the catch at the end logs, so only this entry is skipped.
	 */
	public  void SendNotif(String data,Context context){
		try {
			int SDK_INT = android.os.Build.VERSION.SDK_INT;
			if (SDK_INT > Build.VERSION_CODES.FROYO) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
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
			json.getJSONArray("AdditionalData");
			JSONArray btns = json.getJSONArray("btns");


			android.content.pm.PackageManager packageManager = context.getPackageManager();
			// Icons, sounds and images are looked up in the package named by pkgNameAndroid, not
			// in this app. If that package is not installed, a NameNotFoundException goes to the
			// catch below.
			Resources resources = packageManager.getResourcesForApplication(pkgNameAndroid);
			int appIconResId = context.getPackageManager().getApplicationInfo(pkgNameAndroid, 0).icon;
			Bitmap appIconBitmap = BitmapFactory.decodeResource(resources, appIconResId);
			int notibtnId = resources.getIdentifier("notibtn", "drawable", pkgNameAndroid);


			// API 16+ uses Notification.Builder with buttons and styles; older versions fill the
			// legacy Notification fields directly with fewer fallbacks.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Notification n;
				Notification.Builder b = new Notification.Builder(context);


				b.setContentTitle(title);
				b.setContentText(message);
				b.setAutoCancel(true);
				PendingIntent pIntent = null;
				if (url.compareTo("") != 0) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					// The current time cast to int serves as request code, so PendingIntents made
					// at different moments do not replace each other.
					pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, pendingIntentFlags());
				} else {
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgNameAndroid);
					pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, pendingIntentFlags());
				}

				b.setContentIntent(pIntent);


				// Sound lookup order: a raw resource with that name, then a drawable with that
				// name, then the default notification sound. An empty name goes straight to the
				// default.
				if (sound.compareTo("") != 0) {
					Uri path = Uri.parse("android.resource://" + pkgNameAndroid + "/raw/" + sound);
					int test = resources.getIdentifier(sound, "raw", pkgNameAndroid);
					if (test > 0) {
						b.setSound(path);
					}
					else
					{
						test=resources.getIdentifier(sound, "drawable", pkgNameAndroid);
						if(test>0){
							b.setSound(Uri.parse("android.resource://" + pkgNameAndroid + "/drawable/" + sound));
						}
						else {
							Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							b.setSound(uri);

						}
					}

				} else {
					Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					b.setSound(uri);

				}

				// Small icon order: named raw, named drawable, then the target app's icon. An
				// empty name tries raw "app_icon", then the app icon. getIdentifier returns 0 when
				// nothing matches, hence the > 0 tests.
				if (smalIcon.compareTo("") != 0) {
					int test = resources.getIdentifier(smalIcon, "raw", pkgNameAndroid);
					if (test > 0) {
						b.setSmallIcon(test);
					} else {
						test=resources.getIdentifier(smalIcon, "drawable", pkgNameAndroid);
						if(test>0){
							b.setSmallIcon(test);
						}
						else{
							if(appIconResId>0){
								b.setSmallIcon(appIconResId);
							}
						}

					}
				} else {
					int test = resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
					if (test > 0) {
						b.setSmallIcon(test);
					} else {
						if(appIconResId>0){
							b.setSmallIcon(appIconResId);
						}
					}
				}
				// LargBip is set only when a named or "app_icon" resource is decoded, not when the
				// app icon bitmap is used; the big picture style below checks it.
				Bitmap LargBip = null;
				if (largeIcon.compareTo("") != 0) {
					int test = resources.getIdentifier(largeIcon, "raw", pkgNameAndroid);
					if (test > 0) {
						LargBip = BitmapFactory.decodeResource(resources, test);
						b.setLargeIcon(LargBip);
					}
					else{
						test=resources.getIdentifier(largeIcon, "drawable", pkgNameAndroid);
						if(test>0){
							LargBip = BitmapFactory.decodeResource(resources, test);
							b.setLargeIcon(LargBip);
						}
						else
						{
							if(appIconResId>0){
								b.setLargeIcon(appIconBitmap);
							}
						}
					}
				} else {
					int test = resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
					if (test > 0) {
						LargBip = BitmapFactory.decodeResource(resources, test);
						b.setLargeIcon(LargBip);
					}
					else
					{
						if(appIconResId>0){
							b.setLargeIcon(appIconBitmap);
						}
					}
				}
				// Exact, case-sensitive match: "high" maps to PRIORITY_MAX, "low" to PRIORITY_LOW,
				// and anything else, including "", to PRIORITY_DEFAULT.
				if (priority.compareTo("high") == 0) {
					b.setPriority(Notification.PRIORITY_MAX);
				} else if (priority.compareTo("low") == 0) {
					b.setPriority(Notification.PRIORITY_LOW);
				} else {
					b.setPriority(Notification.PRIORITY_DEFAULT);
				}

				// Each button needs the keys id, nId, btnText, url and icon. An empty icon tries
				// drawable "notibtn", then raw "notibtn". A named icon tries raw, then falls back
				// to drawable "notibtn". A button with a url opens it; without one it launches the
				// target app.
				for (int i = 0; i < btns.length(); i++) {
					JSONObject p = (JSONObject) btns.get(i);

					p.getString("id");
					p.getString("nId");
					String btnText = p.getString("btnText");
					String burl = p.getString("url");
					String iconBtn = p.getString("icon");
					int iconId = -1;
					if (iconBtn.compareTo("") == 0) {
						iconId = resources.getIdentifier("notibtn", "drawable", pkgNameAndroid);
						if (iconId <= 0) {
							iconId = resources.getIdentifier("notibtn", "raw", pkgNameAndroid);
						}

					}
					else{
						int test=resources.getIdentifier(iconBtn, "raw", pkgNameAndroid);
						if(test>0){
							iconId=test;
						}else{
							iconId = resources.getIdentifier("notibtn", "drawable", pkgNameAndroid);
						}
					}
					PendingIntent pin = null;

					if (burl.compareTo("") != 0) {
						Intent j = new Intent(Intent.ACTION_VIEW);
						j.setData(Uri.parse(burl));
						pin = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), j, pendingIntentFlags());
					} else {
						Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgNameAndroid);
						pin = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, pendingIntentFlags());
					}
					b.addAction(iconId, btnText, pin);
				}


				// Kind "1" is the big picture style. A blank bigPicture becomes "big", so the
				// check on the next test always passes. The value "big" means a local resource
				// named "big" (raw, then drawable). Any other value is treated as a URL and
				// downloaded here, which is why this runs off the main thread with StrictMode
				// relaxed.
				if (kind.trim().compareTo("1") == 0) {
					if(bigPicture.trim().compareTo("")==0)
					{
						bigPicture="big";
					}
					if (bigPicture.compareTo("") != 0) {
						Bitmap bp = null;
						int test = 0;
						if (bigPicture.compareTo("big") == 0) {
							test = resources.getIdentifier(bigPicture, "raw", pkgNameAndroid);
							if (test > 0) {
								bp = BitmapFactory.decodeResource(resources, test);
							} else {
								test = resources.getIdentifier(bigPicture, "drawable", pkgNameAndroid);
								if (test > 0) {
									bp = BitmapFactory.decodeResource(resources, test);
								}
							}
						} else {
							InputStream is = (InputStream) new URL(bigPicture).getContent();
							bp = BitmapFactory.decodeStream(is);
							is.close();
						}


						// When neither resource nor download gives a bitmap, bp is null and no
						// style is set, leaving a plain notification.
						if (bp != null && LargBip != null) {
							b.setStyle(new Notification.BigPictureStyle()
									.bigPicture(bp)
									.bigLargeIcon(LargBip)
									.setBigContentTitle(title)
									.setSummaryText(summary));
						} else if (bp != null) {
							b.setStyle(new Notification.BigPictureStyle()
									.bigPicture(bp)
									.setBigContentTitle(title)
									.setSummaryText(summary));
						}
					}

				} else if (kind.trim().compareTo("2") == 0) {
					// Kind "2" is the expanded text style. Any other kind gets no style.
					b.setStyle(new Notification.BigTextStyle()
							.bigText(bigText)
							.setBigContentTitle(title)
							.setSummaryText(summary));
				}


				// setColor exists from API 21. Color.parseColor accepts forms such as "#FF0000";
				// any other text throws IllegalArgumentException, which drops this whole
				// notification via the catch.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (accentColor.compareTo("") != 0) {
						b.setColor(Color.parseColor(accentColor));
					}
				}


				// The entry's id becomes the notification id, so a later entry with the same id
				// replaces the one shown earlier. A non-numeric id throws before notify.
				int dd = Integer.parseInt(id);
				n = b.build();
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(dd, n);
			} else {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				int dd = Integer.parseInt(id);
				Notification noti = new Notification();
				noti.tickerText = message;
				noti.flags = Notification.FLAG_AUTO_CANCEL;
				PendingIntent pIntent;
				if (url.compareTo("") != 0) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, pendingIntentFlags());
				} else {
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgNameAndroid);
					pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, pendingIntentFlags());
				}
				noti.contentIntent = pIntent;


				if (sound.compareTo("") != 0) {
					Uri path = Uri.parse("android.resource://" + pkgNameAndroid + "/raw/" + sound);

					int test = resources.getIdentifier(sound, "raw", pkgNameAndroid);
					if (test > 0) {
						noti.sound = path;
					}
				}
				if (smalIcon.compareTo("") != 0) {
					int test = resources.getIdentifier(smalIcon, "raw", pkgNameAndroid);
					if (test > 0) {
						noti.icon = test;
					} else {
						noti.icon = notibtnId;
					}
				} else {
					int test = resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
					if (test > 0) {
						noti.icon = test;
					} else {
						noti.icon = notibtnId;
					}
				}
				if (largeIcon.compareTo("") != 0) {
					int test = resources.getIdentifier(largeIcon, "raw", pkgNameAndroid);
					if (test > 0) {
						Bitmap bm = BitmapFactory.decodeResource(resources, test);
						noti.largeIcon = bm;
					}
				}
				else{
					int test = resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
					if (test > 0) {
						Bitmap bm = BitmapFactory.decodeResource(resources, test);
						noti.largeIcon = bm;

					}
				}
				// LED blinks 100 ms on and 100 ms off in the given color.
				if (ledColor.compareTo("") != 0) {
					noti.ledARGB = Color.parseColor(ledColor);
					noti.ledOffMS = 100;
					noti.ledOnMS = 100;
				}
				if (priority.compareTo("high") == 0) {
					noti.priority = Notification.PRIORITY_MAX;
				} else if (priority.compareTo("low") == 0) {
					noti.priority = Notification.PRIORITY_LOW;
				} else {
					noti.priority = Notification.PRIORITY_DEFAULT;
				}
				notificationManager.notify(dd, noti);
			}
		} catch (Exception ex) {
			// Every failure in this entry ends here, so CheckNoti's loop goes on with the next
			// entry.
			Log.i("adokPlugLog", "Exception: " + ex.getMessage());
			Log.i("adokPlugLog", "Exception: " + Log.getStackTraceString(ex));
		}
	}
}
