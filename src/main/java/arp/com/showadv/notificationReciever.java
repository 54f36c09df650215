/*
 * Posts a notification described by a JSON string and takes its icons, sounds and launch target
 * from another installed package whose name is in that JSON. The receiver's onReceive only starts
 * the NotiTimer service; SendNotif is a separate entry point that callers invoke with the JSON
 * text and a Context. SendNotif reads every field first, resolves resources in the target package,
 * and then builds the notification. On API 16 and later it uses Notification.Builder with buttons,
 * expanded styles and an accent colour; on older versions it fills the legacy Notification fields,
 * with LED colour but no buttons or styles. Any exception is caught and logged, and if it happens
 * before notify, nothing is posted.
 */
package arp.com.showadv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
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

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class notificationReciever extends BroadcastReceiver
{
    /**
     * Ignores the broadcast's extras and action; whatever broadcast arrives, it only starts
     * NotiTimer with the receiver's context.
     */
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, NotiTimer.class));
    }
    /**
     * Expects data to be a JSON object holding every key read below; each value is a string except
     * AdditionalData and btns, which must be arrays. pkgNameAndroid must name a package installed
     * on the device, because its resources, icon and launch intent are resolved from it.
     */
    public void SendNotif(String data,Context context)
    {
        try
        {
            // The relaxed policy is applied only above API 8, and it stays set on the calling
            // thread after this method returns.
            int SDK_INT = android.os.Build.VERSION.SDK_INT;
            if (SDK_INT > Build.VERSION_CODES.FROYO)
            {
                // Allows the big picture to be downloaded on the calling thread
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            // getString throws JSONException when a key is absent, so one missing field aborts the
            // whole method through the catch at the end.
            JSONObject json =  new JSONObject(data);
            String id=json.getString("id");
            String appId=json.getString("appId");
            String title=json.getString("title");
            String message=json.getString("message");
            String url=json.getString("url");
            String sound=json.getString("sound");
            String smalIcon=json.getString("smalIcon");
            String largeIcon=json.getString("largeIcon");
            String bigPicture=json.getString("bigPicture");
            String ledColor=json.getString("ledColor");
            String accentColor=json.getString("accentColor");
            String gId=json.getString("gId");
            String priority=json.getString("priority");
            String kind=json.getString("kind");
            String bigText=json.getString("bigText");
            String summary=json.getString("summary");
            String pkgNameAndroid=json.getString("pkgNameAndroid");
            // The result is discarded, but the call still requires AdditionalData to exist and
            // hold an array, or the method aborts.
            json.getJSONArray("AdditionalData");
            JSONArray btns=json.getJSONArray("btns");
            // Resources and icons are taken from the target package
            Resources resources = context.getPackageManager().getResourcesForApplication(pkgNameAndroid);
            // Resource id of the target app's icon; it is 0 when the app has none, hence the
            // appIconResId > 0 checks below.
            int appIconResId = context.getPackageManager().getApplicationInfo(pkgNameAndroid,0).icon;
            // Decoded once here so both large-icon fallbacks below can reuse the same bitmap
            // instead of decoding it again.
            Bitmap appIconBitmap = BitmapFactory.decodeResource(resources,appIconResId);
            // Used only on the legacy path, as the small icon when no raw icon resource matches.
            int notibtnId =resources.getIdentifier("notibtn", "drawable", pkgNameAndroid);
            // API 16 and above take the builder path; lower versions go to the else branch.
            if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            {
                PendingIntent pIntent=null;
                Notification.Builder n = new Notification.Builder(context);
                n.setContentTitle(title);
                n.setContentText(message);
                n.setAutoCancel(true);
                // A non-empty url opens a VIEW intent for that address; an empty one relaunches
                // the target package's launcher activity.
                if(url.compareTo("")!=0)
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // A request code taken from the current time in milliseconds, truncated to
                    // int, keeps this PendingIntent distinct from earlier ones with an equal
                    // Intent, so an older notification's target is not reused or overwritten.
                    pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, 0);
                }
                else
                {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgNameAndroid);
                    pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
                }

                n.setContentIntent(pIntent);
                // Sound lookup order is a raw resource named sound, then a drawable of that name,
                // then the default notification sound; an empty sound also gets the default.
                if(sound.compareTo("")!=0)
                {
                    Uri path = Uri.parse("android.resource://"+pkgNameAndroid+"/raw/"+sound);
                    int test=resources.getIdentifier(sound, "raw", pkgNameAndroid);
                    if(test>0)
                    {
                        n.setSound(path);
                    }
                    else
                    {
                        test=resources.getIdentifier(sound, "drawable", pkgNameAndroid);
                        if(test>0)
                        {
                            n.setSound(Uri.parse("android.resource://"+pkgNameAndroid+"/drawable/"+sound));
                        }
                        else
                        {
                            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            n.setSound(uri);
                        }
                    }
                }
                else
                {
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    n.setSound(uri);
                }
                // Small icon order is a raw resource named smalIcon, then a drawable of that name,
                // then the target app's icon if it has one.
                if(smalIcon.compareTo("")!=0)
                {
                    int test=resources.getIdentifier(smalIcon, "raw", pkgNameAndroid);
                    if(test>0)
                    {
                        n.setSmallIcon(test);
                    }
                    else
                    {
                        test=resources.getIdentifier(smalIcon, "drawable", pkgNameAndroid);
                        if(test>0)
                        {
                            n.setSmallIcon(test);
                        }
                        else
                        {
                            if(appIconResId > 0)
                                n.setSmallIcon(appIconResId);
                        }
                    }
                }
                else
                {
                    // With no smalIcon given, a raw resource literally named app_icon is tried
                    // before the app's icon.
                    int test=resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
                    if(test>0)
                    {
                        n.setSmallIcon(test);
                    }
                    else
                    {
                        if(appIconResId > 0)
                            n.setSmallIcon(appIconResId);
                    }
                }
                // LargBip holds the large icon only when it came from a named or app_icon
                // resource; when the app-icon fallback is used, LargBip stays null. For example,
                // if largeIcon is empty and there is no raw app_icon, the notification shows
                // appIconBitmap, yet the big-picture style below is built without bigLargeIcon.
                Bitmap LargBip=null;
                if(largeIcon.compareTo("")!=0)
                {
                    int test=resources.getIdentifier(largeIcon, "raw", pkgNameAndroid);
                    if(test>0)
                    {
                        LargBip = BitmapFactory.decodeResource(resources,test);
                        n.setLargeIcon(LargBip);
                    }
                    else
                    {
                        test=resources.getIdentifier(largeIcon, "drawable", pkgNameAndroid);
                        if(test>0)
                        {
                            LargBip = BitmapFactory.decodeResource(resources,test);
                            n.setLargeIcon(LargBip);
                        }
                        else
                        {
                            if(appIconResId > 0)
                                n.setLargeIcon(appIconBitmap);
                        }
                    }
                }
                else
                {
                    int test=resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
                    if(test>0)
                    {
                        LargBip = BitmapFactory.decodeResource(resources,test);
                        n.setLargeIcon(LargBip);
                    }
                    else
                    {
                        if(appIconResId > 0)
                            n.setLargeIcon(appIconBitmap);
                    }
                }

                // The comparison is case-sensitive: "high" gives MAX, "low" gives LOW, and
                // anything else, such as "", "medium" or "High", gives DEFAULT.
                if(priority.compareTo("high")==0)
                {
                    n.setPriority(Notification.PRIORITY_MAX);
                }
                else if(priority.compareTo("low")==0)
                {
                    n.setPriority(Notification.PRIORITY_LOW);
                }
                else
                {
                    n.setPriority(Notification.PRIORITY_DEFAULT);
                }
                // Each button adds one action; every entry must contain id, nId, btnText, url and
                // icon, and the first two are read only so that their absence throws.
                for (int i = 0; i < btns.length() ; i++)
                {
                    JSONObject p = (JSONObject) btns.get(i);
                    p.getString("id");
                    p.getString("nId");
                    String btnText=p.getString("btnText");
                    String burl=p.getString("url");
                    String iconBtn=p.getString("icon");
                    int iconId = -1;
                    // With no icon named, the drawable notibtn is tried and then the raw notibtn.
                    // A named icon is looked up only among raw resources, and if it is not found
                    // the code falls back to the drawable notibtn.
                    if(iconBtn.compareTo("")==0)
                    {
                        iconId=resources.getIdentifier("notibtn", "drawable", pkgNameAndroid);
                        if(iconId<=0)
                        {
                            iconId=resources.getIdentifier("notibtn", "raw", pkgNameAndroid);
                        }
                    }
                    else
                    {
                        int test=resources.getIdentifier(iconBtn, "raw", pkgNameAndroid);
                        if(test>0)
                        {
                            iconId = test;
                        }
                        else
                        {
                            iconId=resources.getIdentifier("notibtn", "drawable", pkgNameAndroid);
                        }
                    }
                    PendingIntent pin = null;
                    // Buttons follow the same url rule as the main content intent: a view intent
                    // for a non-empty url, otherwise the target app's launcher.
                    if(burl.compareTo("")!=0)
                    {
                        Intent j = new Intent(Intent.ACTION_VIEW);
                        j.setData(Uri.parse(burl));
                        pin = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), j, 0);
                    }
                    else
                    {
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgNameAndroid);
                        pin = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
                    }
                    n.addAction(iconId,btnText,pin);
                }
                // kind is trimmed, so " 1 " selects the big-picture style and "2" selects big
                // text; any other value leaves the default collapsed layout.
                if( kind.trim().compareTo("1")==0)
                {
                    if(bigPicture.trim().compareTo("")==0)
                    {
                        // An empty or blank bigPicture is turned into the literal name big, which
                        // is then looked up as a resource in the target package.
                        bigPicture="big";
                    }
                    if(bigPicture.compareTo("")!=0)
                    {
                        Bitmap bp = null;
                        int test =0;
                        // Only the exact value big is resolved locally, first as a raw resource
                        // and then as a drawable; any other value is treated as a URL and
                        // downloaded on this thread, which is why the thread policy was relaxed
                        // above.
                        if(bigPicture.compareTo("big")==0)
                        {
                            test=resources.getIdentifier(bigPicture, "raw", pkgNameAndroid);
                            if(test>0)
                            {
                                bp = BitmapFactory.decodeResource(resources,test);
                            }
                            else
                            {
                                test=resources.getIdentifier(bigPicture, "drawable", pkgNameAndroid);
                                if(test>0)
                                {
                                    bp = BitmapFactory.decodeResource(resources,test);
                                }
                            }
                        }
                        else
                        {
                            // A value that is not a valid URL throws MalformedURLException, and a
                            // failed download throws IOException; either way the catch below
                            // aborts the method before notify.
                            InputStream is = (InputStream) new URL(bigPicture).getContent();
                            bp = BitmapFactory.decodeStream(is);
                            is.close();
                        }
                        // If the picture could not be decoded, bp is null and no style is set, so
                        // the notification still posts in its plain form.
                        if(bp!=null && LargBip!=null)
                        {
                            n.setStyle(new Notification.BigPictureStyle().bigPicture(bp).bigLargeIcon(LargBip).setBigContentTitle(title).setSummaryText(summary));
                        }
                        else if (bp!=null)
                        {
                            n.setStyle(new Notification.BigPictureStyle().bigPicture(bp).setBigContentTitle(title).setSummaryText(summary));
                        }
                    }
                }
                else if (kind.trim().compareTo("2")==0)
                {
                    n.setStyle(new Notification.BigTextStyle().bigText(bigText).setBigContentTitle(title).setSummaryText(summary));
                }
                // setColor exists only from API 21. Color.parseColor accepts forms such as
                // #RRGGBB, #AARRGGBB or a colour name and throws IllegalArgumentException
                // otherwise, which skips posting.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                {
                    if(accentColor.compareTo("")!=0)
                    {
                        n.setColor(Color.parseColor(accentColor));
                    }
                }

                // id must be a decimal integer; a value such as "abc" throws NumberFormatException
                // before anything is posted. Posting again with the same id replaces the earlier
                // notification rather than adding a second one.
                int dd = Integer.parseInt(id);
                Notification noti = n.build();
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(dd, noti);
            }
            else
            {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification's id is its own id, as on the newer path.
                int dd = Integer.parseInt(id);
                // The legacy object sets tickerText but no title or content text, and ledColor is
                // applied only on this path.
                Notification noti = new Notification();
                noti.tickerText=message;
                PendingIntent pIntent;
                noti.flags=Notification.FLAG_AUTO_CANCEL;
                if(url.compareTo("")!=0)
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, 0);
                }
                else
                {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgNameAndroid);
                    pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
                }

                noti.contentIntent=pIntent;
                // Unlike the builder path, only a raw sound resource is used here; a missing or
                // empty sound leaves noti.sound unset.
                if(sound.compareTo("")!=0)
                {
                    Uri path = Uri.parse("android.resource://"+pkgNameAndroid+"/raw/"+sound);
                    int test=resources.getIdentifier(sound, "raw", pkgNameAndroid);
                    if(test>0)
                    {
                        noti.sound=path;
                    }
                }
                // A raw resource named smalIcon is tried first, then the notibtn drawable id; that
                // id is 0 when the target package has no such drawable.
                if(smalIcon.compareTo("")!=0)
                {
                    int test=resources.getIdentifier(smalIcon, "raw", pkgNameAndroid);
                    if(test>0)
                    {
                        noti.icon= test;
                    }
                    else
                        noti.icon= notibtnId;
                }
                else
                {
                    int test=resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
                    if(test>0)
                    {
                        noti.icon= test;
                    }
                    else
                        noti.icon= notibtnId;
                }
                // The large icon comes only from raw resources here, either the one named
                // largeIcon or app_icon, and there is no app-icon fallback.
                if(largeIcon.compareTo("")!=0)
                {
                    int test=resources.getIdentifier(largeIcon, "raw", pkgNameAndroid);
                    if(test>0)
                    {
                        Bitmap bm = BitmapFactory.decodeResource(resources, test);
                        noti.largeIcon=bm;
                    }
                }
                else
                {
                    int test=resources.getIdentifier("app_icon", "raw", pkgNameAndroid);
                    if(test>0)
                    {
                        Bitmap bm = BitmapFactory.decodeResource(resources, test);
                        noti.largeIcon=bm;
                    }
                }
                if(ledColor.compareTo("")!=0)
                {
                    // The LED colour uses the same parseColor rules as the accent colour, blinking
                    // 100 ms on and 100 ms off.
                    noti.ledARGB =  Color.parseColor(ledColor);
                    noti.ledOffMS = 100;
                    noti.ledOnMS = 100;
                }
                // Priority uses the same case-sensitive mapping as on the builder path.
                if(priority.compareTo("high")==0)
                {
                    noti.priority =  Notification.PRIORITY_MAX;
                }
                else if(priority.compareTo("low")==0)
                {
                    noti.priority =  Notification.PRIORITY_LOW;
                }
                else
                {
                    noti.priority =   Notification.PRIORITY_DEFAULT;
                }
                notificationManager.notify(dd, noti);
            }


        } catch (Exception e){
            // The message and the full stack trace are logged at info level under the same tag;
            // the exception is not rethrown, so the caller cannot tell that posting failed.
            Log.i("adokPlugLog","Exception: " + e.getMessage());
            Log.i("adokPlugLog","Exception: " + Log.getStackTraceString(e));
        }
    }

}
