/*
 * Hosts a push-notice React Native screen and gives its JavaScript five XML service calls and a
 * close action. onCreate builds a React instance from a bundled asset, registers the inner package
 * and mounts the root view. The package then creates the bridge module once the React context
 * exists. Each bridge method parses the XML string from JS and passes it to DSAUtil.callService
 * with the current user's dsns and a fixed contract. It then serializes the returned element back
 * to text and reports it through the callback.
 */
package com.ixdadex.teacher.pushnotice;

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
import com.reactnativedocumentpicker.ReactNativeDocumentPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {

    /**
     * Set in onCreate and read by the inner module's close method to end this screen from JS.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass runs first. mReactRootView and mReactInstanceManager are inherited fields
        // that the lines below fill in.
        super.onCreate(savedInstanceState);
        mActivity = this;

        mReactRootView = new ReactRootView(this);
        // Loads the TeacherPushNotice.jsbundle asset in the resumed state. RNBridgePackage is what
        // puts this activity's own module in reach of JS; without it none of the methods below can
        // be called.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("TeacherPushNotice.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new ReactNativeDocumentPicker())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();
        // Runs the component registered as RNTeacherPushNotice with no initial props, then shows
        // the root view as the whole screen.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherPushNotice", null);
        setContentView(mReactRootView);

    }

    class RNBridgeModule extends ReactContextBaseJavaModule {

        /**
         * Field initializers run after super(reactContext) returns, so
         * getReactApplicationContext() already has the context. The user, dsns and contract are
         * read once per module instance and reused by every call.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns=userInfo.getApp().getDsns();
        private String contract="1campus.mobile.v2.teacher";
        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        /**
         * Sends requestXML to notice.GetNotice. On success the callback gets null plus the
         * serialized reply; if serialization throws, it gets only the exception text.
         */
        @ReactMethod
        public void getNotice(String requestXML, final Callback callback) {
            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"notice.GetNotice" ,request);
            String xmlString = "";
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                // An identity Transformer with no output properties copies the response element to
                // text unchanged.
                javax.xml.transform.dom.DOMSource ds = new javax.xml.transform.dom.DOMSource(contentElement);
                javax.xml.transform.stream.StreamResult re = new javax.xml.transform.stream.StreamResult(sw);
                javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
                javax.xml.transform.Transformer t = tf.newTransformer();
                t.transform(ds,re);

                xmlString = sw.toString();

                // The first callback argument is null on success, and JS reads the XML from the
                // second.
                callback.invoke(null, xmlString);
            } catch (Exception e) {
                // One argument means JS sees a non-null first parameter and no payload. Every
                // method in this module reports errors in this shape.
                callback.invoke(e.toString());
            }

        }

        /**
         * Same flow as getNotice, calling notice.GetReadStatus.
         */
        @ReactMethod
        public void getReadStatus(String requestXML, final Callback callback) {
            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"notice.GetReadStatus",request);
            String xmlString = "";
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                javax.xml.transform.dom.DOMSource ds = new javax.xml.transform.dom.DOMSource(contentElement);
                javax.xml.transform.stream.StreamResult re = new javax.xml.transform.stream.StreamResult(sw);
                javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
                javax.xml.transform.Transformer t = tf.newTransformer();
                t.transform(ds,re);

                xmlString = sw.toString();

                callback.invoke(null, xmlString);
            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }

        /**
         * Same flow, calling notice.GetReadHistory with the caller's XML.
         */
        @ReactMethod
        public void getReadHistory(String requestXML, final Callback callback) {
            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"notice.GetReadHistory",request);
            String xmlString = "";
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                javax.xml.transform.dom.DOMSource ds = new javax.xml.transform.dom.DOMSource(contentElement);
                javax.xml.transform.stream.StreamResult re = new javax.xml.transform.stream.StreamResult(sw);
                javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
                javax.xml.transform.Transformer t = tf.newTransformer();
                t.transform(ds,re);

                xmlString = sw.toString();

                callback.invoke(null, xmlString);
            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }

        /**
         * Takes no input from JS: the request is built here and sent to notice.GetMyStudents.
         */
        @ReactMethod
        public void getMyStudent(final Callback callback) {
            Element request = XmlHelper.parseXml("");
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"notice.GetMyStudents",request);
            String xmlString = "";
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                javax.xml.transform.dom.DOMSource ds = new javax.xml.transform.dom.DOMSource(contentElement);
                javax.xml.transform.stream.StreamResult re = new javax.xml.transform.stream.StreamResult(sw);
                javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
                javax.xml.transform.Transformer t = tf.newTransformer();
                t.transform(ds,re);

                xmlString = sw.toString();

                callback.invoke(null, xmlString);
            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }

        /**
         * Sends the caller's XML to notice.PushNotice and returns the reply to JS in the same
         * serialized form as the read calls.
         */
        @ReactMethod
        public void sendMessage(String requestXML, final Callback callback) {
            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"notice.PushNotice",request);
            String xmlString = "";
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                javax.xml.transform.dom.DOMSource ds = new javax.xml.transform.dom.DOMSource(contentElement);
                javax.xml.transform.stream.StreamResult re = new javax.xml.transform.stream.StreamResult(sw);
                javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
                javax.xml.transform.Transformer t = tf.newTransformer();
                t.transform(ds,re);

                xmlString = sw.toString();

                callback.invoke(null, xmlString);
            } catch (Exception e) {
                callback.invoke(e.toString());
            }

        }


        /**
         * Finishes the hosting activity through the stored reference, which ends the screen.
         */
        @ReactMethod
        public void close(final Callback callback) {
            mActivity.finish();
        }

        /**
         * JS reaches these methods under this name. It matches the component name used in
         * onCreate, but the two are looked up separately.
         */
        @Override
        public String getName() {
            return "RNTeacherPushNotice";
        }
    }


    /**
     * Supplies no view managers and one native module. Each call to createNativeModules builds a
     * new RNBridgeModule with the context React passes in.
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
