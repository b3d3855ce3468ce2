/*
 * Runs as a foreground service that records one stream for each start intent. Above API 24,
 * onCreate shows a group notification and goes foreground; initialize then takes a partial wake
 * lock, registers the idle and power-save receivers, probes FFmpeg and posts startupTask to run
 * one second later. Each start intent either stops a recorder by id, or goes through
 * checkPurchaseAndRecord to startRecording, which adds the new recorder to PlayerRegistry, the
 * static id list and the notification map. Stopping the last notified recorder calls
 * shutdownService, which finishes the remaining recorders, leaves the foreground state, stops the
 * service and cancels the keep-alive alarm.
 */
package bz.rxla.audioplayer.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import app.recorder.Preferences;
import app.recorder.FallbackRecorder;
import app.recorder.FfmpegRecorder;
import app.recorder.PlayerRegistry;
import app.recorder.RecordingUtil;
import app.recorder.StringRes;
import app.recorder.UnlockerProducts;
import app.listener.BufferListener;
import app.listener.RecorderListener;
import app.notification.RecorderNotification;
import app.recorder2.StreamRecorder;

import com.android.billingclient.api.m_2;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DownloadService2 extends Service implements BufferListener,m_2 {

    /**
     * Holds the last start intent that was not a stop; startRecording reads url, path,
     * stationName, duration and imageUrl from it, so each new start replaces the extras for the
     * next recording.
     */
    private Intent intent;
    private boolean started;
    private boolean canRecordDirectly;
    final Handler mainHandler;
    StringBuilder logBuilder;
    /**
     * These static collections are shared by every instance of the service and are keyed by
     * recorder id; recorderIds stores the ids as strings, so removing String.valueOf(id) matches
     * by value.
     */
    static TreeMap<Integer, RecorderNotification> recorderNotifications = new TreeMap<>();
    static TreeMap<Integer, RecorderListener> recorderListeners = new TreeMap<>();
    static ArrayList<String> recorderIds=new ArrayList<>();
    /**
     * Group notification passed to startForeground; it is created only above API 24 and cancelled
     * in onDestroy.
     */
    private RecorderNotification notifier;
    private PowerManager.WakeLock wakeLock;
    private final String tag;
    private boolean receiversRegistered;
    private BroadcastReceiver idleReceiver;
    private BroadcastReceiver powerSaveReceiver;
    PowerManager powerManager;
    /**
     * When true, checkPurchaseAndRecord starts recording without touching the billing client.
     */
    boolean deviceIdle;
    TreeMap<String,String> parameters;
    Preferences settings;
    com.android.billingclient.api.c_2 billingClient;
    boolean billingReady;
    RecorderNotification statusNotifier;
    Handler handler;
    private  final Runnable startupTask;
    /**
     * Makes shutdownService do its teardown once, even when stopRecording reaches it again.
     */
    boolean stopping;
    public DownloadService2() {

        tag= DownloadService2.class.getSimpleName();
        stopping=false;
        parameters=new TreeMap<>();
        logBuilder =new StringBuilder();
        idleReceiver=new DeviceIdleReceiver(this);
        powerSaveReceiver=new PowerSaveReceiver(this);
        mainHandler=new Handler();
        // Built here and posted by initialize one second after setup.
        startupTask=new ServiceStopCheck(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(notifier==null&&Build.VERSION.SDK_INT>Build.VERSION_CODES.N) {
            notifier =new RecorderNotification(getApplicationContext(),7);
            // The {{app_name}} placeholder in the string resource is replaced with the fixed app
            // name before the notification is shown.
            notifier.show(getResources().getString(StringRes.notification_group_recording).replace("{{app_name}}","Streadio"),true,"");
            // notifier.getRecorderId() serves as the foreground notification id.
            startForeground(notifier.getRecorderId(),notifier.getNotification());
        }
        initialize();


    }

    @Override
    public void onDestroy() {
        if(notifier!=null){
            notifier.cancel();
            notifier =null;
        }
        if(wakeLock!=null){
            wakeLock.release();
            RecordingUtil.noOp(tag,"Wakelock released");
        }

        unregisterIdleReceivers();
        super.onDestroy();
    }

    @SuppressLint("WakelockTimeout")
    private void initialize(){
        try{
            powerManager= (PowerManager) getSystemService(POWER_SERVICE);
            if(wakeLock==null){
                // A partial wake lock keeps the CPU running while the screen is off; it has no
                // timeout (hence the suppressed lint warning) and is held until onDestroy.
                wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyApp::MyWakelockTag");
                wakeLock.acquire();
                RecordingUtil.noOp(tag,"Wakelock acquired");
            }

            settings=new Preferences(this);
            registerIdleReceivers();
            // If the probe throws, canRecordDirectly stays false and every recording uses
            // FallbackRecorder.
            try{
                canRecordDirectly= RecordingUtil.isFfmpegReady(this);
            }catch (Exception e){
                //Prevent crash
            }

            if(statusNotifier ==null){
                statusNotifier =new RecorderNotification(getApplicationContext(), 8);
            }
            statusNotifier.cancel();
        }catch (Exception e){
            e.printStackTrace();
            RecordingUtil.reportCrash(e);
        }finally {
            // Posted in finally, so startupTask still runs one second later even when setup
            // throws.
            mainHandler.postDelayed(startupTask,1000);
        }


    }

    private void checkPurchaseAndRecord(){
        // Records at once if the device is idle, premium is unlocked, or neither
        // saveToCustomLocation nor saveAsMP3 is set; for example, saveAsMP3 true with no premium
        // and no idle mode takes the billing path.
        if(deviceIdle || UnlockerProducts.premiumUnlocked || (!settings.getBoolean("saveToCustomLocation")&&!settings.getBoolean("saveAsMP3"))){
            startRecording();
        }
        else {
            // The client is built only the first time it is needed and reused on later start
            // commands; a new DownloadBillingListener is passed to it each time.
            if(billingClient==null){
                com.android.billingclient.api.c_2.a_2 billingClientBuilder= com.android.billingclient.api.c_2.a(this);
                billingClientBuilder.a(this);
                billingClientBuilder.b();
                billingClient=billingClientBuilder.a();
            }
            billingClient.a(new DownloadBillingListener(this));

        }
    }

    final void startRecording(){
        StreamRecorder streamRecorder;

        // FfmpegRecorder is used only when FFmpeg is ready and the URL contains no "rtmp:".
        // The duration extra must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        if(canRecordDirectly  && !intent.getStringExtra("url").matches(".*(rtmp:).*")){
            streamRecorder=new FfmpegRecorder(this,intent.getStringExtra("url"),intent.getStringExtra("path"),intent.getStringExtra("stationName"),Integer.valueOf(intent.getStringExtra("duration")),intent.getStringExtra("imageUrl"));
        }
        else {

            streamRecorder=new FallbackRecorder(this,intent.getStringExtra("url"),intent.getStringExtra("path"),intent.getStringExtra("stationName"),Integer.valueOf(intent.getStringExtra("duration")),intent.getStringExtra("imageUrl"));
        }


        // The recorder is registered under its own id and that id is added as a string, so
        // shutdownService can parse it back to find the recorder.
        PlayerRegistry.registerRecorder(streamRecorder,streamRecorder.getId());
        recorderIds.add(String.valueOf(streamRecorder.getId()));
        // Each recorder id gets a new RecorderNotification showing the station name and output
        // path; stopRecording cancels it and shuts the service down once the map is empty.
        recorderNotifications.put(streamRecorder.getId(),new RecorderNotification(getApplicationContext(), streamRecorder.getId()));
        if(recorderNotifications.get(streamRecorder.getId())!=null){
            recorderNotifications.get(streamRecorder.getId()).show(intent.getStringExtra("stationName"),false,streamRecorder.getOutputPath());
        }
        // The listener is attached before startTimer runs.
        streamRecorder.addListener(new DownloadListener(this));
        streamRecorder.startTimer();
    }

    /**
     * Sets an alarm 60 s ahead that broadcasts to DummyService with request code 10000: an alarm
     * clock on wall time for API 21+, an exact elapsed-realtime wakeup for API 19 and 20, and an
     * inexact one below that.
     */
    final void scheduleKeepAlive() {
        Intent scheduledIntent = new Intent(this, DummyService.class);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 10000, so a later call
        // replaces the pending alarm instead of adding a second one.
        PendingIntent scheduledAlarm = PendingIntent.getBroadcast(this, 10000, scheduledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System
                        .currentTimeMillis() + 60000, scheduledAlarm), scheduledAlarm);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000, scheduledAlarm);

            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000, scheduledAlarm);
            }
        }
    }

    final void shutdownService() {

        if(stopping){
            return;
        }
        stopping=true;
        // Each registered recorder is finished, its listener removed and its registry entry
        // dropped; recorderIds is cleared after the loop rather than during it, so the index stays
        // valid.
        if(DownloadService2.recorderIds!=null&&DownloadService2.recorderIds.size()>0){

            for (int i=0 ; i<DownloadService2.recorderIds.size();i++)
            {

                int recorderId=Integer.valueOf(DownloadService2.recorderIds.get(i));
                StreamRecorder streamRecorder=PlayerRegistry.getRecorder(recorderId);
                streamRecorder.onRecordingFinished(false);
                streamRecorder.removeListener(DownloadService2.recorderListeners.get(recorderId));
                PlayerRegistry.unregisterRecorder(recorderId);
                recorderListeners.remove(recorderId);
            }
            recorderIds.clear();
        }
        // Removes the foreground notification before stopSelf.
        stopForeground(true);

        stopSelf();
        cancelScheduledAlarm();
    }

    private void cancelScheduledAlarm() {
        Intent scheduledIntent = new Intent(this, DummyService.class);
        // Uses the same intent and request code 10000 as scheduleKeepAlive, so the PendingIntent
        // matches the one the alarm holds and cancel removes it.
        PendingIntent scheduledAlarm = PendingIntent.getBroadcast(this, 10000, scheduledIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(scheduledAlarm);
    }

    @Override
    public void onRecorderRemoved(int recorderId) {
        stopRecording(recorderId);
    }

    @Override
    public int onStartCommand(Intent mIntent, int flags, int startId) {

        if(mIntent!=null && mIntent.getAction()!=null && mIntent.getAction().equals("Stop")){
            // Without a recorderId extra, the id falls back to the intent's hashCode.
            int recorderId =mIntent.getIntExtra("recorderId", mIntent.hashCode());
            stopRecording(recorderId);
            started=false;
        }
        else {
            // A null intent starts no recording; every branch returns START_NOT_STICKY.
            if(mIntent==null)
            {
                return START_NOT_STICKY;
            }
            intent=mIntent;
            checkPurchaseAndRecord();
            started=true;
        }


        return START_NOT_STICKY;
    }

    /**
     * The id leaves recorderIds even when the registry has no recorder for it; shutdown happens
     * only when this id had a notification and it was the last one. With notifications for 3 and
     * 5, stopping 3 leaves one; stopping 5 empties the map and shuts the service down.
     */
    private void stopRecording(int recorderId){
        if(PlayerRegistry.getRecorder(recorderId)!=null){
            PlayerRegistry.getRecorder(recorderId).removeListener(recorderListeners.get(recorderId));
            PlayerRegistry.getRecorder(recorderId).onRecordingFinished(false);
        }
        recorderIds.remove(String.valueOf(recorderId));
        if(recorderNotifications.get(recorderId)!=null){
            RecorderNotification notification=recorderNotifications.remove(recorderId);
            notification.cancel();
            if(recorderNotifications.size()<=0){
                shutdownService();
            }

        }

    }

    /**
     * Registers both receivers only on API 23+; receiversRegistered turns true only after both
     * registrations succeed, so after a failure unregisterIdleReceivers does nothing.
     */
    private void registerIdleReceivers(){
        if(receiversRegistered){
            return;
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            try{
                IntentFilter filter=new IntentFilter();
                filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                registerReceiver(idleReceiver,filter);

                filter=new IntentFilter();
                filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
                registerReceiver(powerSaveReceiver,filter);
                receiversRegistered=true;
            }catch (Exception ignored){
            }

        }
    }

    private void unregisterIdleReceivers(){
        if(!receiversRegistered){
            return;
        }
        try{
            unregisterReceiver(idleReceiver);
            unregisterReceiver(powerSaveReceiver);
            receiversRegistered=false;
        }
        catch (Exception ignored){}
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.g_2 billingResult, List<com.android.billingclient.api.j_2> list) {

    }
}
