/*
 * Runs one request for a student's parents on a background thread and reports the result to a
 * listener on the main thread. The request is a Request element carrying the student's ID, sent
 * through a caller built for the student's DSNS. If the call throws, the exception is saved and
 * passed to onError instead of onReceive.
 */
package tw.com.caldara.firefly.child.showparents;

import android.content.Context;
import android.os.AsyncTask;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.DSACaller;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSResponse;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

public class GetChildParentsTask extends AsyncTask<Void, Void, DSResponse>
{
	private Context _context;
	private StudentInfo _student;
	private Cancelable _cancelable;
	private OnReceiveListener<DSResponse> _listener;
	private Exception _exception;

	public GetChildParentsTask(Context context, StudentInfo student,
			Cancelable cancel, OnReceiveListener<DSResponse> listener)
	{
		_student = student;
		_context = context;
		_listener = listener;
		_cancelable = cancel;

		// Any change reported by the Cancelable cancels this task, since the AsyncTask.cancel
		// argument only decides whether a running thread is interrupted; a cancelled AsyncTask
		// skips onPostExecute, so the listener then gets neither callback.
		if (_cancelable != null)
		{
			_cancelable.setCancelableListener(new Cancelable.CancelableListener()
			{

				@Override
				public void onCancelChanged(boolean isCanceled)
				{
					GetChildParentsTask.this.cancel(isCanceled);
				}
			});
		}
	}

	@Override
	protected DSResponse doInBackground(Void... arg0)
	{
		// 向服務取得學生的家長清單
		DSACaller caller = CallerPref.newDSACaller(_context, _student.getDSNS(), "1campus.mobile.parent");
		
		Element req = XmlUtil.createElement("Request");

		XmlUtil.addElement(req, "StudentID", _student.getStudentId());
		try
		{
			return caller.call("main.GetChildParents", req, _cancelable);
		}
		catch (Exception ex)
		{
			// Kept for onPostExecute, which runs on the main thread where the listener may touch
			// views.
			_exception = ex;
		}

		return null;
	}

	@Override
	protected void onPostExecute(DSResponse resp)
	{
		// With no listener the result is simply dropped.
		if (_listener == null)
			return;

		if (_exception != null)
		{
			_listener.onError(_exception);
		}
		else
		{
			_listener.onReceive(resp);
		}
	}
}
