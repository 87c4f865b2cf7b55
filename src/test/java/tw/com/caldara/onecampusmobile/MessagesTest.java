/*
 * Tests the messages tab of MainActivity, SMSDetailActivity and MyFirebaseMessagingService under
 * Robolectric, signed in as the parent. Before each test, setUp resets StandIn and the my-info
 * loader, signs in, and pins the default time zone to Asia/Taipei so that shown times are fixed;
 * tearDown puts the earlier zone back. The list's contents are read from the SMSRecords singleton,
 * while the badge, search box, taps and swipes go through the views. Effects at a school are
 * confirmed by polling the Records section StandIn keeps for its dsns.
 */
package tw.com.caldara.onecampusmobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import standin.StandIn;
import tw.com.caldara.onecampusmobile.fcm.MyFirebaseMessagingService;
import tw.com.caldara.onecampusmobile.models.SMSRecord;
import tw.com.caldara.onecampusmobile.models.SMSRecords;
import tw.com.caldara.onecampusmobile.smsdetail.SMSDetailActivity;
import tw.com.caldara.onecampusmobile.smsdetail.ScorePreviewFragment;
import tw.com.caldara.onecampusmobile.util.MySingleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.await;
import static tw.com.caldara.onecampusmobile.ServicesTabSupport.PARENT;

