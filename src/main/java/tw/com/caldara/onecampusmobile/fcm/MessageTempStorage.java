/*
 * Keeps pushed messages that have not yet been cleared as one JSON array string under a single key
 * in a private preference file. addMsg appends one entry, getMsgs reads the non-blank bodies back,
 * and eraseAll empties the file and removes the notification that lists them. The push service
 * calls addMsg before getMsgs, so its notification shows every message stored since the last
 * erase.
 */
package tw.com.caldara.onecampusmobile.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.StringUtil;

public class MessageTempStorage {

    private final static String MSG_PREF_NAME = "MessagePreferenceName";
    private final static String MSG_KEY = "MessageTempStorageKey";

    public static void addMsg(Context context, String sender, String message) {
        JSONArray jsMsg = new JSONArray();

        SharedPreferences pref = context.getSharedPreferences(MSG_PREF_NAME, Context.MODE_PRIVATE);
        String json = pref.getString(MSG_KEY, "");

        // With nothing stored yet, or only whitespace, the fresh empty array is kept, so the first
        // message starts a new list.
        if (!StringUtil.isNullOrWhitespace(json)) {
            jsMsg = JSONUtil.parseToJSONArray(json);
        }
        JSONObject msgObject = new JSONObject();
        // The sender goes under "title" and the text under "content"; getMsgs returns only
        // "content".
        JSONUtil.put(msgObject, "title", sender);
        JSONUtil.put(msgObject, "content", message);

        jsMsg.put(msgObject);

        //put msgs json array to preference
        SharedPreferences.Editor e = pref.edit();
        e.putString(MSG_KEY, jsMsg.toString());
        // commit writes synchronously and returns only when the write has finished.
        e.commit();
    }

    public static List<String> getMsgs(Context context) {
        List<String> msgs = new ArrayList<String>();

        SharedPreferences pref = context.getSharedPreferences(MSG_PREF_NAME, Context.MODE_PRIVATE);
        String json = pref.getString(MSG_KEY, "");

        JSONArray jsMsg = new JSONArray();
        if(!StringUtil.isNullOrWhitespace(json)) {
            jsMsg = JSONUtil.parseToJSONArray(json);

            // An entry that can't be read as an object is skipped by the empty catch, and a blank
            // body is dropped, so the list can be shorter than the stored array.
            for (int i = 0; i < jsMsg.length(); i++) {
                try {
                    JSONObject msgObject = jsMsg.getJSONObject(i);
                    String message = JSONUtil.getString(msgObject, "content");
                    String sender = JSONUtil.getString(msgObject, "title");
                    if (!StringUtil.isNullOrWhitespace(message)) {
                        msgs.add(message);
                    }
                }
                catch (Exception ex) {}
            }
        }

        return msgs;
    }

    public static void eraseAll(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences(MSG_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        // clear removes every key in this preference file, not only MSG_KEY.
        e.clear();
        e.commit();

        NotificationManager mNotifyMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels the notification posted under the shared ID, so the stored list and the visible
        // notification are emptied together.
        mNotifyMgr.cancel(getStaticNotificationID());
    }

    /**
     * Used both when posting and when cancelling, so each push replaces the earlier notification
     * instead of adding a second one.
     */
    public static int getStaticNotificationID() {
        return 100001;
    }
}
