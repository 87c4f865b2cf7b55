/*
 * Hosts a React Native screen for the exam-score module: onCreate builds a ReactInstanceManager
 * over the StudentExamScore.jsbundle asset, adding RNDSAPackage beside the standard, analytics,
 * localization and local bridge packages. It then starts RNStudentExamScore with the current
 * user's dsns as an initial prop. RNBridgeModule gives the script calls for the module config, the
 * current semester, the score calculation rule, scores and class chart data. Each call is a
 * DSAUtil.callService request whose response returns as XML text through an error-first callback.
 * The score and chart calls choose a junior-high or senior-high service from the user's core
 * system.
 */
package com.ixdadex.student.examscore;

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

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.RNDSAPackage;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {

    /**
     * Set in onCreate so that close can finish this activity.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mReactRootView = new ReactRootView(this);
        // setJSMainModulePath gives the entry module path used when the bundle comes from a
        // development server. The asset name serves the packaged build.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("StudentExamScore.jsbundle")
                .setJSMainModulePath("student_modules/exam-score/index")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .addPackage(new RNDSAPackage(this))
                .build();
        // Initial props: the script receives the current user's dsns under the key "dsns". A null
        // current user or app throws here, before the view starts.
        Bundle bundle = new Bundle();
        bundle.putString("dsns", RoleManager.getsInstance(this).getCurrentUser().getApp().getDsns());
        mReactRootView.startReactApplication(mReactInstanceManager, "RNStudentExamScore", bundle);
        setContentView(mReactRootView);
    }

    class RNBridgePackage implements ReactPackage{

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
            return Collections.emptyList();
        }

        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
            List<NativeModule> modules = new ArrayList<>();
            modules.add(new RNBridgeModule(reactApplicationContext));
            return modules;
        }
    }

    class RNBridgeModule extends ReactContextBaseJavaModule {

        /**
         * Initialized in written order after the super constructor. Both dsns and coreSystem read
         * userInfo, so it must stay first.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns = userInfo.getApp().getDsns();
        private String coreSystem = userInfo.getApp().getCoreSystem();
        private String contract = "1campus.mobile.v2.student";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        /**
         * Asks _.GetModuleConfig for this module's key under the guest contract rather than the
         * student one. The response returns as XML text: (null, xml) on success, or only the
         * exception text if serialization fails.
         */
        @ReactMethod
        public void getModuleConfig(Callback callback) {
            Element request = XmlUtil.createElement("Request");
            XmlUtil.addElement(request, "Key", "com.ixdadex.student.examscore");
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, "1campus.mobile.v2.guest", "_.GetModuleConfig", request);
            StringWriter writer;
            try {
                writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.transform(new DOMSource(response), result);
                callback.invoke(null, writer.toString());
            } catch (Exception e) { callback.invoke(e.toString()); }
        }

        /**
         * Sends an empty Request to _.GetCurrentSemester and returns the serialized response
         * through the same error-first callback.
         */
        @ReactMethod
        public void getCurrentSemester(Callback callback) {
            Element request = XmlUtil.createElement("Request");
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetCurrentSemester", request);
            StringWriter writer;
            try {
                writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.transform(new DOMSource(response), result);
                callback.invoke(null, writer.toString());
            } catch (Exception e) { callback.invoke(e.toString()); }
        }

        /**
         * Sends an empty Request to examScore.GetScoreCalcRule and returns the serialized response
         * the same way.
         */
        @ReactMethod
        public void getCalcRule(Callback callback) {
            Element request = XmlUtil.createElement("Request");
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "examScore.GetScoreCalcRule", request);
            StringWriter writer;
            try {
                writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.transform(new DOMSource(response), result);
                callback.invoke(null, writer.toString());
            } catch (Exception e) { callback.invoke(e.toString()); }
        }

        /**
         * Picks the action by coreSystem: 國中新竹, 國中高雄 or 實驗雙語部 give GetExamScoreJH, 高中日校 or 高中進校
         * give GetExamScoreSH, and any other value falls through to GetExamScoreJH. For example,
         * 高中進校 fails the first test, passes the second and gets SH. A null coreSystem throws at
         * the first equals call, which lies outside the try, so the callback is not called.
         */
        @ReactMethod
        public void getScore(Callback callback) {
            // Senior-high core systems use the SH service, all others the JH one
            String action = coreSystem.equals("國中新竹") || coreSystem.equals("國中高雄") || coreSystem.equals("實驗雙語部") ?
                    "examScore.GetExamScoreJH" :
                    (coreSystem.equals("高中日校") || coreSystem.equals("高中進校")) ? "examScore.GetExamScoreSH" : "examScore.GetExamScoreJH";
            Element request = XmlUtil.createElement("Request");
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, action, request);
            StringWriter writer;
            try {
                // Appends the raw core system value to the response before serialization, so the
                // script can tell which service answered. If adding it fails, the exception text
                // goes to the callback.
                XmlUtil.addElement(response, "CoreSystem", coreSystem);
                writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.transform(new DOMSource(response), result);
                callback.invoke(null, writer.toString());
            } catch (Exception e) { callback.invoke(e.toString()); }
        }

        /**
         * Uses the same core-system choice as getScore, but with the GetClassExamScore actions.
         * examList must be XML text. It is parsed into the request element and sent unchanged, so
         * the script builds the whole request.
         */
        @ReactMethod
        public void getChartData(String examList, Callback callback) {
            String action = coreSystem.equals("國中新竹") || coreSystem.equals("國中高雄") || coreSystem.equals("實驗雙語部") ?
                    "examScore.GetClassExamScoreJH" :
                    (coreSystem.equals("高中日校") || coreSystem.equals("高中進校")) ? "examScore.GetClassExamScoreSH" : "examScore.GetClassExamScoreJH";
            Element request = XmlHelper.parseXml(examList);
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, action, request);
            StringWriter writer;
            try {
                writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.transform(new DOMSource(response), result);
                callback.invoke(null, writer.toString());
            } catch (Exception e) { callback.invoke(e.toString()); }
        }

        @ReactMethod
        public void close(Callback callback) {
            // Finishes the host activity without calling the callback.
            mActivity.finish();
        }

        @Override
        public String getName() {
            return "RNStudentExamScore";
        }
    }

}
