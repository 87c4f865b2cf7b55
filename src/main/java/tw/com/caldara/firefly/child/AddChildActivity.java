/*
 * Lets a parent link a child account through one of three entry screens: parent code, QR scan, or
 * student number with ID number. Each entry screen replies to onActivityResult. When the child's
 * school is not yet known to Pupa, AddSchoolRefTask registers it first, the request details are
 * parked in fields, and a re-auth screen opens; the re-auth reply later replays the parked
 * request. Code-based adds go through AddChildTask, while number-based adds run
 * AddChildWithNumberTask, ask the user to confirm the found student, and then run
 * AddChildWithNumber2Task. Every success ends in afterChildAdded, which broadcasts the change and
 * returns the DSNS to the caller.
 */
package tw.com.caldara.firefly.child;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import org.w3c.dom.Element;

import java.util.List;

import tw.com.caldara.firefly.BaseActivity;
import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.child.GoogleReading.GoogleScanner;
import tw.com.caldara.firefly.child.ZBar.BarcodeScanner;
import tw.com.caldara.firefly.child.inputchildinfo.InputInfoActivity;
import tw.com.caldara.firefly.child.inputparentcode.ParentCodeActivity;
import tw.com.caldara.firefly.child.showparents.ShowParentsActivity;
import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.exception.unhandledexception.CollectException;
import tw.com.caldara.firefly.exception.unhandledexception.SendDSAExceptionTask;
import tw.com.caldara.firefly.login.ReAuthActivity;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSAServiceException;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

public class AddChildActivity extends BaseActivity {
    AppCompatActivity activity = this;

    /**
     * Request code for the re-auth screen; its reply replays the request parked in the fields
     * below.
     */
    private static final int RQ_OAUTH_CONFIRMED = 123;
    private Toolbar mToolbar;
    private LinearLayout mBtnCode;
    private LinearLayout mBtnInputInfo;
    private LinearLayout mBtnScan;
    private LinearLayout mBtnShowParent;


