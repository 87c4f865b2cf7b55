/*
 * Builds the settings screen, where the user can sync a caller list, sign in on the web by
 * scanning a QR code, link or unlink an account, open the role, contact and privacy pages, and
 * sign out. onAttach keeps the Context, onCreateView wires the click handlers, and onViewCreated
 * shows the app version and the caller section. onStart then asks the server for the link status
 * each time the fragment starts. Background AsyncTasks do the network work and report back in
 * onPostExecute on the main thread. Only there do they write the link fields, the caller status
 * map and the views.
 */
package tw.com.caldara.onecampusmobile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;
import tw.com.caldara.onecampusmobile.ui.QRCodeWebLoginActivity;

/**
 * 設定頁面。
 */
public class PageSettingFragment extends Fragment {
    /**
     * Shows how many users have the 家長 role; showLinkStatus fills it in.
     */
    private TextView txtChildCount;
    private View mRootView;
    private View mShowParentsView, mScandLogingView;
    private View mShowPrivacy;
    private View mManageActivatedServices;
    private TextView txtLinkedAccount;
    private TextView txtBindMessage;
    private Button btnBindAccount;
    private TextView txtAppVersion;
    /**
     * Set in onAttach, which runs before onCreateView, so the click handlers and lifecycle methods
     * below can use it. onStart and showLinkStatus return early while it is still null.
     */
    private Context mContext;
    /**
     * Written by the link-status task and read by showLinkStatus and the bind button. While true,
     * the button unlinks; while false, it opens the linking screen.
     */
    private boolean mIsLinked = false;
    /**
     * Starts as an empty string, so the equals and toUpperCase calls in showLinkStatus are safe
     * before the first server reply sets it.
     */
    private String mLinkType = "";
    /**
     * Passed to startActivityForResult for the QR scanner, and matched again in onActivityResult
     * to pick out that result.
     */
    private final static int REQUESTCODE_QRCode = 31145;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        mRootView = rootView;

