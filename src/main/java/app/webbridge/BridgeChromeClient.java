/*
 * Connects the WebView's page to native Android features. The app's asset pages send "pistis:"
 * messages through JavaScript prompt() calls, and onJsPrompt answers them by checking or
 * requesting permissions, posting notifications, opening app settings or storing a URL for
 * background polling. Geolocation and file-chooser requests that first need a permission are
 * parked in the public callback fields. MainActivity finishes them under request codes 1001 and
 * 1003. For polling, storeNotificationUrl and startPolling schedule NotifyJobService and start
 * PollingTask. Both paths end in pollNotificationUrl, which turns each downloaded tab-separated
 * line into a notification through showNotification.
 */
package app.webbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.braratra.myapplication.MainActivity;

public class BridgeChromeClient extends WebChromeClient {

    /**
     * Context for permission checks and requests, notifications sent from script, and launching
     * the settings screen.
     */
    public MainActivity activity;
    /**
     * The file chooser callback that is still pending; at most one is held. Whichever path answers
     * it, here or in MainActivity, sets this field back to null.
     */
    public ValueCallback fileCallback;
    /**
     * Non-null only while a chooser waits on the media permission. MainActivity's permission
     * result uses this to decide whether to launch it.
     */
    public Intent fileIntent;
    /**
     * Location prompt waiting on request code 1001, with its origin kept in geoOrigin;
     * MainActivity invokes the callback and clears both fields.
     */
    public android.webkit.GeolocationPermissions.Callback geoCallback;
    public String geoOrigin;

    /**
     * Incremented for each notification and added to the current time, so two notifications posted
     * in the same millisecond still get different ids.
     */
    public static int nextNotificationId = 0;
    // Only the app's own pages, shipped in its assets, may use the pistis: messages.
    public static final String APP_PAGES = "file:///android_asset/";

