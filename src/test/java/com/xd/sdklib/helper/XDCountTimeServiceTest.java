/*
 * Tests XDCountTimeService end to end against a local HttpServer that answers the server-time and
 * play-log endpoints, with sdk.api.host pointed at it. setUp resets the tracker's private statics
 * by reflection, installs an activity and a guest user, and records every xd.count.tip broadcast.
 * Each test logs in, lets the main looper run, and reads the JSON reports the server captured;
 * reports that failed are read back from the per-user preferences queue. Slices are driven by
 * calling the private timerTask directly, and tearDown logs out until no request is in flight.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xd.sdk.ActivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Runs the tracker as the SDK joins it, against a local API server. */
@RunWith(RobolectricTestRunner.class)
public class XDCountTimeServiceTest {
    /**
     * Seconds since the epoch, taken once when the class loads; this is the default server time,
     * so every expected pair is T plus an offset.
     */
    private static final long T = System.currentTimeMillis() / 1000;
    private static final String TOKEN = "token-a";

    private HttpServer server;
    /**
     * Counts server-time requests; its value before incrementing picks the entry of timeAnswers to
     * reply with.
     */
    private final AtomicInteger timeRequests = new AtomicInteger();
    /** Answers to the server-time requests by their number; past the end, the time T. */
    private final List<String[]> timeAnswers = new CopyOnWriteArrayList<>();
    /**
     * The {status, body} replied to every play-log request; it is volatile because tests change it
     * while server threads read it.
     */
    private volatile String[] logAnswer = {"200", "{}"};
    /**
     * Each play-log request body parsed as JSON, taken off in order by nextReport.
     */
    private final BlockingQueue<JSONObject> reports = new LinkedBlockingQueue<>();
    /**
     * The seconds extra of each broadcast; Long.MIN_VALUE marks a broadcast without one.
     */
    private final List<Long> tips = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the host property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/fcm/get_server_time", exchange -> {
            int n = timeRequests.getAndIncrement();
            answer(exchange, n < timeAnswers.size() ? timeAnswers.get(n) : new String[]{"200", "{\"timestamp\":" + T + "}"});
        });
        server.createContext("/v2/fcm/set_play_log", exchange -> {
            try {
                reports.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            answer(exchange, logAnswer);
        });
        server.start();
        // Set before any tracker call, because XDHTTPService reads it on every request.
        System.setProperty("sdk.api.host", "http://127.0.0.1:" + server.getAddress().getPort());

        // The tracker's statics can carry over from an earlier test, so they are reset before the
        // new activity and user are installed.
        clearTrackerState();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.getInstance().setCurrentActivity(activity);
        // A guest user, so every report is expected to have is_tmp true.
        XDUser.setUser(new XDUser(TOKEN, true));
        XDCountTimeService.setNeedUpload(1);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tips.add(intent.getLongExtra("seconds", Long.MIN_VALUE));
            }
        }, new IntentFilter("xd.count.tip"));
    }

    @After
    public void tearDown() throws Exception {
        // Logging out before stopping the server keeps late replies and timers from reaching the
        // next test.
        logOutAndSettle();
        server.stop(0);
        System.clearProperty("sdk.api.host");
    }

    @Test
    public void loginReportsAtOnceWithUserAndDevice() throws Exception {
        JSONObject report = login();
        assertTrue(report.getBoolean("is_tmp"));
        assertEquals(TOKEN, report.getString("access_token"));
        assertFalse(report.getString("did").isEmpty());
        JSONArray server = serverPairs(report).getJSONArray(0);
        JSONArray local = pairs(report, "local_online_time").getJSONArray(0);
        assertEquals("no countdown ran, so nothing is counted yet", server.getLong(0), server.getLong(1));
        assertEquals(local.getLong(0), local.getLong(1));
        // A single server-time request means the first attempt succeeded and no retry was made.
        assertEquals(1, timeRequests.get());
    }

    @Test
    public void laterRunsReportTwoMinuteSlicesFromServerTime() throws Exception {
        String did = login().getString("did");

        // Each slice is expected to cover 120 seconds of server time starting where the previous
        // one ended: T to T+120, then T+120 to T+240.
        assertPair(T, T + 120, serverPairs(runSlice()).getJSONArray(0));
        JSONObject report = runSlice();
        assertPair(T + 120, T + 240, serverPairs(report).getJSONArray(0));
        JSONArray local = pairs(report, "local_online_time").getJSONArray(0);
        assertEquals(120, local.getLong(1) - local.getLong(0));
        assertEquals(did, report.getString("did"));

        // Without a server time, a slice is the last 120 seconds of the local clock.
        loginWithoutServerTime();
        // With all three server-time attempts failing, the lower bound holds because the local
        // clock is at or past T.
        JSONArray pair = serverPairs(runSlice()).getJSONArray(0);
        assertTrue(pair.toString(), pair.getLong(0) >= T - 120);
        assertEquals(120, pair.getLong(1) - pair.getLong(0));
    }

    @Test
    public void failedReportIsQueuedPerUserAndResentFirst() throws Exception {
        // A 500 with an empty body makes the report fail, so it should be queued.
        logAnswer = new String[]{"500", ""};
        login();
        // The record is saved on the worker thread after the reply, so the test waits for it.
        await(() -> !saved(TOKEN).isEmpty());
        String queued = saved(TOKEN);
        // The test expects one record of four comma-separated integers, only the first two of
        // which may be negative, ending with ';'.
        assertTrue(queued, queued.matches("-?\\d+,-?\\d+,\\d+,\\d+;"));

        logAnswer = new String[]{"200", "{}"};
        // The next successful send is expected to carry the queued record first and the current
        // slice second, then to empty the queue.
        JSONArray pairs = serverPairs(runSlice());
        assertEquals(2, pairs.length());
        assertEquals(Long.parseLong(queued.split(",")[0]), pairs.getJSONArray(0).getLong(0));
        assertPair(T, T + 120, pairs.getJSONArray(1));
        assertEquals("", saved(TOKEN));
    }

    @Test
    public void remainingTimeIsBroadcastAndCountedDownToThePopup() throws Exception {
        // remainTime 61 with restrictType 1 is expected to broadcast 61, count down, and show the
        // reply's title and description as a popup.
        logAnswer = new String[]{"200", "{\"remainTime\":61,\"restrictType\":1,\"title\":\"Rest\",\"description\":\"Time to rest\"}"};
        login();

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rest", shadowOf(popup).getTitle().toString());
        assertEquals("Time to rest", shadowOf(popup).getMessage().toString());
        assertEquals(61L, (long) tips.get(0));
        assertTrue(tips.toString(), tips.contains(60L));
        // The second counted down before the popup is reported first, and the next slice skips it.
        assertPair(T, T + 1, serverPairs(nextReport()).getJSONArray(0));
        // The second already reported before the popup is left out, so this slice starts at T+1.
        assertPair(T + 1, T + 120, serverPairs(runSlice()).getJSONArray(0));

        // Without a server time, the second before the popup counts back from the local clock.
        ShadowAlertDialog.reset();
        // Resetting first lets the await below see only the popup from the new login.
        loginWithoutServerTime();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        JSONArray pair = serverPairs(nextReport()).getJSONArray(0);
        assertEquals(pair.toString(), 1, pair.getLong(1) - pair.getLong(0));
    }

    @Test
    public void stopEndsBothTimersAndResumeRestartsTrackingWhileLoggedIn() throws Exception {
        logAnswer = new String[]{"200", "{\"remainTime\":100,\"restrictType\":1,\"title\":\"t\",\"description\":\"d\"}"};
        // Logs in without the login helper, because this test does not compare the first run's
        // pair.
        XDCountTimeService.changeLoginState(true);
        nextReport();
        // A tip of 99 shows that the countdown from 100 is running.
        await(() -> tips.contains(99L));
        // A resume while already tracking is expected to start nothing new; the request count
        // below still reads 1.
        XDCountTimeService.onResume();

        XDCountTimeService.onStop();
        int tipsAtStop = tips.size();
        // 1500 ms is longer than one countdown step, so an unchanged tip count shows the countdown
        // stopped, and an empty report queue shows the slice timer stopped too.
        idleFor(1500);
        assertEquals("the countdown stopped", tipsAtStop, tips.size());
        assertTrue(reports.isEmpty());
        assertEquals(1, timeRequests.get());

        // A resume after a stop, while logged in, is expected to send a report and fetch the
        // server time again.
        XDCountTimeService.onResume();
        nextReport();
        await(() -> timeRequests.get() == 2);

        XDCountTimeService.changeLoginState(false);
        // While logged out, a resume is expected to make no report and no request.
        XDCountTimeService.onResume();
        idleFor(300);
        assertTrue(reports.isEmpty());
        assertEquals(2, timeRequests.get());
    }

    @Test
    public void logoutReportsTheSecondsCountedSinceTheLastReport() throws Exception {
        logAnswer = new String[]{"200", "{\"remainTime\":100,\"restrictType\":1,\"title\":\"t\",\"description\":\"d\"}"};
        login();
        // Waiting for 98 guarantees at least two counted seconds, which the check on
        // server.getLong(1) relies on.
        await(() -> tips.contains(98L));

        XDCountTimeService.sendGameEndTimeToServer(0, false, true);
        XDCountTimeService.changeLoginState(false);
        JSONObject report = nextReport();
        JSONArray server = serverPairs(report).getJSONArray(0);
        JSONArray local = pairs(report, "local_online_time").getJSONArray(0);
        assertEquals(T, server.getLong(0));
        assertTrue(server.toString(), server.getLong(1) - T >= 2);
        // The local pair is expected to span the same number of seconds as the server pair.
        assertEquals(server.getLong(1) - T, local.getLong(1) - local.getLong(0));
    }

    @Test
    public void endOfPlayWithoutLogoutRebindsOrReplacesAnExpiredCountdown() throws Exception {
        // Per the table in remainingTimeDecidesBetweenCountdownPopupAndNothing, 30 with
        // restrictType 1 shows the popup at once and starts no countdown.
        logAnswer = new String[]{"200", "{\"remainTime\":30,\"restrictType\":1,\"title\":\"t\",\"description\":\"d\"}"};
        login();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // Each reply shows the popup at once, so the countdown has expired: the caller's seconds
        // replace it, and without seconds left the 30 counted are reported.
        XDCountTimeService.sendGameEndTimeToServer(20, false, false);
        XDCountTimeService.sendGameEndTimeToServer(0, false, true);
        assertPair(T, T + 10, serverPairs(nextReport()).getJSONArray(0));
        // Each reply broadcasts one tip, so counting tips tells when a reply has been handled
        // before the next call.
        await(() -> tips.size() == 2);
        XDCountTimeService.sendGameEndTimeToServer(0, false, false);
        assertPair(T, T + 30, serverPairs(nextReport()).getJSONArray(0));

        await(() -> tips.size() == 3);
        XDCountTimeService.sendGameEndTimeToServer(5, true, false);
        nextReport();
        await(() -> timeRequests.get() == 2); // binding logs out and in again
    }

    @Test
    public void serverTimeIsTriedThreeTimesInAll() throws Exception {
        // Two failures, then the time T; after the resume below, three failures.
        timeAnswers.add(new String[]{"500", ""});
        // A 2xx reply without a timestamp field is expected to count as a failed attempt, like the
        // 500.
        timeAnswers.add(new String[]{"200", "{\"time\":1}"});
        timeAnswers.add(new String[]{"200", "{\"timestamp\":" + T + "}"});
        for (int i = 0; i < 3; i++) {
            timeAnswers.add(new String[]{"200", "not json"});
        }
        login();
        // Two failures and then a success make three requests for this login.
        assertEquals(3, timeRequests.get());
        assertPair(T, T + 120, serverPairs(runSlice()).getJSONArray(0));

        XDCountTimeService.onStop();
        XDCountTimeService.onResume();
        // After the resume, three more attempts fail, and the idle below checks that no fourth is
        // made.
        await(() -> timeRequests.get() == 6);
        idleFor(300);
        assertEquals(6, timeRequests.get());
    }

    @Test
    public void remainingTimeDecidesBetweenCountdownPopupAndNothing() throws Exception {
        // {remainTime, restrictType, expected popup, expected countdown}
        Object[][] cases = {
                {1000, 1, false, true},
                {150, 1, false, true},
                {500, 1, false, false},
                {30, 1, true, false},
                {0, 1, true, false},
                {30, 0, false, false},
        };
        // For each case: reset the popups and tips, log in, wait for the first tip, then idle 1.3
        // s so that a second tip or a popup has time to appear.
        for (Object[] c : cases) {
            String name = c[0] + "/" + c[1];
            ShadowAlertDialog.reset();
            tips.clear();
            logAnswer = new String[]{"200", "{\"remainTime\":" + c[0] + ",\"restrictType\":" + c[1]
                    + ",\"title\":\"t\",\"description\":\"d\"}"};
            XDCountTimeService.changeLoginState(true);
            nextReport();
            await(() -> !tips.isEmpty());
            idleFor(1300);
            assertEquals(name, c[2], ShadowAlertDialog.getLatestAlertDialog() != null);
            // More than one tip means the countdown ran.
            assertEquals(name, c[3], tips.size() > 1);
            XDCountTimeService.changeLoginState(false);
        }
    }

    @Test
    public void everyFailedAnswerQueuesTheReportOnce() throws Exception {
        // Server errors with empty, object, array and text bodies, 2xx bodies that are not a JSON
        // object, and a refused connection; each must leave exactly one queued record.
        String[][] answers = {{"500", ""}, {"500", "{\"error\":1}"}, {"500", "[1]"}, {"500", "oops"},
                {"200", "not json"}, {"200", "[]"}, {"refused", ""}};
        for (String[] answer : answers) {
            if (answer[0].equals("refused")) {
                // Stopping the server makes the connection refused; this is the last case, so it
                // is not restarted.
                server.stop(0);
            }
            logAnswer = answer;
            XDCountTimeService.changeLoginState(true);
            await(() -> !saved(TOKEN).isEmpty());
            idleFor(200);
            // split drops the trailing empty string, so one record "a,b,c,d;" counts as 1; a count
            // of 2 would mean one failure was queued twice.
            assertEquals(answer[0] + " " + answer[1], 1, saved(TOKEN).split(";").length);
            XDCountTimeService.changeLoginState(false);
            // Emptying the queue keeps each case's count separate.
            prefs(TOKEN).edit().clear().commit();
            reports.clear();
        }
    }

    @Test
    public void queuedRecordsThatAreOldMalformedOrAnotherUsersAreNotSent() throws Exception {
        // A record saved for another user, which must survive untouched and must not be sent.
        prefs("token-b").edit().putString("count_time", (T - 100) + "," + (T - 50) + ",1,51;").commit();
        // One older record and one with only three fields; neither is expected to be sent, and
        // both are expected to be dropped from the queue.
        String[] stale = {(T - 43201) + "," + (T - 43100) + ",1,101;", "5,6,7;"};
        for (String records : stale) {
            prefs(TOKEN).edit().putString("count_time", records).commit();
            assertEquals(records, 1, serverPairs(login()).length());
            assertEquals(records, 1, serverPairs(runSlice()).length());
            assertEquals(records, "", saved(TOKEN));
            XDCountTimeService.changeLoginState(false);
            // Resetting it makes login's wait for startTimestamp meaningful again on the next
            // round.
            setStatic("startTimestamp", null);
        }
        assertEquals((T - 100) + "," + (T - 50) + ",1,51;", prefs("token-b").getString("count_time", ""));
    }

    // --- helpers ---

    private static void answer(HttpExchange exchange, String[] answer) throws java.io.IOException {
        byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
        // HttpServer takes -1 as "no body", whereas 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Logs in, waits for the server time and returns the first run's report. The tracker takes a
     * timer run more than 20 ms after the resume stamp for a full slice, so when the JVM starts
     * the timer thread that late the attempt is undone and made again.
     */
    private JSONObject login() throws Exception {
        // The queue is kept so that each retry starts with the same records.
        String queued = saved(TOKEN);
        for (int attempt = 1; ; attempt++) {
            XDCountTimeService.changeLoginState(true);
            JSONObject report = nextReport();
            JSONArray pairs = serverPairs(report);
            JSONArray current = pairs.getJSONArray(pairs.length() - 1);
            // A first run's current pair has equal ends; a pair with different ends means the
            // timer thread started late, and after three attempts the report is accepted anyway.
            if (current.getLong(0) == current.getLong(1) || attempt == 3) {
                // Waits until the tracker has stored the server time T, so that later slices start
                // from it.
                await(() -> Long.valueOf(T).equals(getStatic("startTimestamp")));
                return report;
            }
            // Undoing the attempt resets the tracker, restores the queue and clears everything
            // recorded, so the next attempt sees the state login started from.
            logOutAndSettle();
            clearTrackerState();
            prefs(TOKEN).edit().putString("count_time", queued).commit();
            reports.clear();
            tips.clear();
            timeRequests.set(0);
            ShadowAlertDialog.reset();
        }
    }

    /** Logs in again with each server-time attempt failing, and returns the first run's report. */
    private JSONObject loginWithoutServerTime() throws Exception {
        logOutAndSettle();
        clearTrackerState();
        timeRequests.set(0);
        // Replacing the answers makes all three attempts of the next login fail.
        timeAnswers.clear();
        for (int i = 0; i < 3; i++) {
            timeAnswers.add(new String[]{"500", ""});
        }
        XDCountTimeService.changeLoginState(true);
        JSONObject report = nextReport();
        // The report can come before the last attempt, so the test waits for all three.
        await(() -> timeRequests.get() == 3);
        return report;
    }

    /** Logs out until no request is in flight, as replies still coming may start timers again. */
    private static void logOutAndSettle() throws InterruptedException {
        // Repeats until no XDHTTPService thread is alive and the main looper is idle; the last
        // logout after the loop catches a timer started by the final reply.
        do {
            XDCountTimeService.changeLoginState(false);
            idleFor(50);
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("XDHTTPService"))
                || !shadowOf(Looper.getMainLooper()).isIdle());
        XDCountTimeService.changeLoginState(false);
    }

    private static void clearTrackerState() throws Exception {
        setStatic("startTimestamp", null);
        // Restores the attempt budget so each test starts with three server-time tries.
        setStatic("TRY_TIMES", 3);
        setStatic("lastSendGameTimeStamp", 0L);
        setStatic("limit_strict", 0);
    }

    /** Runs the two-minute task now instead of waiting for it, and returns its report. */
    private JSONObject runSlice() throws Exception {
        // Sleeping 30 ms puts the run past the 20 ms after the resume stamp, so it is taken for a
        // full slice.
        Thread.sleep(30); // past the first-run window
        ((Runnable) getStatic("timerTask")).run();
        return nextReport();
    }

    private JSONObject nextReport() throws Exception {
        // Polls in 20 ms steps for up to five seconds, idling the main looper each round so posted
        // tracker work keeps running while it waits.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            JSONObject report = reports.poll(20, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (report != null) {
                return report;
            }
        }
        // fail throws; the return only satisfies the compiler.
        fail("no report reached the server");
        return null;
    }

    private static JSONArray serverPairs(JSONObject report) throws Exception {
        return pairs(report, "server_online_time");
    }

    private static JSONArray pairs(JSONObject report, String clock) throws Exception {
        // Each clock holds an array of [start, end] pairs, with queued records first.
        return report.getJSONObject("play_logs").getJSONArray(clock);
    }

    private static void assertPair(long start, long end, JSONArray pair) throws Exception {
        // Compares the JSON text, so [T, T+120] must match exactly in order and value.
        assertEquals("[" + start + "," + end + "]", pair.toString());
    }

    private SharedPreferences prefs(String token) throws Exception {
        // %032x restores the leading zeros that BigInteger drops from the MD5 hex; each token gets
        // its own preferences file.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(token.getBytes(StandardCharsets.UTF_8))));
        return activity.getApplicationContext().getSharedPreferences(md5 + "_game_time_count", Context.MODE_PRIVATE);
    }

    private String saved(String token) {
        try {
            // "" means nothing is queued for that user.
            return prefs(token).getString("count_time", "");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails the test if the condition is not met within five seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(20);
        }
    }

    /**
     * Idles at least once, even for 0 ms, so posted work always gets a turn.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField reaches private static fields of XDCountTimeService; setAccessible is
        // needed to read and write them.
        Field field = XDCountTimeService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object getStatic(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            // Wrapping in AssertionError lets a missing field fail the test from inside lambdas
            // that cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void setStatic(String name, Object value) throws Exception {
        // The target is null because every field used here is static.
        field(name).set(null, value);
    }
}