/** The messages tab, message detail and push messages (jobs S10-S12) against the message stand-in, as the parent. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private Context app;
    private TimeZone zone;
    private MainActivity main;
    /**
     * Set by openTab and used by text and swipeLeft, so both need openTab to have run.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The zone is saved before it changes so that tearDown can restore it for later tests.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        StandIn.reset();
        ServicesTabSupport.resetMyInfoLoader();
        ServicesTabSupport.signInCloud(app, PARENT);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** S10: the tab lists the messages newest first, the badge counts the unread ones, a keyword narrows the list. */
    @Test
    public void tabListsNewestFirstAndSearches() throws Exception {
        openTab();
        // Only the first five records are compared, newest first.
        assertEquals(Arrays.asList("運動會", "生涯講座", "停水通知", "缺曠通知", "第一次段考成績"), titles().subList(0, 5));
        assertEquals("青山國中 學務處", text(0, R.id.txtSMSSender));
        assertEquals("全校運動會於 5/18 舉行，歡迎家長參加。", text(0, R.id.txtSMSSubTitle));
        assertEquals("2019/05/09 09:30", text(0, R.id.txtSMSDate));
        // Ten of the twelve are unread.
        assertTrue(await(() -> "9+".equals(badge())));

        // A keyword narrows the list to the two titles that contain it.
        search("段考");
        assertTrue(await(() -> Arrays.asList("第一次段考成績", "第一次段考範圍").equals(titles())));
        search("畢業旅行");
        // A keyword with no match swaps the list for the empty layout.
        assertTrue(await(() -> main.findViewById(R.id.noMessageLayout).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.messageLayout).getVisibility());
    }

    /** Paging: the first page holds ten; scrolling to its end loads the next, which follows on without gap or repeat. */
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        openTab();
        // Before any scrolling, the first page holds ten.
        assertEquals(10, titles().size());
        // Scrolling to index 9, the first page's last item, starts the next load; twelve in all
        // means the second page added two.
        list.scrollToPosition(9);
        assertTrue(await(() -> titles().size() == 12));
        // The full order shows the second page follows the first with no gap or repeat.
        assertEquals(Arrays.asList("運動會", "生涯講座", "停水通知", "缺曠通知", "第一次段考成績", "親師座談會",
                "好書推薦", "第一次段考範圍", "社團成果發表會", "春季健康檢查", "選課說明會", "開學須知"), titles());
    }

    /** A left swipe archives the message: the server no longer lists or counts it; undo brings it back in place. */
    @Test
    public void leftSwipeArchivesAndUndoRestores() throws Exception {
        openTab();
        // Position 1 is the second row.
        swipeLeft(1);
        assertTrue(await(() -> !titles().contains("生涯講座")));
        // The badge goes from 9+ to 9: the ten unread messages minus the archived unread one.
        assertTrue(await(() -> "9".equals(badge())));
        // An empty search reloads the list, so this check sees what the server now lists, not only
        // the local removal.
        search("");
        assertTrue(await(() -> titles().size() > 1 && "停水通知".equals(titles().get(1))));

        // The snackbar's undo button is looked up from the decor view, because the snackbar sits
        // in the window rather than in the tab's layout.
        main.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        assertTrue(await(() -> titles().size() > 1 && "生涯講座".equals(titles().get(1))));
        assertTrue(await(() -> "9+".equals(badge())));
        // Reloading again shows that the restore reached the server, not just the local list.
        search("");
        assertTrue(await(() -> titles().size() > 1 && "生涯講座".equals(titles().get(1))));
    }

    /**
     * S11: tapping a message opens it with its title, sender, time and body, marks it read (the
     * badge drops on return) and at the school (popup notice), and its attachment opens the file.
     */
    @Test
    public void openingAMessageShowsItAndMarksItRead() throws Exception {
        openTab();
        assertTrue(await(() -> "9+".equals(badge())));
        list.scrollToPosition(5);
        // Row 5 may not be bound at once after scrolling, so its view holder is polled for.
        assertTrue(await(() -> list.findViewHolderForAdapterPosition(5) != null));
        list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.layoutSelectionPane).performClick();
        // The detail is started for a result, and that intent is reused later to return the result
        // to main.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        SMSDetailActivity detail = Robolectric.buildActivity(SMSDetailActivity.class, open).setup().get();
        ViewPager pager = detail.findViewById(R.id.viewpagerSMS);
        // The pager opens at the tapped row's position.
        assertEquals(5, pager.getCurrentItem());
        View page = ((SMSDetailActivity.MyPagerAdapter) pager.getAdapter()).getRegisteredFragment(5).getView();
        assertTrue(await(() -> "親師座談會".equals(((TextView) page.findViewById(R.id.txtSMSTitle)).getText().toString())));
        assertEquals("801 導師 張雅婷", ((TextView) page.findViewById(R.id.txtSMSSender)).getText().toString());
        assertEquals("2019/04/22 15:00", ((TextView) page.findViewById(R.id.txtSMSDate)).getText().toString());
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("議程如附件"));
        // Opening the message adds a NoticeID record at the school, which is what the popup notice
        // reads.
        assertTrue(await(() -> StandIn.section("jh-qingshan.example", "Records").contains("NoticeID=\"N-JH-0004\"")));

        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        assertEquals("親師座談會議程.pdf", menu.getItem(0).getTitle().toString());
        // The first toolbar item is the attachment; selecting it should start a VIEW intent for
        // the file.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Intent file = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals("https://msg.example/files/f-jh-0004.pdf?name=%E8%AD%B0%E7%A8%8B.pdf", file.getDataString());

        detail.onBackPressed();
        // Robolectric doesn't pass results between activities built separately, so the detail's
        // result code is handed to main by hand; the badge then drops to 9.
        shadowOf(main).receiveResult(open, shadowOf(detail).getResultCode(), null);
        assertTrue(await(() -> "9".equals(badge())));
    }

    /** S12: pushed messages stack in one inbox notification; a tap opens the message through the launcher and the main screen. */
    @Test
    public void pushMessagesStackAndOpenThroughTheLauncher() throws Exception {
        // The service runs with a Firebase user signed in as the parent.
        FirebaseAuth.getInstance().signInWithCustomToken("custom:" + PARENT);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push("msg-p12", "notice", "青山國中 學務處", "運動會"));
        service.onMessageReceived(push("msg-p08", "score", "明德高中 教務處", "第一次段考成績"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two pushes make one notification: the second is stacked into the same inbox.
        assertEquals(1, shadowOf(nm).size());
        // Both lines and the "2" count live in the notification with id 100001.
        Notification n = shadowOf(nm).getNotification(100001);
        assertEquals("[運動會, 第一次段考成績]", Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals("2 筆新訊息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        n.contentIntent.send();
        // Sending the content intent starts an activity, which is read from the application and
        // built as WelcomeActivity.
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tap).setup().get();
        // Opening WelcomeActivity clears the stacked notification.
        assertEquals(0, shadowOf(nm).size());
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        // peek leaves the intent in place, so the next line can take it.
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        SMSDetailActivity detail = Robolectric.buildActivity(SMSDetailActivity.class, open).setup().get();
        // The latest push is the one opened, as a score message.
        assertEquals("msg-p08", open.getStringExtra(SMSDetailActivity.MESSAGE_ID));
        // A score message gets ScorePreviewFragment in its frame.
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof ScorePreviewFragment);
        TextView title = detail.findViewById(R.id.txtSMSTitle);
        assertTrue(await(() -> "第一次段考成績".equals(title.getText().toString())));
    }

    /** A notice opened by its id (as from a push) and left before its reply comes: the reply still marks it read at the school. */
    @Test
    public void noticeLeftBeforeItsReplyIsStillMarkedRead() throws Exception {
        Field records = SMSRecords.class.getDeclaredField("sSingleton");
        records.setAccessible(true);
        // With the SMSRecords singleton cleared, the detail screen starts with no cached list, as
        // it does when opened from a push.
        records.set(null, null);
        Field network = MySingleton.class.getDeclaredField("mRequestQueue");
        network.setAccessible(true);
        // Reads MySingleton's Volley queue so the test can hold back every request.
        RequestQueue queue = (RequestQueue) network.get(MySingleton.getInstance(app));
        // The network is slow: nothing is sent until the screen is gone.
        queue.stop();
        // The screen goes through its whole lifecycle, up to destroy, while the queue is stopped,
        // so its requests are still waiting after it is gone.
        Robolectric.buildActivity(SMSDetailActivity.class, SMSDetailActivity.createIntent(app, "msg-p12", "notice", -1))
                .setup().pause().stop().destroy();
        // Restarting the queue sends the held requests; the read mark must still reach the school.
        queue.start();
        assertTrue(await(() -> StandIn.section("jh-qingshan.example", "Records").contains("NoticeID=\"N-JH-0006\"")));
    }

    private static RemoteMessage push(String id, String type, String title, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("message_id", id);
        data.put("msg_type", type);
        data.put("title", title);
        data.put("body", body);
        // Sent on the parent's topic, with the id, type, title and body as data.
        return new RemoteMessage("/topics/" + PARENT, data);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Opens the main screen signed in as the parent and goes to the messages tab once the roles are loaded. */
    private void openTab() throws Exception {
        // Built with no intent: setUp has already signed the parent in.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(await(() -> main.findViewById(R.id.progressFrame).getVisibility() != View.VISIBLE));
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(0);
        // The message list view only exists after the tab switch, so it is polled for.
        assertTrue(await(() -> main.findViewById(R.id.listSMS) != null));
        list = main.findViewById(R.id.listSMS);
        // Rows appear once the first page has loaded.
        assertTrue(await(() -> list.getAdapter() != null && list.getChildCount() > 0));
    }

    private void search(String keyword) throws Exception {
        TextView box = main.findViewById(R.id.searchText);
        box.setText(keyword);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Enter starts a search. The test waits for the refresh spinner to stop, so the list is
        // settled before the next check.
        assertTrue(await(() -> !((SwipeRefreshLayout) main.findViewById(R.id.swipeLayout)).isRefreshing()));
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        // Titles come from the SMSRecords singleton in list order, so they include rows that are
        // not laid out.
        for (SMSRecord r : SMSRecords.getInstance(app).getAll()) out.add(r.title);
        return out;
    }

    private String text(int position, int id) {
        // The row at this position must be laid out; otherwise the view holder is null and this
        // throws.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private String badge() {
        View tab = ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getViewAtPosition(0);
        // The badge is the notification text on the first bottom-navigation tab.
        return ((TextView) tab.findViewById(R.id.bottom_navigation_notification)).getText().toString();
    }

    private void swipeLeft(int position) throws Exception {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The swipe starts 10 px in from the right edge, at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 10f, y, 0));
        // Lifting at x = 5 ends the gesture near the left edge.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 5, y, 0));
        // A second of main-looper time lets the swipe animation and the archive request finish.
        idle(1000);
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock and runs whatever falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
