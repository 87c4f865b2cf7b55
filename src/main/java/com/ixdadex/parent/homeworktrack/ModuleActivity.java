/*
 * Hosts the parent homework-tracking screen as a React Native view and gives its bundled
 * JavaScript a native bridge module for user data. onCreate builds a React instance from the
 * packaged bundle, registers the bridge package with it, and mounts the root component. The bridge
 * module reads the current user and their dsns once, when it is built. Each bridge method answers
 * through its callback error-first: null and a result on success, or only an exception string on
 * failure.
 */
package com.ixdadex.parent.homeworktrack;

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
     * Set at the start of onCreate, before React starts, so the bridge methods can pass it to the
     * token request and finish the screen through it.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Load js bundle

        mReactRootView = new ReactRootView(this);

        // The bundle is loaded from the named asset. RNBridgePackage must be added here, or the
        // JavaScript side cannot reach RNBridgeModule.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("ParentHomeworkTrack.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .build();

        // The string here (e.g. "MyReactNativeApp") has to match
        // the string in AppRegistry.registerComponent() in index.js
        mReactRootView.startReactApplication(mReactInstanceManager, "RNParentHomeworkTrack", null);
        setContentView(mReactRootView);
    }

    // RNBridge

    class RNBridgePackage implements ReactPackage {
        /**
         * Contributes no custom views; the package exists only to hand the bridge module to React.
         */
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

    /**
     * The constructor looks up the signed-in user through RoleManager and keeps the user, dsns and
     * contract for every later call, so a change of user is not seen until a new module is built.
     */
    class RNBridgeModule extends ReactContextBaseJavaModule {
        private ForwardingCookieHandler cookieHandler;
        UserInfo userInfo;
        private String dsns;
        private String contract;

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
            userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
            dsns = userInfo.getApp().getDsns();
            contract = "1campus.mobile.v2.parent";
            cookieHandler = new ForwardingCookieHandler(reactContext);
        }

        @Override
        public String getName() {
            // JavaScript finds this module under this name, so changing it breaks every call from
            // the bundle.
            return "RNParentHomeworkTrack";
        }

        @ReactMethod
        public void getAccessToken(Callback success) {
            try {
                String scope = "User.Mail,User.BasicInfo,*:1campus.mobile.v2.parent,http://1know.net/personal";
                // The token for the listed scopes is packed with dsns, user name and user id into
                // one JSON string, so JavaScript gets them all in a single callback.
                String accessToken = AuthorizeManager.getAccessToken(mActivity, scope);
                JSONObject json = new JSONObject();
                json.put("accessToken", accessToken);
                json.put("dsns", dsns);
                json.put("name", userInfo.getName());
                json.put("studentID", userInfo.getId());
                success.invoke(null, json.toString());
            } catch (Exception ex) {
                // Any failure, including one from the token request, reaches JavaScript as
                // exception text in the first callback argument.
                success.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void getCookie(Callback success) {
            try {
                URI uri = new URI("http://1know.net");
                String session = "";
                // An empty request-header map asks only for stored cookies; the reply maps the
                // header name Cookie to its values.
                Map<String, List<String>> cookies = cookieHandler.get(uri, new HashMap<String, List<String>>());
                List<String> cookieList = cookies.get("Cookie");
                if (cookieList != null) {
                    String cookie = cookieList.get(0);
                    String[] kv = cookie.split(";");
                    for (int i = 0; i < kv.length; i++) {
                        // Splitting at the first equals sign keeps values that contain one: for "
                        // _1know_session=ab=c" the key trims to _1know_session and session becomes
                        // "ab=c". The value is not trimmed, and a later match overwrites an
                        // earlier one.
                        String[] keyValue = kv[i].split("=", 2);
                        if (keyValue.length > 1) {
                            if (keyValue[0].trim().equals("_1know_session")) {
                                session = keyValue[1];
                            }
                        }
                    }
                }
                // An empty string means no session cookie was found, not an error.
                success.invoke(null, session);
            } catch (Exception ex) {
                success.invoke(ex.toString());
            }

        }

        @ReactMethod
        public void getEventStatus(Callback success) {

            String StudentID = userInfo.getId();
            // Request
            Element request = XmlUtil.createElement("Request");
            XmlUtil.addElement(request, "StudentID", StudentID);
            Element eventStatusResponse = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "homeworkTrack.GetEventStatus", request);
            try {
                StringWriter writer = new StringWriter();

                StreamResult result = new StreamResult(writer);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                // The service reply is a DOM element, so it is serialized to XML text with a
                // default transformer before it is passed to JavaScript.
                transformer.transform(new DOMSource(eventStatusResponse), result);
                String response = writer.toString();
                success.invoke(null, response);
            } catch (Exception ex) {
                success.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void close(Callback callback) {
            // Ends the activity without invoking the callback, so JavaScript gets no reply.
            mActivity.finish();
        }

    }
}
