/*
 * Launches MainActivity through a Robolectric activity controller and wires its FlutterView as the
 * messenger, so calls go out through send and every event the app sends back lands in events.
 * Nothing moves unless the test calls pass or waitFor: each 100 ms slice runs step, which creates,
 * restarts and destroys the services the app asked for, fires alarms that are due and idles the
 * main looper, while a real sleep gives the app's own threads the same time. waitFor keeps a
 * cursor into events, so waits must name events in the order they arrive. launch first resets
 * static fields of several app classes.
 */
package radio.cue.radiorecord;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import app.recorder.AudioPlayerPlugin;
import app.recorder.DownloadScheduler;
import app.recorder.PlayerRegistry;
import app.recorder.RecorderRegistry;

import bz.rxla.audioplayer.services.DownloadService2;

import com.android.billingclient.api.c_2;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Dart side and the part of Android that Robolectric leaves to its caller: it launches
 * MainActivity as Android does, sends channel calls, hears every event, and while time passes it
 * runs the main looper, the services that the app starts (destroying stopped ones) and due alarms.
 */
public class AppRunner {
    /**
     * Tests reach the running activity through get() and can drive its lifecycle further.
     */
    public final ActivityController<MainActivity> activity;
    /**
     * The activity's FlutterView; the constructor installs the listener that fills events.
     */
    public final BinaryMessenger messenger;
    /** Every event heard, as {channel, method, arguments}. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * Keyed by service class, so a second start of a running class reuses its controller and only
     * calls onStartCommand again; tests may also remove an entry and destroy it themselves.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final boolean print;
    /**
     * Shared by every service and incremented before use, so the first start id handed out is 1
     * and each later one is larger.
     */
    private int startId;
    /**
     * Index just past the event the last waitFor returned; later waits never look before it, even
     * for a different method.
     */
    private int cursor;

    private AppRunner(Intent intent, boolean print) {
        this.print = print;
        // Set before the activity is created, so external storage already reads as mounted during
        // creation.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class, intent);
        activity.create();
        messenger = activity.get().getFlutterView();
        // Registered after create and before start, so events sent from start onward are recorded.
        messenger.setDartListener((channel, method, arguments) -> {
            // events is a CopyOnWriteArrayList, so a test can iterate it while new events are
            // being added.
            events.add(new Object[]{channel, method, arguments});
            if (this.print)
                System.out.println("event " + channel + " " + method + " " + arguments);
        });
        // Finishes the lifecycle in Android's launch order; postCreate gets null because there is
        // no saved state.
        activity.start().postCreate(null).resume().visible();
    }

    /**
     * Launches the app with the intent (the launcher's when null). Robolectric keeps one class loader
     * for a whole run, so the app's static state of an earlier launch is dropped first, as a new
     * process would.
     */
    public static AppRunner launch(Intent intent, boolean print) {
        // Runs before the activity is built, so nothing the new launch creates is cleared.
        freshProcess();
        // A null intent becomes the launcher's MAIN/LAUNCHER intent.
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return new AppRunner(intent, print);
    }

