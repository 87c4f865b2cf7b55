/*
 * Hosts the personal-profile React Native screen: onCreate loads the bundled JS asset into a
 * ReactInstanceManager with the stock, analytics, localization and bridge packages and shows it in
 * a ReactRootView. The inner RNBridgePackage provides one RNBridgeModule whose methods fetch the
 * student's profile from a DSA service as XML text or finish this activity. Replies use
 * error-first callbacks: (null, xml) on success, (message) on failure.
 */
package com.ixdadex.student.personalprofile;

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

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {
    /**
     * Assigned in onCreate before the React app starts, so close() always has an activity to
     * finish.
     */
    private Activity mActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        mReactRootView = new ReactRootView(this);

        // Unlike the homework screen, this one also adds RNLocalizePackage, so the bundle can read
        // the device's locale settings.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("StudentPersonalProfile.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();

        // The component name must match the one registered in the bundle; no initial props are
        // passed.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNStudentPersonalProfile", null);
        setContentView(mReactRootView);
    }


    class RNBridgeModule extends ReactContextBaseJavaModule{
        /**
         * Runs after super(reactContext), so the context is available; the DSNS is fixed for this
         * module's lifetime.
         */
        UserInfo userInfo=RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns=userInfo.getApp().getDsns();

        private String contract = "1campus.mobile.v2.student";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RNStudentPersonalProfile";
        }

        @ReactMethod
        public void getPersonalProfile(final Callback callback) {
            Element req = XmlUtil.createElement("Request");
            // Sends an empty Request element; the service call is outside the try, so only
            // serialization failures reach the callback.
            Element result = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "personalProfile.GetPersonalProfile", req);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                // An identity transform that turns the reply element into the XML string handed to
                // JS.
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());

            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void close(final Callback callback) {
            // Finishes the host activity without invoking the callback.
            mActivity.finish();
        }
    }

    /**
     * Registers no view managers and one RNBridgeModule per React context.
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
