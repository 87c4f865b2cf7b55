/*
 * Builds the signed-in user's identities at one school. doInBackground calls the guest contract's
 * _.GetAppConfig at the school's DSNS and registers web modules with ModuleManager, taken both
 * from the reply's Modules element and from the developer modules passed as the first argument. It
 * then appends the developer modules' open URLs to that Modules element and turns each Users/User
 * element into a ChildInfo, TeacherInfo or StudentInfo according to its Role. The School and
 * Modules elements are appended to each user element before it is wrapped. onPostExecute reports
 * mEx through onError, and otherwise hands the list to onReceive.
 */
package tw.com.caldara.onecampusmobile.Task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.ModuleManager;
import tw.com.caldara.grasshopper.modoles.AppInfo;
import tw.com.caldara.grasshopper.modoles.ChildInfo;
import tw.com.caldara.grasshopper.modoles.ModuleInfoWebDev;
import tw.com.caldara.grasshopper.modoles.StudentInfo;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class LoadMyInfoTask extends AsyncTask<List<ModuleInfoWebDev>, Void, List<UserInfo>> {

    final AppInfo targetApp;
    final Context mContext;
    final OnReceiveListener<List<UserInfo>> mCallback;
    final String contractName = "1campus.mobile.v2.guest";
    final String serviceName = "_.GetAppConfig";
    /**
     * Filled during doInBackground and returned as the task result.
     */
    private List<UserInfo> mUserInfoList;
    private Exception mEx;

    public LoadMyInfoTask(AppInfo appInfo, Context context, OnReceiveListener<List<UserInfo>> cb) {
        targetApp = appInfo;
        mContext = context;
        mUserInfoList = new ArrayList<>();
        mCallback = cb;
    }

    @Override
    protected List<UserInfo> doInBackground(List<ModuleInfoWebDev>... lists) {
        try {
            /**************************
             1 Campus 取得 Application Config
             ***************************/

           Element req = XmlUtil.createElement("Request");
            // Called with an empty Request element; everything else comes from the reply's School,
            // Modules and Users/User elements.
            Element response = DSAUtil.callService(mContext, targetApp.getDsns(), contractName, serviceName, req);

            Element schoolEle = XmlHelper.selectElement(response, "School");
            // This Modules element is read for registration and is then extended with the
            // developer URLs below.
            Element module = XmlHelper.selectElement(response, "Modules");

            //把模組清單中的Web模組加入模組管理器
            addWebModuleToManager(module);

            //把開發中模組加入模組管理器
            addDevWebModuleToManager(lists);

            //將開發中模組的開啟網址，加入身份module清單
            if(lists.length > 0) {
                // This runs after both registrations, so the appended developer URLs are
                // registered only by addDevWebModuleToManager, with their ModuleInfoWebDev, and
                // not a second time as plain URLs by addWebModuleToManager.
                for(ModuleInfoWebDev webDev : lists[0]) {
                    Element moduleUrl = XmlUtil.createElement("Module");
                    moduleUrl.setTextContent(webDev.getOpenUrl());
                    XmlUtil.appendElement(module, moduleUrl);
                }
            }

            // Each User element yields at most one UserInfo, in response order.
            List<Element> userEleList = XmlHelper.selectElements(response, "Users/User");

                /*
                載入使用者資訊
                 */
            for (Element userEle : userEleList) {
                //把此學校的ApplicationInfo和ModuleInfo也加進去
                userEle.appendChild(schoolEle);
                // School and Modules are appended before the info object is built from userEle, so
                // its constructor sees them as children of the user element.
                userEle.appendChild(module);

                //識別登入者的身分
                if (XmlUtil.getElementText(userEle, "Role").equals("parent")) {
                    // Role "parent" yields a ChildInfo; a Role other than parent, teacher or
                    // student adds nothing to the list.
                    ChildInfo child = new ChildInfo(targetApp, userEle);
                    mUserInfoList.add(child);
                } else if (XmlUtil.getElementText(userEle, "Role").equals("teacher")) {
                    TeacherInfo teacher = new TeacherInfo(targetApp, userEle);
                    mUserInfoList.add(teacher);
                } else if (XmlUtil.getElementText(userEle, "Role").equals("student")) {
                    StudentInfo student = new StudentInfo(targetApp, userEle);
                    mUserInfoList.add(student);
                }
            }
        } catch (Exception e) {
            mEx = e;
            // On failure null is returned rather than a partial list, and the callback gets
            // onError.
            return null;
        }

        return mUserInfoList;
    }

    /**
     * Only the first list argument is used; each developer module is registered with an empty URL
     * string and its ModuleInfoWebDev.
     */
    private void addDevWebModuleToManager(List<ModuleInfoWebDev>[] lists) {
        if(lists.length > 0) {
            for (ModuleInfoWebDev dev : lists[0]) {
                ModuleManager.addWebModule(mContext, "", dev);
            }
        }
    }

    /**
     * Registers the text of each Module child whose value starts with "http", so http and https
     * addresses both qualify and entries without that prefix are ignored.
     */
    private void addWebModuleToManager(Element module) {
        final List<Element> urlList = XmlHelper.selectElements(module, "Module");
        for(Element url :urlList)
        {
            String openUrl =  url.getTextContent();
            if(openUrl.startsWith("http")) {
                ModuleManager.addWebModule(mContext, openUrl, null);
            }
        }
    }

    @Override
    protected void onPostExecute(List<UserInfo> userInfos) {
        super.onPostExecute(userInfos);
        // Without a callback the result is dropped.
        if (mCallback != null) {
            if (mEx != null) {
                mCallback.onError(mEx);
            } else {
                mCallback.onReceive(userInfos);
            }
        }
    }
}
