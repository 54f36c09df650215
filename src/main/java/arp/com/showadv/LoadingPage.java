/*
 * Shows a dimmed full-screen overlay with a logo and a non-cancelable progress dialog, then, two
 * seconds later on a timer thread, picks an ad campaign and opens MainWin for it. The campaign
 * comes either from a server request built from stored files and device details, or from cached
 * records kept as one folder per campaign id, which GetFromStorage walks in round-robin order.
 * Campaign data is handed on through static fields of starter. Each accepted server reply is also
 * saved as a '#'-joined record that GetFromStorage can read back later. If no campaign id results,
 * a toast is shown and the activity finishes.
 */
package arp.com.showadv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingPage extends Activity {

	/**
	 * Root view holding the dim background and the logo; it is added on top of the activity's
	 * content with addContentView rather than replacing it.
	 */
	RelativeLayout activityUI;
	ImageView imgLogo;
	/**
	 * Stays up while the campaign is chosen and is dismissed by the timer task once the lookup
	 * returns, including when the lookup has already started MainWin.
	 */
	ProgressDialog progress;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// StrictMode exists from API level 9, the first level above FROYO; permitAll lets the file
		// reads and logo download below run on the UI thread without being reported.
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		if (SDK_INT > Build.VERSION_CODES.FROYO) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		Bitmap AdokLogo = null;
			
		DisplayMetrics metrics = this.getApplicationContext().getResources()
				.getDisplayMetrics();
		// Screen size in dp, so the logo can be placed by fractions of the screen and then
		// converted back to pixels by multiplying by density.
		float dpHeight = metrics.heightPixels / metrics.density;
		float dpWidth = metrics.widthPixels / metrics.density;

		activityUI = new RelativeLayout(LoadingPage.this);
		LayoutParams layoutUI = new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		activityUI.setGravity(Gravity.CENTER);
		activityUI.setLayoutParams(layoutUI);

		TextView txtBackground = new TextView(LoadingPage.this);
		LayoutParams layoutBackground = new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		txtBackground.setLayoutParams(layoutBackground);
		txtBackground.setBackgroundColor(Color.argb(180, 0, 0, 0));
		activityUI.addView(txtBackground);

		imgLogo = new ImageView(LoadingPage.this);
		// Example: a 360x640 dp screen at density 2 gives w=288 dp, h≈91.7 dp, x=36 dp and y=192
		// dp, which become 576x183 px with margins 72 px left and 384 px top.
		double h = (dpWidth * 0.8) / 3.1411;
		double w = dpWidth * 0.8;
		double x = (dpWidth - w) / 2;
		double y = dpHeight * 0.3;
		LayoutParams layoutLogo = new LayoutParams((int) (w * metrics.density), (int) (h * metrics.density));
		layoutLogo.leftMargin = (int) (x * metrics.density);
		layoutLogo.topMargin = (int) (y * metrics.density);
		imgLogo.setLayoutParams(layoutLogo);
		imgLogo.setScaleType(ScaleType.FIT_XY);

		activityUI.addView(imgLogo);
		LoadingPage.this.addContentView(activityUI, layoutUI);
		
		Timer t = new Timer();
		// On a freshly created instance progress is still null, so this only acts if a dialog is
		// already held.
		if (progress != null) {
			progress.dismiss();
		}
		progress = new ProgressDialog(LoadingPage.this);
		progress.setTitle("بارگذاری");
		progress.setMessage("در حال بار گذاری اطلاعات");
		progress.setCancelable(false);
		progress.show();
		
		// The logo is cached as the file "adokLogo" under the fls subfolder of starter.FolderPath.
		File fladokLogo = new File(starter.FolderPath + File.separator + "fls","adokLogo");
		if (fladokLogo.exists()) {
			// Only an IOException leads to the download; if decodeStream cannot decode the data it
			// returns null, and the image view is simply left empty.
			try {
				FileInputStream logoStream = new FileInputStream(fladokLogo);
				AdokLogo = BitmapFactory.decodeStream(logoStream);
				logoStream.close();
			} catch (IOException e1) {
				AdokLogo = starter.DownloadImage(getApplicationContext(),"http://ads-host.example/GamesData/ADok/Files/adokLogo.png", starter.FolderPath + File.separator + "fls", "adokLogo");
			}
		} else {
			AdokLogo = starter.DownloadImage(getApplicationContext(),"http://ads-host.example/GamesData/ADok/Files/adokLogo.png", starter.FolderPath + File.separator + "fls", "adokLogo");
		}
		if (AdokLogo != null){
			imgLogo.setImageBitmap(AdokLogo);
		}
		
		// The task fires once after 2000 ms on the Timer's own thread, which is why the UI work
		// inside is routed through runOnUiThread.
		t.schedule(new TimerTask() {

			@Override
			public void run() {
				//runs on the timer's thread, as it waits on the network
				new TimerTask() {

					@Override
					public void run() {
						// Set when the lookup must fall back to a request without a campaign id or
						// to the cache.
						boolean IsStream = false;
						if(starter.ServerName == ""){
							starter.GetServerName();
						}
						String playerId = starter.readFile(starter.FolderPathDt, "pid.arp");
						String md = starter.md5(playerId + "arp");
						
						String brand = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
						String model = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						String NetworkOperatorName = telephonyManager.getNetworkOperatorName();
						String SimOperatorName = telephonyManager.getSimOperatorName();
						String DeviceSoftwareVersion = android.os.Build.VERSION.RELEASE;
						
						
						// The API key is read from a file named after this app's package.
						String apiKey = starter.readFile(starter.FolderPathDt, getApplicationContext().getPackageName() + ".arp");
						starter.campid = "-1";
						String cmp = starter.readFile(starter.FolderPathDt, "lv.arp");
						// An empty or "0" stored campaign id means none is known, so the request
						// without a campaign id is used.
						if(cmp.compareTo("") == 0 || cmp.compareTo("0") == 0){
							starter.campid = "-1";
							IsStream = true;
						}
						else{
							starter.campid = cmp;
						}
						int LstViewCamp = -1;
						// A non-numeric value here makes Integer.parseInt throw
						// NumberFormatException, which nothing in this task catches.
						String lvc = starter.readFile(starter.FolderPathDt, "lvl.arp");
						if(lvc.compareTo("") == 0 || lvc.compareTo("0") == 0){
							LstViewCamp = -1;
							IsStream = true;
						}
						else{
							LstViewCamp = Integer.parseInt(lvc);
						}
						String countryName = starter.readFile(starter.FolderPath, "cst.arp");
						if((countryName.compareTo("") == 0) || (countryName.compareTo("0") == 0)){
							countryName = "-1";
						}
						// Uri.encode already escapes spaces in the device strings; this replace
						// covers values joined in raw, such as the country name.
						countryName = countryName.replace(" ", "%20");
						
						// With a known campaign id, the server is first asked for that campaign;
						// if lvl.arp was empty, IsStream is already true and the second request
						// below runs as well, overwriting this result.
						if (starter.campid.compareTo("-1") != 0){
							if(starter.ServerName.compareTo("") != 0){
								String address = "http://" + starter.ServerName + "/GamesData/ADok/getVideo.php?playerId="
										+ playerId + "&apiKey=" + apiKey + "&address=" + countryName + "&Identifier="
										+ getApplicationContext().getPackageName() + "&lastCampId=" + LstViewCamp + "&campid=" + starter.campid +
										"&brand=" + Uri.encode(brand) + "&Model=" + Uri.encode(model) + "&NetworkOperatorName="
										+ Uri.encode(NetworkOperatorName) + "&SimOperatorName=" + Uri.encode(SimOperatorName) +
										"&DeviceSoftwareVersion=" + DeviceSoftwareVersion + "&h=" + md;
								// Spaces left unencoded in values such as playerId, apiKey or the
								// OS release string become %20 here.
								address = address.replace(" ", "%20");
							
								String getVideoResult = starter.getResponseText(address);
								JSONObject json = null;
								try {
									// A reply that is not valid JSON, or that lacks any of the
									// keys read below, ends up in the catch, which resets campid
									// to "-1" and turns on the second request.
									json = new JSONObject(getVideoResult);
									starter.campid = json.getString("campId");
									// Rejects a campId that would not name a direct subfolder of
									// the cache folder, since it is used as a folder name when the
									// record is written.
									if (!isCacheFolderName(starter.campid)) {
										throw new JSONException("campId");
									}
									starter.logoAdd = json.getString("picAdd");
									starter.name = json.getString("name");
									starter.description = json.getString("description");
									starter.btnText = json.getString("btnText");
									starter.btnKind = json.getString("btnKind");
									starter.tablighKindId = json.getString("tablighKindId");
									starter.vidAddress = json.getString("vidAddress");
									starter.dateTimeUpd = json.getString("datetimeUpd");
									starter.canSkip = json.getString("canSkip");
									starter.ghalebId = json.getString("ghalebId");
									starter.img1 = json.getString("img1");
									starter.img2 = json.getString("img2");
									starter.img3 = json.getString("img3");
									starter.img4 = json.getString("img4");
									starter.cafebazarLinkAnd = json.getString("cafebazarLinkAnd");
									starter.playstoreLinkAnd = json.getString("playstoreLinkAnd");
									starter.intentAnd = json.getString("intentAnd");
									starter.linkAnd = json.getString("linkAnd");
									starter.phonenoAnd = json.getString("phonenoAnd");
									starter.smsAnd = json.getString("smsAnd");
									starter.androidPkgName = json.getString("androidPkgName");
									starter.vidOrientation = json.getString("vidOrientation");
									
									// Field order here must match the indexes 0 to 22 that
									// GetFromStorage reads back.
									String data = starter.campid + "#" + starter.logoAdd + "#" +
											starter.name + "#" + starter.description + "#" +
											starter.btnText + "#" + starter.btnKind + "#" +
											starter.tablighKindId + "#" + starter.vidAddress + "#" + 
											starter.dateTimeUpd + "#" + starter.canSkip + "#" + 
											starter.ghalebId + "#" + starter.img1 + "#" + starter.img2 + "#" + 
											starter.img3 + "#" + starter.img4 + "#" + starter.cafebazarLinkAnd + "#"
											+ starter.playstoreLinkAnd + "#" + starter.intentAnd + "#" + starter.linkAnd + "#"
											+ starter.phonenoAnd + "#" + starter.smsAnd + "#" + starter.androidPkgName + "#"
											+ starter.vidOrientation;
									starter.writeFile(starter.FolderPathCh + File.separator +
											starter.campid, "lvd.arp", data);
	
								} catch (JSONException e) {
									// A failed reply falls through to the request without a
									// campaign id.
									IsStream = true;
									starter.campid = "-1";
								}
							} else {
								// Without a server name, a cached campaign is used instead; on
								// success MainWin is started at once with the show, click and skip
								// flags cleared.
								boolean getStrResult = GetFromStorage();
								if(getStrResult){
									starter.IsShowCompelete = false;
									starter.IsClicked = false;
									starter.IsSkiped = false;
									Intent intent = new Intent(getApplicationContext(), MainWin.class);
									starter.currentActivity.startActivity(intent);
									LoadingPage.this.finish();
									// Leaves only the inner run; the outer task still dismisses
									// the dialog and cancels the timer.
									return;
								}
								else{
									IsStream = true;
								}
							}
						}
						else{
							IsStream = true;
						}
						if(IsStream && starter.ServerName.compareTo("") != 0){
							// Unlike the first request, this one has no campid parameter and adds
							// deviType=and, so the server chooses the campaign.
							String address = "http://" + starter.ServerName + "/GamesData/ADok/getVideo.php?playerId="
									+ playerId + "&address=" + countryName + "&apiKey=" + apiKey + "&Identifier="
									+ LoadingPage.this.getPackageName() + "&lastCampId=" + LstViewCamp + "&brand=" + Uri.encode(brand) +
									"&Model=" + Uri.encode(model) + "&NetworkOperatorName="
									+ Uri.encode(NetworkOperatorName) + "&SimOperatorName=" + Uri.encode(SimOperatorName) +
									"&DeviceSoftwareVersion=" + DeviceSoftwareVersion + "&deviType=and&h=" + md;
							address = address.replace(" ", "%20");
							
							String getVideoResult = starter.getResponseText(address);
							JSONObject json = null;
							try {
								json = new JSONObject(getVideoResult);
								starter.campid = json.getString("campId");
								if (!isCacheFolderName(starter.campid)) {
									throw new JSONException("campId");
								}
								starter.logoAdd = json.getString("picAdd");
								starter.name = json.getString("name");
								starter.description = json.getString("description");
								starter.btnText = json.getString("btnText");
								starter.btnKind = json.getString("btnKind");
								starter.tablighKindId = json.getString("tablighKindId");
								starter.vidAddress = json.getString("vidAddress");
								starter.dateTimeUpd = json.getString("datetimeUpd");
								starter.canSkip = json.getString("canSkip");
								starter.ghalebId = json.getString("ghalebId");
								starter.img1 = json.getString("img1");
								starter.img2 = json.getString("img2");
								starter.img3 = json.getString("img3");
								starter.img4 = json.getString("img4");
								starter.cafebazarLinkAnd = json.getString("cafebazarLinkAnd");
								starter.playstoreLinkAnd = json.getString("playstoreLinkAnd");
								starter.intentAnd = json.getString("intentAnd");
								starter.linkAnd = json.getString("linkAnd");
								starter.phonenoAnd = json.getString("phonenoAnd");
								starter.smsAnd = json.getString("smsAnd");
								starter.androidPkgName = json.getString("androidPkgName");
								starter.vidOrientation = json.getString("vidOrientation");
								
								String data = starter.campid + "#" + starter.logoAdd + "#" +
										starter.name + "#" + starter.description + "#" +
										starter.btnText + "#" + starter.btnKind + "#" +
										starter.tablighKindId + "#" + starter.vidAddress + "#" + 
										starter.dateTimeUpd + "#" + starter.canSkip + "#" + 
										starter.ghalebId + "#" + starter.img1 + "#" + starter.img2 + "#" + 
										starter.img3 + "#" + starter.img4 + "#" + starter.cafebazarLinkAnd + "#"
										+ starter.playstoreLinkAnd + "#" + starter.intentAnd + "#" + starter.linkAnd + "#"
										+ starter.phonenoAnd + "#" + starter.smsAnd + "#" + starter.androidPkgName + "#"
										+ starter.vidOrientation;
								
								// The campaign folder is created before the record is written into
								// it.
								File folderd = new File(starter.FolderPathCh + File.separator + starter.campid);
								if (!folderd.exists()) {
									folderd.mkdirs();
								}
								
								starter.writeFile(starter.FolderPathCh + File.separator + 
										starter.campid, "lvd.arp", data);
							} catch (JSONException e) {
								IsStream = true;
								starter.campid = "-1";
							}
						}
						else if(IsStream){
							// The cache result is not checked here; the campid test below decides
							// whether MainWin starts.
							GetFromStorage();
						}
						// Any campid other than "-1" or empty, whether from a reply or from the
						// cache, starts MainWin.
						if(starter.campid.compareTo("-1") != 0 && starter.campid.compareTo("") != 0){
							starter.IsShowCompelete = false;
							starter.IsClicked = false;
							starter.IsSkiped = false;

							Intent intent = new Intent(getApplicationContext(), MainWin.class);
							starter.currentActivity.startActivity(intent);
							LoadingPage.this.finish();
						}
						else{
							// Toasts need the UI thread, while this code runs on the Timer thread.
							LoadingPage.this.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getBaseContext(), "نیاز به برقراری اینترنت",
											Toast.LENGTH_SHORT).show();
								}
							});
							LoadingPage.this.finish();
						}
					}
				}.run();
				// The inner task is run directly rather than scheduled, so this line waits until
				// the whole lookup has finished.
				progress.dismiss();
				t.cancel();
			}
			
		}, 2000);
	}
	
	/**
	 * Resolves both paths canonically and accepts the name only when its parent is exactly the
	 * cache folder: "42" passes, while "../x", "a/b" or an empty name fail, as does any
	 * IOException during resolution.
	 */
	private static boolean isCacheFolderName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		try {
			File base = new File(starter.FolderPathCh).getCanonicalFile();
			File dir = new File(base, name).getCanonicalFile();
			return base.equals(dir.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}
	
	// Loads the next cached campaign (after the last one shown) from the cache folders.
	public static boolean GetFromStorage(){
		// lvo.arp holds the campaign id last loaded from the cache, and lvoi.arp holds its folder
		// index.
		String lastCampId = starter.readFile(starter.FolderPathDt, "lvo.arp");
		if(lastCampId.compareTo("") == 0){
			lastCampId = "-1";
		}
		int lastCampIdIndex = 0;
		String res = starter.readFile(starter.FolderPathDt, "lvoi.arp");
		if(res.compareTo("") == 0){
			lastCampIdIndex = 0;
		}
		else{
			lastCampIdIndex= Integer.parseInt(res);
		}
		File myDirectory = new File(starter.FolderPathCh);
		// Only subfolders are kept; listFiles returns null when the cache folder is missing or
		// cannot be listed.
		File[] directories = myDirectory.listFiles(new FileFilter()  {  
			@Override
		    public boolean accept(File pathname) {
		        return pathname.isDirectory();
		    }
		});
		if(directories == null){
			return false;
		}
		// The search starts one past the stored index and wraps to 0.
		lastCampIdIndex++;
		if(lastCampIdIndex >= directories.length){
			lastCampIdIndex = 0;
		}
		// With zero or one cached folder there is nothing to rotate to, so the method returns
		// false.
		if(directories.length > 1){
			// Each folder is tried at most once; for example, with 3 folders and a stored index of
			// 1, the order is 2, 0, 1.
			for (int i = 0; i < directories.length; i++) {
				// Skips the folder of the campaign shown last, so two calls in a row give
				// different campaigns.
				if(directories[lastCampIdIndex].getName().compareTo(lastCampId) != 0){
					lastCampId = directories[lastCampIdIndex].getName();
					String result = starter.readFile(starter.FolderPathCh + File.separator + 
							lastCampId, "lvd.arp");
					if(result.compareTo("") != 0){
						// String.split drops trailing empty strings, so a record whose last fields
						// are empty yields fewer than 23 parts and is skipped.
						String[] data = result.split("#");
						if(data.length > 22){
							starter.campid = data[0];
							starter.logoAdd = data[1];
							starter.name = data[2];
							starter.description = data[3];
							starter.btnText = data[4];
							starter.btnKind = data[5];
							starter.tablighKindId = data[6];
							starter.vidAddress = data[7];
							starter.dateTimeUpd = data[8];
							starter.canSkip = data[9];
							starter.ghalebId = data[10];
							starter.img1 = data[11];
							starter.img2 = data[12];
							starter.img3 = data[13];
							starter.img4 = data[14];
							starter.cafebazarLinkAnd = data[15];
							starter.playstoreLinkAnd = data[16];
							starter.intentAnd = data[17];
							starter.linkAnd = data[18];
							starter.phonenoAnd = data[19];
							starter.smsAnd = data[20];
							starter.androidPkgName = data[21];
							starter.vidOrientation = data[22];
							
							// Storing the id and index makes the next call continue from this
							// folder.
							starter.writeFile(starter.FolderPathDt, "lvo.arp", starter.campid);
							starter.writeFile(starter.FolderPathDt, "lvoi.arp", String.valueOf(lastCampIdIndex));
							
							return true;
						}
					}
				}
				// Moves on to the next folder, wrapping to 0, after a skipped, empty or short
				// record.
				lastCampIdIndex++;
				if(lastCampIdIndex >= directories.length){
					lastCampIdIndex = 0;
				}
			}
		}
		return false;
	}

}
