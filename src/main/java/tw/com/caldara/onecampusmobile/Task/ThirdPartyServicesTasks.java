/*
 * Wraps calls to a subscription REST API with Volley: it lists the available services and reads,
 * adds, updates and deletes the user's subscriptions. Each public method resolves the base URL
 * lazily into a shared static field, builds a StringRequest whose headers carry a bearer token
 * from AuthorizeManager, and queues it through MySingleton's request queue. Results arrive
 * asynchronously on StringRequestCallback, as OnSuccess with the raw response body or OnError with
 * the VolleyError or a JSON exception. Methods that send a body serialize a JSONObject to UTF-8
 * and declare a JSON content type.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.onecampusmobile.R;
import tw.com.caldara.onecampusmobile.util.MySingleton;

public class ThirdPartyServicesTasks
{
    /**
     * Base URL shared by every method. checkServiceAddress fills it on first use and later calls
     * reuse it, so each method calls checkServiceAddress before building a path.
     */
    private static String Service_Address;
    private static final String SERVICE_GET_THIRDPARTY_SERVICES = "/subscription/services";
    private static final String SERVICE_SUBSCRIPTION = "/subscription";
    public static final String TAG = "ThirdPartyServicesTasks";

    public static void getThirdPartyServices(Context context, final StringRequestCallback callBack)
    {
        checkServiceAddress(context);
        // Yields "<base>/subscription/services", where <base> is the configured server URL.
        String URL = Service_Address+SERVICE_GET_THIRDPARTY_SERVICES;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callBack.OnSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callBack.OnError(error);
                    }
                  })
        {
            // Volley reads headers when it performs the request, so the Authorization value is
            // built at send time, not when the request object is created.
            public Map getHeaders() throws AuthFailureError
            {
                return createHeaderContent(context);
            }
        };

// Add the request to the RequestQueue.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    public static void getMySubscription(Context context, final StringRequestCallback callBack)
    {
        checkServiceAddress(context);
        String URL = Service_Address+SERVICE_SUBSCRIPTION;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callBack.OnSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callBack.OnError(error);
                    }
                })
        {
            public Map getHeaders() throws AuthFailureError
            {

                return createHeaderContent(context);
            }
        };

//// Add the request to the RequestQueue.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Used by the GET and DELETE requests, which carry no body and so leave out Content-Type.
     */
    private static HashMap createHeaderContent(Context context)
    {
        return createHeaderContent(context, false);
    }

    /**
     * Fetches the token from AuthorizeManager on every call, with "" as its second argument, and
     * formats it as "Bearer <token>".
     */
    private static HashMap createHeaderContent(Context context, boolean appendContentType)
    {
        HashMap headers = new HashMap();
        if(appendContentType)
            headers.put("Content-Type", "application/json");

        headers.put("Authorization", String.format("Bearer %s", AuthorizeManager.getAccessToken(context, "")));
        return headers;
    }


    /**
     * Reads the string resource only while the cached address is null, empty or whitespace, so the
     * first call needs a Context that can reach the app's resources.
     */
    private static void checkServiceAddress(Context context)
    {
        if (StringUtil.isNullOrWhitespace(Service_Address)) {
            Service_Address = context.getResources().getString(R.string.config_api_server_url);
        }
    }

    /**
     * POSTs a JSON body {"serviceID": serviceId} to <base>/subscription.
     */
    public static void addMySubscription(final Context context, final String serviceId, final StringRequestCallback callBack)
    {
        checkServiceAddress(context);
        String URL = Service_Address+SERVICE_SUBSCRIPTION;
        final JSONObject postparams = new JSONObject();
        try
        {
            postparams.put("serviceID", serviceId);
        }
        catch (Exception ex)
        {
            callBack.OnError(ex);
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callBack.OnSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callBack.OnError(error);
                    }
                })
        {
            @Override
            public byte[] getBody() throws AuthFailureError
            {
                String body = postparams.toString();
                byte[] bt = null;
                try {
                    if (body != null)
                        bt = body.getBytes("utf-8");
                } catch (UnsupportedEncodingException er) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;

                }
                return bt;
            }

            public Map getHeaders() throws AuthFailureError
            {

                return createHeaderContent(context, true);
            }

            // Declares the body as JSON in UTF-8, matching the bytes that getBody produces.
            public String getBodyContentType()
            {
                return "application/json; charset=utf-8";
            }
        };

//// Add the request to the RequestQueue.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * PATCHes <base>/subscription. For example, serviceId "s1" with canPush true gives the body
     * {"serviceID":"s1","canPush":true}. A JSON error here is thrown to the caller through the
     * declared Exception instead of going to the callback.
     */
    public static void updateCanPushOfMySubscription(final Context context, final String serviceId, final boolean canPush, final StringRequestCallback callBack) throws Exception
    {
        checkServiceAddress(context);
        String URL = Service_Address+SERVICE_SUBSCRIPTION;

        JSONObject postparams = new JSONObject();
        postparams.put("serviceID", serviceId);
        postparams.put("canPush", canPush);

        StringRequest stringRequest = new StringRequest(Request.Method.PATCH, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callBack.OnSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callBack.OnError(error);
                    }
                })
        {
            @Override
            public byte[] getBody() throws AuthFailureError
            {
                try {
                    return postparams.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException er) {
                    return null;
                }
            }

            public Map getHeaders() throws AuthFailureError
            {

                return createHeaderContent(context, true);
            }
        };


//// Add the request to the RequestQueue.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Sends DELETE to <base>/subscription/<serviceId>. For example, serviceId "abc" gives
     * "<base>/subscription/abc", with the id inserted exactly as given.
     */
    public static void deleteMySubscription(final Context context, final String serviceId, final StringRequestCallback callBack) throws Exception
    {
        checkServiceAddress(context);
        String URL = Service_Address+SERVICE_SUBSCRIPTION;

        URL = String.format("%s/%s", URL, serviceId);

        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callBack.OnSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callBack.OnError(error);
                    }
                })
        {
            public Map getHeaders() throws AuthFailureError
            {

                return createHeaderContent(context);
            }
        };

//// Add the request to the RequestQueue.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }


    /**
     * OnError takes a plain Exception so it can carry either a VolleyError from the network layer
     * or an exception raised while building the JSON body.
     */
    public static interface StringRequestCallback
    {
        void OnSuccess(String response);
        void OnError(Exception ex);
    }
}
