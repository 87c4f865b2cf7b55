/*
 * Hosts a React Native screen for the teacher cloud cabinet and gives its script a native module
 * for user data and remote service calls. onCreate loads the script from a bundled asset with
 * developer support off, adds the listed packages, starts the component and shows the root view.
 * Through RNBridgeModule the script can get an access token with user details, a session cookie
 * value, and the XML results of two service calls. Every bridge method except close answers
 * through its callback: on success the first argument is null and the second is the result string,
 * and on failure the only argument is the exception text.
 */
package com.ixdadex.teacher.cloudbox;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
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
import org.reactnative.camera.RNCameraPackage;
import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

/**
 * 教師雲端櫃
 */
public class ModuleActivity extends ReactNativeActivity {
	/**
	 * Set in onCreate and used by the bridge methods to request tokens and to finish the screen,
	 * so it is null until onCreate has run.
	 */
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

		mReactRootView = new ReactRootView(this);

		// The package list decides which native modules the script can reach; RNBridgePackage adds
		// the module that getName below exposes.
		mReactInstanceManager = ReactInstanceManager.builder()
				.setApplication(getApplication())
				.setBundleAssetName("TeacherCloudbox.jsbundle")
				.setJSMainModulePath("modules/cloudbox/index")
				.setUseDeveloperSupport(false)
				.setInitialLifecycleState(LifecycleState.RESUMED)
				.addPackage(new MainReactPackage())
				.addPackage(new RNCameraPackage())
				.addPackage(new GoogleAnalyticsBridgePackage())
				.addPackage(new RNBridgePackage())
				.build();

		// The component name must match the one the script registers, or nothing renders in the
		// root view.
		mReactRootView.startReactApplication(mReactInstanceManager, "RNTeacherCloudbox", null);

		setContentView(mReactRootView);
	}

	class RNBridgeModule extends ReactContextBaseJavaModule {
		/**
		 * Field initializers run after the super(reactContext) call, so the context is already set
		 * here; the user and its dsns are read once, when the module is built, and are not
		 * refreshed later.
		 */
		UserInfo userInfo = RoleManager.getsInstance(getReactApplicationContext()).getCurrentUser();
		private String dsns = userInfo.getApp().getDsns();
		private String contract = "1campus.mobile.v2.teacher";
		private ForwardingCookieHandler cookieHandler;

		public RNBridgeModule(ReactApplicationContext reactContext) {
			super(reactContext);

			this.cookieHandler = new ForwardingCookieHandler(reactContext);
		}

		@Override
		public String getName() {
			return "RNTeacherCloudbox";
		}

		@ReactMethod
		public void getAccessToken(com.facebook.react.bridge.Callback callback) {
			try {
				// The contract field is added as a wildcard scope entry, and the result is sent as
				// one JSON string with the keys accessToken, dsns and name.
				String scopes = "User.Mail,User.BasicInfo,*:" + contract + ",http://1know.net/personal";
				String accessToken = AuthorizeManager.getAccessToken(mActivity, scopes);

				JSONObject data = new JSONObject();
				data.put("accessToken", accessToken);
				data.put("dsns", dsns);
				data.put("name", userInfo.getName());
				callback.invoke(null, data.toString());
			} catch (Exception ex) {
				callback.invoke(ex.toString());
			}
		}

		@ReactMethod
		public void getCookie(com.facebook.react.bridge.Callback callback) {
			try {
				URI uri = new URI("http://1know.net");
				String cookieStr = "";

				// The handler returns the cookies stored for this URI under the request-header key
				// "Cookie", and only the first string in that list is parsed.
				Map<String, List<String>> cookies = cookieHandler.get(uri, new HashMap<String, List<String>>());
				List<String> cookieList = cookies.get("Cookie");
				if (cookieList != null) {
					String[] keyValuePairs = cookieList.get(0).split(";");
					for (int i = 0; i < keyValuePairs.length; i++) {
						// Limit 2 keeps any '=' inside the value, e.g. "a=1; _1know_session=xy=;
						// b=2" splits on ';' into three parts, and " _1know_session=xy=" gives the
						// key "_1know_session" after trim and the value "xy=".
						String[] keyValue = keyValuePairs[i].split("=", 2);
						if (keyValue.length > 1 && keyValue[0].trim().equals("_1know_session")) {
							cookieStr = keyValue[1];
						}
					}
				}

				// Sends an empty string when there is no cookie or no matching pair; if the name
				// appears more than once, the last value wins.
				callback.invoke(null, cookieStr);
			} catch (Exception ex) {
				callback.invoke(ex.toString());
			}
		}

		@ReactMethod
		public void getCCItems(com.facebook.react.bridge.Callback callback) {
			Element request = XmlUtil.createElement("Request");
			// Sends an empty Request element; the element that comes back is written out as an XML
			// string by a default identity transformer.
			Element result = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "_.GetCCItems", request);

			StringWriter writer = null;

			try {
				writer = new StringWriter();
				StreamResult sResult = new StreamResult(writer);
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(result), sResult);
				String ccItemsXml = writer.toString();

				callback.invoke(null, ccItemsXml);
			} catch (Exception ex) {
				callback.invoke(ex.toString());
			}
		}

		@ReactMethod
		public void getStudents(String classXml, com.facebook.react.bridge.Callback callback) {
			// classXml is passed on as the request body unchanged, so the script must supply the
			// XML that classroom.GetStudents expects.
			Element request = XmlHelper.parseXml(classXml);
			Element result = DSAUtil.callService(getReactApplicationContext(), dsns, contract, "classroom.GetStudents", request);

			StringWriter writer = null;

			try {
				writer = new StringWriter();
				StreamResult sResult = new StreamResult(writer);
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(result), sResult);
				String studentListXml = writer.toString();

				callback.invoke(null, studentListXml);
			} catch (Exception ex) {
				callback.invoke(ex.toString());
			}
		}

		@ReactMethod
		public void close(com.facebook.react.bridge.Callback callback) {
			// Finishes the hosting activity without invoking the callback.
			mActivity.finish();
		}
	}

	/**
	 * Supplies no view managers and one bridge module, built for each React context it is given.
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
