/*
 * Reports a visit to the guest contract's "_.Visit" service at the given DSNS, sending the
 * platform, role and module from a background thread. GetRequest builds the XML and doInBackground
 * sends it. Any exception is kept for onPostExecute, which then calls either the listener's
 * onError or its onReceive with the task result.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.grasshopper.DSAUtil;

public class SetVisitTask extends AsyncTask<Void, Void, String>
{
    final String contractName = "1campus.mobile.v2.guest";
    final String serviceName = "_.Visit";
    private Context _context;


    private OnReceiveListener<String> _listener;
    private Exception _exception;
    String _Role;
    String _Module;
    String _DSNS;

    public SetVisitTask(Context context,String Role,String Module,
                        String DSNS, OnReceiveListener<String> listener)
    {
        _context = context;
        _listener = listener;
        _Role=Role;
        _Module=Module;
        _DSNS=DSNS;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        if (isCancelled())
            return null;
        Element request = GetRequest();
        try
        {
            Element rsp = DSAUtil.callService(_context, _DSNS, contractName, serviceName, request);
            String rspJson = rsp.getTextContent();
        }
        catch (Exception ex)
        {
            // Caught rather than rethrown so that the UI-thread callback in onPostExecute can
            // report it to the listener.
            _exception = ex;
        }

        return null;
    }

    /**
     * Builds a Request with three children in this order: Platform, fixed to "android", then the
     * Role and Module given to the constructor.
     */
    private Element GetRequest() {
        Element request = XmlUtil.createElement("Request");
        XmlUtil.addElement(request, "Platform", "android");
        XmlUtil.addElement(request, "Role", _Role);
        XmlUtil.addElement(request, "Module", _Module);
        return request;
    }

    @Override
    protected void onPostExecute(String accountToken)
    {
        if (_listener != null)
        {
            if (_exception != null)
                _listener.onError(_exception);
            else
                _listener.onReceive(accountToken);
        }
    }
}
