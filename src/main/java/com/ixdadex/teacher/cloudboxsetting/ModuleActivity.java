/*
 * Hosts the React Native screen for cloud cabinet settings, built like the teacher cloud cabinet
 * screen but with its own asset, component name and an extra image picker package. Its bridge
 * module gives the script only an access token with user data and a way to close the screen.
 * getAccessToken answers through its callback with null and a JSON string on success, or with the
 * exception text alone on failure.
 */
package com.ixdadex.teacher.cloudboxsetting;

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
import com.imagepicker.ImagePickerPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.reactnative.camera.RNCameraPackage;

import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.ReactNativeActivity;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.UserInfo;

/**
 * 雲端櫃設定
 */
public class ModuleActivity extends ReactNativeActivity {
	/**
	 * Assigned in onCreate; the bridge methods use it for the token request and for finishing the
	 * screen.
	 */
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

		mReactRootView = new ReactRootView(this);

		// ImagePickerPackage is added here, so the script can use the image picker module
		// alongside the camera package.
		mReactInstanceManager = ReactInstanceManager.builder()
				.setApplication(getApplication())
				.setBundleAssetName("DominatorCloudboxSetting.jsbundle")
				.setJSMainModulePath("modules/cloudbox-setting/index")
				.setUseDeveloperSupport(false)
				.setInitialLifecycleState(LifecycleState.RESUMED)
				.addPackage(new MainReactPackage())
				.addPackage(new RNCameraPackage())
				.addPackage(new GoogleAnalyticsBridgePackage())
				.addPackage(new ImagePickerPackage())
				.addPackage(new RNBridgePackage())
				.build();

		// The component name must match the one the script registers in its bundle.
		mReactRootView.startReactApplication(mReactInstanceManager, "RNDominatorCloudboxSetting", null);

		setContentView(mReactRootView);
	}

	class RNBridgeModule extends ReactContextBaseJavaModule {
		/**
		 * Initializers run after the super(reactContext) call, so the context is available; the
		 * user and its dsns are captured once, when the module is created.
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
			return "RNDominatorCloudboxSetting";
		}

		@ReactMethod
		public void getAccessToken(com.facebook.react.bridge.Callback callback) {
			try {
				// Requests the teacher contract plus the dominator contract, so one token covers
				// both.
				String scopes = "User.Mail,User.BasicInfo,*:" + contract + ",*:1campus.mobile.v2.dominator,http://1know.net/personal";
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
		public void close(com.facebook.react.bridge.Callback callback) {
			// Ends the activity; the callback is never called.
			mActivity.finish();
		}
	}

	/**
	 * Adds no view managers and one bridge module for each React context.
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
