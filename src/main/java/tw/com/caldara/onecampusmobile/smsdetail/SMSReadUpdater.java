package tw.com.caldara.onecampusmobile.smsdetail;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.onecampusmobile.R;
import tw.com.caldara.onecampusmobile.util.MySingleton;

/**
 * The signed-in user's message box on the message server (config_msg_server_url), through Volley:
 * GET services/personal/messages (a page, as a JSON array; keyword already URL-encoded),
 * GET services/personal/unreadCount ({"unread_count"}), POST / DELETE
 * services/personal/messages/{id}/archive (archive / undo) and POST
 * services/personal/messages/{id}/read (mark read); writes answer {"success": true}.
 * The access token goes as "Authorization: Bearer"; Volley asks for the headers on its network
 * thread, so the token is fetched off the main thread. Replies are not cached.
 */
public class SMSReadUpdater {

    private static final String SERVICE_MESSAGES = "services/personal/messages";
    private static final String SERVICE_UNREAD_COUNT = "services/personal/unreadCount";

    public interface StringRequestCallback {
        void OnSuccess(String response);

        void OnError(VolleyError error);
    }

    public static void getUnreadCount(Context context, StringRequestCallback callback) {
        send(context, Request.Method.GET, SERVICE_UNREAD_COUNT, callback);
    }

    public static void getMessages(Context context, int countPerPage, int pageNo, String keyword, StringRequestCallback callback) {
        String path = String.format("%s?count_per_page=%d&page_no=%d", SERVICE_MESSAGES, countPerPage, pageNo);
        if (!StringUtil.isNullOrWhitespace(keyword)) {
            path += "&keyword=" + keyword;
        }
        send(context, Request.Method.GET, path, callback);
    }

    public static void setArchive(Context context, String messageId, StringRequestCallback callback) {
        send(context, Request.Method.POST, SERVICE_MESSAGES + "/" + messageId + "/archive", callback);
    }

    public static void unArchive(Context context, String messageId, StringRequestCallback callback) {
        send(context, Request.Method.DELETE, SERVICE_MESSAGES + "/" + messageId + "/archive", callback);
    }

    public static void setReadHistory(Context context, String messageId, StringRequestCallback callback) {
        send(context, Request.Method.POST, SERVICE_MESSAGES + "/" + messageId + "/read", callback);
    }

    private static void send(Context context, int method, String path, final StringRequestCallback callback) {
        final Context appContext = context.getApplicationContext();
        String url = String.format("%s/%s", appContext.getString(R.string.config_msg_server_url), path);
        StringRequest request = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.OnSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.OnError(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String token = AuthorizeManager.getAccessToken(appContext, "");
                if (StringUtil.isNullOrWhitespace(token)) {
                    throw new AuthFailureError("Not signed in");
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        request.setShouldCache(false);
        MySingleton.getInstance(appContext).addToRequestQueue(request);
    }
}
