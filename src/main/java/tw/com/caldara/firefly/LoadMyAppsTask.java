/*
 * Background task that collects the schools the signed-in user can use and turns each one into an
 * AppInfo. doInBackground picks a contract from Pupa's identity type and asks Pupa for the DSNS
 * names under that contract. For each name it makes an authenticated service call, either teacher
 * info or the parent's children. It then queries a public school list matched on that DSNS and
 * fills the AppInfo from the reply. A failure is reported for that school and the loop moves on,
 * and onPostExecute hands the list to the listener on the UI thread.
 */
package tw.com.caldara.firefly;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.DSACaller;
import tw.com.caldara.firefly.credential.IdentityEnum;
import tw.com.caldara.firefly.exception.unhandledexception.CollectException;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;

public class LoadMyAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {

    private Context mContext;
    private AfterLoadedListener mListener;
    private Pupa mPupa;

    public interface AfterLoadedListener {
        void loaded(List<AppInfo> result);
    }

    public LoadMyAppsTask(Context context, AfterLoadedListener listener) {
        mContext = context;
        mListener = listener;
        // Pupa is a shared singleton, so this context only matters if this is the first call that
        // creates it.
        mPupa = Pupa.getInstance(context);
    }

    @Override
    protected List<AppInfo> doInBackground(Void... params) {

        // 1. 取得所有學校清單。
        String contractName = "";
        // For any identity other than parent, teacher or student, such as principal, this list
        // stays empty and the task returns no apps.
        List<String> dsnsList = new ArrayList<String>();
        if(mPupa.getIdentityType() == IdentityEnum.PARENT){
            contractName = "1campus.mobile.parent";
            dsnsList = mPupa.getPossibleDSNS(mContext, contractName);
        }else if(mPupa.getIdentityType() == IdentityEnum.TEACHER){
            contractName = TeacherConst.CONTRACT_TEACHER;
            dsnsList = mPupa.getPossibleDSNS(mContext, contractName);
        }else if (mPupa.getIdentityType() == IdentityEnum.STUDENT){
            contractName = "1campus.mobile.student";
            dsnsList = mPupa.getPossibleDSNS(mContext, contractName);
        }

        List<AppInfo> apps = new ArrayList<AppInfo>();

        // 2. 逐一取得各校資料。
        for (String dsns : dsnsList) {
            AppInfo app = new AppInfo(dsns);

            // 3. 載入完後將資料填入 AppInfo 中。
            try {
                // 判斷是不是老師、家長，根據 identityType
                DSACaller caller = CallerPref.newDSACaller(mContext,
                        dsns, contractName);
                // The reply of the teacher call is not read. If the call throws, control reaches
                // the catch before apps.add, so that school is left out of the result.
                if (mPupa.getIdentityType() == IdentityEnum.TEACHER) {
                    String body = "<Request>" + "<Field><All /></Field>"
                            + "</Request>";
                    caller.call(
                            "main.GetMyInfo",
                            XmlHelper.parseXml(body));
                    apps.add(app);
                } else {
                    // 家長身分
                    // 發 Service 以便取得 GetChildren 資料。
                    if(mPupa.getIdentityType() == IdentityEnum.PARENT) {
                        // Each selected element becomes one StudentInfo tied to this DSNS. A
                        // student identity skips this block and adds the AppInfo with no children.
                        List<Element> ITEMs = XmlUtil.selectElements(caller.call("main.GetMyChildren").getContent());
                        for (Element ITEM : ITEMs) {
                            StudentInfo student = new StudentInfo(dsns, ITEM);
                            app.getChildren().add(student);
                        }
                    }

                    apps.add(app);
                }

                // The DSNS is placed as the Match value of a school-list query that asks for page
                // 1 of up to 10 rows. The app is already in the list at this point, so a failure
                // here leaves it in the result without parsed data.
                String url = String.format("http://devg.edu-portal.example/dsa/campusman.edu-portal.example/config.public/GetSchoolList?content=<Request><Match>%s</Match><Pagination><PageSize>10</PageSize><StartPage>1</StartPage></Pagination></Request>", dsns);
                Cancelable c = new Cancelable();
                String url_result = HttpUtil.getString(url, c);

                app.parseData(url_result);

            } catch (Exception ex) {
                // The error is sent to CollectException with this DSNS and an operation tag, and
                // the loop continues with the next school.
                new CollectException().collect(mContext, dsns, "Firefly.loadMyApps", "", "", ex);
            }
        }

        return apps;
    }

    @Override
    protected void onPostExecute(List<AppInfo> result) {
        // Runs on the UI thread. With a null listener the result is dropped.
        if (mListener != null)
            mListener.loaded(result);
    }
}
