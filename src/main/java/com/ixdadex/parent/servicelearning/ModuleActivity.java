/*
 * Hosts the parent service-learning React Native screen. onCreate builds a ReactInstanceManager
 * that loads a JS bundle from the app's assets with the standard, analytics, localization and
 * local bridge packages, then mounts it in a ReactRootView. RNBridgePackage gives the JS side one
 * RNBridgeModule. That module reads the current user once when it is created, calls a remote
 * service with that user's id and returns the response to JS as an XML string through a callback.
 * Its close method ends this activity through the outer instance.
 */
package com.ixdadex.parent.servicelearning;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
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
     * Kept so the inner bridge module can finish this activity when JS calls close.
     */
    private Activity mActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mReactRootView = new ReactRootView(this);

        // RNBridgePackage must stay in this list, or the JS code will not find a native module
        // named RNParentServiceLearning.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("ParentServiceLearning.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();

        // This component name must match the name under which the JS bundle registers its root
        // component, or nothing renders.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNParentServiceLearning", null);

        setContentView(mReactRootView);

    }

    class RNBridgeModule extends ReactContextBaseJavaModule {
        /**
         * Field initializers run after the super constructor, so the React context is already set
         * here. The user and its DSNS are captured once per module instance, so a later change of
         * current user is not seen by this module.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns = userInfo.getApp().getDsns();
        private String contract = "1campus.mobile.v2.parent";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RNParentServiceLearning";
        }

        /**
         * Uses an error-first callback: on success it receives (null, xml), and if serializing the
         * response fails it receives only the exception text.
         */
        @ReactMethod
        public void sendRequest(com.facebook.react.bridge.Callback successCallback) {
            String studentID = this.userInfo.getId();

            // Builds a Request element with a Condition child, which holds a RefStudentId element
            // carrying the current user's id.
            org.w3c.dom.Element request = XmlUtil.createElement("Request");
            Element condition = XmlUtil.addElement(request, "Condition");
            XmlUtil.addElement(condition, "RefStudentId", studentID);

            Element response = DSAUtil.callService(getReactApplicationContext(), dsns,
                    contract, "serviceLearning.GetServiceLearning", request);

            try {
                StringWriter writer = new StringWriter();
                StreamResult sr = new StreamResult(writer);
                TransformerFactory tfFactory = TransformerFactory.newInstance();
                Transformer transformer = tfFactory.newTransformer();
                DOMSource domSource = new DOMSource(response);
                // A transformer made with no stylesheet is an identity transform, so the response
                // DOM is written out as text unchanged.
                transformer.transform(domSource, sr);
                String xml = writer.toString();
                successCallback.invoke(null, xml);
            } catch (Exception e) {
                successCallback.invoke(e.toString());
            }
        }

        /**
         * The callback is accepted but never invoked; the activity is simply finished.
         */
        @ReactMethod
        public void close(com.facebook.react.bridge.Callback successCallback) {
            mActivity.finish();
        }
    }
    class RNBridgePackage implements ReactPackage {

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return Collections.emptyList();
        }

        @Override
        public List<NativeModule> createNativeModules(
                ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>();
            modules.add(new RNBridgeModule(reactContext));
            return modules;
        }
    }
}
