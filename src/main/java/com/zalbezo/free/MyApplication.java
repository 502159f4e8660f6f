package com.zalbezo.free;

import android.app.Application;
import android.support.v7.app.AppCompatDelegate;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any view is inflated so vector drawables load from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // initialize app service
        AppService.getInstance(getApplicationContext()).initializeService();
    }
}
