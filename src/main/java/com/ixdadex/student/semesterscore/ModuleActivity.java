/*
 * Hosts the semester-score React Native screen: onCreate loads the bundled JS asset with the
 * stock, analytics, localization and bridge packages and shows it in a ReactRootView.
 * RNBridgeModule lets JS fetch this module's configuration through the guest contract, fetch all
 * semester scores through the student contract with the user's core-system value attached, or
 * finish the activity. Each reply is DSA XML serialized to text, passed as (null, xml), or as
 * (message) when serialization fails.
 */
package com.ixdadex.student.semesterscore;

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
    private Activity mActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        mReactRootView = new ReactRootView(this);

        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("StudentSemesterScore.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();

        mReactRootView.startReactApplication(mReactInstanceManager, "RNStudentSemesterScore", null);
        setContentView(mReactRootView);
    }


    class RNBridgeModule extends ReactContextBaseJavaModule{
        /**
         * Field initializers run after super(reactContext), so the context is ready; the user is
         * looked up once, when the module is built.
         */
        UserInfo userInfo=RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns=userInfo.getApp().getDsns();
        /**
         * Captured once; sendRequest appends it to every score reply.
         */
        private String coreSystem = userInfo.getApp().getCoreSystem();

        private String contract = "1campus.mobile.v2.student";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RNStudentSemesterScore";
        }


        @ReactMethod
        public void getModuleConfig(final Callback callback) {
            Element req = XmlUtil.createElement("Request");
            // Keys the lookup with the same string that ModuleMeta uses as moduleKey.
            XmlUtil.addElement(req,"Key", "com.ixdadex.student.semesterscore");
            // Uses the guest contract rather than the student contract field; this call is outside
            // the try, so its failures never reach the callback.
            Element result = DSAUtil.callService(getReactApplicationContext(), dsns, "1campus.mobile.v2.guest", "_.GetModuleConfig", req);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.transform(new DOMSource(result), sr);

                callback.invoke(null, sw.toString());

            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }


        @ReactMethod
        public void sendRequest(final Callback callback) {
            Element req = XmlUtil.createElement("Request");
            // The request carries an empty All element next to nothing else.
            XmlUtil.addElement(req,"All", "");
            Element result = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "semesterScore.GetSemesterScore", req);
            try {
                // Appends a CoreSystem child to the reply's root before serializing, so JS
                // receives the scores and the core-system value in one XML string; a failure here
                // is reported through the callback.
                XmlUtil.addElement(result,"CoreSystem", coreSystem);
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());

            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void close(final Callback callback) {
            // Finishes the host activity; the callback is never invoked.
            mActivity.finish();
        }
    }

    /**
     * Registers no view managers and one RNBridgeModule for each React context.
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
