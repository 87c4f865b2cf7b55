/*
 * Hosts the parent semester-score screen as a React Native view and bridges it to remote services
 * through DSAUtil. onCreate loads the packaged bundle with four packages, among them the bridge
 * package and localization, and mounts the root component. The bridge module stores the current
 * user, dsns and core-system value when it is built. Each of its service methods calls a service,
 * serializes the XML reply to text and passes it to JavaScript error-first: null and the text on
 * success, or only an exception string on failure.
 */
package com.ixdadex.parent.semesterscore;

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
     * Set before React starts, so close can finish this screen from the bridge module.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mReactRootView = new ReactRootView(this);
        // RNBridgePackage must stay among the added packages, or the bundle cannot reach
        // RNBridgeModule.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("ParentSemesterScore.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();

        // The string here (e.g. "MyReactNativeApp") has to match
        // the string in AppRegistry.registerComponent() in index.js
        mReactRootView.startReactApplication(mReactInstanceManager, "RNParentSemesterScore", null);
        setContentView(mReactRootView);
    }

    // RNBridge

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

    /**
     * The constructor reads the signed-in user and caches their id source, dsns and core system,
     * so every call uses the user current when the module was built.
     */
    class RNBridgeModule extends ReactContextBaseJavaModule {
        UserInfo userInfo;
        private String dsns;
        private String coreSystem;
        private String contract;

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
            userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
            dsns = userInfo.getApp().getDsns();
            coreSystem = userInfo.getApp().getCoreSystem();
            contract = "1campus.mobile.v2.parent";
        }

        @Override
        public String getName() {
            // JavaScript finds this module under this name, so it must not change.
            return "RNParentSemesterScore";
        }

        @ReactMethod
        public void getModuleConfig(Callback success) {
            Element request = XmlUtil.createElement("Request");
            // Asks the guest contract's config service for settings stored under this module's
            // key, the same key ModuleMeta declares.
            XmlUtil.addElement(request, "Key", "com.ixdadex.parent.semscore");
            Element responseConfig = DSAUtil.callService(getReactApplicationContext(), dsns, "1campus.mobile.v2.guest", "_.GetModuleConfig", request);
            try {
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                // The DOM reply is serialized to an XML string with a default transformer before
                // it is sent to JavaScript.
                transformer.transform(new DOMSource(responseConfig), result);
                String response = writer.toString();
                success.invoke(null, response);
            } catch (Exception ex) {
                success.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void sendRequest(Callback success) {

            String StudentID = userInfo.getId();
            // Request
            Element request = XmlUtil.createElement("Request");
            // An empty All element is sent with the student id, and this call uses the parent
            // contract rather than the guest one used by getModuleConfig.
            XmlUtil.addElement(request, "All", "");
            XmlUtil.addElement(request, "RefStudentId", StudentID);
            Element semesterScoreResponse = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "semesterScore.GetSemesterScore", request);
            try {
                // The stored core-system value is appended to the service reply before
                // serializing, so JavaScript receives it inside the same XML document.
                XmlUtil.addElement(semesterScoreResponse, "CoreSystem", coreSystem);
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.transform(new DOMSource(semesterScoreResponse), result);
                String response = writer.toString();
                success.invoke(null, response);
            } catch (Exception ex) {
                success.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void close(Callback callback) {
            // Ends the activity without invoking the callback.
            mActivity.finish();
        }

    }

}