    /**
     * Custom result code handed back to the caller when a child was added; afterChildAdded sets it
     * together with a DSNS extra.
     */
    public static final int RESULT_CHILD_ADDED = 13333;
    /**
     * DSNS reported back in the result's DSNS extra. addChildWithNumber sets it before its lookup,
     * while addChild sets it only on success.
     */
    private String targetDSNS = "";
    /**
     * Chooses which add call the re-auth reply replays: true means addChild with parentCode, false
     * means addChildWithNumber with studentNum and idNumber. This flag and the pending fields
     * below are filled only in AddSchoolRefTask success callbacks, just before startReAuth.
     */
    private boolean isAddByCode = false;
    private String parentCode = "";
    private String childDSNS = "";
    private String relationship = "";
    private String studentNum = "";
    private String idNumber = "";
    /**
     * Request code shared by both scanner screens and startScan, so every scan reply lands in the
     * same case.
     */
    private static final int CODE_SCAN = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_child);


        // The toolbar, when the layout has one, becomes the action bar so that the home button
        // enabled below can show as an up arrow, which onOptionsItemSelected handles.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle("加入小孩");

        mBtnCode = (LinearLayout)findViewById(R.id.btnCode);
        mBtnCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddChildActivity.this, ParentCodeActivity.class);
                // The reply comes back under REQUEST_CODE_PARENT_CODE with code, dsns and
                // relationship extras.
                startActivityForResult(intent, ParentCodeActivity.REQUEST_CODE_PARENT_CODE);
                overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
            }
        });

        mBtnScan = (LinearLayout)findViewById(R.id.btnScan);
        mBtnScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Below Android M (API 23) the ZBar scanner is used, and from M on the Google
                // scanner; both reply under CODE_SCAN, and the text is read from the SCAN_RESULT
                // extra.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    Intent intent = new Intent(v.getContext(), BarcodeScanner.class);
                    startActivityForResult(intent, CODE_SCAN);
                }
                else{
                    Intent intent = new Intent(v.getContext(), GoogleScanner.class);
                    startActivityForResult(intent, CODE_SCAN);
                }

            }
        });

        mBtnInputInfo = (LinearLayout)findViewById(R.id.btnInputInfo);
        mBtnInputInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddChildActivity.this, InputInfoActivity.class);
                // The literal 33656 must match the case in onActivityResult that reads the dsns,
                // student_number, sn and relationship extras.
                startActivityForResult(intent, 33656);
                overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
            }
        });


        mBtnShowParent = (LinearLayout)findViewById(R.id.btnShowParent);
        // Checked once at creation: if Pupa lists no children, the button stays disabled with an
        // explanatory text. It is not re-checked while the activity lives.
        if(hasChildren()==true){
            mBtnShowParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AddChildActivity.this, ShowParentsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
                }
            });
        }else{
            mBtnShowParent.setEnabled(false);
            TextView txtWhoIsTrackingMyChild = (TextView)findViewById(R.id.txtWhoIsTrackingMyChild);
            txtWhoIsTrackingMyChild.setText(R.string.add_child_show_parents_but_no_child);
        }

    }

    /**
     * True when Pupa's list of this user's children has at least one entry.
     */
    private boolean hasChildren(){
        Pupa mPupa = Pupa.getInstance(this);
        return mPupa.getMyChildren().size() > 0;
    }

    /**
     * Asks any installed app that handles the ZXing SCAN action for a QR code. If starting it
     * throws, as happens when no app handles the action, the store page for the ZXing app opens
     * instead. A successful scan replies under CODE_SCAN.
     */
    private void startScan() {
        try {
            //start the scanning activity from the com.google.zxing.client.android.SCAN intent
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            intent.putExtra("SAVE_HISTORY", false);
            startActivityForResult(intent, CODE_SCAN);
        } catch (Exception e) {
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
        }
    }
    
    /**
     * Walks every installed application, with no extra flags. It returns true on the first exact
     * package-name match and false if none matches.
     */
    public boolean isPackageExisted(String targetPackage){
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

    /**
     * Handles replies from the three entry screens and from the re-auth screen. Each entry branch
     * either adds the child at once or, for an unknown school, registers the school and detours
     * through re-auth.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {

        final Pupa mPupa = Pupa.getInstance(this);

        // A cancel or a missing intent from any request ends here with the same toast, including a
        // cancelled re-auth.
        if(resultCode == RESULT_CANCELED || intent ==null)
        {
            Toast.makeText(this, "已取消",Toast.LENGTH_SHORT).show();
            return;
        }
        switch (requestCode) {
            case CODE_SCAN:
                // Only RESULT_OK leads to an add; any other result code except RESULT_CANCELED
                // does nothing here.
                if (resultCode == RESULT_OK) {
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    if(contents==null)
                    {
                        Toast.makeText(this, R.string.add_child_error_null_result,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The QR text must have the form "code@dsns". For example, "A1@B2" gives code
                    // "A1" and dsns "B2". With more than one '@', everything after the second is
                    // ignored. A text with nothing after its '@' is invalid.
                    if(contents.contains("@") == false || contents.split("@").length < 2)
                    {
                        Toast.makeText(this, R.string.add_child_error_invalid_qrcode,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(this, "掃描成功:" + contents,Toast.LENGTH_SHORT).show();

                    String[] parts = contents.split("@");
                    final String code = parts[0];
                    final String dsns = parts[1];

                    // The scan path checks the DSNS with isInPossibleDSNS for the user service,
                    // while the other two entry paths use isDSNSExisted. When the check fails, the
                    // school is registered first and the add waits for re-auth with a fixed
                    // relationship text. When it passes, addChild runs at once with an empty
                    // relationship, which AddChildTask replaces with its default.
                    if(mPupa.isInPossibleDSNS("user", dsns)==false)
                    {
                        AddSchoolRefTask addSchoolRefTask = new AddSchoolRefTask(this, dsns, new Cancelable(), new OnReceiveListener<Boolean>() {
                            @Override
                            public void onReceive(Boolean result) {
                                isAddByCode = true;
                                parentCode = code;
                                childDSNS = dsns;
                                relationship = "家長";
                                startReAuth();
                            }

                            @Override
                            public void onError(Exception ex) {
                                // Reports the registration failure, with the DSNS and the current
                                // user's login and user names, before telling the user.
                                CollectException ce = new CollectException();

                                ce.collect(AddChildActivity.this, dsns,
                                        "AddChildActivity.AddSchoolRefTask",
                                        mPupa.getCurrentUser(AddChildActivity.this).getLoginName(),
                                        mPupa.getCurrentUser(AddChildActivity.this).getUserName(),
                                        ex);

                                Toast.makeText(AddChildActivity.this, AddChildActivity.this.getString(R.string.add_school_ref_is_error) + ex.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        addSchoolRefTask.execute();
                    }else{
                        addChild(dsns, code, "");
                    }
                }
                break;
            case ParentCodeActivity.REQUEST_CODE_PARENT_CODE:
                if (resultCode == RESULT_OK) {
                    final String code = intent.getStringExtra("code");
                    final String dsns = intent.getStringExtra("dsns");
                    final String theRelationship = intent.getStringExtra("relationship");

                    // For an unknown school, the code registers it, parks the code and
                    // relationship, and re-authenticates, so the add happens in the
                    // RQ_OAUTH_CONFIRMED branch. For a known school it adds right away. A
                    // registration failure only shows a toast, and nothing is parked.
                    if(mPupa.isDSNSExisted(dsns)==false)
                    {
                        AddSchoolRefTask addSchoolRefTask = new AddSchoolRefTask(this, dsns, new Cancelable(), new OnReceiveListener<Boolean>() {
                            @Override
                            public void onReceive(Boolean result) {
                                isAddByCode = true;
                                parentCode = code;
                                childDSNS = dsns;
                                relationship = theRelationship;
                                startReAuth();
                            }

                            @Override
                            public void onError(Exception ex) {
                                Toast.makeText(AddChildActivity.this, AddChildActivity.this.getString(R.string.add_school_ref_is_error) + ex.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        addSchoolRefTask.execute();
                    }else{


                        addChild(dsns, code, theRelationship);
                    }
                }
                break;
            case 33656:
                if (resultCode == RESULT_OK) {
                    final String dsns = intent.getStringExtra("dsns");
                    final String theStudentNumber = intent.getStringExtra("student_number");
                    // The ID number arrives under the sn extra and is kept in idNumber in case it
                    // must be replayed after re-auth.
                    final String  idNumberExtra = intent.getStringExtra("sn");
                    final String theRelationship = intent.getStringExtra("relationship");

                    if(mPupa.isDSNSExisted(dsns)==false)
                    {
                        AddSchoolRefTask addSchoolRefTask = new AddSchoolRefTask(this, dsns, new Cancelable(), new OnReceiveListener<Boolean>() {
                            @Override
                            public void onReceive(Boolean result) {
                                // False makes the RQ_OAUTH_CONFIRMED branch replay
                                // addChildWithNumber with the fields set below.
                                isAddByCode = false;

                                studentNum = theStudentNumber;
                                idNumber = idNumberExtra;
                                childDSNS = dsns;
                                relationship = theRelationship;
                                startReAuth();
                            }

                            @Override
                            public void onError(Exception ex) {
                                Toast.makeText(AddChildActivity.this, AddChildActivity.this.getString(R.string.add_school_ref_is_error) + ex.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        addSchoolRefTask.execute();
                    }else{

                        addChildWithNumber(dsns, theStudentNumber, idNumberExtra, theRelationship);

                    }

                }
                break;
            case RQ_OAUTH_CONFIRMED:
                if (resultCode == RESULT_OK) {
                    // The new access token is stored before the replay, so the add task built
                    // afterwards runs with it.
                    CallerPref.resetToken(this, intent.getStringExtra("access_token"));
                    if(isAddByCode == true)
                        addChild(childDSNS, parentCode, relationship);
                    else
                        addChildWithNumber(childDSNS, studentNum, idNumber, relationship);
                }
                break;


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen with the same slide-out as the back button, without
        // setting a result here.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * First step of the number path: looks up the student at targetDSNS. The DSNS is stored before
     * the lookup so that afterChildAdded can report it once the second step succeeds.
     */
    private void addChildWithNumber(String targetDSNS, String studentNumber, String idNumber, String relationship) {
        Cancelable cb = new Cancelable();
        this.targetDSNS = targetDSNS;

        AddChildWithNumberTask mTask = new AddChildWithNumberTask(this, targetDSNS, studentNumber, idNumber, relationship, cb, new OnReceiveListener<AddChildWithNumberTask.ResponseResult>() {
            @Override
            public void onReceive(final AddChildWithNumberTask.ResponseResult result) {
                if (AddChildActivity.this == null)
                    return;

                // The lookup response carries the student's Name, which is shown for confirmation,
                // and the Id, which is passed to the second step.
                Element elm = result.response.getContent();
                final String studentName = XmlUtil.getElementText(elm, "Name");
                final String studentId = XmlUtil.getElementText(elm, "Id");

                String message = String.format(AddChildActivity.this.getString(R.string.input_info_found_message), studentName);
                new MaterialDialog.Builder(AddChildActivity.this)
                        .content(message)
                        .title(R.string.input_info_found_title)
                        .positiveText(R.string.input_info_found_positive)
                        .negativeText(R.string.input_info_found_negative)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                // The whole lookup result goes forward because
                                // AddChildWithNumber2Task sends its join request over the
                                // connection that this result holds.
                                addChildConfirmed(studentId,relationship, result);
                            }

                            // Declining only closes the dialog; the activity stays open for
                            // another attempt.
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                            }

                        })
                        .show();
            }

            @Override
            public void onError(Exception ex) {
                if (AddChildActivity.this == null)
                    return;
                Toast.makeText(AddChildActivity.this, "" + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        mTask.execute();
    }

    /**
     * Second step of the number path. True means the join went through. False without an error
     * comes from AddChildWithNumber2Task when the join hit a duplicate-key message, and it shows
     * error1. Any other failure arrives as onError and shows error2.
     */
    private void addChildConfirmed(String studentId, String relationship, AddChildWithNumberTask.ResponseResult  result)
    {
        Cancelable cb = new Cancelable();
        AddChildWithNumber2Task mTask = new AddChildWithNumber2Task(this, result, studentId, relationship, cb, new OnReceiveListener<Boolean>() {
            @Override
            public void onReceive(Boolean result)
            {
                if(result==true)
                {
                    afterChildAdded();
                }else{
                    Toast.makeText(AddChildActivity.this, R.string.add_student_is_error1, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception ex) {
                Toast.makeText(AddChildActivity.this, R.string.add_student_is_error2, Toast.LENGTH_SHORT).show();

            }
        });
        mTask.execute();
    }

    /**
     * Adds a child by parent code through AddChildTask. An empty result string means success,
     * while a non-empty one is a failure text shown together with the code. Exceptions go to
     * onError, where they are reported and shown.
     */
    private void addChild(final String dsns, final String code, String relationship) {
        Cancelable cb = new Cancelable();
        AddChildTask mTask = new AddChildTask(this, dsns, code, relationship, cb, new OnReceiveListener<String>() {
            @Override
            public void onReceive(String result) {
                if (AddChildActivity.this == null)
                    return;

                if (result.equals("")) {
                    Toast.makeText(AddChildActivity.this, "加入小孩成功", Toast.LENGTH_SHORT).show();
                    // targetDSNS is set only here on the code path, so afterChildAdded reports
                    // this school.
                    targetDSNS = dsns;
                    afterChildAdded();
                } else {
                    Toast.makeText(AddChildActivity.this, result + "(代碼:" + code + ")", Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onError(Exception ex) {
                if (AddChildActivity.this == null)
                    return;

                String errorMessage = "加入小孩失敗:" + ex.getMessage();

                AccountToken token = CallerPref.get(AddChildActivity.this);
                // Sends an exception report with the login name, code, relationship and DSNS. The
                // after-send callback is empty, so the toast below does not wait for the report.
                SendDSAExceptionTask sendDSAExceptionTask = new SendDSAExceptionTask(token.getLoginName(),"ixdadex parent, 加入小孩", getPackageName(), code, relationship, dsns, AddChildActivity.this, ex, new SendDSAExceptionTask.AfterSendHandler() {
                    @Override
                    public void AfterSend() {

                    }
                });

                sendDSAExceptionTask.execute();


                // Service errors show their own message alone; other exceptions keep the generic
                // prefix.
                if (ex instanceof DSAServiceException) {
                    DSAServiceException dsaex = (DSAServiceException) ex;
                    errorMessage = dsaex.getMessage();
                }
                Toast.makeText(AddChildActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
        mTask.execute();
    }

    /**
     * Shared end of every successful add: broadcast, return RESULT_CHILD_ADDED with the DSNS
     * extra, and close.
     */
    private void afterChildAdded() {
        broadcastChildAdded(true);

        // This second setResult replaces the empty-intent one made inside broadcastChildAdded,
        // because only the last result set before finish reaches the caller.
        Intent intent = new Intent();
        intent.putExtra("DSNS", targetDSNS);
        setResult(RESULT_CHILD_ADDED, intent);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    /**
     * Opens the re-auth screen with Pupa's client ID, redirect URI and scope. Its reply lands in
     * the RQ_OAUTH_CONFIRMED branch, which reads the access_token extra.
     */
    private void startReAuth() {


        Pupa mPupa = Pupa.getInstance(this);

        Intent intent = new Intent(AddChildActivity.this, ReAuthActivity.class);
        intent.putExtra("clientId", mPupa.getClientID());
        intent.putExtra("rediret_url", mPupa.getRedirectUri());
        intent.putExtra("scope", mPupa.getScope());
        startActivityForResult(intent, RQ_OAUTH_CONFIRMED);
    }

    /**
     * Sends a broadcast whose action and boolean extra share one key. It also sets a result with
     * an empty intent, which afterChildAdded later replaces.
     */
    private void broadcastChildAdded(Boolean added){
        setResult(RESULT_CHILD_ADDED, new Intent());
        Intent i = new Intent("1campus.mobile.child_added");
        i.putExtra("1campus.mobile.child_added", added);
        sendBroadcast(i);
    }
}
