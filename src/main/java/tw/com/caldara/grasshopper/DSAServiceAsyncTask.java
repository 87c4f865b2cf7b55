package tw.com.caldara.grasshopper;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;

/**
 * DSAUtil.callService in the background; onResult gets the reply's Body on the UI thread, or an
 * empty Body element when the call failed (never null).
 */
public abstract class DSAServiceAsyncTask extends AsyncTask<Void, Void, Element> {
    private Context mContext;
    private String mDsns;
    private String mContract;
    private String mService;
    private Element mRequest;

    public DSAServiceAsyncTask(Context context, String dsns, String contract, String service, Element request) {
        mContext = context;
        mDsns = dsns;
        mContract = contract;
        mService = service;
        mRequest = request;
    }

    @Override
    protected Element doInBackground(Void... params) {
        Element result = DSAUtil.callService(mContext, mDsns, mContract, mService, mRequest);
        return result == null ? XmlUtil.createElement("Body") : result;
    }

    @Override
    protected void onPostExecute(Element result) {
        onResult(result);
    }

    public abstract void onResult(Element response);
}
