/*
 * Lets the user add a student by picking a school type, county and school from a list downloaded
 * at startup, then entering a student code. onCreate fetches the school list on a background
 * thread into _schoolList, and AddByStudentCode reads it to fill three chained dialogs, each
 * narrowing the next. Submitting sends a Join.AsStudent request to the chosen school's DSNS. On a
 * Response, joinApplication registers that school with the signed-in account on another background
 * thread. Success shows a dialog whose button opens MainActivity.
 */
package tw.com.caldara.onecampusmobile.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.DSAServiceAsyncTask;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.onecampusmobile.MainActivity;
import tw.com.caldara.onecampusmobile.R;

public class AddStudentActivity extends AppCompatActivity {

    public static final String TAG = "AddStudentActivity";

    /**
     * Starts this screen with a plain Intent and no extras, so every choice starts empty in
     * onCreate.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, AddStudentActivity.class);
        context.startActivity(intent);
    }

    /**
     * School elements from the downloaded list, each read for its Type, County, SchoolName and
     * DSNS children. It stays null until the download succeeds, and all three choice dialogs read
     * from it.
     */
    private List<Element> _schoolList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_student);

        this.getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.addstudent_activity_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Any exception in the download or parse makes doInBackground return null. onPostExecute
        // then shows the failure Snackbar and leaves _schoolList null, so the type chooser refuses
        // to open.
        new AsyncTask<Void, Void, Element>() {
            @Override
            protected Element doInBackground(Void... params) {
                try {
                    Element cfg = XmlHelper.parseXmlWithException(HttpUtil.getString(
                            DSAUtil.resolvDSNS(AddStudentActivity.this, "schools.example") + "/config.public/Get1CampusSchoolList",
                            new Cancelable()));
                    return cfg;

                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Element config) {
                if(config != null) {
                    // Keeps only the School children of the Response element.
                    _schoolList = XmlUtil.selectElements(XmlUtil.selectElement(config, "Response"), "School");

                    // _loadingNext is non-empty only when setDisplay deferred a screen because the
                    // list had not arrived. Calling setDisplay again now that _schoolList is set
                    // shows that screen.
                    if(!_loadingNext.equals("")) {
                        setDisplay(_loadingNext);
                    }

                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.addstudent_get_school_list_failed, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.execute();

        // Listeners are attached at once, before the list arrives; the null check in the type case
        // covers taps made during the download.
        AddByStudentCode adder = new AddByStudentCode();
        adder.setup();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as back; returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Holds the chosen type, county, school and DSNS. Each level is set only after the one above
     * it, and picking a different value clears the levels below. So a non-null _dsns always
     * belongs to the current type and county.
     */
    private class AddByStudentCode implements View.OnClickListener {
        private String _chooseType;
        private String _chooseCounty;
        private String _chooseSchool;
        private String _dsns;


        public void setup() {
            findViewById(R.id.addstudent_student_code_choose_type).setOnClickListener(this);
            findViewById(R.id.addstudent_student_code_choose_county).setOnClickListener(this);
            findViewById(R.id.addstudent_student_code_choose_school).setOnClickListener(this);
            findViewById(R.id.addstudent_student_code_submit).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.addstudent_student_code_choose_type: {
                    // Without the list there is nothing to choose from, so it reports the load
                    // failure instead of opening the dialog.
                    if(_schoolList==null) {
                        Snackbar.make(findViewById(android.R.id.content), R.string.addstudent_get_school_list_failed, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    // Three localized labels come first, then each distinct Type in order of first
                    // appearance. list.contains keeps repeats out: types A, B, A give the three
                    // labels plus A and B.
                    final ArrayList<String> list = new ArrayList<>();
                    list.add(getResources().getString(R.string.add_child_elementary_school));
                    list.add(getResources().getString(R.string.add_child_junior_high_school));
                    list.add(getResources().getString(R.string.add_child_senior_high_school));

                    for (Element s : _schoolList) {
                        String stype = XmlUtil.selectElement(s, "Type").getTextContent();
                        String scounty = XmlUtil.selectElement(s, "County").getTextContent();
                        String sname =  XmlUtil.selectElement(s, "SchoolName").getTextContent();
                        String sdsns =  XmlUtil.selectElement(s, "DSNS").getTextContent();

                        if(!list.contains(stype)) {
                            list.add(stype);
                        }
                    }

                    // The array keeps the list's order, so the index the dialog passes back as
                    // which maps straight into list.
                    CharSequence items[] = list.toArray(new CharSequence[0]);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddStudentActivity.this);
                    builder.setTitle(R.string.addstudent_bystudentcode_hint_schooltype);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking a different type, or the first one, resets county, school
                            // and DSNS and puts their hint texts back. Picking the same type again
                            // keeps them.
                            if(_chooseType==null || !_chooseType.equals(list.get(which))) {
                                _chooseCounty = null;
                                _chooseSchool = null;
                                _dsns = null;

                                ((TextView)findViewById(R.id.addstudent_student_code_choose_county_text)).setText(R.string.addstudent_bystudentcode_hint_county);
                                ((TextView)findViewById(R.id.addstudent_student_code_choose_school_text)).setText(R.string.addstudent_bystudentcode_hint_school);
                            }

                            _chooseType = list.get(which);
                            ((TextView)findViewById(R.id.addstudent_student_code_choose_type_text)).setText(_chooseType);

                            // Opens the county dialog at once by calling onClick with the county
                            // row, so the user moves from type to county to school without tapping
                            // each row.
                            AddByStudentCode.this.onClick(activity().findViewById(R.id.addstudent_student_code_choose_county));
                        }
                    });
                    // Cancel only closes the dialog; every earlier choice stays as it was.
                    builder.setNegativeButton(R.string.addstudent_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                    break;
                }

                case R.id.addstudent_student_code_choose_county: {
                    if(_chooseType==null) {
                        Snackbar.make(findViewById(android.R.id.content), R.string.addstudent_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    final ArrayList<String> list = new ArrayList<>();

                    // Collects the distinct counties of schools whose Type text equals the chosen
                    // type, in first-seen order. If the chosen entry is a label no school uses as
                    // its Type, the dialog shows no items.
                    for (Element s : _schoolList) {
                        String stype = XmlUtil.selectElement(s, "Type").getTextContent();
                        String scounty = XmlUtil.selectElement(s, "County").getTextContent();
                        String sname =  XmlUtil.selectElement(s, "SchoolName").getTextContent();
                        String sdsns =  XmlUtil.selectElement(s, "DSNS").getTextContent();

                        if(stype.equals(_chooseType) && !list.contains(scounty)) {
                            list.add(scounty);
                        }
                    }

                    CharSequence items[] = list.toArray(new CharSequence[0]);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddStudentActivity.this);
                    builder.setTitle(R.string.addstudent_bystudentcode_hint_county);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same rule as the type case, one level down: a new county clears
                            // school and DSNS.
                            if(_chooseCounty==null || !_chooseCounty.equals(list.get(which))) {
                                _chooseSchool = null;
                                _dsns = null;

                                ((TextView)findViewById(R.id.addstudent_student_code_choose_school_text)).setText(R.string.addstudent_bystudentcode_hint_school);
                            }

                            _chooseCounty = list.get(which);
                            ((TextView)findViewById(R.id.addstudent_student_code_choose_county_text)).setText(_chooseCounty);

                            // Chains straight on to the school dialog.
                            AddByStudentCode.this.onClick(activity().findViewById(R.id.addstudent_student_code_choose_school));
                        }
                    });
                    builder.setNegativeButton(R.string.addstudent_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                    break;
                }

                case R.id.addstudent_student_code_choose_school: {
                    if(_chooseType==null) {
                        Snackbar.make(findViewById(android.R.id.content), R.string.addstudent_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    if(_chooseCounty==null) {
                        Snackbar.make(findViewById(android.R.id.content), R.string.addstudent_choose_county_first, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    // list and dsnsList are filled in step, so the index of a school name picks
                    // its matching DSNS. Repeated names are kept because each one has its own
                    // DSNS.
                    final ArrayList<String> list = new ArrayList<>();
                    final ArrayList<String> dsnsList = new ArrayList<>();

                    for (final Element s : _schoolList) {
                        final String stype = XmlUtil.selectElement(s, "Type").getTextContent();
                        final String scounty = XmlUtil.selectElement(s, "County").getTextContent();
                        final String sname =  XmlUtil.selectElement(s, "SchoolName").getTextContent();
                        final String sdsns =  XmlUtil.selectElement(s, "DSNS").getTextContent();

                        if(stype.equals(_chooseType) && scounty.equals(_chooseCounty)) {
                            list.add(sname);
                            dsnsList.add(sdsns);
                        }
                    }

                    CharSequence items[] = list.toArray(new CharSequence[0]);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddStudentActivity.this);
                    builder.setTitle(R.string.addstudent_bystudentcode_hint_school);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The school name and its DSNS are always set together here, so
                            // nothing below needs resetting.
                            _chooseSchool = list.get(which);
                            ((TextView)findViewById(R.id.addstudent_student_code_choose_school_text)).setText(_chooseSchool);

                            _dsns = dsnsList.get(which);
                        }
                    });
                    builder.setNegativeButton(R.string.addstudent_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                    break;
                }

                case R.id.addstudent_student_code_submit: {
                    // The checks run in the order type, county, school, code, so the Snackbar
                    // names the first step still missing. The school check tests _dsns, which is
                    // set together with _chooseSchool.
                    if(_chooseType==null) {
                        Snackbar.make(findViewById(android.R.id.content), R.string.addstudent_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    if(_chooseCounty==null) {
                        Snackbar.make(findViewById(android.R.id.content), R.string.addstudent_choose_county_first, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    if(_dsns==null) {
                        Snackbar.make(findViewById(android.R.id.content), R.string.addstudent_choose_school_first, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    String code = ((EditText)findViewById(R.id.addstudent_student_code_code)).getText().toString();

                    // Only an empty field is rejected; the code is sent untrimmed, so a code of
                    // spaces passes.
                    if(code.equals("")) {
                        Snackbar.make(findViewById(android.R.id.content), R.string.addstudent_bystudentcode_hint_inputstudentcode, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    Element req = XmlUtil.createElement("Request");
                    XmlUtil.addElement(req, "StudentCode", code);

                    // Sent to the chosen school's DSNS under the auth.guest contract, with only
                    // the StudentCode in the request. onResult receives the reply.
                    DSAServiceAsyncTask task = new DSAServiceAsyncTask(AddStudentActivity.this, _dsns, "auth.guest", "Join.AsStudent", req) {
                        @Override
                        public void onResult(Element response) {
                            Element res = XmlUtil.selectElement(response, "Response");
                            // A reply with no Response child means the code matched no student,
                            // and the account is left unchanged.
                            if(res == null) {
                                Snackbar.make(findViewById(android.R.id.content), R.string.addstudent_student_not_found, Snackbar.LENGTH_SHORT).show();

                            } else {
                                // joinApplication makes a blocking HTTP call, so it runs in the
                                // background. The success dialog appears only after that call
                                // returns without an error, on the UI thread.
                                new AsyncTask<Void, Void, String>() {
                                    @Override
                                    protected String doInBackground(Void... params) {
                                        return joinApplication(_dsns);
                                    }

                                    @Override
                                    protected void onPostExecute(String error) {
                                        if (error == null) {
                                            restartApp();
                                        } else {
                                            // The error text from joinApplication follows a
                                            // localized prefix.
                                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.add_school_ref_is_error) + error, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                }.execute();
                            }
                        }
                    };
                    task.execute();
                    break;
                }
            }
        }

        /**
         * Gives the nested dialog listeners the outer activity, because inside them this refers to
         * the listener.
         */
        final AddStudentActivity activity() {
            return AddStudentActivity.this;
        }
    }

    /**
     * Registers the school's DSNS as a "dynpkg" application for the signed-in user. The passport
     * access token goes in the SecurityToken header. This blocks on the network, so it must not
     * run on the main thread. Returns null when the account holds the application afterwards,
     * else what went wrong.
     */
    private String joinApplication(String dsns) {
        // Runs on the background thread of the caller's doInBackground, so reading the token does
        // not block the UI.
        String accessToken = AuthorizeManager.getAccessToken(this, "");
        // The envelope holds a Header with TargetService AddApplicationRef and the SecurityToken.
        // Its Body holds Request, then Applications, then an Application whose AccessPoint is the
        // DSNS and whose Type is dynpkg.
        Element envelope = XmlUtil.createElement("Envelope");
        Element header = XmlUtil.createElement("Header");
        XmlUtil.addElement(header, "TargetService", "AddApplicationRef");

        Element st = XmlUtil.createElement("SecurityToken");
        st.setAttribute("Type", "PassportAccessToken");
        XmlUtil.addElement(st, "AccessToken", accessToken);
        XmlUtil.appendElement(header, st);

        XmlUtil.appendElement(envelope, header);

        Element body = XmlUtil.createElement("Body");
        Element req = XmlUtil.createElement("Request");
        Element applications = XmlUtil.createElement("Applications");
        Element application = XmlUtil.createElement("Application");
        XmlUtil.addElement(application, "AccessPoint", dsns);
        XmlUtil.addElement(application, "Type", "dynpkg");
        XmlUtil.appendElement(applications, application);

        XmlUtil.appendElement(req, applications);
        XmlUtil.appendElement(body, req);
        XmlUtil.appendElement(envelope, body);

        try {
            // The request gets a timeout argument of 60000 and a fresh Cancelable that nothing
            // here cancels, so it runs until it answers or fails.
            String resStr = HttpUtil.postDataForString("https://accounts.example/dsa/user", XmlHelper.convertToString(envelope, false), 60000, new Cancelable());
            // A failed request, an unreadable reply or a Fault is an error, except the Fault of an
            // application the account already holds ("duplicate key value").
            Element res = XmlHelper.parseXmlWithException(resStr);
            String fault = XmlUtil.getElementText(res, "Body/Fault/Message");
            // With no Body/Fault the result is null, meaning success. A Fault whose message
            // contains the duplicate-key text also gives null, since the account already holds the
            // school. Any other Fault returns its message.
            return XmlUtil.selectElement(res, "Body/Fault") == null || fault.contains("duplicate key value") ? null : fault;
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null". A failure
            // therefore never returns null and is never taken for success.
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * Holds the name of a screen setDisplay deferred while the school list was loading; an empty
     * string means nothing is pending.
     */
    private String _loadingNext = "";

    private void setDisplay(String displayName) {
        // Cleared first, so a deferred screen is shown once and not requested again.
        _loadingNext = "";

        // Show the loading frame until the school list has arrived
        if (displayName.equals("studentCode") && _schoolList==null) {
            _loadingNext = displayName;
            displayName = "loading";
        }

        // Only "loading" and "studentCode" change visibility; any other name leaves both frames as
        // they are. For example, asking for studentCode before the list arrives stores it and
        // shows loading. When the list arrives, onPostExecute calls this again and the student
        // code frame appears.
        switch (displayName) {
            case "loading":
                findViewById(R.id.addstudent_loading_frame).setVisibility(View.VISIBLE);
                findViewById(R.id.addstudent_student_code_frame).setVisibility(View.GONE);
                break;

            case "studentCode":
                findViewById(R.id.addstudent_loading_frame).setVisibility(View.GONE);
                findViewById(R.id.addstudent_student_code_frame).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows the success message; only its positive button opens MainActivity, and this activity is
     * not finished here.
     */
    private void restartApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.addstudent_bystudentcode_success_message)
                .setTitle(R.string.addstudent_bystudentcode_success_title);

        builder.setPositiveButton(R.string.settings_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.open(AddStudentActivity.this);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
