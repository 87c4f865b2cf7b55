package tw.com.caldara.onecampusmobile;

import android.app.Application;

import com.facebook.CallbackManager;

/**
 * The app's Application. Keeps the one Facebook CallbackManager that MainActivity hands its
 * activity results to.
 */
public class MainApplication extends Application {

    private static final CallbackManager sCallbackManager = CallbackManager.Factory.create();

    public static CallbackManager getCallbackManager() {
        return sCallbackManager;
    }
}
