/*
 * Builds a full-screen video ad screen in code from the campaign values held in starter's static
 * fields. It plays the video from the cache folder when a file for it exists, and from its remote
 * address otherwise. The action button, the skip button and video completion only set starter's
 * static flags IsClicked, IsSkiped and IsShowCompelete, and nothing here reads them back. When the
 * activity is really closing, onDestroy saves the campaign id to dt/lvl.arp, resets dt/lv.arp to
 * "0" and starts a GetVideoAsync task.
 */
package arp.com.showadv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

//shows the campaign that LoadingPage put in starter
public class MainWin extends Activity {

	RelativeLayout activityUI;
	VideoView vidView;
	TextView txtName, txtDescription;
	Button btnAction, btnSkip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is chosen by exact string comparison: only vidOrientation "1" gives
		// landscape, and any other value, the empty default included, gives portrait; a null field
		// would throw here.
		if (starter.vidOrientation.compareTo("1") == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		activityUI = new RelativeLayout(MainWin.this);
		activityUI.setBackgroundColor(Color.BLACK);

		// The video fills the whole layout and is added first, so the texts and buttons added
		// after it are drawn on top of it.
		vidView = new VideoView(MainWin.this);
		LayoutParams layoutVid = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutVid.addRule(RelativeLayout.CENTER_IN_PARENT);
		vidView.setLayoutParams(layoutVid);
		activityUI.addView(vidView);

		txtName = new TextView(MainWin.this);
		// The id lets txtDescription be placed below the name through RelativeLayout.BELOW; no
		// other view in this layout gets an id, so 1 cannot clash.
		txtName.setId(1);
		txtName.setTextColor(Color.WHITE);
		txtName.setText(starter.name);
		LayoutParams layoutName = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutName.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		txtName.setLayoutParams(layoutName);
		activityUI.addView(txtName);

		txtDescription = new TextView(MainWin.this);
		txtDescription.setTextColor(Color.WHITE);
		txtDescription.setText(starter.description);
		LayoutParams layoutDescription = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutDescription.addRule(RelativeLayout.BELOW, txtName.getId());
		txtDescription.setLayoutParams(layoutDescription);
		activityUI.addView(txtDescription);

		btnAction = new Button(MainWin.this);
		btnAction.setText(starter.btnText);
		LayoutParams layoutAction = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutAction.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutAction.addRule(RelativeLayout.CENTER_HORIZONTAL);
		btnAction.setLayoutParams(layoutAction);
		btnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before the action opens, so the click is recorded even when no
				// intent matches or starting it fails.
				starter.IsClicked = true;
				OpenAction();
			}
		});
		activityUI.addView(btnAction);

		// The skip button exists only when canSkip is exactly "1"; otherwise btnSkip stays null.
		if (starter.canSkip.compareTo("1") == 0) {
			btnSkip = new Button(MainWin.this);
			btnSkip.setText("رد کردن");
			LayoutParams layoutSkip = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutSkip.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutSkip.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btnSkip.setLayoutParams(layoutSkip);
			btnSkip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					starter.IsSkiped = true;
					// finish() makes isFinishing() true, so onDestroy will record this campaign as
					// the last viewed.
					MainWin.this.finish();
				}
			});
			activityUI.addView(btnSkip);
		}
		setContentView(activityUI);

		// Only natural completion of the video sets IsShowCompelete; skipping or leaving early
		// leaves it as it was.
		vidView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				starter.IsShowCompelete = true;
			}
		});
		// The cached video lives at ch/<campid>/vid_<dateTimeUpd>, e.g. campid 21 and dateTimeUpd
		// 7 give ch/21/vid_7, so a campaign with a new dateTimeUpd misses the old file and streams
		// from vidAddress instead.
		File fl = new File(starter.FolderPathCh + File.separator + starter.campid, "vid_" + starter.dateTimeUpd);
		if (fl.exists()) {
			vidView.setVideoPath(fl.getPath());
		} else {
			vidView.setVideoURI(Uri.parse(starter.vidAddress));
		}
		vidView.start();
	}

	//opens what the campaign's button points at, by btnKind
	void OpenAction() {
		Intent intent = null;
		// A String switch compares with equals, so btnKind must be exactly "1" to "7"; any other
		// value leaves intent null and nothing opens. Kind "7" can also give null when the package
		// has no launch intent.
		switch (starter.btnKind) {
			case "1":
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(starter.cafebazarLinkAnd));
				break;
			case "2":
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(starter.playstoreLinkAnd));
				break;
			case "3":
				intent = new Intent(starter.intentAnd);
				break;
			case "4":
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(starter.linkAnd));
				break;
			case "5":
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + starter.phonenoAnd));
				break;
			case "6":
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + starter.smsAnd));
				break;
			case "7":
				intent = getPackageManager().getLaunchIntentForPackage(starter.androidPkgName);
				break;
		}
		if (intent != null) {
			// startActivity throws when no app handles the intent, e.g. no dialer for kind "5";
			// the exception is only printed, so the ad screen stays open.
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// isFinishing() is false when the activity is destroyed only to be recreated, so the
		// last-viewed files are written only when the ad really closes.
		if (isFinishing()) {
			//remember the last viewed campaign and prefetch the next
			starter.writeFile(starter.FolderPathDt, "lvl.arp", starter.campid);
			starter.writeFile(starter.FolderPathDt, "lv.arp", "0");
			new GetVideoAsync(getApplicationContext()).execute();
		}
		super.onDestroy();
	}
}
