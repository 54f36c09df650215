/*
 * Fetches one video ad campaign in the background and caches its video on external storage. It
 * checks local gate files and, if they allow it, posts device and player details to getVideo.php
 * on the last known server. It parses the JSON reply into the fields below, saves it as '#'-joined
 * text, and downloads the video into a per-campaign folder if it is not already there. The files
 * dling.arp and dlingw.arp coordinate with SyncWeb, which onPostExecute may start. LoadImage and
 * LoadImageBanner read the campaign fields, so they are only meaningful after doInBackground has
 * filled them.
 */
package arp.com.showadv;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoAsync extends AsyncTask<String, Void, String> {
	/**
	 * Used for package name, system services and starter helpers; the constructor only stores it.
	 */
	Context AppContext;
	public GetVideoAsync(Context curContext) {
		AppContext=curContext;
	}
	/**
	 * Campaign fields start empty and are overwritten from the server reply; campid and vidAddress
	 * are cleared again when the reply fails the folder check.
	 */
	String Identifier="";
	String ServerName="";
	String campid = "";
	String logoAdd ="";
	String name = "";
	String description = "";
	String btnText = "";
	String btnKind = "";
	String tablighKindId ="";
	String vidAddress ="";
	String dateTimeUpd ="";
	String canSkip ="";
	String ghalebId ="";
	String img1 ="";
	String img2 ="";
	String img3 ="";
	String img4 ="";
	String cafebazarLinkAnd ="";
	String playstoreLinkAnd ="";
	String intentAnd ="";
	String linkAnd ="";
	String phonenoAnd ="";
	String smsAnd ="";
	String androidPkgName ="";
	String vidOrientation ="";
	protected String doInBackground(String... param) {
		try {
				starter.CreateFolders(AppContext);
				// The timestamp marks a fetch in progress; onPostExecute resets it to an empty
				// string.
				starter.writeFile(starter.FolderPathCh, "dling.arp", String.valueOf(System.currentTimeMillis()));
				Identifier=this.AppContext.getApplicationContext().getPackageName();
				int SDK_INT = android.os.Build.VERSION.SDK_INT;
				if (SDK_INT > Build.VERSION_CODES.FROYO) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
				String playerId = starter.readFile(starter.FolderPathDt,"pid.arp");
				String apiKey = starter.readFile(starter.FolderPathDt,Identifier+".arp");
				String LastServer = starter.readFile(starter.FolderPathDt,"lstserv.arp");
				if(LastServer.compareTo("")!=0)
				{
					ServerName=LastServer;
				}
                boolean CanDownload=false;
                String valuelv = starter.readFile(starter.FolderPathDt,"lv.arp");
                if(valuelv.compareTo("")==0)//اگر کامپین در لیست اجرا شده ها نبود
                    CanDownload=true;
                else
                {
                    if(valuelv.compareTo("0")!=0)
                        CanDownload=false;
					else
                        CanDownload=true;
                }
				if(CanDownload==false || ServerName.compareTo("") == 0)//اگر برای نمایش مجاز نیست
					return "-1";
				TelephonyManager telephonyManager = (TelephonyManager) AppContext.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = starter.DeviceId(AppContext);
				String BRAND = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
				String MODEL = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
				String NetworkOperatorName = telephonyManager.getNetworkOperatorName();//Iran Cell Service
				String SimOperatorName = telephonyManager.getSimOperatorName();//MCI

				String DeviceSoftwareVersion = Build.VERSION.RELEASE;
				// "-1" is sent when no campaign has been viewed yet.
				String LstViewCamp = starter.readFile(starter.FolderPathDt,"lvl.arp");
				if(LstViewCamp.compareTo("")==0)
					LstViewCamp="-1";
				String countryName = starter.readFile(starter.FolderPath, "cst.arp");//AF:AFG:Afghanistan
				if(countryName.compareTo("") == 0)
					countryName = "none:none:none";
				// The request signature is the MD5 of the player id followed by "arp".
				String h = starter.md5(playerId+"arp");
				URL url = new URL("http://" + ServerName +"/GamesData/ADok/getVideo.php");
				JSONObject postDataParams = new JSONObject();
				postDataParams.put("playerId", playerId);
				postDataParams.put("address", countryName);
				postDataParams.put("apiKey", apiKey);
				postDataParams.put("Identifier", Identifier);
				postDataParams.put("lastCampId", LstViewCamp);
				postDataParams.put("brand", BRAND);
				postDataParams.put("Model", MODEL);
				postDataParams.put("NetworkOperatorName", NetworkOperatorName);
				postDataParams.put("SimOperatorName", SimOperatorName);
				postDataParams.put("DeviceSoftwareVersion", DeviceSoftwareVersion);
				postDataParams.put("h", h);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Both the connect and read timeouts are 15 seconds; going past either throws into
				// the outer catch, which returns "-1".
				conn.setReadTimeout(15000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				// The body is form-encoded by getPostDataString, not JSON.
				writer.write(getPostDataString(postDataParams));
				writer.flush();
				writer.close();
				os.close();
				int responseCode = conn.getResponseCode();
				// Any status other than 200 is reported as "-1", the same result as no campaign.
				if (responseCode != HttpURLConnection.HTTP_OK)
						return "-1";
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				// Get the response data
				if((line = in.readLine()) != null) {
					sb.append(line);
				}
				in.close();
				String Result=sb.toString();
				// The server answers "-1" when it has no campaign; in that case nothing is parsed,
				// saved or downloaded.
				if (Result.compareTo("-1") != 0) {
					JSONObject json = null;
					try {
						// getString throws JSONException for any missing key; that exception is
						// caught at the end of this block, and the save steps after it are
						// skipped.
						json = new JSONObject(Result);
						campid = json.getString("campId");
						logoAdd = json.getString("picAdd");
						name = json.getString("name");
						description = json.getString("description");
						btnText = json.getString("btnText");
						btnKind = json.getString("btnKind");
						tablighKindId = json.getString("tablighKindId");
						vidAddress = json.getString("vidAddress");
						dateTimeUpd = json.getString("datetimeUpd");
						canSkip = json.getString("canSkip");
						ghalebId = json.getString("ghalebId");
						img1 = json.getString("img1");
						img2 = json.getString("img2");
						img3 = json.getString("img3");
						img4 = json.getString("img4");
						cafebazarLinkAnd = json.getString("cafebazarLinkAnd");
						playstoreLinkAnd = json.getString("playstoreLinkAnd");
						intentAnd = json.getString("intentAnd");
						linkAnd = json.getString("linkAnd");
						phonenoAnd = json.getString("phonenoAnd");
						smsAnd = json.getString("smsAnd");
						androidPkgName = json.getString("androidPkgName");
						vidOrientation = json.getString("vidOrientation");
						// campid and dateTimeUpd come from the server and become path parts.
						// Clearing campid and vidAddress before throwing makes the download check
						// below fail. An IOException from the check reaches the outer catch
						// instead.
						if (!isInFolder(starter.FolderPathCh, campid, "vid_" + dateTimeUpd)) {
							campid = "";
							vidAddress = "";
							throw new JSONException("campId");
						}
                        starter.writeFile(starter.FolderPathDt,"lv.arp",campid);
                        // The 23 fields are joined with '#' in a fixed order, which anyone
                        // splitting this text must keep.
                        String Data = campid + "#" + logoAdd + "#" + name + "#" + description + "#" + btnText + "#" + btnKind + "#" + tablighKindId + "#" + vidAddress + "#" + dateTimeUpd + "#" + canSkip + "#" + ghalebId + "#" + img1 + "#" + img2 +
                                "#" + img3 + "#" + img4 + "#" + cafebazarLinkAnd + "#" + playstoreLinkAnd + "#" + intentAnd + "#" + linkAnd + "#" + phonenoAnd + "#" + smsAnd + "#" +androidPkgName+"#"+vidOrientation;
                        // One copy is stored per campaign and another as lvdlast.arp, which the
                        // next fetch overwrites.
                        starter.writeFile(starter.FolderPathCh+File.separator+campid, "lvd.arp", Data);
                        starter.writeFile(starter.FolderPathCh, "lvdlast.arp", Data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A vidAddress of "-1" means the campaign has no video to fetch.
					if(campid.compareTo("")!=0 && vidAddress.compareTo("")!=0 && vidAddress.compareTo("-1")!=0)
					{
						File folderc = new File(starter.FolderPathCh + File.separator + campid);
						if (!folderc.exists()) {
							folderc.mkdirs();
						}
						// The file name includes dateTimeUpd, so an updated campaign gets a new
						// file, and an existing file is never downloaded again.
						File fl = new File(starter.FolderPathCh + File.separator + campid, "vid_"+dateTimeUpd);
						int file_size=0;
						if (fl.exists() == false) {
							try {
								URL urlVid = new URL(vidAddress);
								HttpURLConnection urlConnection = (HttpURLConnection) urlVid.openConnection();
								urlConnection.setRequestMethod("GET");
								urlConnection.setDoInput(true);
								urlConnection.connect();

								file_size=urlConnection.getContentLength();
								FileOutputStream fileOutput = new FileOutputStream(fl);
								InputStream inputStream = urlConnection.getInputStream();
								byte[] buffer = new byte[1024];
								int bufferLength = 0;
								while ((bufferLength = inputStream.read(buffer)) > 0) {
									fileOutput.write(buffer, 0, bufferLength);
								}
								fileOutput.close();
								inputStream.close();
								//file size check, when the server gave the size
								long fs = fl.length();
								// getContentLength returns -1 when the size is unknown, so the
								// check runs only for a known size; for example, a 5000-byte
								// header with 4800 bytes written deletes the file.
								if(file_size >= 0 && fs!=file_size)
								{
									fl.delete();
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								//a partial video would count as downloaded on the next run
								fl.delete();
								e.printStackTrace();
							}
						}
					}
				}
				// The raw first reply line is returned whether or not the video was saved.
				return sb.toString();
			} catch (Exception ex) {
				// Any unexpected failure is reported through InitServices and returned as "-1".
				starter.InitServices(this.AppContext,ex);
			    ex.printStackTrace();
				return "-1";
		}
	}

	@Override
	protected void onPostExecute(String Result) {
		// Clears the in-progress marker set at the start of doInBackground.
		starter.writeFile(starter.FolderPathCh, "dling.arp", "");
		String IsSync = starter.readFile(starter.FolderPathCh, "dlingw.arp");
		// SyncWeb is started only below Lollipop: always when dlingw.arp is empty, otherwise only
		// if more than 500 ms have passed since the time stored there.
		if(IsSync.compareTo("") == 0)
		{
			int SDK_INT = android.os.Build.VERSION.SDK_INT;
			if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AppContext.startService(new Intent(AppContext, SyncWeb.class));
			}
		}
		else
		{
			long cm = System.currentTimeMillis();
			long last = Long.parseLong(IsSync);
			if(cm-last > 500)
			{
				int SDK_INT = android.os.Build.VERSION.SDK_INT;
				if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    AppContext.startService(new Intent(AppContext, SyncWeb.class));
				}
			}
		}
	}
	/**
	 * Downloads logoAdd into the current campaign folder as imageNameInd+dateTimeUpd, but only
	 * when that file is missing; campid, logoAdd and dateTimeUpd must already be set by
	 * doInBackground.
	 */
	public void LoadImage(String imageNameInd)
	{
		//check the campaign folder exists or not
		String FolderPath = starter.FolderPathCh + File.separator + campid;
		File folder = new File(FolderPath);
		if (!folder.exists()) {
			folder.mkdirs();
			starter.DownloadImage(AppContext,logoAdd, FolderPath, imageNameInd+dateTimeUpd);
		}
		else {
			//file exist or not
			File flLogo = new File(FolderPath, imageNameInd+dateTimeUpd);
			if (flLogo.exists() == false) {
				//download file
				starter.DownloadImage(AppContext,logoAdd, FolderPath,imageNameInd+dateTimeUpd);
			}
		}
	}
	/**
	 * Works like LoadImage but downloads from a given Address and adds ImgName to the file name,
	 * for example "bn"+"77"+"a" gives "bn77a".
	 */
	public void LoadImageBanner(String imageNameInd,String Address,String ImgName)
	{
		//check the campaign folder exists or not
		String FolderPath = starter.FolderPathCh + File.separator + campid;
		File folder = new File(FolderPath);
		if (!folder.exists()) {
			folder.mkdirs();
			starter.DownloadImage(AppContext,Address, FolderPath, imageNameInd + dateTimeUpd + ImgName);
		}
		else {
			//file exist or not
			File flLogo = new File(FolderPath, imageNameInd + dateTimeUpd + ImgName);
			if (flLogo.exists() == false) {
				//download file
				starter.DownloadImage(AppContext,Address, FolderPath, imageNameInd + dateTimeUpd + ImgName);
			}
		}
	}
	/**
	 * Canonical paths resolve ".." and symbolic links. The subfolder must be the base itself or
	 * lie under it, and the file's parent must be exactly that subfolder. For example, subFolder
	 * "../x" fails the first test, and fileName "a/b" fails the second.
	 */
	private static boolean isInFolder(String baseFolder, String subFolder, String fileName) throws IOException {
		String basePath = new File(baseFolder).getCanonicalPath();
		File dir = new File(baseFolder + File.separator + subFolder).getCanonicalFile();
		File file = new File(dir, fileName).getCanonicalFile();
		boolean dirInBase = dir.getPath().equals(basePath) || dir.getPath().startsWith(basePath + File.separator);
		return dirInBase && dir.equals(file.getParentFile());
	}
	/**
	 * Builds key=value pairs joined by '&', each URL-encoded as UTF-8; for example {"a":"x y"}
	 * becomes "a=x+y". Pair order follows the JSONObject key iterator.
	 */
	public String getPostDataString(JSONObject params) throws Exception {

		StringBuilder result = new StringBuilder();
		boolean first = true;

		Iterator<String> itr = params.keys();

		while(itr.hasNext()){

			String key= itr.next();
			Object value = params.get(key);

			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(value.toString(), "UTF-8"));

		}
		return result.toString();
	}
}
