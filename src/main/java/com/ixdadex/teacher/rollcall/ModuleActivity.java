/*
 * Hosts a React Native screen for the teacher roll-call module and gives its JavaScript a native
 * bridge to remote services. onCreate builds a ReactInstanceManager from a bundled JS asset and
 * several packages, including the inner RNBridgePackage. It then starts the JS app with the
 * current user's dsns as an initial property. RNBridgePackage hands React one RNBridgeModule. Each
 * of its service methods wraps one DSAUtil.callService request on a fixed contract and returns the
 * XML reply as text through an error-first callback. Both onCreate and the module read
 * RoleManager's current user, so that user and its app must be set before this activity starts.
 */
package com.ixdadex.teacher.rollcall;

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
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.RNDSAPackage;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {
    /**
     * Reference to this activity, set in onCreate, used by the bridge module's close() and
     * getAccessToken().
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mReactRootView and mReactInstanceManager are not declared here, so they come from
        // ReactNativeActivity; the base setup runs before they are assigned.
        super.onCreate(savedInstanceState);
        mActivity = this;
        mReactRootView = new ReactRootView(this);
        // The manager loads the prebuilt bundle from assets and registers every package whose
        // native modules the JS can call. RNBridgePackage supplies the RNTeacherRollCall module
        // below, and RNDSAPackage is given this activity. The JS main module path is the entry
        // React uses when it loads from a development server instead of the asset. Starting in
        // RESUMED tells React the host is already in the foreground.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("TeacherRollCall.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .setJSMainModulePath("teacher_modules/roll-call/index")
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .addPackage(new RNLocalizePackage())
                .addPackage(new RNDSAPackage(this))
                .build();

        // The root component receives the current user's app dsns as its initial property "dsns".
        // The call chain assumes RoleManager has a current user with an app.
        Bundle param = new Bundle();
        param.putString("dsns", RoleManager.getsInstance(this).getCurrentUser().getApp().getDsns());
        // "RNTeacherRollCall" must match the component name the JS bundle registers. The bridge
        // module uses the same string, but components and native modules are looked up in separate
        // registries.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherRollCall", param);
        setContentView(mReactRootView);
    }

    /**
     * Supplies native modules only; it adds no custom views, so the view-manager list is empty.
     */
    class RNBridgePackage implements ReactPackage {

        @Override
        public List<ViewManager> createViewManagers(
                ReactApplicationContext reactContext) {
            return Collections.emptyList();
        }

        @Override
        public List<NativeModule> createNativeModules(
                ReactApplicationContext reactContext) {
            // React calls this when it creates a context, so each context gets a fresh
            // RNBridgeModule whose cached dsns reflects the current user at that moment.
            List<NativeModule> modules = new ArrayList<>();

            modules.add(new RNBridgeModule(reactContext));
            return modules;
        }

    }

    class RNBridgeModule extends ReactContextBaseJavaModule {
        /**
         * Instance field initializers run right after super(reactContext) returns, so
         * getReactApplicationContext() already has its context here.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        /**
         * Captured once per module instance and used by every service method; getAccessToken
         * instead re-reads the dsns from userInfo.
         */
        private String dsns = userInfo.getApp().getDsns();
        /**
         * Contract shared by all service calls. getAccessToken repeats the same literal in its
         * token key, so the two must change together.
         */
        private String contract = "campus.rollcall.teacher";

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            // JS finds this module's methods under this name.
            return "RNTeacherRollCall";
        }

        @ReactMethod
        public void getCCItems(Callback callback) {
            // getCCItems takes no arguments from JS, so it sends an empty Request element.
            Element request = XmlUtil.createElement("Request");
            // callService returns the reply as a DOM Element, so the call blocks the bridge's
            // native-module thread until the reply arrives.
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetCCItems", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                // newTransformer() with no stylesheet is an identity transform: it writes the DOM
                // node unchanged as XML text into the StringWriter.
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                // Error-first convention: a null first argument marks success and the XML string
                // is the second. On failure only the exception text is passed, so the second
                // argument is absent.
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void getConfig(Callback callback) {
            Element request = XmlUtil.createElement("Request");
            // Uses the same empty-request pattern as getCCItems, against _.GetConfig.
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetConfig", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void getStudents(String sdata, Callback callback) {
            // sdata is an XML string built by JS. The parsed Element is sent unchanged as the
            // request, so JS must supply the whole request body for _.GetStudents.
            Element request = XmlHelper.parseXml(sdata);
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetStudents", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void SuggestRollCall(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.SuggestRollCall", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void setRollCall(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            // The reply to _.SetRollCall is serialized and returned the same way as the read
            // calls; no result element is inspected here.
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.SetRollCall", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void GetAllCourse(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetAllCourse", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void GetAllClass(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetAllClass", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        /**
         * The service string is hard-coded in each method. Adding a remote operation means copying
         * this shape with a new method name and service string.
         */
        @ReactMethod
        public void GetSchedule(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetSchedule", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void getAccessToken(Callback callback){
            try {
                String dsns = userInfo.getApp().getDsns();
                // Token key is dsns + ":" + contract. For example, a dsns of "abc" gives
                // "abc:campus.rollcall.teacher". The local dsns comes from userInfo at call time
                // and shadows the cached field.
                String accessToken = AuthorizeManager.getAccessToken(mActivity,dsns + ":" + "campus.rollcall.teacher");
                // Same error-first shape as the service calls: (null, token) on success or
                // (errorText) on failure.
                callback.invoke(null, accessToken);
            }catch (Exception e){
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void GetTeacherSetting(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            // The JS-built sdata is forwarded as the request to _.GetTeacherSetting.
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetTeacherSetting", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void SetTeacherSetting(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            // Passes the JS request unchanged to _.SetTeacherSetting.
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.SetTeacherSetting", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void SetHelper(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            // Passes the JS request unchanged to _.SetHelper.
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.SetHelper", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void GetAttendanceRate(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            // Passes the JS request unchanged to _.GetAttendanceRate.
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetAttendanceRate", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void getStudent(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            // getStudent (singular) maps to _.GetStudent, a separate service from getStudents and
            // _.GetStudents.
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetStudent", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }

        @ReactMethod
        public void close(Callback callback) {
            // Ends the host activity through the reference saved in onCreate; the callback
            // parameter is accepted but not invoked.
            mActivity.finish();
        }

        @ReactMethod
        public void getClassHelper(String sdata, Callback callback) {
            Element request = XmlHelper.parseXml(sdata);
            // JS calls getClassHelper in camel case, but the service string _.GetClassHelper
            // selects the remote operation.
            Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetClassHelper", request);
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(response);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
                callback.invoke(null, sw.toString());
            } catch (Exception e) {
                callback.invoke(e.toString());
            }
        }
    }
}
