package com.zendero.BTSnewsong;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, named in the manifest: it keeps the application Context for the helpers
 * that have none, such as NetworkUtils.
 */
public class BTSnewsongApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
