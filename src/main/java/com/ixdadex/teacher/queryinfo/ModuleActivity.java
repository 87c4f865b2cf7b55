/*
 * Hosts a query screen in React Native and lets its JavaScript look up school data. onCreate
 * builds a React instance from a bundled asset with the inner BridgePackage, which creates the
 * bridge module once the React context exists. Each bridge method parses or builds an XML request
 * and sends it to DSAUtil.callService with the current user's dsns and a fixed contract. It then
 * serializes the returned element and answers the callback with (null, xml), or with the error
 * text alone. Both exam-score lookups choose their service from the user's core system.
 */
package com.ixdadex.teacher.queryinfo;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {

    /**
     * Set in onCreate so the inner module's close method can finish this activity.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Superclass setup runs first. mReactRootView and mReactInstanceManager are inherited
        // fields filled in below.
        super.onCreate(savedInstanceState);
        mActivity = this;

        mReactRootView = new ReactRootView(this);
        // Loads the DominatorQueryInfo.jsbundle asset in the resumed state. BridgePackage is what
        // makes RNBridgeModule reachable from JS; the other packages add library modules alongside
        // it.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("DominatorQueryInfo.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new BridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();
        // Runs the component registered as RNDominatorQueryInfo with no initial props and shows
        // the root view as the screen.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNDominatorQueryInfo", null);
        setContentView(mReactRootView);

    }

    /**
     * Inner and non-static, so it can use the enclosing activity's mActivity. Every method makes
     * one service call and answers through the callback. JS must check the first callback argument
     * to tell an error from a result.
     */
    class RNBridgeModule extends ReactContextBaseJavaModule {

        /**
         * These initializers run after super(reactContext), so the context is available. The
         * current user is read once when the module is built, and dsns, coreSystem and contract
         * stay fixed for every later call.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns=userInfo.getApp().getDsns();
        private String coreSystem=userInfo.getApp().getCoreSystem();
        private String contract="1campus.mobile.v2.dominator";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        /**
         * Ignores JS input and sends a fixed request to _.GetCurrentSemester.
         */
        @ReactMethod
        public void getCurrentSemester(final Callback callback) {
            Element request = XmlHelper.parseXml("<Request><All></All></Request>");
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"_.GetCurrentSemester",request);
            String xmlString = "";
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                // An identity transform with no output settings turns the response element into an
                // XML string.
                javax.xml.transform.dom.DOMSource ds = new javax.xml.transform.dom.DOMSource(contentElement);
                javax.xml.transform.stream.StreamResult re = new javax.xml.transform.stream.StreamResult(sw);
                javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
                javax.xml.transform.Transformer t = tf.newTransformer();
                t.transform(ds,re);

                xmlString = sw.toString();

                callback.invoke(null, xmlString);
            } catch (Exception e) {
                // Only the exception text is passed, so JS receives a non-null first argument and
                // no second one.
                callback.invoke(e.toString());
            }

        }

        /**
         * Takes no input and sends a fixed, empty Request element to _.GetAllClasses.
         */
        @ReactMethod
        public void getClasses(final Callback callback) {
            Element request = XmlHelper.parseXml("<Request></Request>");
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"_.GetAllClasses",request);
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
         * Passes the caller's XML unchanged to _.GetClassStudents. Nothing here checks its shape,
         * so the format is whatever that service accepts.
         */
        @ReactMethod
        public void getClassStudents(String requestXML, final Callback callback) {

            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"_.GetClassStudents",request);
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
         * Same flow, with _.GetStudentInfo.
         */
        @ReactMethod
        public void getStudentInfo(String requestXML, final Callback callback) {

            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"_.GetStudentInfo",request);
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
         * Same flow, with discipline.GetStudentDiscipline.
         */
        @ReactMethod
        public void getDisciplines(String requestXML, final Callback callback) {

            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"discipline.GetStudentDiscipline",request);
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
         * Takes no input and sends a fixed, empty Request element to attendance.GetAbsenceNames.
         */
        @ReactMethod
        public void getAbsences(final Callback callback) {
            Element request = XmlHelper.parseXml("<Request></Request>");
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"attendance.GetAbsenceNames",request);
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
         * Same flow, with attendance.GetStudentAttendance.
         */
        @ReactMethod
        public void getAttendances(String requestXML, final Callback callback) {

            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"attendance.GetStudentAttendance",request);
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
         * Same flow, with examScore.GetScoreCalcRule.
         */
        @ReactMethod
        public void getScoreCalcRule(String requestXML, final Callback callback) {

            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"examScore.GetScoreCalcRule",request);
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
         * Picks one of two exam-score services by core system. Before serializing, it hands the
         * response to XmlUtil.addElement with the name CoreSystem and the user's core-system
         * value.
         */
        @ReactMethod
        public void getExamScore(String requestXML, final Callback callback) {


            // The JH service is the default. The first branch reassigns the same name, and only
            // 高中日校 or 高中進校 switch to SH. For example, 高中進校 gives examScore.GetExamScoreSH, while
            // 國中高雄 or any unlisted value keeps examScore.GetExamScoreJH.
            String serviceName="examScore.GetExamScoreJH";
            if(coreSystem.equals("國中新竹") || coreSystem.equals("國中高雄") ||
                    coreSystem.equals("實驗雙語部") )
                serviceName="examScore.GetExamScoreJH";
            else if(coreSystem.equals("高中日校") || coreSystem.equals("高中進校"))
                serviceName="examScore.GetExamScoreSH";
            Element request = XmlHelper.parseXml(requestXML);
            // The chosen service name is the only thing that differs from the other calls at this
            // step.
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,serviceName,request);
            String xmlString = "";
            try {
                // Inside the try, so a failure here reaches JS through the error callback, just
                // like a serialization failure.
                XmlUtil.addElement(contentElement,"CoreSystem",coreSystem);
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
         * Fetches class-wide chart data. It chooses its service the same way as getExamScore but
         * passes the response straight to serialization, without the CoreSystem step.
         */
        @ReactMethod
        public void getExamScoreChartData(String requestXML, final Callback callback) {


            // 高中日校 or 高中進校 give examScore.GetClassExamScoreSH; every other value gives
            // examScore.GetClassExamScoreJH.
            String serviceName="examScore.GetClassExamScoreJH";
            if(coreSystem.equals("國中新竹") || coreSystem.equals("國中高雄") ||
                    coreSystem.equals("實驗雙語部") )
                serviceName="examScore.GetClassExamScoreJH";
            else if(coreSystem.equals("高中日校") || coreSystem.equals("高中進校"))
                serviceName="examScore.GetClassExamScoreSH";
            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,serviceName,request);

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
         * Calls semesterScore.GetStudentSemesterScore whatever the core system. It then runs the
         * same CoreSystem step as getExamScore before serializing.
         */
        @ReactMethod
        public void getSemesterScore(String requestXML, final Callback callback) {


            Element request = XmlHelper.parseXml(requestXML);
            Element contentElement=DSAUtil.callService(getReactApplicationContext(),dsns,contract,"semesterScore.GetStudentSemesterScore",request);
            String xmlString = "";
            try {
                XmlUtil.addElement(contentElement,"CoreSystem",coreSystem);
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
         * Ends the screen by finishing the hosting activity.
         */
        @ReactMethod
        public void close(final Callback callback) {
            mActivity.finish();
        }

        /**
         * JS reaches these methods under this name. The string matches the component name in
         * onCreate, but the two are looked up separately.
         */
        @Override
        public String getName() {
            return "RNDominatorQueryInfo";
        }
    }


    /**
     * Supplies no view managers and one native module. A new RNBridgeModule is built with each
     * context React passes in.
     */
    class BridgePackage implements ReactPackage {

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
