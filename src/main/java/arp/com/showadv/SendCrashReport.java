/*
 * POSTs one crash log file to CrashReport.php on ServerName as form fields: the host package, the
 * player id from dt/pid.arp, the file name and the log text. The local file is deleted only when
 * the server answers 200, and doInBackground then returns "1". Any other status or any exception
 * returns "-1" and leaves the file for a later attempt.
 */
package arp.com.showadv;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

//sends one crash log file to the server and deletes it once the server has it
public class SendCrashReport extends AsyncTask<String, Void, String> {
	String Folder, FileName, ServerName;
	Context AppContext;

	public SendCrashReport(String folder, String fileName, String serverName, Context curContext) {
		Folder = folder;
		FileName = fileName;
		ServerName = serverName;
		AppContext = curContext;
	}

	protected String doInBackground(String... param) {
		try {
			String report = starter.readFile(Folder, FileName);
			String playerId = starter.readFile(starter.FolderPathDt, "pid.arp");
			// Each value is URL-encoded as UTF-8, so an & or = inside a stack trace cannot split
			// the form fields.
			String postData = "Identifier=" + URLEncoder.encode(AppContext.getPackageName(), "UTF-8")
					+ "&playerId=" + URLEncoder.encode(playerId, "UTF-8")
					+ "&fileName=" + URLEncoder.encode(FileName, "UTF-8")
					+ "&report=" + URLEncoder.encode(report, "UTF-8");
			URL url = new URL("http://" + ServerName + "/GamesData/ADok/CrashReport.php");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(postData.getBytes("UTF-8"));
			os.close();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				new File(Folder, FileName).delete();
				return "1";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "-1";
	}
}
