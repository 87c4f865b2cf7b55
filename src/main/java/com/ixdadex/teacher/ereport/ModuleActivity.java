/*
 * Hosts the teacher e-report React Native screen inside a native activity and gives its script a
 * bridge module for service data, an access token and closing. onCreate builds a React instance
 * from a bundled script asset with the bridge package registered, then mounts the root component.
 * The bridge module reads the current user's service address once, when it is built, and every
 * method shares it. Each method answers through a callback that takes null and the result on
 * success, or only the exception text on failure.
 */
package com.ixdadex.teacher.ereport;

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
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;
import com.reactcommunity.rnlocalize.RNLocalizePackage;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
     * Lets the inner bridge module reach the hosting activity for token lookup and finish(); it is
     * set before the React instance is built.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        mReactRootView = new ReactRootView(this);

        // The bridge package is added next to the core, analytics and localization packages.
        // Without it, the script's calls to the RNTeacherEReport module would have no native side.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("TeacherEReport.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();

        // This name must match the component the bundled script registers, and the view becomes
        // the content only after the application has started.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherEReport", null);
        setContentView(mReactRootView);
    }

    /**
     * Contributes no views, only one bridge module, built anew for each React context the manager
     * creates.
     */
    class RNBridgePackage implements ReactPackage {
        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
            return Collections.emptyList();
        }

        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
            List<NativeModule> modules = new ArrayList<>();
            modules.add(new RNBridgeModule(reactApplicationContext));
            return modules;
        }
    }

    /**
     * Inner class, so its methods can use the enclosing activity through mActivity.
     */
    class RNBridgeModule extends ReactContextBaseJavaModule {

        /**
         * Field initializers run after super(reactContext) returns, so the context is available
         * here. The service address is captured once per module instance.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns = userInfo.getApp().getDsns();
        private String contract = "1campus.mobile.v2.teacher";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @ReactMethod
        public void getReportList(Callback callback) {
            Element req = XmlUtil.createElement("Request");
            // GetReportList takes no parameters, so an empty Request element is sent. The reply
            // element is then turned into XML text by a default identity transformer.
            Element rsp = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "eReport.GetReportList", req);

            try {
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory factory = TransformerFactory.newInstance();
                javax.xml.transform.Transformer transformer = factory.newTransformer();
                transformer.transform(new DOMSource(rsp), result);

                callback.invoke(null, writer.toString());
            } catch (Exception ex) {
                // On failure the callback gets a single string argument, so the script tells
                // success from failure by whether the first argument is null.
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void getAccessToken(Callback callback) {
            try {
                JSONObject obj = new JSONObject();

                String accessToken = AuthorizeManager.getAccessToken(mActivity, "");
                obj.put("accessToken", accessToken);
                obj.put("dsns", dsns);

                // The result is a JSON string such as {"accessToken":"…","dsns":"…"}, not a map,
                // so the script has to parse it.
                callback.invoke(null, obj.toString());
            } catch (Exception ex) {
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void close(Callback callback) {
            // Ends the hosting activity, which takes the React screen with it.
            mActivity.finish();
        }

        @Override
        public String getName() {
            return "RNTeacherEReport";
        }
    }
}