    /**
     * For each listed class, every static collection or map is emptied in place, which also works
     * on final fields. A non-final static typed as the class itself or as Context is set to null;
     * the one exception is a self-typed field of AudioPlayerPlugin, which gets a fresh instance.
     * Statics of any other type keep their values.
     */
    private static void freshProcess() {
        try {
            for (Class<?> type : new Class<?>[]{AudioPlayerPlugin.class, DownloadScheduler.class, PlayerRegistry.class,
                    RecorderRegistry.class, DownloadService2.class, c_2.class}) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()))
                        continue;
                    // Needed because the fields may be private; get(null) then works because only
                    // static fields reach here.
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Collection)
                        ((Collection<?>) value).clear();
                    else if (value instanceof Map)
                        ((Map<?, ?>) value).clear();
                    else if (!Modifier.isFinal(field.getModifiers()) && (field.getType() == type || field.getType() == Context.class))
                        field.set(null, type == AudioPlayerPlugin.class && field.getType() == type ? newInstance(type) : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A class without an accessible no-argument constructor, or any other reflection
            // failure, makes launch throw this unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * setAccessible lets a private no-argument constructor be used; a missing one raises
     * NoSuchMethodException.
     */
    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    public static Application app() {
        // The Application of the current Robolectric environment, which is shared by every launch
        // in a test.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sends a call; the reply is the result, "error: ...", "notImplemented", or null until one comes,
     * then true once one has come.
     */
    public Object[] call(String channel, String method, Object arguments) {
        // An array so the anonymous Result can write into it; slot 1 stays null until any answer
        // arrives, which tells a pending call apart from one answered with null.
        Object[] reply = new Object[2];
        messenger.send(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                answer(reply, result);
            }

            public void error(String code, String message, Object details) {
                // Errors become one string, so a caller compares text; the details object is
                // dropped.
                answer(reply, "error: " + code + " " + message);
            }

            public void notImplemented() {
                answer(reply, "notImplemented");
            }
        });
        // Returned at once; it is already filled if the app answered during send, otherwise it
        // fills during a later pass.
        return reply;
    }

    private void answer(Object[] reply, Object result) {
        reply[0] = result;
        // Set after the result, so a reader that sees true also finds slot 0 written.
        reply[1] = true;
        if (print)
            System.out.println("result " + result);
    }

    public Object audio(String method, Object arguments) {
        // Only slot 0 is returned, so an answer that has not come yet and a null result both read
        // as null.
        return call("bz.rxla.flutter/audio", method, arguments)[0];
    }

    /** Lets ms pass for the main looper and for the app's threads, in small steps. */
    public void pass(long ms) {
        // Works in slices of at most 100 ms. Example: ms = 250 sleeps and idles 100, 100 and then
        // 50 ms, with a step before each slice and one more after the loop; ms = 0 runs a single
        // step.
        for (long left = ms; left > 0; left -= 100) {
            // Runs before the sleep, so services and alarms requested earlier start before the
            // app's threads move on.
            step();
            try {
                // A real sleep, because the app's own threads run on the wall clock and not on the
                // looper's clock.
                Thread.sleep(Math.min(100, left));
            } catch (InterruptedException e) {
                // An interrupt ends the pass early; the remaining time and the final step are
                // skipped.
                return;
            }
            // Moves the looper clock by the same amount as the sleep, so delayed posts fall due
            // alongside real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
        }
        // Handles whatever the last slice queued.
        step();
    }

    /**
     * Lets time pass until the event comes after the one that the last wait found, for maxMs at
     * most; gives its arguments ("" for none), or null.
     */
    public Object waitFor(String method, long maxMs) {
        // Searches before passing any time, so an event already heard returns at once. Example:
        // maxMs = 1000 checks up to 11 times with ten pass(100) calls in between; maxMs = 0 checks
        // only once.
        for (long waited = 0; ; waited += 100) {
            // min keeps the start inside the list should it be shorter than the cursor.
            for (int i = Math.min(cursor, events.size()); i < events.size(); i++) {
                if (events.get(i)[1].equals(method)) {
                    // Every event before the match, of whatever method, now sits behind the
                    // cursor, so a later waitFor cannot find those.
                    cursor = i + 1;
                    // An event without arguments gives "", so null only ever means the wait timed
                    // out.
                    return events.get(i)[2] == null ? "" : events.get(i)[2];
                }
            }
            // Checked after the search, so an event that arrived during the last pass is still
            // found.
            if (waited >= maxMs)
                return null;
            pass(100);
        }
    }

    private void step() {
        // Services go first: Android queued their start when it was asked for, before what the
        // app's threads have posted since.
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        // Queued stop requests are drained before queued starts; destroy ignores a class that has
        // no controller.
        while ((intent = shadowApp.getNextStoppedService()) != null)
            destroy(serviceClass(intent));
        while ((intent = shadowApp.getNextStartedService()) != null)
            start(intent);
        // Services that called stopSelf are destroyed; removing through the iterator avoids a
        // ConcurrentModificationException on the map.
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next().getValue();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                it.remove();
                controller.destroy();
            }
        }
        // Lets work posted by the services run before alarms are checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Iterates over a copy, because firing an alarm can change the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            // ELAPSED_REALTIME alarms are compared with SystemClock.elapsedRealtime and every
            // other type with the wall clock. Example: an RTC alarm set for 5 s ahead fires on the
            // first step after 5 real seconds have passed.
            boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
            if (alarm.triggerAtTime <= now) {
                if (print)
                    System.out.println("alarm " + alarm.operation);
                alarms.fireAlarm(alarm);
            }
        }
        // Runs what the fired alarms posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<?> serviceClass(Intent intent) {
        try {
            // Requires an explicit intent; an intent without a component makes getComponent return
            // null.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // Unchecked cast; the named class must be a Service for buildService to accept it.
        Class<? extends Service> type = (Class<? extends Service>) serviceClass(intent);
        ServiceController<? extends Service> controller = services.get(type);
        // create runs only for the first start of a class, as on Android; later starts go straight
        // to onStartCommand.
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        // Called with flags 0, and the start id taken from the shared counter.
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    private void destroy(Class<?> type) {
        // Removing first means a second stop of the same class finds nothing and does nothing.
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null)
            controller.destroy();
    }

    /** JSON text as the values that the Dart side's codec gives: maps, lists, strings, numbers. */
    public static Object json(String text) throws JSONException {
        // Null, empty or blank text gives null. Example: {"a":[1,null]} becomes a map from "a" to
        // the list [1, null].
        return text == null || text.trim().isEmpty() ? null : plain(new JSONTokener(text).nextValue());
    }

    /**
     * Recurses through objects and arrays, so nested JSON becomes nested HashMaps and ArrayLists.
     */
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++)
                list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        // JSONObject.NULL becomes null; strings, booleans and numbers stay as JSONTokener produced
        // them.
        return value == JSONObject.NULL ? null : value;
    }
}
