/*
 * Hosts the parent e-report React Native screen and a native module that JavaScript calls to fetch
 * data. onCreate builds a ReactInstanceManager from a bundled asset, registers the inner
 * RNBridgePackage with the other packages, and mounts the root component. RNBridgePackage gives
 * React one RNBridgeModule. Its methods send XML requests through DSAUtil to the current user's
 * dsns and answer through an error-first callback. mActivity is set in onCreate, and the module
 * uses it to get a token and to finish the screen.
 */
package com.ixdadex.parent.ereport;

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

import org.json.JSONObject;
import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {

  /**
   * Assigned in onCreate before the React instance is built, so that bridge methods later called
   * from JavaScript can reach the activity.
   */
  private Activity mActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivity = this;

    // The root view and instance manager must both be assigned before startReactApplication mounts
    // the component, and the component name must match what the bundle registers.
    mReactRootView = new ReactRootView(this);
    mReactInstanceManager = ReactInstanceManager.builder()
      .setApplication(getApplication())
      .setBundleAssetName("ParentEReport.jsbundle")
      .setInitialLifecycleState(LifecycleState.RESUMED)
      .addPackage(new MainReactPackage())
      .addPackage(new GoogleAnalyticsBridgePackage())
      .addPackage(new RNBridgePackage())
      .addPackage(new RNLocalizePackage())
      .build();
    // No initial properties are passed, so the JavaScript side has to call getAccessToken to learn
    // the token and dsns.
    mReactRootView.startReactApplication(mReactInstanceManager, "RNParentEReport", null);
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
     * Field initializers run after super(reactContext), so the React context is already available
     * here; dsns must stay declared after userInfo because it reads from it.
     */
    UserInfo userInfo = RoleManager.getsInstance(this.getReactApplicationContext()).getCurrentUser();
    private String dsns = userInfo.getApp().getDsns();
    private String contract = "1campus.mobile.v2.parent";

    public RNBridgeModule(ReactApplicationContext reactContext) {
      super(reactContext);
    }

    @Override
    public String getName() {
      return "RNParentEReport";
    }

    @ReactMethod
    public void getReportList(final Callback callback) {
      String id = userInfo.getId();

      Element request = XmlUtil.createElement("Request");
      XmlUtil.addElement(request, "StudentID", id);

      // The reply element is serialized by an identity Transformer into an XML string. On success
      // the callback gets (null, xml); on any exception it gets only the exception text as its
      // first argument.
      Element element = DSAUtil.callService(this.getReactApplicationContext(), dsns,
              contract, "eReport.GetReportList", request);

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
    public void getAccessToken(final Callback callback) {
      try {
        JSONObject obj = new JSONObject();
        // The token is fetched with the outer activity as context and returned with dsns as one
        // JSON string.
        obj.put("accessToken", AuthorizeManager.getAccessToken(mActivity, ""));
        obj.put("dsns", dsns);
        callback.invoke(null, obj.toString());
      } catch (Exception ex) {
        callback.invoke(ex.toString());
      }
    }

    @ReactMethod
    public void close(final Callback callback) {
      // Finishes the hosting activity; the callback passed in is not invoked.
      mActivity.finish();
    }
  }
}
