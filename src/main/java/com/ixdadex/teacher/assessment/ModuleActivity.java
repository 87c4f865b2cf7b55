/*
 * Hosts the teacher assessment React Native screen and bridges its script to remote assessment
 * services. onCreate loads a bundled script together with this file's bridge package, whose one
 * module captures the current user's DSNS and a teacher contract when it is created. Each bridge
 * method sends a Request element to one named service and hands the XML reply back as a string
 * through an error-first callback. That element is either empty or parsed from XML text the script
 * passes in. The close method finishes the activity through the reference saved in onCreate, so
 * that assignment must come before the React app starts.
 */
package com.ixdadex.teacher.assessment;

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

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because close relies on this field, and the bridge module is created only
        // after the React app starts below.
        mActivity = this;
        /*設定畫面*/
        mReactRootView = new ReactRootView(this);

        // Unlike the service-learning screen, no localization package is added; the custom bridge
        // package must stay in this list for the script to find the RNTeacherAssessment native
        // module.
        mReactInstanceManager = ReactInstanceManager
                .builder()
                .setApplication(getApplication())
                .setBundleAssetName("TeacherAssessment.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .build();



        // Must match the component name registered by the script in TeacherAssessment.jsbundle.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherAssessment", null);

        setContentView(mReactRootView);

    }

    /**
     * Registers exactly one bridge module and no view managers.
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
        /**
         * Contract sent with every service call from this module; all methods share it and dsns.
         */
        private String contract;
        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
            // Needs a current user whose app is set; the DSNS is read once per module instance, so
            // it reflects whoever was signed in when the React context was built.
            UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
            dsns = userInfo.getApp().getDsns();
            contract = "1campus.mobile.v2.teacher";
        }

        @ReactMethod
        public void getCCItems(Callback callback) {
            // GetCCItems is the one call here that takes no input from the script; it always sends
            // an empty Request.
            Element request = XmlUtil.createElement("Request");


            // The service call sits outside the try, so an exception it throws is not reported
            // through the callback.
            Element cc = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetCCItems", request);
            try {

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                // A fresh identity transformer serializes the reply element, with its children,
                // into the StringWriter.
                Transformer trans = TransformerFactory.newInstance().newTransformer();
                trans.transform(new DOMSource(cc), result);

                // On success the error argument is null and the XML text comes second; on failure
                // only the exception text is passed, so the script tells the two apart by the
                // first argument.
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void getItems(String xmlString, Callback callback) {
            // The script supplies the whole request as XML text; parsing happens outside the try,
            // so any exception it throws does not reach the callback.
            Element request = XmlHelper.parseXml(xmlString);


            // The parsed element is sent unchanged as the request body of assessment.GetItems.
            Element items = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "assessment.GetItems", request);
            try {

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                Transformer trans = TransformerFactory.newInstance().newTransformer();
                trans.transform(new DOMSource(items), result);

                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void setItem(String xmlString, Callback callback) {
            // Same flow as getItems, aimed at assessment.SetItem.
            Element request = XmlHelper.parseXml(xmlString);


            Element item = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "assessment.SetItem", request);
            try {

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                Transformer trans = TransformerFactory.newInstance().newTransformer();
                trans.transform(new DOMSource(item), result);

                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void removeItem(String xmlString, Callback callback) {
            // Same flow as getItems, aimed at assessment.RemoveItem.
            Element request = XmlHelper.parseXml(xmlString);


            Element item = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "assessment.RemoveItem", request);
            try {

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                Transformer trans = TransformerFactory.newInstance().newTransformer();
                trans.transform(new DOMSource(item), result);

                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void getItemValue(String xmlString, Callback callback) {
            // Same flow as getItems, aimed at assessment.GetItemValue.
            Element request = XmlHelper.parseXml(xmlString);


            Element item = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "assessment.GetItemValue", request);
            try {

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                Transformer trans = TransformerFactory.newInstance().newTransformer();
                trans.transform(new DOMSource(item), result);

                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void setItemValue(String xmlString, Callback callback) {
            // Same flow as getItems, aimed at assessment.SetItemValue.
            Element request = XmlHelper.parseXml(xmlString);


            Element item = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "assessment.SetItemValue", request);
            try {

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                Transformer trans = TransformerFactory.newInstance().newTransformer();
                trans.transform(new DOMSource(item), result);

                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void close(Callback callback) {
            // Finishes the hosting activity through the reference saved in onCreate.
            mActivity.finish();

        }

        @Override
        public String getName() {
            // The native module name and the component name started in onCreate are this same
            // string.
            return "RNTeacherAssessment";
        }

    }

    private Activity mActivity;

}
