// Stand-in for the Firebase class of this name.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    /**
     * This does nothing here; Firebase's version returns the app it initializes.
     */
    public static void initializeApp(Context context) {
    }
}
