/*
 * Hands the application context to three static helpers before any activity or service of the app
 * is created.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.Application;

public class FrasesDeLluviaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkStatus.init(this);
        AudioCacheMap.init(this);
        WallpaperSupport.init(this);
    }
}
