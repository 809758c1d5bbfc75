/*
 * Runs the background notification poll against a local HTTP server that serves tab-separated
 * title and text lines. It checks that leaving the app, or a single job run, fetches once and
 * posts one notification per well-formed line. @Before starts the server on a free port, builds
 * the URL the tests store under bg_notif_url and grants POST_NOTIFICATIONS; @After stops it.
 * Polling runs off the test thread, so results are awaited with sleeping loops that have
 * deadlines.
 */
package app.webbridge;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import com.braratra.myapplication.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented on the server's thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private String url;

    @Before
    public void serveOrders() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/avisos", exchange -> {
            fetches.incrementAndGet();
            // The two tab lines give two notifications and the line without a tab gives none, as
            // the expected lists show.
            byte[] body = "Pedido 1\tListo para recoger\nlinea sin tabulador\nPedido 2\tEnviado\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/avisos";
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private List<String> notificationsAfter(int fetched, long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        while ((fetches.get() < fetched || shadowOf(manager).size() < 2) && System.currentTimeMillis() < end) Thread.sleep(100);
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Sorting makes the comparison independent of the order notifications were posted in.
        shown.sort(null);
        return shown;
    }

    @Test
    public void leavingTheAppSchedulesTheJobAndPollsTabLinesIntoNotifications() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        app.getSharedPreferences("pistis_prefs", Context.MODE_PRIVATE).edit().putString("bg_notif_url", url).apply();
        // Pausing with a stored URL is expected to schedule job 2001 and start a poll.
        controller.pause();
        try {
            assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(2001));
            assertEquals(List.of("Pedido 1: Listo para recoger", "Pedido 2: Enviado"), notificationsAfter(1, 12000));
        } finally {
            controller.resume();
            // Waits up to 20 s (200 × 100 ms) for PollingTask.running to drop after resuming, so
            // the single-fetch check below is stable.
            for (int i = 0; i < 200 && PollingTask.running; i++) Thread.sleep(100);
        }
        assertEquals(1, fetches.get());
    }

    @Test
    public void jobRunPollsOnceFinishesAndSchedulesTheNext() throws Exception {
        app.getSharedPreferences("pistis_prefs", Context.MODE_PRIVATE).edit().putString("bg_notif_url", url).apply();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        boolean resumed = MainActivity.resumed;
        // A cleared resumed flag makes the service act as if the app were in the background; the
        // old value is restored afterwards for other tests.
        MainActivity.resumed = false;
        try {
            NotifyJobService service = Robolectric.buildService(NotifyJobService.class).create().get();
            // True means work continues on another thread. The loop waits up to 10 s for the next
            // job, which is scheduled once the run finishes.
            assertTrue(service.onStartJob(null));
            for (int i = 0; i < 100 && jobs.getPendingJob(2001) == null; i++) Thread.sleep(100);
            assertTrue(shadowOf(service).getIsJobFinished());
        } finally {
            MainActivity.resumed = resumed;
        }
        assertEquals(List.of("Pedido 1: Listo para recoger", "Pedido 2: Enviado"), notificationsAfter(1, 0));
        assertEquals(1, fetches.get());
        assertNotNull(jobs.getPendingJob(2001));
    }
}
