/*
 * Hosts the parent exam-score React Native screen and a native module through which JavaScript
 * fetches module config, the current semester, calculation rules, scores and class chart data.
 * onCreate builds the ReactInstanceManager, adds the inner RNBridgePackage and RNDSAPackage, and
 * starts the root component with the user's dsns as a launch option. Each bridge method sends an
 * XML request through DSAUtil to that dsns and returns the reply as an XML string through an
 * error-first callback. getScore and getChartData choose a service method from the user's
 * coreSystem, and getScore adds that value to its reply.
 */
package com.ixdadex.parent.examscore;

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
   * Set in onCreate so that bridge methods running later can finish this activity.
   */
  private Activity mActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivity = this;

    mReactRootView = new ReactRootView(this);
    mReactInstanceManager = ReactInstanceManager.builder()
      .setApplication(getApplication())
      .setBundleAssetName("ParentExamScore.jsbundle")
      .setJSMainModulePath("parent_modules/exam-score/index")
      .setInitialLifecycleState(LifecycleState.RESUMED)
      .addPackage(new MainReactPackage())
      .addPackage(new GoogleAnalyticsBridgePackage())
      .addPackage(new RNBridgePackage())
      .addPackage(new RNLocalizePackage())
      .addPackage(new RNDSAPackage(this))
      .build();

    // The launch options become the root component's initial properties, so JavaScript has dsns at
    // startup without a bridge call.
    Bundle launchOptions = new Bundle();
    launchOptions.putString("dsns", RoleManager.getsInstance(this).getCurrentUser().getApp().getDsns());
    mReactRootView.startReactApplication(mReactInstanceManager, "RNParentExamScore", launchOptions);
    setContentView(mReactRootView);
  }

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
     * These initializers run after super(reactContext), so the React context is usable. dsns and
     * coreSystem read from userInfo, so they must stay declared after it.
     */
    UserInfo userInfo = RoleManager.getsInstance(this.getReactApplicationContext()).getCurrentUser();
    private String dsns = userInfo.getApp().getDsns();
    private String coreSystem = userInfo.getApp().getCoreSystem();
    private String contract = "1campus.mobile.v2.parent";

    public RNBridgeModule(ReactApplicationContext reactContext) {
      super(reactContext);
    }

    @Override
    public String getName() {
      return "RNParentExamScore";
    }

    @ReactMethod
    public void getModuleConfig(final Callback callback) {
      Element request = XmlUtil.createElement("Request");
      // This key is the same moduleKey that this package's ModuleMeta sets. The call goes to the
      // guest contract, not to the parent contract field.
      XmlUtil.addElement(request, "Key", "com.ixdadex.parent.score");

      Element element = DSAUtil.callService(this.getReactApplicationContext(), dsns,
        "1campus.mobile.v2.guest", "_.GetModuleConfig", request);

      // The reply is serialized by an identity Transformer. The callback receives (null, xml) on
      // success, or only the exception text if serialization throws.
      try {
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        DOMSource domSource = new DOMSource(element);

        transformer.transform(domSource, streamResult);
        callback.invoke(null, stringWriter.toString());
      } catch (Exception ex) {
        callback.invoke(ex.toString());
      }
    }

    @ReactMethod
    public void getCurrentSemester(final Callback callback) {
      // The semester query sends an empty Request with no parameters.
      Element request = XmlUtil.createElement("Request");

      Element element = DSAUtil.callService(this.getReactApplicationContext(), dsns,
        contract, "_.GetCurrentSemester", request);

      try {
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        DOMSource domSource = new DOMSource(element);

        transformer.transform(domSource, streamResult);
        callback.invoke(null, stringWriter.toString());
      } catch (Exception ex) {
        callback.invoke(ex.toString());
      }
    }

    @ReactMethod
    public void getCalcRule(final Callback callback) {
      String id = userInfo.getId();

      Element request = XmlUtil.createElement("Request");
      // The student ID comes from the current user and sits directly under Request.
      XmlUtil.addElement(request, "StudentID", id);

      Element element = DSAUtil.callService(this.getReactApplicationContext(), dsns,
        contract, "examScore.GetScoreCalcRule", request);

      try {
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        DOMSource domSource = new DOMSource(element);

        transformer.transform(domSource, streamResult);
        callback.invoke(null, stringWriter.toString());
      } catch (Exception ex) {
        callback.invoke(ex.toString());
      }
    }

    @ReactMethod
    public void getScore(final Callback callback) {
      String id = userInfo.getId();

      // Worked case: a coreSystem equal to either name in the else-if selects GetExamScoreSH. Any
      // other value, including the three names tested first, selects GetExamScoreJH.
      String methodName;
      if (coreSystem.equals("國中新竹") || coreSystem.equals("國中高雄") ||
        coreSystem.equals("實驗雙語部")) {
        methodName = "examScore.GetExamScoreJH";
      } else if (coreSystem.equals("高中日校") || coreSystem.equals("高中進校")) {
        methodName = "examScore.GetExamScoreSH";
      } else {
        methodName = "examScore.GetExamScoreJH";
      }

      Element request = XmlUtil.createElement("Request");
      // Here the student ID is nested in a Condition element, unlike getCalcRule, which puts it
      // directly under Request.
      Element condition = XmlUtil.addElement(request, "Condition");
      XmlUtil.addElement(condition, "StudentID", id);

      Element response = DSAUtil.callService(this.getReactApplicationContext(), dsns,
        contract, methodName, request);

      try {
        // CoreSystem is appended to the reply before serializing, so JavaScript can tell which
        // score layout it received. Because this is inside the try, a failure here also reaches
        // the error callback.
        XmlUtil.addElement(response, "CoreSystem", coreSystem);

        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        DOMSource domSource = new DOMSource(response);

        transformer.transform(domSource, streamResult);
        callback.invoke(null, stringWriter.toString());
      } catch (Exception ex) {
        callback.invoke(ex.toString());
      }
    }

    @ReactMethod
    public void getChartData(String xml, final Callback callback) {
      // Uses the same coreSystem choice as getScore, but picks between the class-score JH and SH
      // methods.
      String methodName;
      if (coreSystem.equals("國中新竹") || coreSystem.equals("國中高雄") ||
        coreSystem.equals("實驗雙語部")) {
        methodName = "examScore.GetClassExamScoreJH";
      } else if (coreSystem.equals("高中日校") || coreSystem.equals("高中進校")) {
        methodName = "examScore.GetClassExamScoreSH";
      } else {
        methodName = "examScore.GetClassExamScoreJH";
      }

      // The request is the XML string supplied by JavaScript, parsed and forwarded unchanged, so
      // the caller must build the whole request.
      Element request = XmlHelper.parseXml(xml);

      Element response = DSAUtil.callService(this.getReactApplicationContext(), dsns,
        contract, methodName, request);

      try {
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        DOMSource domSource = new DOMSource(response);

        transformer.transform(domSource, streamResult);
        callback.invoke(null, stringWriter.toString());
      } catch (Exception ex) {
        callback.invoke(ex.toString());
      }
    }

    @ReactMethod
    public void close(final Callback callback) {
      // Finishes the hosting activity without invoking the callback.
      mActivity.finish();
    }
  }
}
