package com.ixdadex.guest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tw.com.caldara.onecampusmobile.MainActivity;
import tw.com.caldara.onecampusmobile.ServicesTabSupport;
import tw.com.caldara.onecampusmobile.models.ThirdPartyServiceRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.await;

/** Opens a guest module where the app opens it and talks to its bridge as its JS does. */
public abstract class GuestModuleTestBase {
    protected Context app;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServicesTabSupport.resetMyInfoLoader();
    }

    /** Opened as the services tab opens a subscribed native service. */
    protected static <T extends Activity> T fromServicesTab(String serviceKey, Class<T> type) throws Exception {
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        ThirdPartyServiceRecords.getInstance(tab).openService(serviceKey);
        return started(tab, type);
    }

    /** Opened by a tap on its title in the main screen's module grid (for the first user the screen shows). */
    protected static <T extends Activity> T fromModuleGrid(String title, Class<T> type) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView[] grid = new RecyclerView[1];
        assertTrue(await(() -> (grid[0] = main.findViewById(tw.com.caldara.onecampusmobile.R.id.moduleList)) != null
                && grid[0].isShown() && grid[0].getAdapter() != null));
        for (int i = 0; i < grid[0].getAdapter().getItemCount(); i++) {
            int position = i;
            grid[0].scrollToPosition(position);
            assertTrue(await(() -> grid[0].findViewHolderForAdapterPosition(position) != null));
            RecyclerView.ViewHolder item = grid[0].findViewHolderForAdapterPosition(position);
            if (title.equals(((TextView) item.itemView.findViewById(tw.com.caldara.onecampusmobile.R.id.txtModuleItemTitle)).getText().toString())) {
                item.itemView.performClick();
                return started(main, type);
            }
        }
        throw new AssertionError("No module " + title + " in the grid");
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
        Intent intent;
        do { // the main screen may also have started a screen of its own while loading
            assertTrue(await(() -> shadowOf(from).peekNextStartedActivity() != null));
            intent = shadowOf(from).getNextStartedActivity();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static ReactRootView root(Activity module) {
        return (ReactRootView) ((ViewGroup) module.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The JS app's component the module started (what its root view shows). */
    protected static String component(Activity module) {
        return ((TextView) root(module).getChildAt(0)).getText().toString();
    }

    /** What the bridge method hands its callback (error, value). */
    protected static Object[] call(Activity module, String bridge, String method) {
        Object[][] got = new Object[1][];
        root(module).callNativeMethod(bridge, method, (Callback) args -> got[0] = args);
        return got[0];
    }

    /** The account the sign-in stand-in answers for the accessToken of a bridge's token JSON. */
    protected static String accountOf(Object tokenJson) throws Exception {
        return ServicesTabSupport.uuidOf(new JSONObject((String) tokenJson).getString("accessToken"));
    }

    /** The bridge hands JS a token of the signed-in account (and no error), and its close finishes the module. */
    protected static void assertHandsTokenOfAndCloses(Activity module, String bridge, String account) throws Exception {
        Object[] token = call(module, bridge, "getAccessToken");
        assertNull(token[0]);
        assertEquals(account, accountOf(token[1]));

        call(module, bridge, "close");
        assertTrue(module.isFinishing());
    }
}
