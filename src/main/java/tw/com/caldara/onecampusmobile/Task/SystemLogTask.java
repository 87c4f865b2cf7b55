/*
 * Sends a log record to the "AddLog" service of the parent, teacher or student contract at the
 * given DSNS. The constructor picks the contract from the service type and ties a caller-owned
 * Cancelable to this task's cancel. doInBackground returns early if the task is cancelled;
 * otherwise it builds XML from the LogRecord and the device brand and model, then calls the
 * service. Exceptions are stored so that onPostExecute can call the listener's onError or
 * onReceive.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.onecampusmobile.ManageRoleActivity;

public class SystemLogTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Starts empty and stays empty when the service type is none of the three types handled in the
     * constructor.
     */
    public String _CONTRACT_NAME = "";
    public String SERVICE_ADD_LOG = "AddLog";

    private AccountToken _accountToken;
    private OnReceiveListener<Void> _listener;
    private Context _context;
    private LogRecord _log;
    private String _DSNS;
    private Cancelable _cancelable;
    private Exception _exception;

    public SystemLogTask(Context context, LogRecord log, String dsns, ManageRoleActivity.ServiceType serviceType,
                         Cancelable cancelable, OnReceiveListener<Void> listener)
    {
        _log = log;
        _DSNS = dsns;

        // Each of parent, teacher and student selects its own 1campus.mobile.v2 contract.
        if (serviceType == ManageRoleActivity.ServiceType.parent) {
            _CONTRACT_NAME = "1campus.mobile.v2.parent";
        }
        else if (serviceType == ManageRoleActivity.ServiceType.teacher) {
            _CONTRACT_NAME = "1campus.mobile.v2.teacher";
        }
        else if (serviceType == ManageRoleActivity.ServiceType.student){
            _CONTRACT_NAME = "1campus.mobile.v2.student";
        }

        _context = context;
        _cancelable = cancelable;
        // The received flag becomes AsyncTask.cancel's mayInterruptIfRunning argument.
        _cancelable.setCancelableListener(new Cancelable.CancelableListener() {
            @Override
            public void onCancelChanged(boolean cancelable) {
                cancel(cancelable);
            }
        });
        _listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isCancelled())
            return null;

        // 產生新的要求 and send.
        Element request = GetRequest();
        try {
            Element rsp = DSAUtil.callService(_context, _DSNS, _CONTRACT_NAME, SERVICE_ADD_LOG, request);
            String rspJson = rsp.getTextContent();

        } catch (Exception ex) {
            _exception = ex;
        }

        return null;
    }

    /**
     * Produces Request/Log holding the record's Actor, ActionType, Action, TargetCategory,
     * TargetID, ActionBy and Description, plus a ClientInfo section that describes the device.
     */
    private Element GetRequest() {
        Element request = XmlUtil.createElement("Request");
        Element LogElm = XmlUtil.addElement(request, "Log");

        XmlUtil.addElement(LogElm, "Actor", _log.Actor);
        XmlUtil.addElement(LogElm, "ActionType", _log.ActionType);
        XmlUtil.addElement(LogElm, "Action", _log.Action);
        XmlUtil.addElement(LogElm, "TargetCategory", _log.TargetCategory);
        XmlUtil.addElement(LogElm, "TargetID", _log.TargetID);
        Element ClientInfo = XmlUtil.addElement(LogElm, "ClientInfo");
        // ClientInfo is reassigned at each step, so each new element nests under the previous one:
        // Log/ClientInfo/ClientInfo/NetworkAdapterList/NetworkAdapter, with HostName placed under
        // the inner ClientInfo.
        ClientInfo = XmlUtil.addElement(ClientInfo, "ClientInfo");
        XmlUtil.addElement(ClientInfo, "HostName", Build.BRAND + "　" + Build.MODEL);
        ClientInfo = XmlUtil.addElement(ClientInfo, "NetworkAdapterList");
        ClientInfo = XmlUtil.addElement(ClientInfo, "NetworkAdapter");
        XmlUtil.addElement(ClientInfo, "IPAddress", "");
        XmlUtil.addElement(ClientInfo, "PhysicalAddress", "");
        XmlUtil.addElement(LogElm, "ActionBy", _log.ActionBy);
        XmlUtil.addElement(LogElm, "Description", _log.Description);
        return request;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (_listener != null) {
            if (_exception != null)
                _listener.onError(_exception);
            else
                _listener.onReceive(aVoid);
        }
    }
}
