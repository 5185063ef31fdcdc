/*
 * Starts the session library once per process from Application.onCreate, which runs before any
 * activity is created, so recording is set up before ExampleActivity appears.
 */
package pro.userx.example;

import android.app.Application;

import pro.userx.UserXManager;

/**
 * An app that records its sessions: the library is started once, when the app is created.
 */
public class ExampleApplication extends Application {

    /**
     * The app's token at the server.
     */
    public static final String TOKEN = "example-token";

    @Override
    public void onCreate() {
        super.onCreate();
        UserXManager.initialize(this, TOKEN);
    }
}
