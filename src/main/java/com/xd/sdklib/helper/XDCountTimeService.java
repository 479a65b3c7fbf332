/*
 * Tracks a logged-in player's play time in two-minute slices and reports each slice, on both the
 * server clock and the device clock, to a remote play-log endpoint, then turns the server's
 * remaining-time reply into a countdown and popups. All state is static: onResume or
 * changeLoginState(true) fetches the server time into startTimestamp and starts a repeating Timer,
 * and each run of that Timer calls sendGameTimeToServer. The reply goes through setTimerForTip to
 * a one-second tip Timer that broadcasts the seconds left and calls the platform popup. Slices
 * that fail to send are kept in per-user SharedPreferences and re-sent at the head of the next
 * request if they are under twelve hours old. setNeedUpload must be given a positive value and the
 * user must be logged in before onResume starts anything; onStop and changeLoginState(false)
 * cancel both timers.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Device;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class XDCountTimeService {
    private static final String TAG = "XDCountTimeServer";
    private static final boolean IS_DEBUG = true;
    private static boolean hasLogin = false;
    /**
     * Retry budget for the server time request. The handler decrements it on each failure and
     * retries only while it stays above zero, so starting from 3 a request is tried three times in
     * all. Only a success resets it, so once it is used up, later calls get one attempt each.
     */
    private static int TRY_TIMES = 3;
    private static final String COUNT_TIME_KEY = "game_time_count";
    private static final String COUNT_TIME = "count_time";
    private static Timer timer = null;
    private static Timer tipTimer = null;
    private static TimerTask timerTask = null;
    private static TimerTask tipTimerTask = null;
    /**
     * Seconds left on the countdown, decremented by the tip task. It is 0 when idle or logged out,
     * and -1 once a last-minute or zero popup has been shown; sendGameEndTimeToServer reads that
     * -1 and then uses its seconds argument instead.
     */
    private static volatile long tipTime = 0;
    private static boolean timerHasStarted = false;
    /**
     * Restriction type from the last server reply; the tip countdown and popups run only while it
     * is positive.
     */
    private static int limit_strict = 0;
    /**
     * Start of the next unsent slice, in server-clock seconds. It is set from the server time and
     * advanced by each periodic send; the senders fill it in from the local clock when it is
     * missing.
     */
    private static Long startTimestamp;
    /**
     * Failed slices that checkLocalLostTimes takes out of storage for the request being built.
     */
    private static Long[][] savedTimeArray;
    private static TimeHandler timeHandler = new TimeHandler();
    private static final int GET_SERVER_TIME = 0;
    /**
     * Must be positive for onResume to start counting; it is set through setNeedUpload.
     */
    private static int needUpload = 0;


    private static volatile String tipTitle = "";
    private static volatile String tipContent = "";
    /**
     * Wall-clock milliseconds at which onResume started the timer; the task treats a run within 20
     * ms of it as the immediate first run.
     */
    private static long firstResumeSendTime = 0;
    /**
     * Countdown value at the last report. lastStartTimerTime - tipTime is the number of seconds
     * played since then, e.g. 150 - 60 = 90.
     */
    private static volatile long lastStartTimerTime = 0;
    /**
     * Server-clock end of the last slice sent outside the two-minute cycle; the periodic task
     * skips up to it so no span is reported twice.
     */
    private static volatile long lastSendGameTimeStamp = 0;

    /**
     * True while the one-second tip Timer is scheduled; setTimerForTip starts a new one only when
     * this is false.
     */
    private static boolean hasStartTipTimer = false;

    /**
     * Callback for getCurrentTimeFromServer; onGetTime receives the server timestamp in seconds,
     * and any failure goes to onGetFail.
     */
    interface TimeResult {
        void onGetTime(Long time);
        void onGetFail();
    }

    /**
     * Receives the GET_SERVER_TIME messages posted by getServerTime's failure callback and decides
     * whether to try again.
     */
    static class TimeHandler extends Handler{
        public void handleMessage(Message msg){
            int type = msg.what;
            if (type == GET_SERVER_TIME){
                TRY_TIMES--;
                if (TRY_TIMES > 0){
                    getServerTime();
                }
            }
        }
    }


    //每两分钟的定时器
    private static void initTimeTask(){
        // A fresh task is built on each start, because a cancelled TimerTask cannot be scheduled
        // again.
        timerTask = new TimerTask() { // 定义任务
            @Override
            public void run() // 定时要做的事情
            {
                try{
                    //计算经历的时间
                    long currentTime = (new Date()).getTime();
                    // The first run comes right after onResume stamped firstResumeSendTime, so a
                    // gap of at most 20 ms marks it. That run reports the seconds counted down
                    // since the last report instead of a full two minutes.
                    if (Math.abs(currentTime - firstResumeSendTime) <= 20) {
                        logInfo(" send first time to server for updateState");
                        // Seconds of countdown since the last report, floored at 0. For example,
                        // lastStartTimerTime 300 and tipTime 240 give 60, so the server slice is
                        // [startTimestamp, startTimestamp + 60] and the local slice is [now - 60,
                        // now].
                        long diff = lastStartTimerTime - tipTime;
                        diff = diff > 0 ? diff : 0;
                        long beginTimeStamp = currentTime / 1000 - diff;
                        beginTimeStamp = startTimestamp != null && startTimestamp > 0 ? startTimestamp : beginTimeStamp;
                        sendGameTimeToServer(beginTimeStamp, beginTimeStamp + diff, (currentTime / 1000 - diff), currentTime / 1000);
                    }else {
                    //每两分钟发一次在线时长到服务器
                        if (startTimestamp == null || startTimestamp <= 0) {
                            // Without a server time, the slice is the last 120 local seconds.
                            startTimestamp = (new Date()).getTime() / 1000 - 120;
                        }
                        // If a send outside the cycle already covered part of this slice, the
                        // slice starts at that send's end and is shortened by the overlap. For
                        // example, startTimestamp 1000 and lastSendGameTimeStamp 1030 give a slice
                        // from 1030 to 1120 and a local span of the last 90 seconds.
                        long diff = 0;
                        if (lastSendGameTimeStamp > startTimestamp) {
                            diff = lastSendGameTimeStamp - startTimestamp;
                            startTimestamp = lastSendGameTimeStamp;
                        }
                        Long endTime = startTimestamp + 120 - diff;
                        Long localEnd = (new Date()).getTime() / 1000;

                        Long localStart = localEnd - 120 + diff;

                        logInfo(" send time to server from timeTask");
                        sendGameTimeToServer(startTimestamp, endTime, localStart, localEnd);
                        // The next slice starts where this one ended, which keeps the server-clock
                        // slices contiguous.
                        startTimestamp = endTime;
                    }

                    // Records the countdown value at this report so that later senders can measure
                    // the seconds played since it.
                    lastStartTimerTime = tipTime;
                }catch (Exception e){
                    logInfo("timerTask get error = " + e);
                    e.printStackTrace();
                }
            }
        };
    }


    //更新登录状态
    public static void changeLoginState(boolean loginState){
        logInfo(" changeLoginState = " + loginState );
        hasLogin = loginState;

        // Logging in starts counting through onResume. Logging out stops both timers and zeroes
        // the countdown so that no elapsed time carries over to the next login.
        if (loginState) {

            onResume();

        } else {

            onStop();

            //退出登录，清空计时记录
            lastStartTimerTime = 0;
            tipTime = 0;

        }
    }

    //activity切换到前台
    public static void onResume() {
        logInfo(" onResume");

        //需要上报、已登录且计时器未启动
        if (needUpload > 0 && hasLogin && !timerHasStarted) {

            // The server time arrives asynchronously in startTimestamp; until it does, the task
            // uses whatever startTimestamp holds, or the local clock when that is missing.
            getServerTime();

            // Stamped before the timer starts, as its first run at once compares against it.
            firstResumeSendTime = (new Date()).getTime();

            startTimer();
        }
    }

    /**
     * Success stores the server time as the next slice start and restores the retry budget;
     * failure posts a message so that TimeHandler can retry.
     */
    private static void getServerTime() {
        getCurrentTimeFromServer(new TimeResult() {
            @Override
            public void onGetTime(Long time) {
                startTimestamp = time;

                TRY_TIMES = 3;
            }

            @Override
            public void onGetFail() {
                timeHandler.sendEmptyMessage(GET_SERVER_TIME);
            }
        });
    }


    //activity 退到后台
    public static void onStop() {
        logInfo(" onStop");

        try {

            // stopTimer only cancels the task and purges the Timer, leaving it alive. Cancelling
            // and nulling the Timer here ends its thread, so the next startTimer builds a new one.
            if (timerHasStarted) {
                stopTimer();
            }
            if (timer != null) {
                timer.cancel();
            }
            timer = null;

            //停止弹框计时
            stopTipTimer();
        }catch (Exception e){
            logInfo(" onStop has exception = " + e.getMessage());
        }

    }

    //开始定时: 都放在 timer里来做
    public static void startTimer(){
        logInfo(" start timer");
        // Does nothing unless logged in. Setting timerHasStarted before scheduling keeps onResume
        // from starting a second schedule.
        if (hasLogin) {
            if (null == timer) {
                timer = new Timer();
            }

            initTimeTask();

            try {
                timerHasStarted = true;

                // A delay of 0 makes the first report run at once; after that it runs every 120000
                // ms, the slice length the task assumes.
                timer.schedule(timerTask, 0, 2 * 60 * 1000);

            }catch (Exception e){
                logInfo(" startTimer error = " + e.getMessage());
            }
        }

    }

    /**
     * Preferences and broadcasts go through the application context of the activity on top.
     */
    private static Context getContext(){
        return ActivityManager.getInstance().currentActivity().getApplicationContext();
    }

    //停止定时
    public static void stopTimer() {
        logInfo(" stop timer");
        try {

            // The flag is cleared first so that onResume can start again even if the cancelling
            // below throws.
            timerHasStarted = false;

            if(null != timerTask) {
                timerTask.cancel();
                timerTask = null;
            }

            if(null != timer) {
                timer.purge();
            }

        }catch (Exception e){
            logInfo(" stop timer error = " + e);
        }
    }

    /*本地保存数据格式：
        每条记录为 serverStartTime,serverEndTime,localStartTime,localEndTime; 可以有多条，
        是发送失败后保存下来的记录；清空时写入空字符串。
    */

    private static void saveLostTimestamp(Long start, Long end, Long localStart, Long localEnd){
        try{
            if(null != getContext()){
                SharedPreferences sharedPreferences = getContext().getSharedPreferences(getSPName(),
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Appends one record such as 1000,1120,5000,5120; to the stored string. A start
                // that is not above 0, as in the -1L calls, erases every stored record instead.
                String hasSaved = sharedPreferences.getString(COUNT_TIME, "");

                //有记录
                if (start > 0){

                    String newSaved = hasSaved + start + "," + end + "," + localStart + "," + localEnd + ";";
                    editor.putString(COUNT_TIME, newSaved);

                }else {
                    //清空记录
                    editor.putString(COUNT_TIME, "");
                }

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a later read in this process already sees the change.
                editor.apply();

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends every row of the array after what is already stored. It writes an empty string when
     * the array is null or empty, or when its first row does not hold four values.
     */
    private static void saveLostTimestampArray(Long[][] array){
        try{
            if(null != getContext()){
                SharedPreferences sharedPreferences = getContext().getSharedPreferences(getSPName(),
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPreferences.edit();

                String hasSaved = sharedPreferences.getString(COUNT_TIME, "");

                //有记录
                if (null != array && array.length > 0 && array[0].length == 4){

                    StringBuilder stringBuilder = new StringBuilder(hasSaved);
                    for (Long[] anArray : array) {
                        stringBuilder.append(anArray[0]).append(",").
                                append(anArray[1]).append(",").
                                append(anArray[2]).append(",").
                                append(anArray[3]).append(";");
                    }

                    editor.putString(COUNT_TIME, stringBuilder.toString());

                }else {
                    //清空记录
                    editor.putString(COUNT_TIME, "");
                }

                editor.apply();

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //获取本地记录
    //二维数组所有数字都是long格式
    private static Long[][] getLostTimestamp(){
        try{
            if(null != getContext()){
                SharedPreferences sharedPreferences = getContext().getSharedPreferences(getSPName(),
                        Context.MODE_PRIVATE);

                String hasSaved = sharedPreferences.getString(COUNT_TIME, "");

                if (hasSaved.length() == 0){
                    return null;
                }

                // split drops trailing empty strings, so "1,2,3,4;5,6,7,8;" gives two records and
                // no empty one.
                String[] point = hasSaved.split(";");
                Long[][] timeArray = new Long[point.length][];

                for (int i = 0; i < point.length; i++) {
                    String[] times = point[i].split(",");

                    //数据错误
                    if (times.length < 4){
                        //清空缓存
                        saveLostTimestamp(-1L, -1L, 0L, 0L);
                        return null;
                    }
                    timeArray[i] = new Long[4];
                    for (int j = 0 ; j < times.length; j++){
                        timeArray[i][j] = Long.parseLong(times[j]);
                    }
                }

                return timeArray;
            }

            return null;
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    //检查是否超过12小时，
    private static boolean checkSavedTimeStamp(Long[][] saved){
        // Compares the first stored start with startTimestamp, both in server-clock seconds. For
        // example, 100000 and 143201 differ by 43201, which is over 43200 (12 hours), so the whole
        // store is dropped.
        if (null != saved && saved.length > 0){
            Long firstStart = saved[0][0];
            Long current = startTimestamp;

            if (current - firstStart > 3600 * 12){
                //缓存的时间过长，为无效数据
                saveLostTimestamp(-1L, -1L, 0L, 0L);

                return false;
            }

            return true;
        }

        return false;
    }

    //读取本地未发送的记录，有效时取出并清空本地记录
    private static boolean checkLocalLostTimes(){
        try{
            // Resetting savedTimeArray first means a failed check leaves behind no rows from an
            // earlier request. On success the rows leave storage and travel only inside the next
            // request.
            savedTimeArray = null;

            // Get array from local
            Long[][] saved = getLostTimestamp();

            if (!checkSavedTimeStamp(saved)){
                return false;
            }

            //保存当前几次的缓存对象
            savedTimeArray = saved;

            //需要将本地记录清空
            saveLostTimestamp(-1L, -1L, 0L, 0L);

            return true;

        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    //get current time from server
    private static void getCurrentTimeFromServer( final TimeResult timeResult){

        //get current time
        XDHTTPService.get("https://api-sdk.xd.com/v2/fcm/get_server_time", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                logInfo(" GET CURRENT TIME = " + content);

                // The reply must be JSON with an integer timestamp; a missing key or a non-JSON
                // body throws and is reported as a failure, which starts the retry path.
                try {
                    JSONObject jsonObject = new JSONObject(content);

                    if(null != timeResult){
                        timeResult.onGetTime((long)jsonObject.getInt("timestamp"));
                    }

                } catch (Exception e) {
                    logInfo(" get current time error = " + e.getMessage());

                    if(null != timeResult){
                        timeResult.onGetFail();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                if(null != timeResult){
                    timeResult.onGetFail();
                }
            }

            @Override
            public void onFailure(int statusCode, String reason, String content) {
                super.onFailure(statusCode, reason, content);
                if(null != timeResult){
                    timeResult.onGetFail();
                }
            }
        });
    }


    /**
     * 发送退出前的游戏时间到服务器，发送失败时保存到本地，等到下次发送时一并补发。
     */

    public static void sendGameEndTimeToServer(int seconds, boolean isBind, boolean isLogout){
        logInfo(" sendGameEndTimeToServer seconds = " + seconds + " isLogout = " + isLogout +
                " lastStartTimerTime = " + lastStartTimerTime + " tipTime= " + tipTime);

        // Seconds played since the last report. After the final popup (tipTime -1), the caller's
        // seconds serve as the current countdown value, e.g. lastStartTimerTime 60 and seconds 20
        // give 40; otherwise lastStartTimerTime 300 and tipTime 240 give 60.
        long time = tipTime == -1 ?
                (lastStartTimerTime - seconds) : (lastStartTimerTime - tipTime);

        // Reports at once on logout, or once the final popup has been shown and the caller reports
        // no seconds left; in both cases the countdown state is then zeroed.
        if (isLogout || (lastStartTimerTime > 0 && tipTime == -1 && seconds <= 0)) {

            long currentTime = (new Date()).getTime() / 1000;

            // Without a server time, the slice is placed so that it ends at the current local
            // second.
            if (startTimestamp == null || startTimestamp < 0) {
                startTimestamp = currentTime - time;
            }

            if (time > 0) {

                // Recording the end of this send lets the periodic task skip this span.
                lastSendGameTimeStamp = startTimestamp + time;
                sendGameTimeToServer(startTimestamp, (startTimestamp + time), (currentTime - time), currentTime);
            }

            tipTime = 0;
            lastStartTimerTime = tipTime;

        }else {

            // Binding restarts counting through a logout and a login, which zeroes the countdown
            // state and stops, then restarts, the timers. Otherwise, the first call after the
            // final popup takes the caller's seconds as the countdown.
            if (isBind) {
                changeLoginState(false);
                changeLoginState(true);
            } else {
                tipTime = tipTime == -1 ? seconds : tipTime;
            }
        }
    }


    /**
     * Sends one new slice together with any valid stored ones in a single request, with the new
     * slice as the last row. On a failed reply all rows go back to storage; on a reply that
     * carries remainTime, the countdown is updated.
     */
    private static void sendGameTimeToServer(final Long startTime, final Long endTime, Long localStart, Long localEnd){

        logInfo(" start sendGameTimeToServer startTime = " + startTime + " endTime = " + endTime);

        int timesLength = 0;

        final Long[][] sendTimes;

        try{
            /* initialize array */
            if (checkLocalLostTimes()){

                Log.d(TAG, " localLostTime array = " + Arrays.deepToString(savedTimeArray));

                sendTimes = new Long[savedTimeArray.length + 1][];
                timesLength = savedTimeArray.length + 1;

                // Copy old array contains content into new array
                System.arraycopy(savedTimeArray,0, sendTimes, 0, savedTimeArray.length);

            }else {
                timesLength = 1;
                sendTimes = new Long[1][];
            }

            // The row layout matches the stored record: server start, server end, local start,
            // local end.
            sendTimes[timesLength - 1] = new Long[]{startTime, endTime, localStart, localEnd};

        }catch (Exception e){
            return;
        }

        JSONArray server_online = new JSONArray();
        JSONArray local_online = new JSONArray();

        // Splits each row into a server-clock pair and a device-clock pair, so index k of both
        // arrays describes the same slice. For example, {1000,1120,5000,5120} adds [1000,1120] and
        // [5000,5120].
        for (Long[] time : sendTimes) {
            JSONArray server = new JSONArray();
            JSONArray local = new JSONArray();

            server.put(time[0]);
            server.put(time[1]);

            local.put(time[2]);
            local.put(time[3]);

            server_online.put(server);
            local_online.put(local);
        }

        JSONObject times = new JSONObject();
        try {
            times.put("server_online_time", server_online);
            times.put("local_online_time", local_online);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        XDUser user = XDUser.getUser();
        // Without a user there is no token to send, so the request is skipped.
        if(user == null) return;
        boolean isGuest = user.isGuester();

        JSONStringer js = new JSONStringer();
        try {
            js.object();
            js.key("is_tmp").value(isGuest);
            js.key("access_token").value(user.getToken());
            js.key("play_logs").value(times);
            js.key("did").value(Device.instance().getId());
            js.endObject();

            logInfo(" send game time request to server times = " + times);
            // StringEntity can throw UnsupportedEncodingException, which is caught at the end.
            StringEntity entity = new StringEntity(js.toString());

            XDHTTPService.post("https://api-sdk.xd.com/v2/fcm/set_play_log", entity, "application/json;charset=utf-8", new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    logInfo("SEND GAME TIME SUCCESS response = " + response);

                    // Only a reply that carries remainTime drives the countdown; restrictType,
                    // description and title must also be present, or the JSONException skips the
                    // rest.
                    if (response.has("remainTime")){
                        try {
                            int restrictType = response.getInt("restrictType");
                            String description = response.getString("description");
                            int remainTime = response.getInt("remainTime");
                            String title = response.getString("title");
                            limit_strict = restrictType;

                            //回调用户离线倒计时时间call
                            //通知view来更新时间
                            try{
                                // The remaining seconds are broadcast on the same action the tip
                                // task uses each second, so listeners show the server's figure at
                                // once.
                                Intent intent = new Intent("xd.count.tip");
                                intent.putExtra("seconds", (long)remainTime);
                                LocalBroadcastManager.getInstance(getContext()).
                                        sendBroadcast(intent);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // A positive restrictType arms the countdown; setTimerForTip then
                            // decides from remainTime whether to count, pop up or do nothing.
                            if (restrictType > 0){
                                tipTitle = title;
                                tipContent = description;

                                setTimerForTip(remainTime);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    // Storage was emptied when the rows were taken out, so writing all rows back
                    // restores the old ones with the new slice after them, rather than storing
                    // them twice.
                    super.onFailure(e, errorResponse);

                    logInfo(" SEND GAME TIME FAIL error = " + errorResponse.toString());
                    //本地记录
                    saveLostTimestampArray(sendTimes);
                }

                @Override
                public void onFailure(int stateCode) {
                    super.onFailure(stateCode);
                    logInfo(" SEND GAME TIME FAIL error = " + stateCode);
                    //本地记录
                    saveLostTimestampArray(sendTimes);
                }

                @Override
                public void onFailure(Throwable e, JSONArray errorResponse) {
                    super.onFailure(e, errorResponse);
                    logInfo(" SEND GAME TIME FAIL error = " + errorResponse);
                    //本地记录
                    saveLostTimestampArray(sendTimes);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    logInfo(" SEND GAME TIME FAIL error = " + content);
                    //本地记录
                    saveLostTimestampArray(sendTimes);
                }

                @Override
                public void onFailure(int statusCode, String reason, String content) {
                    super.onFailure(statusCode, reason, content);
                    logInfo(" SEND GAME TIME FAIL error = " + content);
                    //本地记录
                    saveLostTimestampArray(sendTimes);
                }
            });

        } catch (JSONException e) {
            logInfo(" send time to server json error = " + e.getMessage());

        } catch (UnsupportedEncodingException e) {
            logInfo(" send time to server encode error = " + e.getMessage());
        }
    }


    /**
     * Counts tipTime down once a second while both it and limit_strict are positive, broadcasting
     * each value and stopping itself at a popup. When tipTime is not positive, it pops up at once
     * with 0 seconds.
     */
    private static void startTipTimer(){

        try{
            if (tipTime > 0 && limit_strict > 0) {
                if (null == tipTimer){
                    tipTimer = new Timer();
                }

                if (null == tipTimerTask){
                    tipTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            //每秒执行
                            tipTime -= 1;

                            // Type 1 covers values of 898 and up, so the check below fires at 900
                            // with a 15-minute popup. Below 898, type 0 fires once the value
                            // reaches 60 or less, with the seconds left. For example, a countdown
                            // from 1000 stops at 900, and one from 180 stops at 60.
                            int type = ((tipTime < 15 * 60) &&
                                    (15 * 60 - tipTime > 2)) ? 0 : 1;

                            try{
                                //回调用户离线倒计时时间call
                                Intent intent = new Intent("xd.count.tip");
                                intent.putExtra("seconds", tipTime);
                                LocalBroadcastManager.getInstance(getContext()).
                                        sendBroadcast(intent);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            if (type == 1 && tipTime <= 15 * 60 || tipTime <= 60) {
                                //回调给用户弹框UI
                                int seconds = type == 1 ? 15 * 60 : (int)tipTime;

                                //回调用户前，先发送的服务器一次时间
                                long currentTime = (new Date()).getTime() / 1000;
                                // Seconds since the last report, e.g. lastStartTimerTime 150 and
                                // tipTime 60 give 90, which are sent just before the popup. Only a
                                // gap under 120 seconds is sent here.
                                long diff = lastStartTimerTime - tipTime;

                                if (diff < 120){
                                    if (startTimestamp == null || startTimestamp < 0) {
                                        // Without a server time, counts back from the local clock.
                                        startTimestamp = currentTime - diff;
                                    }
                                    logInfo(" send time to server from tipTimerTask");
                                    sendGameTimeToServer(startTimestamp, startTimestamp + diff,currentTime - diff, currentTime);
                                    // Marks the span as sent for the periodic task and moves the
                                    // reference to the current countdown value.
                                    lastSendGameTimeStamp = startTimestamp + diff;
                                    lastStartTimerTime = tipTime;
                                }

                                XDPlatform.showCountTimePop(tipContent, tipTitle, seconds, limit_strict);

                                // Only the final popup sets -1; after the 15-minute popup, tipTime
                                // stays at 900 until the server sends a new remaining time.
                                if (type == 0) {
                                    tipTime = -1;
                                }

                                // The task cancels its own Timer, which java.util.Timer allows,
                                // and clears both fields so that setTimerForTip can start a new
                                // one.
                                tipTimer.purge();
                                tipTimer.cancel();
                                tipTimer = null;
                                tipTimerTask = null;
                                hasStartTipTimer = false;
                            }
                        }
                    };
                }

                //延迟1秒后每秒执行一次
                tipTimer.schedule(tipTimerTask, 1000, 1 * 1000);
                hasStartTipTimer = true;

            }else if (limit_strict > 0){
                // A restriction with a countdown of zero or less skips counting: any running
                // countdown stops, tipTime is marked -1 and the popup shows 0 seconds.
                stopTipTimer();
                tipTime = -1;
                //不需要每秒掉启动计时器，直接回调
                XDPlatform.showCountTimePop(tipContent, tipTitle, 0, limit_strict);
            }
        }catch (Exception e){
           e.printStackTrace();
           logInfo("startTipTimer get error = " + e);
        }
    }

    /**
     * Cancels the tip task and its Timer and clears both fields, leaving tipTime unchanged; it
     * does nothing when neither exists.
     */
    private static void stopTipTimer(){
        try {
            if (null != tipTimerTask) {
                tipTimerTask.cancel();
                tipTimerTask = null;
            }

            if (null != tipTimer) {
                tipTimer.purge();
                tipTimer.cancel();
                tipTimer = null;
            }

            hasStartTipTimer = false;
        }catch (Exception e){
            e.printStackTrace();
            logInfo(" stop tipTimer get error = " + e);
        }
    }

    /**
     * Turns the server's remaining seconds into countdown state. lastStartTimerTime is set to the
     * same value so that the next report measures play from this reply.
     */
    private static void setTimerForTip(int seconds){
        logInfo(" setTimerForTip seconds = " + seconds + " tipTime = " + tipTime + " hasStart = " + hasStartTipTimer);

        try{
            // seconds is the time left, from the server. This restarts the countdown for
            // 60 < s <= 180 or s == 0 while no popup has expired, and always for 900 < s <= 1020.
            // Values from 1 to 60 with no countdown running pop up at once. Any other value, e.g.
            // 500, changes nothing here.
            if ((tipTime >= 0 && (seconds > 60 && seconds <= 3 * 60 || seconds == 0)) || (seconds <= 15 * 60 + 2 * 60 && seconds > 15 * 60)) {
                tipTime = seconds;
                lastStartTimerTime = seconds;

                if (!hasStartTipTimer) {
                    startTipTimer();
                }

            }else if (!hasStartTipTimer && seconds > 0 && seconds <= 60) {
                // tipTime -1 marks the final popup as shown. Later replies of 61 to 180 or of 0
                // then no longer restart the countdown, and sendGameEndTimeToServer uses its
                // seconds argument instead.
                tipTime = -1;
                lastStartTimerTime = seconds;

                //不需要每秒掉启动计时器，直接回调
                XDPlatform.showCountTimePop(tipContent, tipTitle, seconds, limit_strict);
            }
        }catch (Exception e){
            e.printStackTrace();
            logInfo(" set tipTimer error = " + e);
        }
    }

    /**
     * IS_DEBUG is a constant true, so every message reaches the debug log.
     */
    private static void logInfo(String info){
        if(IS_DEBUG){
            Log.d(TAG, info);
        }
    }

    /**
     * Keys the preferences file to the hash of the user's token, so each account keeps its own
     * unsent records, named as 32 hex characters followed by _game_time_count. Without a user, the
     * bare key name is used.
     */
    private static String getSPName(){
        XDUser user = XDUser.getUser();
        if(user == null) return COUNT_TIME_KEY;
        return getMd5(user.getToken()) + "_" + COUNT_TIME_KEY;
    }

    static void setNeedUpload(int need){
        logInfo(" setNeedUpload = " + need);
        needUpload = need;
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, 32 characters long; it returns an empty
     * string for null or empty input and on any failure.
     */
    private static String getMd5(String inStr) {
        if (inStr == null || inStr.length() == 0){
            return "";
        }

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        try {
            byte[] byteArray = inStr.getBytes("UTF-8");
            byte[] md5Bytes = md5.digest(byteArray);
            StringBuilder hexValue = new StringBuilder();
            for (byte md5Byte : md5Bytes) {
                int val = md5Byte & 0xff;
                // Bytes below 16 get a leading 0, e.g. 0x0a gives 0a rather than a, which keeps
                // two digits per byte.
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }

            return hexValue.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
