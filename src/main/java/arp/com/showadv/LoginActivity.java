/*
 * Shows a black splash screen with a logo and a loading dialog, registers the device with the
 * server on a background thread, then closes itself. onCreate builds the view, loads the logo from
 * the cache folder or downloads it, and starts a thread that runs CancelEvent. CancelEvent sends
 * the device id, maker and model with an md5 hash to AddUser.php and copies the returned player
 * fields into starter's static fields. When a real player id comes back, it saves those fields to
 * files and calls GetShareCode. getResponseText is the shared blocking HTTP GET helper, and
 * onBackPressed moves between the login, register and phone panels.
 */
package arp.com.showadv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Panels of the login, register and phone flows; onBackPressed reads their visibility to work
	 * out which step the user is on.
	 */
	RelativeLayout rl_main, rl_login, rl_phoneNo, rl_codeTaied, rl_Register, rl_phoneNo_reg, rl_codeTaied_reg, rl_Register_Phone, rl_phoneNo_Phone, rl_codeTaied_Phone;
	Button btnGoToLogin, btnGoToRegister, btnCancel, btnSendPhoneNo, btnCodeTaied, btnReqCodeTaied, btnSendPhoneNo_reg, btnCodeTaied_reg, btnReqCodeTaied_reg, btnSendPhoneNo_Phone, btnCodeTaied_Phone, btnReqCodeTaied_Phone, btnback;
	EditText txtPhoneNo, txtCodeTaied, txtName_reg, txtPhoneNo_reg, txtCodeTaied_reg, txtEmail_reg, txtName_Phone, txtPhoneNo_Phone, txtCodeTaied_Phone, txtEmail_Phone;
	/**
	 * Saved to ac.arp by CancelEvent along with the player fields.
	 */
	String CodeTaied = "";
	ImageView adokLogoimg;
	Bitmap adokLogoimgbit;
	ProgressDialog dialog;
	
	long lastTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
		// Above Froyo the thread policy is set to permit everything, so network and disk calls on
		// this thread are not rejected by StrictMode.
		if (SDK_INT > Build.VERSION_CODES.FROYO) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		//get device screen parameters
		DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		// Screen size in dp (pixels divided by density); the layout math below works in dp and
		// multiplies by density again to get pixel sizes.
		float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
		float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

		//make necessary folders for ADoK
		starter.CreateFolders(getApplicationContext());
		
        //Create a relative layout and make a progress dialog over it!
		RelativeLayout pnl = new RelativeLayout(this);
        pnl.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams pnlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        pnl.setLayoutParams(pnlLayoutParams);
        pnl.setBackgroundColor(Color.BLACK);
        
        //get the Adok logo and show it!
        adokLogoimg = new ImageView(this);
        // Logo width is 60% of the screen width and its height keeps a width-to-height ratio of
        // 3.1411; for a 360 dp wide screen, w = 216 dp and h ≈ 68.8 dp.
        double h = 0.6 * dpWidth / 3.1411;
        double w = 0.6 * dpWidth;
		RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams((int) (w * displayMetrics.density), (int) (h * displayMetrics.density));
		// Top margin is a quarter of the width left over after the logo height: (360 - 68.8) / 4 ≈
		// 72.8 dp on a 360 dp screen.
		double t = ((dpWidth) - h) / 4.0;
		logoLayoutParams.topMargin = (int) (t * displayMetrics.density);
		// A left margin of 20% plus a 60% width leaves 20% on the right, so the logo is centred
		// horizontally.
		t = 0.2 * dpWidth;
		logoLayoutParams.leftMargin = (int) (t * displayMetrics.density);
		adokLogoimg.setLayoutParams(logoLayoutParams);
		pnl.addView(adokLogoimg);
        // Cached copy of the logo; it is read from disk when present and downloaded into this same
        // folder and name otherwise.
        File adokLogo = new File(starter.FolderPath + File.separator + "fls", "close_btn");
	    if (adokLogo.exists()) {
	        try {
				FileInputStream logoStream = new FileInputStream(adokLogo);
				adokLogoimgbit = BitmapFactory.decodeStream(logoStream);
				logoStream.close();
			} catch (IOException e) { 
				//Download Logo and store it
				adokLogoimgbit = starter.DownloadImage(getApplicationContext(), "http://ads.example/GamesData/ADok/Files/close_btn.png", starter.FolderPath + File.separator + "fls", "close_btn");
		    }
		} else {
			adokLogoimgbit = starter.DownloadImage(getApplicationContext(), "http://ads.example/GamesData/ADok/Files/close_btn.png", starter.FolderPath + File.separator + "fls", "close_btn");
		}
    	// The bitmap can be null when the file cannot be decoded or the download fails; the
    	// ImageView is then left empty.
    	if (adokLogoimgbit!=null)
    		adokLogoimg.setImageBitmap(adokLogoimgbit);

		setContentView(pnl);

        //Create progress dialogue
        dialog = new ProgressDialog(this);
        dialog.setMessage("در حال بارگذاری...");
        // The dialog stays up until CancelEvent dismisses it at the end of registration.
        dialog.show();
		
		//the registration waits on the network, so it runs off the main thread
		new Thread(new Runnable() {
			public void run() {
				CancelEvent();
			}
		}).start();
    }

	/**
	 * Performs a blocking GET and returns the body lines joined without line breaks, after turning
	 * spaces in the URL into %20. A status other than 200 gives an empty string, and an
	 * IOException gives the literal text "null"; the JSON parsing in the callers rejects both.
	 */
	public static String getResponseText(String stringUrl) {
		stringUrl  = stringUrl.replace(" ", "%20");
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // The same StrictMode relaxation as in onCreate, so the method can be called from any
        // thread.
        if (SDK_INT > Build.VERSION_CODES.FROYO) {
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }
        	
    		try {
    			String strLine = null;
    			StringBuilder response  = new StringBuilder();
    			URL url = new URL(stringUrl);
    			HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
    			try {
    				if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
    					BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
    					try {
    						while ((strLine = input.readLine()) != null) {
    							response.append(strLine);
    						}
    					} finally {
    						// The reader is closed in its own finally so a read error does not
    						// leave the stream open; the outer finally then always disconnects.
    						input.close();
    					}
    				}
    			} finally {
    				httpconn.disconnect();
    			}
    			return response.toString();
    		} catch (IOException e) {
				return "null";
    		}
	}		
	
	/**
	 * Steps back one screen: from any first-step panel to the main panel, and from each code-entry
	 * panel to the phone-number step of the same flow.
	 */
	public void onBackPressed() {
		// Any first-step panel is showing (login phone number, register, register phone number or
		// phone flow), so everything is hidden except the main panel.
		if ((rl_phoneNo.getVisibility()==View.VISIBLE) || (rl_Register.getVisibility()==View.VISIBLE) || (rl_phoneNo_reg.getVisibility()==View.VISIBLE) || (rl_Register_Phone.getVisibility()==View.VISIBLE)) {
			rl_main.setVisibility(View.VISIBLE);
			rl_login.setVisibility(View.INVISIBLE);
			rl_phoneNo.setVisibility(View.INVISIBLE);
			rl_codeTaied.setVisibility(View.INVISIBLE);
			rl_Register.setVisibility(View.INVISIBLE);
			rl_phoneNo_reg.setVisibility(View.INVISIBLE);
			rl_codeTaied_reg.setVisibility(View.INVISIBLE);
			rl_Register_Phone.setVisibility(View.INVISIBLE);
			rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
			rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
			btnback.setVisibility(View.INVISIBLE);
		} else if (rl_codeTaied.getVisibility()==View.VISIBLE) {
			rl_main.setVisibility(View.INVISIBLE);
			rl_login.setVisibility(View.VISIBLE);
			rl_phoneNo.setVisibility(View.VISIBLE);
			rl_codeTaied.setVisibility(View.INVISIBLE);
			rl_Register.setVisibility(View.INVISIBLE);
			rl_phoneNo_reg.setVisibility(View.INVISIBLE);
			rl_codeTaied_reg.setVisibility(View.INVISIBLE);
			rl_Register_Phone.setVisibility(View.INVISIBLE);
			rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
			rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
			btnback.setVisibility(View.VISIBLE);
		} else if (rl_codeTaied_reg.getVisibility()==View.VISIBLE) {
			rl_main.setVisibility(View.INVISIBLE);
			rl_login.setVisibility(View.INVISIBLE);
			rl_phoneNo.setVisibility(View.INVISIBLE);
			rl_codeTaied.setVisibility(View.INVISIBLE);
			rl_Register.setVisibility(View.VISIBLE);
			rl_phoneNo_reg.setVisibility(View.VISIBLE);
			rl_codeTaied_reg.setVisibility(View.INVISIBLE);
			rl_Register_Phone.setVisibility(View.INVISIBLE);
			rl_phoneNo_Phone.setVisibility(View.INVISIBLE);
			rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
			btnback.setVisibility(View.VISIBLE);
		} else if (rl_codeTaied_Phone.getVisibility()==View.VISIBLE) {
			rl_main.setVisibility(View.INVISIBLE);
			rl_login.setVisibility(View.INVISIBLE);
			rl_phoneNo.setVisibility(View.INVISIBLE);
			rl_codeTaied.setVisibility(View.INVISIBLE);
			rl_Register.setVisibility(View.INVISIBLE);
			rl_phoneNo_reg.setVisibility(View.INVISIBLE);
			rl_codeTaied_reg.setVisibility(View.INVISIBLE);
			rl_Register_Phone.setVisibility(View.VISIBLE);
			rl_phoneNo_Phone.setVisibility(View.VISIBLE);
			rl_codeTaied_Phone.setVisibility(View.INVISIBLE);
			btnback.setVisibility(View.VISIBLE);
		}
	  }

	/**
	 * Runs on the background thread started in onCreate and registers the device with placeholder
	 * phone, email and name. It ends the activity in every case, whether or not the server
	 * answered with a player.
	 */
	public void CancelEvent() {
		//get device imei
		String imei = starter.DeviceId(this);

		//get device information
		String BRAND = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
		String MODEL = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);

		//calculate md5 hash
		String md = starter.md5(imei+BRAND+MODEL);
		
		//Send information to ADoK Server
		String res = getResponseText("http://"+ starter.ServerName + "/GamesData/ADok/AddUser.php?imei="+Uri.encode(imei)+"&BRAND="+Uri.encode(BRAND)+"&MODEL="+Uri.encode(MODEL)+"&phoneno=none&email=none&Name=none"+"&h="+md);
		// playerId is preset to "none" so that a failed request or an unparsable reply fails the
		// contains("none") check below and nothing is saved.
		starter.playerId = "none";
		JSONObject json = null;
		try {
			json = new JSONObject(res);
			// getString throws when a key is missing; fields are read in order, so those read
			// before the missing key keep their new values.
			starter.playerId = json.getString("pid");
			starter.playerName = json.getString("plname");
			starter.playerEmail = json.getString("plemail");
			starter.playerPhoneNo = json.getString("plphone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Any id containing "none" counts as unregistered, not only the exact preset value.
		if (starter.playerId.contains("none") == false) {
			starter.writeFile(starter.FolderPathDt, "pid.arp", starter.playerId);
			starter.writeFile(starter.FolderPathDt, "nm.arp", starter.playerName);
			starter.writeFile(starter.FolderPathDt, "em.arp", starter.playerEmail);
			starter.writeFile(starter.FolderPathDt, "ph.arp", starter.playerPhoneNo);
			starter.writeFile(starter.FolderPathDt, "ac.arp", CodeTaied);
			// md.arp holds the id, name, phone and email joined in that order.
			starter.writeFile(starter.FolderPathDt, "md.arp", starter.playerId+starter.playerName+starter.playerPhoneNo+starter.playerEmail);
			GetShareCode();
		}
		
		// The dialog and activity were created on the main thread but are closed here from the
		// background thread, after the files are written.
		dialog.dismiss();
		finish();
	}
	
	/**
	 * Gets the share code for this app and player, at most once per stored value. A non-empty
	 * sh.arp is reused without any request. Otherwise the device and network details are sent to
	 * addToUserApp.php and the result is written back, so a failed fetch stores an empty code and
	 * the next call tries again.
	 */
	void GetShareCode() {
		starter.ShareCode = starter.readFile(starter.FolderPathMe, "sh.arp");
		if (starter.ShareCode.compareTo("")==0) {
			// The hash covers the package identifier, API key and player id, in that order.
			String md = starter.md5(starter.Identifier + starter.apiKey + starter.playerId);
			String brand = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
			String model = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
	    	//get player properties
			TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    	String NetworkOperatorName = tManager.getNetworkOperatorName();
	    	String SimOperatorName = tManager.getSimOperatorName();
        	String DeviceSoftwareVersion = android.os.Build.VERSION.RELEASE;
        	String codeName = android.os.Build.VERSION.CODENAME;
        	String sdkver = String.valueOf(android.os.Build.VERSION.SDK_INT);
    		String add = "http://"+ starter.ServerName + "/GamesData/ADok/addToUserApp.php"+
    					"?pkgName="+starter.Identifier+
    					"&playerId="+starter.playerId+
    					"&apiKey="+starter.apiKey+
    					"&NetworkOperatorName="+Uri.encode(NetworkOperatorName)+
    					"&DeviceSoftwareVersion="+DeviceSoftwareVersion+
    					"&codeName="+codeName+
    					"&sdkver="+sdkver+
    					"&SimOperatorName="+Uri.encode(SimOperatorName)+
    					"&brand="+Uri.encode(brand)+
    					"&model="+Uri.encode(model)+
    					"&h="+md;
    		// Build.VERSION values are not Uri-encoded, so spaces in them are replaced here;
    		// getResponseText repeats the replacement, which has no further effect.
    		add = add.replace(" ", "%20");
			String s = getResponseText(add);
			JSONObject json = null;
			try {
				json = new JSONObject(s);
				starter.ShareCode = json.getString("shareCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			starter.writeFile(starter.FolderPathMe, "sh.arp", starter.ShareCode);
		}
	}	

}
