package tw.com.caldara.grasshopper;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ViewManager;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.caldara.firefly.util.XmlHelper;

/**
 * Lets a module's JS reach the school without a bridge of its own: the native module RNDSA calls any
 * DSA service and closes the hosting activity. The callbacks take (error, result): error is null
 * on success, else the exception's text.
 */
public class RNDSAPackage implements ReactPackage {

    private Activity mActivity;

    public RNDSAPackage(Activity activity) {
        mActivity = activity;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNDSAModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    class RNDSAModule extends ReactContextBaseJavaModule {

        public RNDSAModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RNDSA";
        }

        /**
         * Calls service of contract at the school dsns with the request XML; answers the reply's Body
         * as XML (a fault's Body holds its Fault).
         */
        @ReactMethod
        public void callService(String dsns, String contract, String service, String request, Callback callback) {
            try {
                Element response = DSAUtil.callService(getReactApplicationContext(), dsns, contract, service,
                        XmlHelper.parseXml(request));
                if (response == null) {
                    callback.invoke("No reply from " + contract + "/" + service + " of " + dsns);
                    return;
                }
                callback.invoke(null, XmlHelper.convertToString(response));
            } catch (Exception ex) {
                callback.invoke(ex.toString());
            }
        }

        @ReactMethod
        public void close(Callback callback) {
            mActivity.finish();
        }
    }
}