        // 顯示所有帳號(子女)
        txtChildCount = (TextView)rootView.findViewById(R.id.txtChildCount);
//      顯示緊急聯絡人
        mShowParentsView = rootView.findViewById(R.id.settings_showParents);
        mShowParentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowParentsActivity.open(mContext);
            }
        });

        //      顯示QRCode 的Layout
        mScandLogingView = rootView.findViewById(R.id.settings_layoutScandLoging);
        mScandLogingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), QRCodeWebLoginActivity.class);
                // The result comes back through onActivityResult under REQUESTCODE_QRCode, which
                // then writes the access token for the scanned code.
                startActivityForResult(intent, REQUESTCODE_QRCode);
            }
        });

        // 隱私權政策
        mShowPrivacy = rootView.findViewById(R.id.settings_privacy);
        mShowPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPrivacyPolicyActivity.open(getActivity(), true);
            }
        });

        // Sync Caller list
        final View btnSyncCaller = rootView.findViewById(R.id.settings_btnSyncCaller);
        btnSyncCaller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks before syncing, because downloadCallerList calls the service once for each
                // teacher account and replaces the stored list.
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.settings_caller_phone_title)
                        .setMessage(R.string.settings_caller_phone_message)
                        .setPositiveButton(R.string.settings_dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadCallerList();
                            }
                        })
                        .setNegativeButton(R.string.settings_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        })
                        .create().show();
            }
        });

        // Sign out
        rootView.findViewById(R.id.settings_layoutSignout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        // 帳號連結資訊
        txtBindMessage = (TextView)rootView.findViewById(R.id.settings_txtBindMessage);
        txtLinkedAccount = (TextView) rootView.findViewById(R.id.settings_linked_account);
        btnBindAccount = (Button)rootView.findViewById(R.id.settings_btnBindAccount);
        btnBindAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // What the button does depends on mIsLinked as set by the last link-status check.
                // Before that check finishes, it takes the linking path.
                if (mIsLinked) {
                    unlinkAccount();
                } else {
                    AccountLinkingActivity.open(mContext);
                }
            }
        });

        txtAppVersion = (TextView) rootView.findViewById(R.id.txtAppVersion);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 顯示目前的版本號
        if(txtAppVersion != null) {
            try {
                // Any failure here, including a missing package entry, is swallowed and leaves the
                // version text as it was in the layout.
                PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

                int versionNumber = pinfo.versionCode;

                //以100整數部分為Major Version, 除100取餘數部分為Minor Version
                String major = "" + Math.floor((double)versionNumber/100);
                String minor = "" + ((double)versionNumber - Double.parseDouble(major)*100);

                // 顯示於TextView上
                txtAppVersion.setText(pinfo.versionName + " (" +
                                Math.round(Double.parseDouble(minor)) + ")");
            } catch (Exception ex) {
            }
        }

        // 只有老師身分的人才能看到caller list的內容。
        List<UserInfo> users = RoleManager.getsInstance(mContext).getUsers();
        // Counts users whose role string is exactly 老師. If there are none, the whole caller
        // section is hidden and no phone listener is registered.
        int teachers = 0;
        for (UserInfo u : users) {
            if (u.getRole().equals("老師")) teachers++;
        }
        if (teachers > 0) {
            // 來電時以下載的聯絡人顯示來電者 (PhoneStateListener reads them at each ring)
            ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(
                    PhoneStateListener.getInstance(mContext.getApplicationContext()), android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
            showCallerNumber();
        } else {
            mRootView.findViewById(R.id.settings_caller).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    /**
     * Rebuilds the caller label from the XML that checkDownloadCallerStatus stored under the
     * "Callers" preference. If nothing has been stored yet, the label keeps its layout text.
     */
    private void showCallerNumber() {
        String previousCallerList = mContext.getSharedPreferences("Callers", Context.MODE_PRIVATE).getString("Callers", "");
        if(previousCallerList == null || previousCallerList.equals("")) {
            return;
        }

        Element callerList = XmlHelper.parseXml(previousCallerList);
        // The stored root is a Students element, so its direct Student children are the callers;
        // their count fills the label's format argument.
        List<Element> callers = XmlHelper.selectElements(callerList, "Student");
        // 按鈕
        String msg = String.format(getString(R.string.settings_caller_phone_label), callers.size() + "");
        TextView txtCallerNumber = (TextView)mRootView.findViewById(R.id.txtCallerNumber);
        txtCallerNumber.setText(msg);
    }

    /**
     * Starts one DownloadCallerTask per teacher account, all running in parallel on the
     * thread-pool executor. Each result goes into a map keyed by the account's DSNS. The map is
     * only touched from onPostExecute callbacks, which run on the main thread, so it needs no
     * locking.
     */
    private void downloadCallerList() {
        final HashMap<String, Element> status = new HashMap<>();

        List<UserInfo> users = RoleManager.getsInstance(mContext).getUsers();
        final List<TeacherInfo> teachers = new ArrayList<>();
        for (UserInfo u : users) {
            if (u.getRole().equals("老師")) teachers.add((TeacherInfo) u);
        }

        for (final TeacherInfo t : teachers) {
            DownloadCallerTask downloadCallerTask = new DownloadCallerTask(t.getApp().getDsns(), new OnReceiveListener<Element>() {
                @Override
                public void onReceive(Element element) {
                    // A successful reply is stored under this teacher's DSNS.
                    // checkDownloadCallerStatus then tests whether every teacher has answered.
                    status.put(t.getApp().getDsns(), element);
                    checkDownloadCallerStatus(teachers, status);
                }

                @Override
                public void onError(Exception e) {
                    // A failed call still adds a null entry, so the count of answers can reach the
                    // teacher count and the merge still runs.
                    status.put(t.getApp().getDsns(), null);
                    checkDownloadCallerStatus(teachers, status);
                }
            });
            downloadCallerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Does the merge only once the map holds one entry per teacher, which happens on the last
     * callback. Because the map is keyed by DSNS, two teachers with the same DSNS share one entry.
     * In that case the size never equals teachers.size() and this block does not run.
     */
    private void checkDownloadCallerStatus(List<TeacherInfo> teachers, HashMap<String, Element> status) {
        if (teachers.size() == status.values().size()) {
            SharedPreferences settings = mContext.getSharedPreferences("Callers", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            Element merged_callers = XmlUtil.createElement("Students");
            // Copies every Students/Student element from each reply under a single new Students
            // root. For example, replies with 3 and 5 students give a stored list of 8.
            for (Element e : status.values()) {
                List<Element> result = XmlHelper.selectElements(e, "Students/Student");
                for (Element c : result) {
                    XmlUtil.appendElement(merged_callers, c);
                }
            }
            String new_callers_list = XmlHelper.convertToString(merged_callers);
            editor.putString("Callers", new_callers_list);
            // commit writes synchronously, so the list is saved before the toast and label report
            // the new count.
            editor.commit();

            // The count is taken from the merged element, so the toast and the label both show the
            // combined number from all replies.
            int count = XmlHelper.selectElements(merged_callers, "Student").size();
            String msg = String.format(getString(R.string.settings_caller_phone_toast), count + "");
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

            msg = String.format(getString(R.string.settings_caller_phone_label), count + "");
            TextView txtCallerNumber = (TextView) mRootView.findViewById(R.id.txtCallerNumber);
            txtCallerNumber.setText(msg);
        }
    }

    /**
     * Calls the teacher contact-person service for one DSNS off the main thread. A failure is
     * turned into a stored exception rather than thrown, so onPostExecute can pass it to the
     * listener's onError.
     */
    private class DownloadCallerTask extends AsyncTask<Void, Void, Element> {
        private String mDSNS;
        private OnReceiveListener<Element> mListener;
        private Exception mException;

        public DownloadCallerTask(String dsns, OnReceiveListener<Element> listener) {
            mDSNS = dsns;
            mListener = listener;
        }

        @Override
        protected Element doInBackground(Void... voids) {
            try {
                return DSAUtil.callService(mContext, mDSNS, "1campus.mobile.v2.teacher", "_.GetContactPerson",
                        XmlUtil.createElement("Request"));
            } catch (Exception ex) {
                mException = ex;
                // A null result alone does not mean failure. onPostExecute decides which callback
                // to use from mException, not from the returned element.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Element e) {
            super.onPostExecute(e);
            if (mListener != null) {
                if (mException == null) {
                    mListener.onReceive(e);
                } else {
                    mListener.onError(mException);
                }
            }
        }
    }

    /**
     * Asks for confirmation. On yes, it first unsubscribes from the messaging topic named by the
     * root user UUID, so pushes for that user stop, then starts the server-side unlink.
     */
    private void unlinkAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.settings_dialog_unlink_msg)
                .setTitle(R.string.settings_dialog_unlink_title);
        builder.setPositiveButton(R.string.settings_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int x) {
                // 取消訂閱rootUserID
                // 取得RootUser id => rootUserUUID
                String rootUserUUID = AuthorizeManager.getRootUserUUID(mContext);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(rootUserUUID);

                // 解除帳號綁定
                executeUnlinkAccount();
            }
        });
        builder.setNegativeButton(R.string.settings_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int x) {
                return;
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Gets the current Firebase ID token (false reuses a cached token unless it has expired) and
     * sends it to the unlink endpoint on a background thread. A response code of "0" opens
     * WelcomeActivity; any other result shows the server's message in a Snackbar.
     */
    private void executeUnlinkAccount() {
        final String host = mContext.getString(R.string.config_firebase_host);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // This reads getCurrentUser directly, so a Firebase user must be signed in when the user
        // confirms the unlink.
        Task<GetTokenResult> tokenTask = firebaseAuth.getCurrentUser().getIdToken(false)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();
                            final String serviceUrl = String.format("%s/account/unlink?id_token=%s", host, idToken);

                            AsyncTask<Void, Void, String> t = new AsyncTask<Void, Void, String>() {
                                // Holds the server's message so onPostExecute can show it on
                                // failure. If the request throws, it stays empty, and the empty
                                // code returned then leads to the error branch.
                                private String msg = "";

                                @Override
                                protected String doInBackground(Void... voids) {
                                    try {
                                        JSONObject j = JSONUtil.parseToJSONObject(HttpUtil.getString(serviceUrl, new Cancelable()));
                                        String code = JSONUtil.getString(j, "code");
                                        msg = JSONUtil.getString(j, "message");
                                        return code;
                                    } catch (Exception ex) {
                                        return "";
                                    }
                                }

                                @Override
                                protected void onPostExecute(String code) {
                                    super.onPostExecute(code);

                                    // Only the exact string "0" counts as success. A network
                                    // error, a parse error or any other code ends in the Snackbar.
                                    if (code.equals("0")) {
                                        // 成功解除帳號綁定。
                                        WelcomeActivity.open(mContext, false, true);
                                    } else {
                                        // 其他錯誤
                                        Snackbar.make(mRootView, msg, Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            t.execute();
                        } else {
                            // 取得firebase id token失敗了。
                            // 取得不到firebase的token，表示可能是網路問題。
                            Snackbar.make(mRootView, getString(R.string.settings_get_firebase_idtoken_fail), Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                    }
                });
    }

    /**
     * 檢查帳號的綁定狀態。pc or app
     */
    private void checkAccountLinkingStatus() {

        // When no Firebase user is signed in, this returns before getUid is called on the current
        // user below.
        if(getString(R.string.debug_user_token) != null) {
            if(FirebaseAuth.getInstance().getCurrentUser() == null ) {
                return;
            }
        }

        final String host = mContext.getString(R.string.config_firebase_host);
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        final String serviceUrl = String.format("%s/account/link_info?uid=%s", host, firebaseAuth.getCurrentUser().getUid());


        // The background step stores linked and refs.type in the fields. onPostExecute then
        // refreshes the views from those fields and fetches the linked mail using the returned
        // flag. If an exception occurs, the task returns false, but the fields keep whatever was
        // last assigned to them.
        AsyncTask<Void, Void, Boolean> ts = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    JSONObject j = JSONUtil.parseToJSONObject(HttpUtil.getString(serviceUrl, new Cancelable()));
                    mIsLinked = (boolean) j.get("linked");

                    JSONObject refs = j.getJSONObject("refs");
                    mLinkType = JSONUtil.getString(refs, "type");

                    return mIsLinked;
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isLinked) {
                super.onPostExecute(isLinked);

                showLinkStatus();

                // 取得綁定的帳號。
                getLinkedAccount(isLinked);

            }
        };
        ts.execute();
    }

    /**
     * Shows or hides the linked-account line to match the flag. Only when linked does it fetch the
     * mail address for the access token, which was requested with the "User.Mail" scope. On
     * failure an empty string is shown.
     */
    private void getLinkedAccount(final boolean isLinked ) {
        txtLinkedAccount.setVisibility(isLinked ? View.VISIBLE : View.GONE);

        if (!isLinked) return;

        AsyncTask<Void, Void, String> t = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    String querySummaryUrl = "https://auth.campusportal.example/services/me.php?access_token=" + AuthorizeManager.getAccessToken(mContext, "User.Mail");
                    JSONObject j = JSONUtil.parseToJSONObject(HttpUtil.getString(querySummaryUrl, new Cancelable()));

                    return JSONUtil.getString(j, "mail");
                } catch (Exception ex) {
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String text) {
                super.onPostExecute(text);

                txtLinkedAccount.setText(text);
            }
        };
        t.execute();

    }

    /**
     * Refreshes the role entry, the child count and the link message and button from mIsLinked and
     * mLinkType. It returns quietly if the fragment is not attached.
     */
    private void showLinkStatus() {
        if (mContext == null) return;

        // 顯示出來
        mRootView.findViewById(R.id.settings_layoutManageRole).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.settings_layoutManageRole).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageRoleActivity.open(mContext);
            }
        });

        // 角色(子女)資訊
        int children = 0;
        List<UserInfo> users = RoleManager.getsInstance(mContext).getUsers();
        for (UserInfo u : users) {
            // Each user with the 家長 role counts as one child. For example, two such roles and one
            // 老師 role give a count of 2.
            if (u.getRole().equals("家長")) children++;
        }
        txtChildCount.setText(String.format(getResources().getString(R.string.page_setting_count_child), children));

        if (mIsLinked) {
            // 顯示Yes
            String msg = String.format(getString(R.string.settings_message_link), mLinkType.toUpperCase());
            txtBindMessage.setText(msg);
            btnBindAccount.setText(R.string.settings_button_unlink);
        } else {
            // 顯示No
            txtBindMessage.setText(R.string.settings_message_unlink);
            btnBindAccount.setText(R.string.settings_button_link);
        } 

        // Runs after the linked/unlinked branch on purpose. A "qrcode_signin" link hides the bind
        // button and replaces the message that was just set.
        if (mLinkType.equals("qrcode_signin")) {
            btnBindAccount.setVisibility(View.GONE);
            txtBindMessage.setText(R.string.settings_message_qrcode_cannot_link_other_account);
        } else {
            btnBindAccount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Link status is fetched again every time the fragment starts, so changes made in
        // AccountLinkingActivity are shown on return.
        if (mContext == null) return;

        // 更新帳號連結資訊。
        checkAccountLinkingStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * QRCode被掃描，回寫access token
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan from the QR activity writes anything. A cancel leaves the
        // Firestore document untouched.
        if (requestCode == REQUESTCODE_QRCode) {
            if (resultCode == Activity.RESULT_OK) {
                // get the result
                String strQRCodeData = data.getStringExtra("1campus_web2_loging_code");
                // 將access token寫入QRCode對應的文件
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                try {
                    String strAccessToken = AuthorizeManager.getAccessToken(mContext, "");
                    Map<String, Object> docData = new HashMap<>();
                    docData.put("access_token", strAccessToken);

                    // update, unlike set, needs the document named by the scanned code to exist
                    // already; otherwise the failure listener shows the error. Success and failure
                    // are reported as toasts.
                    db.collection("qr.1campus.net.signin")
                            .document(strQRCodeData)
                            .update(docData)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Toast.makeText(mContext, "掃描成功!", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Toast.makeText(mContext, "掃描失敗:\n"+e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });

                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
    }

    /**
     * Confirms before calling WelcomeActivity.open with both flags true; cancel only closes the
     * dialog.
     */
    private void signOut() {
        // 在这里简单提醒一下使用者
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.settings_dialog_signout_msg)
                .setTitle(R.string.settings_dialog_signout_title);
        builder.setPositiveButton(R.string.settings_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int x) {
                WelcomeActivity.open(mContext, true, true);
            }
        });
        builder.setNegativeButton(R.string.settings_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int x) {
                return;
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

}
