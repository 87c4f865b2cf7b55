/*
 * Hosts the parent assessment React Native screen from ParentAssessment.jsbundle with Google
 * Analytics and a local bridge package, starting RNParentAssessment with no initial props. The
 * bridge module reads the current user and that user's app DSNS from RoleManager once, when the
 * React instance creates its native modules. The script calls getCourses to fetch the user's
 * courses from the assessment.GetCourses service as an XML string, and calls close to finish the
 * activity.
 */
package com.ixdadex.parent.assessment;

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

    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        mReactRootView = new ReactRootView(this);

        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("ParentAssessment.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage()).build();

        // With null initial props, the script gets user data only through the bridge calls.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNParentAssessment", null);
        setContentView(mReactRootView);
    }

    class RNBridgeModule extends ReactContextBaseJavaModule {

        private String dsns;
        private String contract;
        UserInfo userInfo;
        /**
         * Captures the current user at construction. If the user changes later, this module keeps
         * the old id and DSNS until a new instance is created.
         */
        public RNBridgeModule(ReactApplicationContext context) {
            super(context);
            userInfo = RoleManager.getsInstance(this.getReactApplicationContext()).getCurrentUser();
            dsns = userInfo.getApp().getDsns();
            contract="1campus.mobile.v2.parent";
        }

        @Override
        public String getName() {
            return "RNParentAssessment";
        }

        /**
         * Uses an error-first callback: on success handler gets null and the response XML text,
         * and on failure it gets only the exception text. Only serialization sits inside the try,
         * so an exception from callService is not turned into a handler call.
         */
        @ReactMethod
        public void getCourses(
                com.facebook.react.bridge.Callback handler) {

            String StudentId=userInfo.getId();
            // The request body is a Request element with a StudentID child holding the current
            // user's id.
            Element xml = XmlUtil.createElement("Request");
            XmlUtil.addElement(xml, "StudentID",StudentId);
            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns, contract, "assessment.GetCourses", xml);
            try {
                // A Transformer built without a stylesheet copies the result DOM as it is into the
                // writer, which gives the whole response as one XML string.
                StringWriter writer = new StringWriter();
                StreamResult streamResult = new StreamResult(writer);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                DOMSource source = new DOMSource(result);
                transformer.transform(source, streamResult);

                handler.invoke(null, writer.toString());

            } catch (Exception e) {
                handler.invoke(e.toString());
            }
        }

        /**
         * Finishes the activity and does not call handler.
         */
        @ReactMethod
        public void close(
                com.facebook.react.bridge.Callback handler) {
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
