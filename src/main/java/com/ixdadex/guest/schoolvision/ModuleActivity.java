/*
 * Shows the guest school-vision React Native bundle in an Android activity, adding an analytics
 * bridge package and a local bridge package. The bridge module serves the module's configuration
 * to the script. It builds an XML request keyed by this module's key, calls the
 * "_.GetModuleConfig" service for the current user's dsns under a fixed contract, and returns the
 * response serialized to text. The current user and dsns are read once, when the module object is
 * created, so later calls use that same target.
 */
package com.ixdadex.guest.schoolvision;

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
     * Assigned in onCreate; close() uses it to finish this activity.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        mReactRootView = new ReactRootView(this);
        // The bridge package must be added here for "RNGuestSchoolVision" to exist as a native
        // module in the script.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("GuestSchoolVision.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .build();

        mReactRootView.startReactApplication(mReactInstanceManager, "RNGuestSchoolVision", null);

        setContentView(mReactRootView);
    }


    class RNBridgeModule extends ReactContextBaseJavaModule {

        /**
         * Runs when the module is constructed, after super(reactContext), so the context is ready.
         * The next field depends on this value, so the two must stay in this order.
         */
        UserInfo userInfo  = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        /**
         * Fixed for the life of the module. A user switch after construction is not seen by
         * getModuleConfig.
         */
        private String dsns = userInfo.getApp().getDsns();

        /**
         * The contract name sent with every service call from this module.
         */
        private String contract = "1campus.mobile.v2.guest";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RNGuestSchoolVision";
        }


        @ReactMethod
        public void getModuleConfig(Callback callback) {
            // The request carries a Key element whose value matches the moduleKey set in
            // ModuleMeta.
            Element req = XmlUtil.createElement("Request");
            XmlUtil.addElement(req,"Key","com.ixdadex.guest.schoolvision");

            // Runs outside the try block. An exception thrown by the service call therefore
            // propagates from this method and does not reach the callback's error path.
            Element response = DSAUtil.callService(getReactApplicationContext(), this.dsns, this.contract, "_.GetModuleConfig", req);
            StringWriter writer = null;
            try {
                writer = new StringWriter();
                StreamResult streamResult = new StreamResult(writer);
                TransformerFactory tf = TransformerFactory.newInstance();
                // A transformer created with no stylesheet copies the DOM unchanged. The default
                // output settings add an XML declaration before the element text.
                Transformer serializer = tf.newTransformer();
                serializer.transform(new DOMSource(response), streamResult);
                // Success passes (null, xml text). Any transform failure passes only the exception
                // text.
                callback.invoke(null, writer.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }

        @ReactMethod
        public void close(Callback callBack) {
            // Finishes the activity; the callback is not called.
            mActivity.finish();
        }
    }

    /**
     * Registers exactly one native module and no view managers.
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
