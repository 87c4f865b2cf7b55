// Stand-in for Firebase's com.google.firebase.FirebaseApp: the default app, holding the state of the Firebase stand-ins.
package com.google.firebase;

import android.app.ActivityThread;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * One default app per running Application, i.e. per process: a new Application (each Robolectric test makes one)
 * starts with fresh Firebase state, the stand-ins' server side (documents, remote values, topics) included.
 */
public final class FirebaseApp {

    private static FirebaseApp current;

    private final Application application;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseApp getInstance() {
        Application application = ActivityThread.currentApplication();
        if (current == null || current.application != application) {
            current = new FirebaseApp(application);
        }
        return current;
    }

    /** The app's single instance of a Firebase service, made by create on first use. */
    public synchronized <T> T get(Class<T> type, Supplier<T> create) {
        Object component = components.get(type);
        if (component == null) {
            component = create.get();
            components.put(type, component);
        }
        return type.cast(component);
    }
}
