package com.ixvazo.pandasuitesdk.example;

import android.app.Application;

import com.ixvazo.pandasuitesdk.external.PSCViewer;

/**
 * The host app's Application: hands itself to the SDK first thing.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity exists, so the SDK already has the
        // application when ExampleActivity initializes it.
        PSCViewer.setApplication(this);
    }
}
