/*
 * Shows one message as a title, sender and date header above an HTML body in a WebView that can
 * play video full screen. loadData runs once from onResume when isFirstVisibleItem is set, or when
 * the hosting activity calls it. If the base class found a cached record, loadData renders it at
 * once and starts a background service call; otherwise it fetches the message by id over HTTP with
 * Volley and then takes the same path. Links followed inside the page are handed to an external
 * viewer.
 */
package tw.com.caldara.onecampusmobile.smsdetail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.onecampusmobile.R;
import tw.com.caldara.onecampusmobile.models.SMSRecord;
import tw.com.caldara.onecampusmobile.ui.video.VideoEnabledWebChromeClient;
import tw.com.caldara.onecampusmobile.ui.video.VideoEnabledWebView;
import tw.com.caldara.onecampusmobile.util.MySingleton;

public class BultinPreviewFragment extends PreviewFragment {
    public final static String TAG = "BultinPreviewFragment";
    private View mRootView;

    private TextView mTitle, mSender, mDate;

    private VideoEnabledWebView mWebView;
    private ViewGroup mContentContainer;
    private ViewGroup mFullVideoContainer;


    /**
     * The base factory stores the id in the fragment's arguments bundle, which the framework keeps
     * when it recreates the fragment.
     */
    public static PreviewFragment newInstance(String record_id){
        return newInstance(record_id, new BultinPreviewFragment());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_bultin_preview, container, false);

        mTitle = (TextView) mRootView.findViewById(R.id.txtSMSTitle);
        mSender = (TextView) mRootView.findViewById(R.id.txtSMSSender);
        mDate = (TextView) mRootView.findViewById(R.id.txtSMSDate);

        mWebView = (VideoEnabledWebView) mRootView.findViewById(R.id.webView);
        mContentContainer = (ViewGroup) mRootView.findViewById(R.id.layoutContent);
        mFullVideoContainer = (ViewGroup) mRootView.findViewById(R.id.layoutFullVideo);

        // This must run after the two containers are looked up, because initWebView passes them to
        // the chrome client that swaps them for full-screen video.
        initWebView();


        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the page flagged by the host loads here, and only on its first resume; other pages
        // are loaded by the activity when they are selected.
        if(isFirstVisibleItem){
            loadData();
            isFirstVisibleItem = false;
        }

