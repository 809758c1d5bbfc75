/*
 * Runs background polling as a chain of one-shot jobs under id 2001. onStartJob hands the work to
 * a PollingTask thread, which finishes the job and calls scheduleJob again, so polls repeat about
 * every 30–60 s while a URL stays stored. cancelJob breaks the chain once the URL is cleared.
 */
package app.webbridge;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

public class NotifyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Context appCtx = getApplicationContext();
            if (appCtx == null) appCtx = this;
            new Thread(new PollingTask(appCtx, this, params)).start();
            // True tells the system the work continues on another thread; PollingTask calls
            // jobFinished when it is done.
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }

    public static void scheduleJob(Context ctx) {
        try {
            if (ctx == null) return;
            Context appCtx = ctx.getApplicationContext();
            if (appCtx == null) appCtx = ctx;
            android.content.SharedPreferences prefs =
                appCtx.getSharedPreferences("pistis_prefs", Context.MODE_PRIVATE);
            String url = prefs.getString("bg_notif_url", null);
            if (url == null || url.length() <= 0) return;
            android.app.job.JobScheduler js = (android.app.job.JobScheduler)
                    appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            android.content.ComponentName cn = new android.content.ComponentName(
                    appCtx, NotifyJobService.class);
            // The fixed id 2001 makes each new schedule replace the pending job instead of adding
            // another.
            android.app.job.JobInfo.Builder b = new android.app.job.JobInfo.Builder(2001, cn);
            // Runs no sooner than 30 s and no later than 60 s after scheduling, on any network.
            b.setMinimumLatency(30000L);
            b.setOverrideDeadline(60000L);
            b.setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY);
            js.schedule(b.build());
        } catch (Exception ignored) {}
    }

    public static void cancelJob(Context ctx) {
        try {
            if (ctx == null) return;
            android.app.job.JobScheduler js = (android.app.job.JobScheduler)
                    ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(2001);
        } catch (Exception ignored) {}
    }
}
