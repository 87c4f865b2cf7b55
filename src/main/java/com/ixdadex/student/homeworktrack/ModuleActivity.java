/*
 * Hosts the homework-tracking React Native screen: onCreate builds a ReactInstanceManager from a
 * bundled JS asset, registers the stock packages plus the inner RNBridgePackage, and mounts the
 * app in a ReactRootView. RNBridgePackage supplies one RNBridgeModule, which JS calls to get an
 * access token with the user's DSNS and name, to read one session cookie, to fetch event status
 * from a DSA service as XML text, or to finish this activity. Replies use an error-first callback:
 * (null, data) on success, (message) on failure.
 */
package com.ixdadex.student.homeworktrack;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;

import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {
    /**
     * Set in onCreate before the React app starts, so bridge calls that need the activity (token
     * lookup, finish) find it assigned.
     */
    private Activity mActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        mReactRootView = new ReactRootView(this);

        // The JS code loads from the named APK asset, and the manager starts in RESUMED because
        // the activity is already in front; without RNBridgePackage the JS side would find no
        // RNStudentHomeworkTrack module.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("StudentHomeworkTrack.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .build();

        // The component name must match the one the bundle registers; no initial props are passed.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNStudentHomeworkTrack", null);
        setContentView(mReactRootView);
    }


    class RNBridgeModule extends ReactContextBaseJavaModule{
        private ForwardingCookieHandler cookieHandler;
        /**
         * Field initializers run after super(reactContext), so getReactApplicationContext() is
         * already valid here; the user and the DSNS are read once, when the module is built.
         */
        UserInfo userInfo=RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns=userInfo.getApp().getDsns();

        /**
         * Contract used by getEventStatus; getAccessToken writes the same string inline in its
         * scope list.
         */
        private String contract = "1campus.mobile.v2.student";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
            cookieHandler = new ForwardingCookieHandler(reactContext);
        }

        @Override
        public String getName() {
            return "RNStudentHomeworkTrack";
        }

        @ReactMethod
        public void getAccessToken(final Callback callback) {

            try {
                // The scope list joins mail, basic info, access to the student contract and the
                // portal's personal scope with commas; any failure to get the token falls into the
                // catch and is reported as the exception text.
                String token = AuthorizeManager.getAccessToken(mActivity, "User.Mail,User.BasicInfo,*:" + "1campus.mobile.v2.student" + ",http://learning-portal.example/personal");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("accessToken", token);
                jsonObject.put("dsns",dsns);
                jsonObject.put("name",userInfo.getName());
                // Success passes a JSON string with accessToken, dsns and name keys, which the JS
                // side must parse.
                callback.invoke(null,jsonObject.toString());
            } catch (Exception ex) {
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void getCookie(final Callback callback){
            try {
                String strUrl = "http://learning-portal.example";
                URI uri=new URI(strUrl);
                Map<String, List<String>> cookies = cookieHandler.get(uri, new HashMap<String, List<String>>());
                List<String> cookieList = cookies.get("Cookie");
                String cookie = "";
                if(cookieList!=null) {
                    // pick the session value out of the "name=value; ..." cookie header
                    String[] tmpCookie = cookieList.get(0).split(";");
                    for(int i=0;i<tmpCookie.length;i++){
                        // Limit 2 keeps any '=' inside a value: " _1know_session=ab=c" gives the
                        // name "_1know_session" after trim and the value "ab=c". Only the first
                        // header string is scanned, and if the name repeats, the last match wins.
                        String[] keyValue=tmpCookie[i].split("=",2);
                        if(keyValue.length>1){
                            String name=keyValue[0].trim();
                            if(name.equals("_1know_session")){
                                cookie=keyValue[1];
                            }
                        }
                    }
                }
                // If the header or the session cookie is absent, JS receives an empty string
                // rather than an error.
                callback.invoke(null,cookie);

            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void getEventStatus(final Callback callback) {
            Element req = XmlUtil.createElement("Request");
            // This call is outside the try, so only failures while serializing the reply reach the
            // callback.
            Element result = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "homeworkTrack.GetEventStatus", req);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                // A default Transformer is an identity transform; it writes the element out
                // unchanged as XML text.
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());

            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void close(final Callback callback) {
            // The callback is never invoked; the call only finishes the host activity.
            mActivity.finish();
        }
    }

    /**
     * Supplies no view managers and one new RNBridgeModule for each React context the instance
     * manager creates.
     */
    class RNBridgePackage implements ReactPackage {

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return Collections.emptyList();
        }

        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>();
            modules.add(new RNBridgeModule(reactContext));

            return modules;
        }
    }
}
