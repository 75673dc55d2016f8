// Stand-in for the AppMetrica class of this name.
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public final class YandexMetrica {

    /**
     * Every call does nothing here, whereas AppMetrica starts and tracks sessions.
     */
    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void resumeSession(Activity activity) {
    }

    public static void pauseSession(Activity activity) {
    }
}
