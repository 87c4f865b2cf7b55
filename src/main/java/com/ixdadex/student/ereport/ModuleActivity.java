/*
 * Hosts a React Native screen for the e-report module: onCreate builds a ReactInstanceManager over
 * the StudentEReport.jsbundle asset with the standard, analytics, localization and local bridge
 * packages, and starts the RNStudentEReport component. RNBridgeModule, supplied by the local
 * package, lets the script fetch the report list through DSAUtil.callService, obtain an access
 * token together with the user's dsns, and close the activity. Both data calls answer through
 * error-first callbacks.
 */
package com.ixdadex.student.ereport;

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
     * Set in onCreate. The close method finishes it, and getAccessToken passes it to
     * AuthorizeManager.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mReactRootView = new ReactRootView(this);
        // The bundle is loaded from app assets by this file name, so it must be packaged under
        // that name.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("StudentEReport.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();
        // RNStudentEReport must match the component name that the script bundle registers.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNStudentEReport", null);
        setContentView(mReactRootView);
    }

    /**
     * Supplies no view managers, only the one native module below.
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

    class RNBridgeModule extends ReactContextBaseJavaModule {

        /**
         * Field initializers run in written order after the super constructor, so dsns can read
         * userInfo. A null current user or app makes construction throw.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns = userInfo.getApp().getDsns();
        private String contract = "1campus.mobile.v2.student";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        /**
         * Sends an empty Request to eReport.GetReportList and returns the response element
         * serialized as XML text. The callback gets (null, xml) on success, or only the exception
         * text if the transformer fails.
         */
        @ReactMethod
        public void getReportList(Callback callback) {
            Element request = XmlUtil.createElement("Request");
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "eReport.GetReportList", request);
            StringWriter writer;
            try {
                writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.transform(new DOMSource(response), result);
                callback.invoke(null, writer.toString());
            } catch (Exception e) { callback.invoke(e.toString()); }
        }

        /**
         * Returns JSON text holding the access token and dsns, such as
         * {"accessToken":"…","dsns":"…"}, as the second callback argument. Any exception from the
         * token lookup or from building the JSON is passed alone as text.
         */
        @ReactMethod
        public void getAccessToken(Callback callback) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("accessToken", AuthorizeManager.getAccessToken(mActivity, ""));
                jsonObject.put("dsns", dsns);
                callback.invoke(null, jsonObject.toString());
            } catch (Exception e) { callback.invoke(e.toString()); }
        }

        @ReactMethod
        public void close(Callback callback) {
            // Finishes the host activity. The callback is never called, so the script should not
            // wait on it.
            mActivity.finish();
        }

        @Override
        public String getName() {
            return "RNStudentEReport";
        }
    }

}
