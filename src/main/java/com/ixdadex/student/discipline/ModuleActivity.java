/*
 * Hosts a React Native screen for the discipline module: onCreate builds a ReactInstanceManager
 * over the StudentDiscipline.jsbundle asset with the standard, analytics, localization and local
 * bridge packages, then starts the RNStudentDiscipline component as the content view. The local
 * RNBridgePackage supplies RNBridgeModule, which the script uses to fetch discipline data through
 * DSAUtil.callService and to close the activity. Results come back as XML text through error-first
 * callbacks.
 */
package com.ixdadex.student.discipline;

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
     * Set in onCreate so that the bridge module's close method can finish this activity.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // The root view and the manager are inherited fields. The manager must be built before
        // startReactApplication can attach it to the view.
        mReactRootView = new ReactRootView(this);
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("StudentDiscipline.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();
        // The component name must match the one the script bundle registers. No initial props are
        // passed.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNStudentDiscipline", null);
        setContentView(mReactRootView);
    }

    /**
     * Supplies no view managers, only the one native module below.
     */
    class RNBridgePackage implements ReactPackage{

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
         * Initializers run after the super constructor in written order, so userInfo is set before
         * dsns reads it. If getCurrentUser returns null, building the module throws.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns = userInfo.getApp().getDsns();
        private String contract = "1campus.mobile.v2.student";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        /**
         * Sends an empty Request element to discipline.GetDiscipline and serializes the returned
         * element to XML text. The callback gets (null, xml) on success, or only the exception
         * text if serialization fails, so the script must check the first argument.
         */
        @ReactMethod
        public void sendRequest(Callback callback) {
            Element request = XmlUtil.createElement("Request");
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "discipline.GetDiscipline", request);
            StringWriter writer;
            try {
                writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.transform(new DOMSource(response), result);
                callback.invoke(null, writer.toString());
            } catch (Exception e) { callback.invoke(e.toString()); }
        }

        @ReactMethod
        public void close(Callback callback) {
            // Finishes the host activity without invoking the callback.
            mActivity.finish();
        }

        /**
         * The name the script uses to look up this module in NativeModules.
         */
        @Override
        public String getName() {
            return "RNStudentDiscipline";
        }
    }

}
