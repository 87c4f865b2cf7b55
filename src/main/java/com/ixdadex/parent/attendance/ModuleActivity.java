/*
 * Hosts a React Native screen for parent attendance and gives its script native calls. onCreate
 * builds a ReactInstanceManager that loads the bundled script and adds the inner package, whose
 * module sends XML requests to attendance services for the current user. Each reply comes back to
 * script through a callback as serialized XML text. The module reads the current user when it is
 * built, so a user must already be set before the script starts, and close ends the hosting
 * activity.
 */
package com.ixdadex.parent.attendance;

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

  /**
   * Kept so the bridge module can end this activity from its close method.
   */
  private Activity mActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    mActivity = this;

    mReactRootView = new ReactRootView(this);

    // The asset name must match a bundle packaged with the app, and RNBridgePackage must be added
    // here or the script finds no RNParentAttendance native module.
    mReactInstanceManager = ReactInstanceManager.builder()
            .setApplication(getApplication())
            .setBundleAssetName("ParentAttendance.jsbundle")
            .setInitialLifecycleState(LifecycleState.RESUMED)

            // * !!! Need to set up Android ReactPackage
            .addPackage(new MainReactPackage())
            .addPackage(new GoogleAnalyticsBridgePackage())
            .addPackage(new RNBridgePackage())
            .addPackage(new RNLocalizePackage())
            .build();

    // The component name must match the one the bundle registers; null gives the root component no
    // initial props.
    mReactRootView.startReactApplication(mReactInstanceManager, "RNParentAttendance", null);

    setContentView(mReactRootView);
  }

  /**
   * Create RNBridgeModule
   */
  class RNBridgeModule extends ReactContextBaseJavaModule {

    /**
     * Field initializers run after the superclass constructor, so the React context is already set
     * here; the current user and its app must be non-null or building the module throws.
     */
    private UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
    private String dsns = userInfo.getApp().getDsns();
    /**
     * Contract name passed with every service call from this module.
     */
    private String contract = "1campus.mobile.v2.parent";

    public RNBridgeModule(ReactApplicationContext reactContext) {
      super(reactContext);

    }

    @Override
    public String getName() {
      // Script reaches these methods through NativeModules under this name, which is the same text
      // as the component name but registered separately.
      return "RNParentAttendance"; // module name In react native
    }

    /**
     * Sends an empty Request to the absence-names service; on success the callback gets (null, xml
     * text), and if serializing throws it gets only the error text.
     */
    @ReactMethod
    public void getAbsences(Callback callback) {

      Element request = XmlUtil.createElement("Request");
      Element response = DSAUtil.callService(getReactApplicationContext(), dsns,contract, "attendance.GetAbsenceNames", request);

      try {
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(response);
        // A Transformer with default settings copies the response element unchanged into the
        // StringWriter as XML text.
        TransformerFactory.newInstance().newTransformer().transform(source, result);
        callback.invoke(null, sw.toString());
      } catch (Exception e) { callback.invoke(e.toString()); }

    }

    /**
     * Works like getAbsences, except that the request carries the current user's id as
     * RefStudentId and a different service is called.
     */
    @ReactMethod
    public void getAttendances(Callback callback) {

      String id = userInfo.getId();

      Element request = XmlUtil.createElement("Request");
      XmlUtil.addElement(request, "RefStudentId", id);

      Element response = DSAUtil.callService(getReactApplicationContext(), dsns,contract, "attendance.GetChildAttendance", request);

      try {
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(response);
        TransformerFactory.newInstance().newTransformer().transform(source, result);
        callback.invoke(null, sw.toString());
      } catch (Exception e) { callback.invoke(e.toString()); }

    }

    /**
     * Finishes the hosting activity, which closes the React screen.
     */
    @ReactMethod
    public void close(Callback callback) {
      mActivity.finish();
    }
  }

  /**
   * Non-static inner class, so each module it creates belongs to this activity instance and can
   * reach mActivity.
   */
  class RNBridgePackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      // No native views are supplied, only the module below.
      return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
      // A new module is built each time React asks, so it reads whoever is the current user at
      // that moment.
      List<NativeModule> modules = new ArrayList<>();
      modules.add(new RNBridgeModule(reactContext));
      return modules;

    }
  }
}
