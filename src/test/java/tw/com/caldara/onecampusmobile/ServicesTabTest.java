/*
 * Drives the services tab under Robolectric: each test signs a seeded account in, hosts the tab in
 * ServicesTabSupport.Host and waits until the list has cards. It then taps cards and checks
 * whether the service is handed back at once through Host.selected or a dialog asks first.
 * Subscription state is read from the tab's private set by reflection and from the subscription
 * service over HTTP. openTab must run first in each test, since it sets host and list, which
 * subscribed() and tap use.
 */
package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.ixdadex.guest.ucampus.UCampusActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.onecampusmobile.models.ThirdPartyServiceRecord;
import tw.com.caldara.onecampusmobile.models.ThirdPartyServiceRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.*;

/** The services tab (job S13) against the subscription stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTabTest {
    /**
     * Set by setUp before each test; signIn, ThirdPartyServiceRecords.getInstance and the token
     * lookup all take this same application context.
     */
    private Context app;
    private Host host;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The parent's tab: the server's services and the three built in; a subscribed one opens at once, another asks first. */
    @Test
    public void tabListsTheServicesAndKnowsTheSubscribedOnes() throws Exception {
        openTab(PARENT);
        List<String> titles = new ArrayList<>();
        for (ThirdPartyServiceRecord r : ThirdPartyServiceRecords.getInstance(app).getAll()) titles.add(r.title);
        // The order is the adapter's: positions 1 and 3, tapped below, are the second and fourth
        // titles.
        assertEquals(Arrays.asList("uCampus 智慧寫作", "閱讀護照", "Classroom", "1Know", "均一教育平台"), titles);
        // The card's picture came from the stand-in.
        assertTrue(await(() -> list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgLoading).getVisibility() == View.GONE));

        // Waits until the tab's subscribed set holds id 5, so the tap that follows sees the loaded
        // subscriptions rather than racing the asynchronous load.
        assertTrue(await(() -> subscribed().contains("5")));
        tap(list, 1);
        assertEquals("閱讀護照", host.selected.get(0).title);
        // No dialog at all: the subscribed service was handed straight to onServiceSelected.
        assertNull(ShadowDialog.getLatestDialog());

        tap(list, 3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, host.selected.size());
    }

    /** A new user subscribes: the stand-in keeps it, the service opens with the account's token, and later taps open it at once. */
    @Test
    public void subscribingStoresItAndOpensTheService() throws Exception {
        openTab(NEWCOMER);
        // NEWCOMER has no subscription yet, so this first tap on position 0 shows the question
        // dialog.
        tap(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(await(() -> shadowOf(host).peekNextStartedActivity() != null));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(UCampusActivity.class.getName(), started.getComponent().getClassName());
        // The token the intent carries must map back, through me.php, to the account that
        // subscribed.
        assertEquals(NEWCOMER, ServicesTabSupport.uuidOf(started.getStringExtra("access_token")));

        JSONArray stored = new JSONArray(off(() -> mySubscriptions(AuthorizeManager.getAccessToken(app, ""))));
        assertEquals(1, stored.length());
        // ref_service_id 1 is the card at position 0; reloadedListIsTheOneLookedUp ties get(0) to
        // getById("1") the same way.
        assertEquals("1", stored.getJSONObject(0).getString("ref_service_id"));

        // The second tap waits until the tab's own set holds the new subscription, or it would ask
        // again.
        assertTrue(await(() -> !subscribed().isEmpty()));
        tap(list, 0);
        // Same dialog object as before: the second tap opened no new question.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(await(() -> shadowOf(host).peekNextStartedActivity() != null));
        assertEquals(started.getComponent(), shadowOf(host).getNextStartedActivity().getComponent());

        // With a subscription and no school, the main screen starts on this tab and asks nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both private load flags are read by reflection; the navigation is checked only once both
        // are true.
        assertTrue(await(() -> flag(main, "isMyInfoLoaded") && flag(main, "isMySubscriptionLoaded")));
        assertEquals(2, ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getCurrentItem());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A second load of the list: a service looked up by id is the one the list now holds. */
    @Test
    public void reloadedListIsTheOneLookedUp() throws Exception {
        openTab(PARENT);
        ThirdPartyServiceRecords records = ThirdPartyServiceRecords.getInstance(app);
        // A one-element array lets the anonymous callback set a flag that the await lambda then
        // reads.
        boolean[] loaded = new boolean[1];
        records.loadFromServer(new ThirdPartyServiceRecords.ThirdPartyServiceRecordsCallback() {
            @Override
            public void OnDataLoaded() {
                loaded[0] = true;
            }

            @Override
            public void OnError(Exception ex) {
            }
        });
        assertTrue(await(() -> loaded[0]));
        // assertSame, not equals: getById must return the instance now in the reloaded list, not
        // one from the first load.
        assertSame(records.get(0), records.getById("1"));
    }

    private void openTab(String uuid) throws Exception {
        signIn(app, uuid);
        // Dialogs left from an earlier test are cleared so getLatestDialog reflects only this tab.
        ShadowDialog.reset();
        host = Robolectric.buildActivity(Host.class).setup().get();
        list = host.findViewById(R.id.list3rdPatryServices);
        // The adapter is set and filled asynchronously; waiting on a non-empty adapter keeps later
        // position lookups in range.
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
    }

    /** The service ids the tab holds as subscribed. */
    @SuppressWarnings("unchecked")
    private Set<String> subscribed() {
        try {
            Fragment tab = host.getSupportFragmentManager().getFragments().get(0);
            Field f = PageThirdPartyServiceFragment.class.getDeclaredField("mySubscriptionList");
            f.setAccessible(true);
            return (Set<String>) f.get(tab);
        } catch (ReflectiveOperationException e) {
            // Wrapped in an unchecked error because the method is called inside await lambdas,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static boolean flag(MainActivity main, String name) {
        try {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(main);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String mySubscriptions(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.campusapp.example/subscription").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // Reads the whole body as UTF-8 text; HttpURLConnection's getInputStream throws an
        // IOException for an error status, which fails the test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
