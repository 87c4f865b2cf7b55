/*
 * Removes the teacher from a school on a background thread and, when the server reports affected
 * rows, deletes that school from the local database. The constructor links the given Cancelable to
 * this task, so cancelling it cancels the task too. doInBackground stores any error in a field,
 * and onPostExecute then reports either onError or onReceive to the listener.
 */
package tw.com.caldara.firefly.school;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.ConnectException;
import tw.com.caldara.firefly.credential.DSACaller;
import tw.com.caldara.firefly.credential.OauthTokenHandler;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.sqlite.SchoolDataSource;
import tw.com.caldara.firefly.util.Converter;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSRequest;
import tw.com.caldara.firefly.util.dsutil.DSResponse;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

public class RemoveSchoolTask extends AsyncTask<Void, Void, Void>{

	private Context _context;
	private AppInfo _appInfo;
	private AccountToken _accountToken;
	private Cancelable _cancelable;
	private OnReceiveListener<Void> _listener;
	private Exception _exception;
	/**
	 * The listener may be null; in that case the outcome is dropped.
	 */
	public RemoveSchoolTask(Context context, AppInfo appInfo, Cancelable cancelable, OnReceiveListener<Void> listener) {
		_context = context;
		_appInfo = appInfo;
		_cancelable = cancelable;
		_cancelable.setCancelableListener(new Cancelable.CancelableListener() {			
			@Override
			public void onCancelChanged(boolean isCanceled) {
				RemoveSchoolTask.this.cancel(isCanceled);
			}
		});
		_listener = listener;
	}
	@Override
	protected Void doInBackground(Void... params) {
		// Stops before any call if the task was already cancelled.
		if (isCancelled()) return null;
		DSACaller caller = CallerPref.newDSACaller(_context, _appInfo.getDsns(), "1campus.mobile.teacher");
		Element content = XmlUtil.createElement("Request");
		XmlUtil.addElement(content, "Teacher");
		DSRequest req = new DSRequest();
		req.setContent(content);
		try {
			// Asks the school's teacher contract to remove the Teacher entry.
			DSResponse res = caller.call("main.RemoveSchool", content);
			// A missing or unparsable EffectRows counts as 0 and keeps the local row;
			// EffectRows="1" deletes it.
			int effectRows = Converter.toInteger(res.getContent().getAttribute("EffectRows"), 0);
			if (effectRows > 0) {
				new SchoolDataSource(_context).deleteSchool(_appInfo);
			}
		} catch (ConnectException ex) {
			// String.valueOf turns a null message into "null", so contains cannot throw here.
			if (String.valueOf(ex.getMessage()).contains("User doesn't exist")) {
				_exception = new Exception(_context.getString(R.string.baby_delete_fail_user_unknow));
				return null;
			}
			// Renew the token and retry once
			try {
				OauthTokenHandler handler = CallerPref.newTokenHandler(_context);
				// For other connection errors, renews the access token and sends the same request
				// once more.
				handler.renewAccessToken();
				DSACaller caller2 = CallerPref.newDSACaller(_context, _appInfo.getDsns(), "1campus.mobile.teacher");
				DSResponse res = caller2.call("main.RemoveSchool", content);
				int effectRows = Converter.toInteger(res.getContent().getAttribute("EffectRows"), 0);
				if (effectRows > 0) {
					new SchoolDataSource(_context).deleteSchool(_appInfo);
				}
			} catch (ConnectException ex1) {
				// A second connection failure is passed on to the listener.
				_exception = ex1;
			}
		} catch (Exception ex) {
			// Other failures from the first attempt are passed on to the listener.
			_exception = ex;
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	@Override
	protected void onPostExecute(Void result) {
		// Reports exactly one outcome: onError if any step stored an exception, otherwise
		// onReceive.
		if (_listener != null) {
			if (_exception != null) {
				_listener.onError(_exception);
			} else {
				_listener.onReceive(result);
			}
		}
	}

}
