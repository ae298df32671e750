/*
 * Reproduces in Robolectric what Android does with started services, bound services and local
 * broadcasts. A test calls reset first, registers receivers with listen, starts work with run or
 * runStartedServices, and calls idle to deliver work posted to the main thread. IntentServices are
 * created for each request, run synchronously and destroyed. Other services are kept in running,
 * so repeated starts reach the same instance. All of this state is static and shared by every test
 * in the JVM, which is why reset must open each test.
 */
package com.mivorio.dev455392.app968899;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** Test helper: what Android does with started services and local broadcasts. */
final class Host {
    /** Long-lived services, one instance a class as on a device. */
    static final Map<Class<?>, Service> running = new HashMap<>();

    private Host() {
    }

    /** A new process: no running service, no registered cache map, and a LocalBroadcastManager of this test's application. */
    static void reset() throws Exception {
        running.clear();
        // Reflection clears AudioCacheService's static cacheMaps and LocalBroadcastManager's
        // cached instance. The next getInstance then binds to this test's application instead of
        // one left over from a previous test.
        java.lang.reflect.Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the app's AudioCacheService, the one instance that screens bind to, ending a previous one. */
    static AudioCacheService newCacheService() {
        // Only one cache service exists at a time; the old one is destroyed before the new one
        // takes its place.
        Service previous = running.remove(AudioCacheService.class);
        if (previous != null) previous.onDestroy();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class, service);
        // Makes bindService calls for AudioCacheService return this instance's binder, so screens
        // that bind during a test reach it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Runs each AsyncTask's work at once, on the thread that executes it. */
    static void runAsyncTasksInline() {
        // The executor runs each task synchronously on the calling thread, so the task's work is
        // finished when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each started service, IntentServices to the end of their request, until none is left. */
    static List<Intent> runStartedServices() throws Exception {
        List<Intent> ran = new ArrayList<>();
        // Running the looper first lets start requests posted to the main thread be recorded
        // before the queue is read.
        idle();
        Intent intent;
        // The loop keeps going while run services start more services, and idles after each one,
        // so chains of starts run to the end.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ran.add(intent);
            run(intent);
            idle();
        }
        return ran;
    }

    @SuppressWarnings("unchecked")
    static void run(Intent intent) throws Exception {
        // The intent must name its component explicitly; the service class is loaded from that
        // name.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // IntentServices skip onStartCommand, so no worker thread starts; the request is handled
        // on this thread and the service then ends.
        if (IntentService.class.isAssignableFrom(type)) {
            Service service = Robolectric.buildService(type, intent).create().get();
            handle(service, intent);
            service.onDestroy();
        } else {
            Service service = running.get(type);
            // The service is created on its first start and reused after that; every start passes
            // start id 1.
            if (service == null) running.put(type, service = Robolectric.buildService(type, intent).create().get());
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Calls an IntentService's onHandleIntent as its worker thread would. */
    static void handle(Service service, Intent intent) throws Exception {
        // onHandleIntent is declared protected on IntentService; invoking it through that
        // declaration dispatches to the subclass override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Records the local broadcasts whose actions start with a prefix. */
    static List<Intent> listen(final String actionPrefix, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Adding the default category lets broadcasts that carry it still match, since every
        // category on an intent must be in the filter.
        for (String action : actions) filter.addAction(actionPrefix + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot: "...broadcast.PROGRESS" gives "PROGRESS". Intents
            // without an action, such as started services, give the simple class name of their
            // component.
            String action = intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName();
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return actions;
    }
}
