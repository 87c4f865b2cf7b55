/*
 * Hosts a React Native screen and gives its script native methods to call. onCreate builds a React
 * instance from a bundled asset, registers the local bridge package and shows the root view. The
 * package's single bridge module sends requests to a DSA service, using the current user's app
 * DSNS and a fixed contract, then turns the XML reply into a string for the script's callback. The
 * activity reference saved in onCreate lets the module close the screen.
 */
package com.ixdadex.teacher.switchcourses;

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

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {

    /**
     * Set in onCreate so the inner bridge module can finish this activity; it is null until then.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        mReactRootView = new ReactRootView(this);
        // The asset and the component name passed to startReactApplication must match what the
        // script bundle registers. RNBridgePackage must be added here for its module to be
        // reachable from the script under the name getName returns.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("TeacherSwitchCourses.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .build();
        // Passing null gives the root component no initial props.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherSwitchCourses", null);
        setContentView(mReactRootView);
    }

    /**
     * Adds no view managers, only one RNBridgeModule for each React context it is asked about.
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

        /**
         * Field initializers run after super(reactContext), so the context is already set when
         * this lookup runs. The user, and the dsns read from it on the next line, are fixed once
         * per module instance.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns = userInfo.getApp().getDsns();
        private String contract = "1campus.mobile.v2.teacher";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RNTeacherSwitchCourses";
        }

        /**
         * The request is parsed from an empty string, and the service reply comes back as XML
         * text. The callback is error-first: on success it gets null and the string, on failure
         * only the exception text. Exceptions from callService are thrown before the try, so they
         * do not reach the callback.
         */
        @ReactMethod
        public void getCourseDateMarker(final Callback callback) {
            Element request = XmlHelper.parseXml("");
            Element ele = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "switchCourses.GetCourseDateMarker", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);

                // A transformer with no stylesheet copies the element unchanged into the writer,
                // which produces the reply's XML text.
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(ele), sr);
                String xml = sw.toString();
                callback.invoke(null, xml);


            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }

        /**
         * Works the same way as getCourseDateMarker, except that the request element is parsed
         * from the XML string the script passes in.
         */
        @ReactMethod
        public void getCoursePeriodByDate(String xml, final Callback callback) {

            Element request = XmlHelper.parseXml(xml);
            Element ele = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "switchCourses.GetCoursePeriodByDate", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);

                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(ele), sr);
                String xmlr = sw.toString();
                callback.invoke(null, xmlr);


            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }


        /**
         * Finishes the activity through the reference saved in onCreate; the callback is not
         * invoked.
         */
        @ReactMethod
        public void close(final Callback callback) {
            mActivity.finish();
        }
    }
}
