package sk.bradetix.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Android's activity manager running the app's started services: a service the app
 * starts (startService, startForegroundService) is created once and gets onStartCommand for each
 * start; stopService or stopSelf destroys it. Robolectric only records such calls.
 */
public final class Services {
    static Services current;
    final Application application;
    final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    int startId;

    Services(Application application) { this.application = application; }

    /** The service manager of this application (a new one for each test's application). */
    public static Services of(Application application) {
        if (current == null || current.application != application) current = new Services(application);
        return current;
    }

    /** Runs the starts and stops the app asked for since the last call. */
    @SuppressWarnings("unchecked")
    public void run() {
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name == null) continue;
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name, true,
                            application.getClassLoader()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("No service " + name, e);
                }
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(application).getNextStoppedService()) != null; ) {
            if (intent.getComponent() != null) stop(intent.getComponent().getClassName());
        }
        for (String name : running.keySet().toArray(new String[0])) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) stop(name);
        }
    }

    /** The running instance of a service class, or null. */
    public <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    void stop(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) controller.destroy();
    }
}
