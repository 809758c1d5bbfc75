/*
 * Polls in one of two modes, chosen by whether a JobService was passed. A job run polls once; a
 * loop started by startPolling polls while MainActivity is not resumed. The static running flag
 * keeps the loop to one thread at a time.
 */
package app.webbridge;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.braratra.myapplication.MainActivity;

public class PollingTask implements Runnable {
    public static volatile boolean running = false;
    public Context appContext;
    public JobService jobService;
    public JobParameters jobParams;

    public PollingTask(Context appContext, JobService jobService, JobParameters jobParams) {
        this.appContext = appContext;
        this.jobService = jobService;
        this.jobParams  = jobParams;
    }

    @Override
    public void run() {
        Context ctx = this.appContext;
        JobService js = this.jobService;
        if (js != null) {
            // Job run: poll once, finish the job and schedule the next one.
            try {
                // Polling is skipped while the activity is in the foreground, but the job still
                // finishes and reschedules.
                if (!MainActivity.resumed) BridgeChromeClient.pollNotificationUrl(ctx);
            } catch (Exception ignored) {}
            // False requests no retry, because the next run is scheduled explicitly.
            try { js.jobFinished(this.jobParams, false); } catch (Exception ignored) {}
            try { NotifyJobService.scheduleJob(ctx); } catch (Exception ignored) {}
            return;
        }
        // Activity left: keep polling until it is resumed or the attempts run out.
        try {
            int iter = 0;
            while (iter < 40 && !MainActivity.resumed) {
                // The first poll comes after 8 s and the rest every 15 s, so 40 polls span 8 + 39
                // × 15 = 593 s.
                Thread.sleep((iter == 0) ? 8000L : 15000L);
                if (MainActivity.resumed) break;
                BridgeChromeClient.pollNotificationUrl(ctx);
                iter++;
            }
        } catch (Exception ignored) {}
        running = false;
    }
}