        Log.d(TAG, "fragment onResume ....");
    }

    @Override
    public void loadData() {

        Log.d(TAG, "loadData() ....");

        super.loadData();

        // A cached record renders directly; without one, the record is fetched by mRecordID, and
        // that request calls getFromDSA on success.
        if(mRecord != null){
            getFromDSA(mRecord);
        }else{
            getSMSRecord();
        }


    }

    private void initWebView(){
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // JavaScript is enabled so scripted content such as embedded players can run in the page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebView.setWebChromeClient(new VideoEnabledWebChromeClient(mContentContainer, mFullVideoContainer, null, mWebView));
        mWebView.setWebViewClient(new CustomClient());

        // A transparent background lets the layout's own background show behind the HTML.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setBuiltInZoomControls(false);
    }

    private void getFromDSA(final SMSRecord record){
        Log.d(TAG, "getFromDSA ....");

        this.mRecord = record;

        // The header and body come from the record alone, so they appear before the service call
        // below starts.
        fillData(null);
        // The service is called only when dsns, role and notice id are all non-blank.
        if(!StringUtil.isNullOrWhitespace(record.dsns) &&
                !StringUtil.isNullOrWhitespace(record.role) &&
                !StringUtil.isNullOrWhitespace(record.notice_id)) {

            String service_request_message = String.format("<Request><NoticeID>%s</NoticeID></Request>", record.notice_id);
            String dsa_contract = "";
            if (record.role.equals("parent")) {
                // For the parent role the request also carries the student id; for example
                // notice_id "42" and student_id "7" give
                // <Request><NoticeID>42</NoticeID><StudentID>7</StudentID></Request>.
                service_request_message = String.format("<Request><NoticeID>%s</NoticeID><StudentID>%s</StudentID></Request>", record.notice_id, record.student_id);
                dsa_contract = "1campus.notice.parent.v17";
            } else if (record.role.equals("teacher")) dsa_contract = "1campus.notice.teacher.v17";
            else if (record.role.equals("student")) dsa_contract = "1campus.notice.student.v17";

            getMessageFromDSA(record.dsns, dsa_contract, "_.PopupNotice", service_request_message);
        }

    }

    private void getMessageFromDSA(final String targetDSNS, final String targetContract, final String targetService, final String targetReqDoc){
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new AsyncTask<Void, Void, Element>() {

            @Override
            protected Element doInBackground(Void... voids) {
                Element body = null;
                try {
                    // Any exception from parsing or from the call is logged, and body stays null.
                    Element req = XmlHelper.parseXml(targetReqDoc);
                    body = DSAUtil.callService(mContext, targetDSNS, targetContract, targetService, req);

                } catch (Exception e) {
                    Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
                }
                return body;
            }

            @Override
            protected void onPostExecute(Element response) {
                super.onPostExecute(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fillData(Element response){

        // With no record, a short Snackbar anchored to the WebView reports that there is no data.
        if(mRecord != null) {
            mTitle.setText(mRecord.title);
            mSender.setText(mRecord.sender);
            mDate.setText(mRecord.getDisplayTime());

            String content = makeHTML(mRecord.msgContent);

            // Bodies that embed a YouTube player are given the YouTube site as base URL, so the
            // embedded frame loads with that origin; other bodies get a null base URL.
            if(content.indexOf("www.youtube.com/embed") > -1)
                mWebView.loadDataWithBaseURL("https://www.youtube.com", content, "text/html", "UTF-8", null);
            else
                mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

            Log.d(TAG, mRecord.title);
        }else{
            Snackbar.make(mWebView, getResources().getString(R.string.bultin_preview_check_no_data), Snackbar.LENGTH_SHORT).show();
        }
    }

    private String makeHTML(String body){
        // The viewport meta tag sizes the page to the device width while still allowing the user
        // to zoom.
        String content = "<html><head><meta name='viewport' content='width=device-width, minmun-scale=1.0, initial-scale=1, user-scalable=yes'> </head>";
        content += "<body>%s</body></html>";
        // stretch embedded iframes to the full width of the page
        body = body.replaceAll("<iframe ", "<iframe style='width:100% !important' ");
        // The template's only placeholder is %s, and the body is passed as its argument, so
        // percent signs inside the body, such as the inserted 100%, are not read as format
        // specifiers.
        body = String.format(content, body);
        return body;
    }


    /**
     * The server base and the service path are joined with a slash in getSMSRecord.
     */
    private static String MSGSERVER = "https://msg.example";

    private static String SERVICE_GET_MSGS = "services/personal/messages";


    private void getSMSRecord() {
        Log.d(TAG, getResources().getString(R.string.bultin_preview_start_load_sms) + mRecordID);

        String accessToken = AuthorizeManager.getAccessToken(mContext, "");

        // The query asks for page 1 with one item per page, filtered by message_id, and carries
        // the access token as a parameter.
        String url = String.format("%s/%s?access_token=%s&count_per_page=1&page_no=1&message_id=%s",
                MSGSERVER,
                SERVICE_GET_MSGS,//服務代碼
                accessToken,
                mRecordID);

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The text is first read as an object; a non-blank "error" field is
                        // logged, and nothing else happens apart from the final log line.
                        JSONObject error = JSONUtil.parseToJSONObject(response);
                        if(!StringUtil.isNullOrWhitespace(JSONUtil.getString(error, "error"))){
                            Log.d(TAG, JSONUtil.getString(error, "error"));
                        }else{
                            // A parse failure is caught, so the screen stays as it was.
                            try {
                                JSONArray jsonArray = new JSONArray(response);
                                Log.d(TAG, mContext.getResources().getString(R.string.bultin_preview_number_obtained)+jsonArray.length());

                                // Each element replaces mRecord and is rendered, so if several
                                // come back, the last one is what stays on screen.
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    SMSRecord smsRec = new SMSRecord(jsonObject);

                                    mRecord = smsRec;
                                    getFromDSA(mRecord);
                                }

                            } catch (Exception e) {
                            }
                        }

                        Log.d(TAG, response.toString());

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, String.valueOf(error.getLocalizedMessage()));
            }
        });

        // The request goes on the app-wide Volley queue, which delivers both callbacks on the main
        // thread.
        MySingleton.getInstance(mContext).addToRequestQueue(req);
    }


    /**
     * Both fields live in the fragment, not the client, so the full-screen view and its callback
     * stay available between the show and hide calls.
     */
    private View mCustomFullScreenView;
    private WebChromeClient.CustomViewCallback myCallback;

    /**
     * To enter full screen, this client hides the WebView's parent and adds the supplied view to
     * the grandparent; to leave it, it removes that view and shows the parent again.
     */
    class MyWebChromeClient extends WebChromeClient {
        private View mVideoProgressView;
        private Bitmap mDefaultVideoPoster;

        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The orientation request is dropped, and the view goes through the two-argument path.
            onShowCustomView(view, callback);
        }

        public void onShowCustomView( View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // A held callback means a custom view is already showing; that one is dismissed and
            // the new view is not added.
            if (myCallback != null) {
                myCallback.onCustomViewHidden();
                myCallback = null;
                return;
            }
            // Both the parent and the grandparent of the WebView are cast to ViewGroup, so the
            // layout must nest the WebView at least two groups deep.
            ViewParent vpParent = mWebView.getParent().getParent();
            String strClassName = vpParent.getClass().getName();
            ((ViewGroup) mWebView.getParent()).setVisibility(View.GONE);
            ((ViewGroup) vpParent).addView(view);
            mCustomFullScreenView = view;
            myCallback = callback;
        }

        public void onHideCustomView(){
            super.onHideCustomView();
            // With no custom view showing, there is nothing to undo.
            if (mCustomFullScreenView == null) {
                return;
            }
            if (myCallback != null) {
                myCallback.onCustomViewHidden();
                myCallback = null;
            }
            ((ViewGroup) mCustomFullScreenView.getParent()).removeView(mCustomFullScreenView);
            ((View) mWebView.getParent()).setVisibility(View.VISIBLE);
            mCustomFullScreenView = null;
        }
    }
    /**
     * Returning true stops the WebView from loading the URL itself; instead an ACTION_VIEW intent
     * opens it in whatever app handles it.
     */
    private class CustomClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }
}
