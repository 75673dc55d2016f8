// Stand-in for the Firebase class of this name: it prints what it is given and keeps the recorded exceptions.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {

    public static final List<Throwable> recordedExceptions = new CopyOnWriteArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return new FirebaseCrashlytics();
    }

    /**
     * Here the exception is printed and kept in a static list; Crashlytics queues it for sending.
     */
    public void recordException(Throwable throwable) {
        System.err.println("Crashlytics stand-in: recordException " + throwable);
        recordedExceptions.add(throwable);
    }

    public void log(String message) {
        System.err.println("Crashlytics stand-in: log " + message);
    }

    public void sendUnsentReports() {
    }
}
