/*
 * Hosts a React Native screen for the student service-learning module and exposes a native bridge
 * to its script. onCreate builds a ReactInstanceManager that loads a bundled script and registers
 * this file's bridge package. That package's one module reads the current user's DSNS when it is
 * created, calls a remote service, and returns the XML reply as a string through an error-first
 * callback. The activity reference is stored before the React app starts, so the bridge's close
 * method can finish the screen.
 */
package com.ixdadex.student.servicelearning;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the React app starts because the bridge module's close method finishes the
        // activity through this field.
        mActivity = this;
        /*設定畫面*/
        mReactRootView = new ReactRootView(this);

        // The script is loaded from the named asset inside the app package; RNBridgePackage must
        // stay in this list or the script cannot find the RNStudentServiceLearning native module.
        mReactInstanceManager = ReactInstanceManager
                .builder()
                .setApplication(getApplication())
                .setBundleAssetName("StudentServiceLearning.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();



        // This component name must match the one the bundled script registers; it is separate from
        // the native module name returned by getName, though both strings are the same.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNStudentServiceLearning", null);

        setContentView(mReactRootView);

    }

    /**
     * Supplies no view managers and exactly one native module.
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

    class RNBridgeModule extends ReactContextBaseJavaModule {
        private String dsns;
        private String contract;
        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
            // Requires a current user with an app set; the DSNS is read once per module instance,
            // so it reflects whoever was signed in when the React context was built.
            UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
            dsns = userInfo.getApp().getDsns();
            contract = "1campus.mobile.v2.student";
        }

        @ReactMethod
        public void sendRequest(Callback callback) {
            // The service is always called with an empty Request element.
            Element request = XmlUtil.createElement("Request");


            // Only the serialization below is inside the try, so an exception from the service
            // call does not reach the callback.
            Element servicelearning = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "serviceLearning.GetServiceLearning", request);
            try {

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                Transformer trans = TransformerFactory.newInstance().newTransformer();
                trans.transform(new DOMSource(servicelearning), result);

                // On success the error argument is null and the XML text comes second; on failure
                // only the exception text is passed, so the script tells the two apart by the
                // first argument.
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void close(Callback callback) {
            mActivity.finish();

        }

        @Override
        public String getName() {
            // The script reaches this module under this name.
            return "RNStudentServiceLearning";
        }

    }

    private Activity mActivity;

}