    public BridgeChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Posts one notification. It does nothing when the context or body is null, when
     * POST_NOTIFICATIONS is not granted on Android 13+, or when any step throws.
     */
    public static void showNotification(Context ctx, String body) {
        try {
            if (ctx == null || body == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            }
            android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            android.app.Notification.Builder builder;
            // Android 8+ requires a channel, and creating the same channel id again on later calls
            // does not duplicate it. Older builders get priority and defaults set directly
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new android.app.NotificationChannel(
                    "pistis_orders", "Notificaciones de pedidos",
                    android.app.NotificationManager.IMPORTANCE_HIGH));
                builder = new android.app.Notification.Builder(ctx, "pistis_orders");
            } else {
                builder = new android.app.Notification.Builder(ctx);
                builder.setPriority(android.app.Notification.PRIORITY_HIGH);
                builder.setDefaults(android.app.Notification.DEFAULT_ALL);
            }
            // The first line, if any, is the title; the rest is the text.
            String title = "Notificacion";
            String text  = body;
            int nlIdx = body.indexOf('\n');
            // Only a line break after the first character splits the body. "A\nB" gives title "A"
            // and text "B". A body that starts with '\n', or has no break, keeps the default title
            // and uses the whole body as text.
            if (nlIdx > 0) {
                title = body.substring(0, nlIdx);
                text  = body.substring(nlIdx + 1);
            }
            // A tap brings an existing MainActivity forward instead of stacking a new one.
            // NEW_TASK lets the start work from the application context used by background
            // polling.
            android.content.Intent openIntent = new android.content.Intent(ctx, MainActivity.class);
            openIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                              | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                              | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent. Android 12 and later require an explicit mutability flag.
            android.app.PendingIntent contentIntent = android.app.PendingIntent.getActivity(
                ctx, 0, openIntent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                | android.app.PendingIntent.FLAG_IMMUTABLE);
            // Falls back to the platform's default app icon when the application info reports no
            // icon resource, which shows as 0.
            int iconRes = ctx.getApplicationInfo().icon;
            builder.setSmallIcon(iconRes != 0 ? iconRes : android.R.drawable.sym_def_app_icon);
            builder.setContentTitle(title);
            builder.setContentText(text);
            android.app.Notification.BigTextStyle style = new android.app.Notification.BigTextStyle();
            style.bigText(text);
            builder.setStyle(style);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            android.app.Notification notif = builder.build();
            nextNotificationId++;
            // The cast applies to the sum, and the mask then clears the sign bit so ids are never
            // negative. For example, a sum whose low 32 bits read as -5 becomes 2147483643.
            int id = (int) (System.currentTimeMillis() + nextNotificationId) & Integer.MAX_VALUE;
            nm.notify(id, notif);
        } catch (Exception ignored) {}
    }

    /**
     * Downloads the stored URL once and posts a notification for each qualifying line, running on
     * the caller's thread; its callers here are PollingTask threads. It returns early without the
     * notification permission or without a stored URL, and any network or read error ends the poll
     * quietly.
     */
    public static void pollNotificationUrl(Context ctx) {
        java.net.HttpURLConnection conn = null;
        try {
            if (ctx == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            }
            android.content.SharedPreferences prefs =
                ctx.getSharedPreferences("pistis_prefs", Context.MODE_PRIVATE);
            final String urlStr = prefs.getString("bg_notif_url", null);
            if (urlStr == null || urlStr.length() <= 0) return;
            java.net.URL url = new java.net.URL(urlStr);
            conn = (java.net.HttpURLConnection) url.openConnection();
            // Connecting and reading each wait at most 8 s, so a stalled server cannot hold the
            // polling thread indefinitely.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // Caching is turned off and no-cache is sent, so each poll sees the server's current
            // list.
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "StorefrontAppBg/1.0");
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Any status other than 200 posts nothing, and the finally block still disconnects.
            if (conn.getResponseCode() == 200) {
                java.io.InputStream is = conn.getInputStream();
                java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(is, "UTF-8"));
                String line;
                // Each line holding a tab becomes a notification, tabs turned into line breaks.
                while ((line = br.readLine()) != null) {
                    int tIdx = line.indexOf('\t');
                    // A tab at index 0 skips the line. "Order 12\tShipped" becomes title "Order
                    // 12" with text "Shipped", while "a\tb\tc" becomes title "a" with text "b\nc".
                    if (tIdx > 0) {
                        String body = line.replace('\t', '\n');
                        showNotification(ctx, body);
                    }
                }
                br.close();
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Keeps the stored URL and job 2001 in step. A null or empty value removes the key and cancels
     * the job; any other value is stored, without validation, and the job is scheduled.
     */
    public static void storeNotificationUrl(Context ctx, String urlOrEmpty) {
        try {
            if (ctx == null) return;
            Context appCtx = ctx.getApplicationContext();
            if (appCtx == null) appCtx = ctx;
            android.content.SharedPreferences prefs =
                appCtx.getSharedPreferences("pistis_prefs", Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor ed = prefs.edit();
            if (urlOrEmpty == null || urlOrEmpty.length() <= 0) {
                ed.remove("bg_notif_url");
                ed.apply();
                NotifyJobService.cancelJob(appCtx);
            } else {
                // The put must come before scheduleJob, which reads the key back and returns early
                // if it is missing. apply() updates the in-memory preferences at once, so that
                // read already sees the new value.
                ed.putString("bg_notif_url", urlOrEmpty);
                ed.apply();
                NotifyJobService.scheduleJob(appCtx);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Called when the activity pauses. Without a stored URL it does nothing; otherwise it
     * schedules the job and starts at most one looping PollingTask, guarded by the running flag
     * that the task clears when it ends.
     */
    public static void startPolling(Context ctx) {
        try {
            if (ctx == null) return;
            Context appCtx = ctx.getApplicationContext();
            if (appCtx == null) appCtx = ctx;
            android.content.SharedPreferences prefs =
                appCtx.getSharedPreferences("pistis_prefs", Context.MODE_PRIVATE);
            String url = prefs.getString("bg_notif_url", null);
            if (url == null || url.length() <= 0) return;
            NotifyJobService.scheduleJob(appCtx);
            if (!PollingTask.running) {
                // The flag is set before the thread starts, so a second pause before the thread
                // runs does not start another loop.
                PollingTask.running = true;
                // Null job arguments select PollingTask's looping mode instead of a single job
                // run.
                new Thread(new PollingTask(appCtx, null, null)).start();
            }
        } catch (Exception ignored) {}
    }

    public void notifyFromScript(String body) {
        showNotification(this.activity, body);
    }

    /**
     * If neither location permission is held, the callback and origin are parked and a 1001
     * request is made, and MainActivity answers after the user decides. If either permission is
     * granted, the origin is allowed at once, and false means the choice is not retained.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
        if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != android.content.pm.PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            this.geoOrigin = origin;
            this.geoCallback = callback;
            activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1001);
        } else {
            callback.invoke(origin, true, false);
        }
    }

    /**
     * Returning true after confirm() hands the page its answer as prompt()'s return value: "0" for
     * a missing permission, "1" otherwise. Messages from other pages return false, leaving the
     * prompt to the WebView.
     */
    @Override
    public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
        if (message != null && url != null && url.startsWith(APP_PAGES)) {
            // The has_* checks confirm early only on denial; when granted they fall through to the
            // shared "1" below. For example, holding only coarse location gives "1".
            if ("pistis:has_location".equals(message)) {
                if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != android.content.pm.PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    result.confirm("0");
                    return true;
                }
            } else if ("pistis:has_notifications".equals(message)) {
                // Before Android 13 there is no runtime notification permission, so this check
                // always answers "1" there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    result.confirm("0");
                    return true;
                }
            } else if ("pistis:has_media".equals(message)) {
                boolean granted;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Either full image access, or Android 14's access to user-selected images
                    // only, counts as granted.
                    granted = activity.checkSelfPermission("android.permission.READ_MEDIA_IMAGES") == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                              (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && activity.checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == android.content.pm.PackageManager.PERMISSION_GRANTED);
                } else {
                    granted = activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == android.content.pm.PackageManager.PERMISSION_GRANTED;
                }
                if (!granted) {
                    result.confirm("0");
                    return true;
                }
            } else if ("pistis:req_location".equals(message)) {
                // The request returns "1" at once, before the user answers. The real outcome
                // reaches the page later as the pistis_native_permissions_changed event.
                activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1001);
            } else if ("pistis:req_notifications".equals(message)) {
                // Before Android 13 no request is made, but the page still receives "1".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1002);
                }
            } else if ("pistis:req_media".equals(message)) {
                String perm = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ? "android.permission.READ_MEDIA_IMAGES"
                    : "android.permission.READ_EXTERNAL_STORAGE";
                activity.requestPermissions(new String[]{perm}, 1004);
            } else if ("pistis:notify".equals(message)) {
                // The prompt's default value carries the notification body, with its first line
                // used as the title.
                notifyFromScript(defaultValue);
            } else if ("pistis:set_bg_notif_url".equals(message)) {
                // The default value carries the polling URL; an empty value stops background
                // polling.
                storeNotificationUrl(this.activity, defaultValue);
            } else {
                // Unrecognised pistis messages return false without calling confirm.
                if (!"pistis:open_settings".equals(message)) return false;
                Context ctx = this.activity;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
            result.confirm("1");
            return true;
        }
        return false;
    }

    /**
     * Opens an image-only system chooser for a file input. When the media permission is missing,
     * it requests the permission with code 1003, and MainActivity later either launches the
     * chooser or answers null. Returning true means this client now owns filePathCallback.
     */
    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback filePathCallback, android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
        // An earlier pending request is answered with null before being replaced, so it is not
        // left unanswered.
        if (this.fileCallback != null) {
            this.fileCallback.onReceiveValue(null);
        }
        this.fileCallback = null;
        this.fileIntent = null;
        // False here leaves the request to the WebView, with both fields already cleared.
        if (filePathCallback == null || this.activity == null) return false;
        this.fileCallback = filePathCallback;
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            Intent chooser = Intent.createChooser(i, "Seleccionar imagen");
            this.fileIntent = chooser;
            boolean permitted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permitted = activity.checkSelfPermission("android.permission.READ_MEDIA_IMAGES") == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && activity.checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == android.content.pm.PackageManager.PERMISSION_GRANTED);
            } else {
                permitted = activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == android.content.pm.PackageManager.PERMISSION_GRANTED;
            }
            if (!permitted) {
                // The chooser is kept in fileIntent and opened once the permission result arrives.
                String perm = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ? "android.permission.READ_MEDIA_IMAGES"
                    : "android.permission.READ_EXTERNAL_STORAGE";
                activity.requestPermissions(new String[]{perm}, 1003);
            } else {
                // Clearing fileIntent shows that no chooser is waiting on a permission. The pick
                // then arrives through onActivityResult under the same code 1003.
                this.fileIntent = null;
                activity.startActivityForResult(chooser, 1003);
            }
            return true;
        } catch (Exception e) {
            this.fileCallback = null;
            this.fileIntent = null;
            return false;
        }
    }
}
