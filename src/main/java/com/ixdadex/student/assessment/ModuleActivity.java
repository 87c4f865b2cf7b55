/*
 * Hosts the student assessment React Native screen. onCreate loads a JS bundle from the app's
 * assets with the standard, analytics and local bridge packages and mounts it in a ReactRootView.
 * RNBridgePackage exposes one RNBridgeModule, which reads the current user's DSNS once when
 * created. Its getCourses method sends an empty request to a remote service and returns the
 * response as an XML string through a callback. close ends this activity.
 */
package com.ixdadex.student.assessment;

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

        // Only these three packages are registered, so JS in this bundle can reach only the native
        // modules they provide.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("StudentAssessment.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .build();

        // This component name must match the name the JS bundle registers its root component
        // under, or nothing renders.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNStudentAssessment", null);

        setContentView(mReactRootView);


    }

    class RNBridgeModule extends ReactContextBaseJavaModule {
        /**
         * Runs after the super constructor has stored the context; user and DSNS are fixed for the
         * life of this module instance.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns = userInfo.getApp().getDsns();
        private String contract = "1campus.mobile.v2.student";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RNStudentAssessment";
        }

        /**
         * The request is a bare Request element with no conditions. The callback follows an
         * error-first convention: it receives (null, xml) on success, or only the exception text
         * if serialization fails.
         */
        @ReactMethod
        public void getCourses(com.facebook.react.bridge.Callback successCallback) {

            org.w3c.dom.Element request = XmlUtil.createElement("Request");
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "assessment.GetCourses", request);

            try {
                StringWriter writer = new StringWriter();
                StreamResult sr = new StreamResult(writer);
                TransformerFactory tfFactory = TransformerFactory.newInstance();
                Transformer transformer = tfFactory.newTransformer();
                DOMSource domSource = new DOMSource(response);
                // An identity transform writes the response DOM out as text unchanged.
                transformer.transform(domSource, sr);
                String xml = writer.toString();
                successCallback.invoke(null, xml);

            } catch (Exception e) {
                successCallback.invoke(e.toString());
            }
        }

        /**
         * The callback is ignored; only the activity is finished.
         */
        @ReactMethod
        public void close(com.facebook.react.bridge.Callback successCallback) {
            mActivity.finish();
        }
    }

    /**
     * Registers no views and one bridge module per React context.
     */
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
