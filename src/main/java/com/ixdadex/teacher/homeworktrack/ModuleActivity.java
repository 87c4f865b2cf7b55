/*
 * Hosts the homework-tracking React Native screen and bridges its script to back-end services, an
 * access token and a session cookie. onCreate builds a React instance from a bundled script with
 * the bridge package and mounts the root component. The bridge module captures the current user's
 * service address once, when it is constructed. Five of its methods parse request XML text from
 * the script, send it to a named homeworkTrack service and serialize the reply back to XML text.
 * Every reply goes through a callback that takes null and the result, or only the exception text.
 */
package com.ixdadex.teacher.homeworktrack;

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
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;

import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ModuleActivity extends ReactNativeActivity {

    /**
     * Lets the inner bridge module reach the hosting activity for token lookup and finish(); it is
     * assigned before the React instance exists.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        mReactRootView = new ReactRootView(this);

        // Without the bridge package, the script's calls to RNTeacherHomeworkTrack would have no
        // native side.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("TeacherHomeworkTrack.jsbundle")
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .addPackage(new MainReactPackage())
                .addPackage(new GoogleAnalyticsBridgePackage())
                .addPackage(new RNBridgePackage())
                .build();

        // The component name must match the one the bundled script registers.
        mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherHomeworkTrack", null);
        setContentView(mReactRootView);
    }

    /**
     * Contributes no views, only one bridge module, created anew for each React context.
     */
    class RNBridgePackage implements ReactPackage {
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

    /**
     * Inner class, so it can use mActivity from the enclosing activity.
     */
    class RNBridgeModule extends ReactContextBaseJavaModule {

        /**
         * Field initializers run after super(reactContext), so the application context is already
         * set when the current user is read.
         */
        UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
        private String dsns = userInfo.getApp().getDsns();
        private String contract = "1campus.mobile.v2.teacher";
        /**
         * Built in the constructor from the React context; only getCookie uses it, to read cookies
         * stored for one site.
         */
        private ForwardingCookieHandler cookieHandler;

        public RNBridgeModule(ReactApplicationContext reactContext) {
            super(reactContext);
            cookieHandler = new ForwardingCookieHandler(reactContext);
        }

        @ReactMethod
        public void getAccessToken(Callback callback) {
            try {
            JSONObject obj = new JSONObject();

                // Requests a token for the listed scopes. The reply bundles the token with the
                // service address and the user's name.
                String accessToken = AuthorizeManager.getAccessToken(mActivity, "User.Mail,User.BasicInfo,*:1campus.mobile.v2.teacher,http://1know.net/personal");
                obj.put("accessToken", accessToken);
                obj.put("dsns", dsns);
                obj.put("name", userInfo.getName());

                // Sent as JSON text, for example {"accessToken":"…","dsns":"…","name":"…"}, which
                // the script must parse.
                callback.invoke(null, obj.toString());
            } catch (Exception ex) {
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void getCookie(Callback callback) {
            try {
                // Stays empty when no matching cookie is found, so the script gets an empty string
                // rather than an error.
                String sso_token = "";
                URI uri = new URI("http://1know.net");
                // Passing an empty request-header map asks the handler for the cookies stored for
                // this URI, which come back under the Cookie key.
                Map<String, List<String>> headers = cookieHandler.get(uri, new HashMap<String, List<String>>());
                List<String> cookieLines = headers.get("Cookie");
                // Pick the _1know_session value out of the cookie header
                if(cookieLines != null) {
                    // Only the first Cookie line is read, and its entries are separated by
                    // semicolons.
                    String[] cookies = cookieLines.get(0).split(";");
                    for(int i = 0; i < cookies.length; i++) {
                        // The limit of 2 keeps any '=' inside the value. For example, "
                        // _1know_session=ab=c" splits into " _1know_session" and "ab=c", and
                        // trim() removes the leading space so the key matches.
                        String[] cookie = cookies[i].split("=", 2);
                        if(cookie.length > 1) {
                            if(cookie[0].trim().equals("_1know_session")) {
                                // The value is kept untrimmed, and if the name appears more than
                                // once, the last match wins.
                                sso_token = cookie[1];
                            }
                        }
                    }
                }

                callback.invoke(null, sso_token);
            } catch (Exception ex) {
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void getCCItems(Callback callback) {
            Element req = XmlUtil.createElement("Request");
            // GetCCItems takes no parameters, so an empty Request element is sent.
            Element rsp = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetCCItems", req);

            try {
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory factory = TransformerFactory.newInstance();
                javax.xml.transform.Transformer transformer = factory.newTransformer();
                // A default Transformer makes an identity copy, turning the reply element into XML
                // text.
                transformer.transform(new DOMSource(rsp), result);

                callback.invoke(null, writer.toString());
            } catch (Exception ex) {
                // On failure the callback gets one string argument, so the script checks whether
                // the first argument is null.
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void getEvents(String reqStr, Callback callback) {
            // The script supplies the whole request as XML text. It is parsed here into the
            // element sent to the service, so its root and children must follow what GetEvents
            // expects.
            Element req = XmlHelper.parseXml(reqStr);
            Element rsp = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "homeworkTrack.GetEvents", req);

            try {
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory factory = TransformerFactory.newInstance();
                javax.xml.transform.Transformer transformer = factory.newTransformer();
                transformer.transform(new DOMSource(rsp), result);

                callback.invoke(null, writer.toString());
            } catch (Exception ex) {
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void setEvent(String reqStr, Callback callback) {
            // Same parse, call and serialize sequence as getEvents; only the service name differs.
            Element req = XmlHelper.parseXml(reqStr);
            Element rsp = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "homeworkTrack.SetEvent", req);

            try {
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory factory = TransformerFactory.newInstance();
                javax.xml.transform.Transformer transformer = factory.newTransformer();
                transformer.transform(new DOMSource(rsp), result);

                callback.invoke(null, writer.toString());
            } catch (Exception ex) {
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void removeEvent(String reqStr, Callback callback) {
            // The request XML from the script picks which event the RemoveEvent service acts on.
            Element req = XmlHelper.parseXml(reqStr);
            Element rsp = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "homeworkTrack.RemoveEvent", req);

            try {
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory factory = TransformerFactory.newInstance();
                javax.xml.transform.Transformer transformer = factory.newTransformer();
                transformer.transform(new DOMSource(rsp), result);

                callback.invoke(null, writer.toString());
            } catch (Exception ex) {
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void getEventStatus(String reqStr, Callback callback) {
            // Same sequence as getEvents; the reply XML is passed through without being
            // interpreted here.
            Element req = XmlHelper.parseXml(reqStr);
            Element rsp = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "homeworkTrack.GetEventStatus", req);

            try {
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory factory = TransformerFactory.newInstance();
                javax.xml.transform.Transformer transformer = factory.newTransformer();
                transformer.transform(new DOMSource(rsp), result);

                callback.invoke(null, writer.toString());
            } catch (Exception ex) {
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void setEventStatus(String reqStr, Callback callback) {
            // Same sequence, sent to SetEventStatus; whatever the service returns becomes the
            // callback result.
            Element req = XmlHelper.parseXml(reqStr);
            Element rsp = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "homeworkTrack.SetEventStatus", req);

            try {
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory factory = TransformerFactory.newInstance();
                javax.xml.transform.Transformer transformer = factory.newTransformer();
                transformer.transform(new DOMSource(rsp), result);

                callback.invoke(null, writer.toString());
            } catch (Exception ex) {
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void close(Callback callback) {
            // Ends the hosting activity, and the React screen closes with it.
            mActivity.finish();
        }

        /**
         * The script looks this module up by this name in NativeModules, so renaming it breaks
         * every call from the script side.
         */
        @Override
        public String getName() {
            return "RNTeacherHomeworkTrack";
        }
    }
}
