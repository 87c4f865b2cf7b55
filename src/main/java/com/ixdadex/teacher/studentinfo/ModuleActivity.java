/*
 * Hosts a React Native screen that loads a bundled JS app and gives that app a native module for
 * calling remote services. onCreate builds a ReactInstanceManager with four packages, and one of
 * them, RNBridgePackage, creates one RNBridgeModule for each React context. The module reads the
 * current user's dsns and coreSystem once, when it is constructed. Each @ReactMethod then builds
 * or parses an XML request, passes it to DSAUtil.callService with the fixed contract, turns the
 * returned Element into a string and hands it back through an error-first Callback. close ends the
 * activity through the reference captured in onCreate.
 */
package com.ixdadex.teacher.studentinfo;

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
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

/**
 * 使用 React Native 執行的 Activity。
 */
public class ModuleActivity extends ReactNativeActivity {

    /**
     * Set in onCreate and read by the inner module's close to finish this activity.
     */
    private Activity mActivity;

    /**
     * Builds the React Native runtime for this screen and assigns the root view and instance
     * manager to inherited fields. It fixes the JS bundle asset and the entry module path, then
     * starts the component registered as "RNTeacherStudentInfo" before the view becomes the
     * content. Registering RNBridgePackage here is what makes RNBridgeModule reachable from that
     * JS code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured so that code inside the inner classes can finish this activity later.
        mActivity = this;

        // RN rootview
        mReactRootView = new ReactRootView(this);

        // 建立 RN 實例管理器
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                // jsbundle 所在位置
                .setBundleAssetName("TeacherStudentInfo.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                // JS 入口模組所在位置
                .setJSMainModulePath("teacher_modules/student-info/index")
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .build();

        // 依據 JS 端註冊的名稱執行初始組件
        mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherStudentInfo", null);

        // The root view is shown only after startReactApplication has attached it to the instance
        // manager.
        setContentView(mReactRootView);
    }

    /**
     * Supplies the native side to the instance manager: no view managers, and one RNBridgeModule
     * per ReactApplicationContext.
     */
    class RNBridgePackage implements ReactPackage {

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            // Empty list, because this package adds no custom views.
            return Collections.emptyList();
        }

        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>();
            // A new list is built on each call, holding one module bound to the given context; the
            // module's constructor reads the current user at this moment.
            modules.add(new RNBridgeModule(reactContext));
            return modules;
        }

    }

    class RNBridgeModule extends ReactContextBaseJavaModule {

        /**
         * Taken from the current user's app at construction and not read again later.
         */
        private String dsns;
        /**
         * Also taken from the current user's app. getExamScore and getExamScoreChartData choose a
         * service from it, and getExamScore and getSemesterScore copy it into their responses.
         */
        private String coreSystem;
        /**
         * Fixed contract name sent with every service call.
         */
        private String contract;

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
            // getApp() is read directly from the returned user, so a current user with an app must
            // exist when the package creates this module.
            UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext())
                    .getCurrentUser();
            dsns = userInfo.getApp().getDsns();
            coreSystem = userInfo.getApp().getCoreSystem();
            contract = "1campus.mobile.v2.teacher";
        }

        @Override
        public String getName() {
            // JS looks this module up by this name. It equals the component name used in onCreate,
            // but the two are separate registrations.
            return "RNTeacherStudentInfo";
        }

        /**
         * Fetches the current semester with a fixed request holding an empty All element and takes
         * no input from JS.
         */
        @ReactMethod
        public void getCurrentSemester(Callback callback) {
            Element request = XmlHelper.parseXml("<Request><All></All></Request>");
            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "_.GetCurrentSemester",
                    request);

            // newTransformer() with no stylesheet gives an identity transform, which copies the
            // DOM tree into the StringWriter as XML text.
            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                // Error-first convention: a null first argument marks success, and the XML string
                // follows it.
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                // Only the error string is passed, so the JS side receives a single argument on
                // failure.
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Same fixed All request as getCurrentSemester, sent to _.GetMyClasses instead.
         */
        @ReactMethod
        public void getClasses(Callback callback) {
            Element request = XmlHelper.parseXml("<Request><All></All></Request>");
            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "_.GetMyClasses",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * The XML request is built by the JS caller and parsed here as given, so its structure
         * must match what _.GetMyCourses expects.
         */
        @ReactMethod
        public void getCourses(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "_.GetMyCourses",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * The request is a bare Request element created with XmlUtil rather than parsed from text.
         */
        @ReactMethod
        public void getCCItems(Callback callback) {
            Element request = XmlUtil.createElement("Request");
            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "_.GetCCItems",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Passes the JS-supplied XML unchanged to _.GetClassStudents.
         */
        @ReactMethod
        public void getClassStudents(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "_.GetClassStudents",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Same as getClassStudents, but sent to _.GetCourseStudents.
         */
        @ReactMethod
        public void getCourseStudents(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "_.GetCourseStudents",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Forwards the JS request to studentInfo.GetStudentInfo, with the same serialization and
         * callback rules as the other methods.
         */
        @ReactMethod
        public void getStudentInfo(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "studentInfo.GetStudentInfo",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Forwards the JS request to discipline.GetStudentDiscipline.
         */
        @ReactMethod
        public void getDisciplines(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "discipline.GetStudentDiscipline",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Sends an empty Request element to attendance.GetAbsenceNames and takes no input from JS.
         */
        @ReactMethod
        public void getAbsences(Callback callback) {
            Element request = XmlHelper.parseXml("<Request></Request>");
            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "attendance.GetAbsenceNames",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Forwards the JS request to attendance.GetStudentAttendance.
         */
        @ReactMethod
        public void getAttendances(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "attendance.GetStudentAttendance",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Forwards the JS request to examScore.GetScoreCalcRule.
         */
        @ReactMethod
        public void getScoreCalcRule(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "examScore.GetScoreCalcRule",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Picks the service from coreSystem. "國中新竹", "國中高雄" and "實驗雙語部" map to
         * examScore.GetExamScoreJH, and "高中日校" and "高中進校" map to examScore.GetExamScoreSH. Any
         * other value also falls back to the JH service. For example, coreSystem "高中進校" sends the
         * request to GetExamScoreSH, while an unlisted value goes to GetExamScoreJH.
         */
        @ReactMethod
        public void getExamScore(String xmlRequest, Callback callback) {
            String servicesName;

            // equals is called on coreSystem itself, so coreSystem must be non-null when this
            // method runs.
            if (coreSystem.equals("國中新竹")
                    || coreSystem.equals("國中高雄")
                    || coreSystem.equals("實驗雙語部")) {

                servicesName = "examScore.GetExamScoreJH";
            } else if(coreSystem.equals("高中日校")
                    || coreSystem.equals("高中進校")) {

                servicesName = "examScore.GetExamScoreSH";
            } else {
                servicesName = "examScore.GetExamScoreJH";
            }

            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    servicesName,
                    request);

            try {
                // Appends a CoreSystem child holding the coreSystem value to the returned element
                // before serializing, so the JS side receives it along with the scores. It runs
                // inside the try, so a failure here reaches the error callback.
                XmlUtil.addElement(result, "CoreSystem", coreSystem);
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Uses the same coreSystem mapping as getExamScore, but sends to the GetClassExamScore
         * services. Unlike getExamScore, it adds no CoreSystem element to the response.
         */
        @ReactMethod
        public void getExamScoreChartData(String xmlRequest, Callback callback) {
            String servicesName;

            if (coreSystem.equals("國中新竹")
                    || coreSystem.equals("國中高雄")
                    || coreSystem.equals("實驗雙語部")) {

                servicesName = "examScore.GetClassExamScoreJH";
            } else if(coreSystem.equals("高中日校")
                    || coreSystem.equals("高中進校")) {

                servicesName = "examScore.GetClassExamScoreSH";
            } else {
                servicesName = "examScore.GetClassExamScoreJH";
            }

            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    servicesName,
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Uses one service for every coreSystem value, but still tags the response with
         * coreSystem.
         */
        @ReactMethod
        public void getSemesterScore(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "semesterScore.GetStudentSemesterScore",
                    request);

            try {
                // Adds the CoreSystem child in the same way as getExamScore, inside the try.
                XmlUtil.addElement(result, "CoreSystem", coreSystem);
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Sends JS-built XML to studentInfo.SetContactInfo and returns the serialized response the
         * same way the read methods do.
         */
        @ReactMethod
        public void setContactInfo(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "studentInfo.SetContactInfo",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Sends JS-built XML to studentInfo.SetParentInfo.
         */
        @ReactMethod
        public void setParentInfo(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "studentInfo.SetParentInfo",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Sends JS-built XML to studentInfo.SetPhoneInfo.
         */
        @ReactMethod
        public void setPhoneInfo(String xmlRequest, Callback callback) {
            Element request = XmlHelper.parseXml(xmlRequest);

            Element result = DSAUtil.callService(getReactApplicationContext(),
                    dsns,
                    contract,
                    "studentInfo.SetPhoneInfo",
                    request);

            try {
                StringWriter sw = new StringWriter();
                StreamResult sr = new StreamResult(sw);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(result), sr);
                callback.invoke(null, sw.toString());
            } catch (Exception aEx) {
                callback.invoke(aEx.toString());
            }
        }

        /**
         * Finishes the hosting activity through mActivity, which onCreate set before this module
         * could exist.
         */
        @ReactMethod
        public void close(Callback callback) {
            mActivity.finish();
        }

    }
}
