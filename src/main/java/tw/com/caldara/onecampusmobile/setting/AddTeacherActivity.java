/*
 * Lets a user join a school as a teacher by picking a school type, county and school from a list
 * fetched from a public service, then entering a teacher code. onCreate starts a background fetch
 * of that list into _schoolList and wires one AddByTeacherCode listener to the pickers and the
 * submit button. The pickers form a cascade through shared fields, where changing a higher choice
 * clears the lower ones. Submit calls Join.AsTeacher on the chosen school's DSNS; if a Response
 * comes back, joinApplication registers that DSNS on the account off the main thread. On success,
 * restartApp offers a way back to MainActivity.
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

public class AddTeacherActivity extends AppCompatActivity
{
    public static final String TAG = "AddTeacherActivity";

    /**
     * Stays null until the background fetch succeeds and is never reset afterwards. Each element
     * is a School node with Type, County, SchoolName and DSNS children, which every picker reads.
     */
    private List<Element> _schoolList;
    /**
     * Holds the mode that setDisplay postponed because the school list had not arrived yet. The
     * empty string means nothing is pending, and onPostExecute replays any non-empty value.
     */
    private String _loadingNext = "";
    /**
     * Holds the mode last applied by setDisplay; this becomes "loading" when a "teacherCode"
     * request had to wait for the list.
     */
    private String _displayMode;

    /**
     * Launches this screen from any Context, with no extras.
     */
    public static void open(Context context)
    {
        Intent i = new Intent(context, AddTeacherActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_teacher);

        getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.addteacher_activity_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The fetch runs in doInBackground because it is network I/O. The host is resolved from
        // the DSNS name by DSAUtil and the Get1CampusSchoolList path is appended to it. Any
        // exception, whether from resolving, the request or the parse, becomes null, which
        // onPostExecute reports with a snackbar.
        AsyncTask<Void, Void, Element> t = new AsyncTask<Void, Void, Element>()
        {
            @Override
            protected Element doInBackground(Void... params)
            {
                try
                {
                    return XmlHelper.parseXmlWithException(
                            HttpUtil.getString(
                                    DSAUtil.resolvDSNS(AddTeacherActivity.this, "schoollist.example") +
                                            "/config.public/Get1CampusSchoolList",
                                    new Cancelable()));
                }
                catch (Exception ex)
                {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Element element)
            {
                // On success, the School children of Response are stored. A teacherCode display
                // requested before the list came is then shown, which switches the loading frame
                // off.
                if (element != null)
                {
                    Element response = XmlUtil.selectElement(element, "Response");
                    _schoolList = XmlUtil.selectElements(response, "School");

                    if (!_loadingNext.equals(""))
                    {
                        setDisplay(_loadingNext);
                    }
                }
                else
                {
                    Snackbar.make(findViewById(android.R.id.content), R.string.addteacher_get_school_list_failed, Snackbar.LENGTH_SHORT).show();
                }
            }
        };

        t.execute();

        // The listener is wired at once, so the pickers can be tapped before the list arrives; the
        // type picker guards against that by checking _schoolList.
        AddByTeacherCode adder = new AddByTeacherCode();
        adder.setup();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up navigation goes through onBackPressed, so it behaves exactly like the Back key and
        // returns true to mark it handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Clearing _loadingNext first lets the replay from onPostExecute run without re-queuing
     * itself. Example: with the list still null, setDisplay("teacherCode") stores "teacherCode"
     * and shows the loading frame. When the list lands, onPostExecute calls
     * setDisplay("teacherCode") again, which now shows the teacher-code frame. A mode other than
     * these two changes no visibility.
     */
    private void setDisplay(String mode)
    {
        _loadingNext = "";
        // Show the loading frame until the school list has arrived, then switch to the requested mode.
        if (mode.equals("teacherCode"))
        {
            if (_schoolList == null)
            {
                _loadingNext = mode;
                mode = "loading";
            }
        }

        _displayMode = mode;

        switch (mode)
        {
            case "loading":
                this.findViewById(R.id.addteacher_loading_frame).setVisibility(View.VISIBLE);
                this.findViewById(R.id.addteacher_teacher_code_frame).setVisibility(View.GONE);
                break;
            case "teacherCode":
                this.findViewById(R.id.addteacher_loading_frame).setVisibility(View.GONE);
                this.findViewById(R.id.addteacher_teacher_code_frame).setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * A single click listener serves all four controls and tells them apart by view id. Its fields
     * hold the cascade state: _chooseCounty is set only after _chooseType, and _dsns is set
     * together with _chooseSchool. A change higher up nulls everything below it.
     */
    private class AddByTeacherCode implements View.OnClickListener
    {
        private String _chooseType;
        private String _chooseCounty;
        private String _chooseSchool;
        /**
         * Holds the access point of the chosen school. It is the target of Join.AsTeacher and the
         * value passed to joinApplication.
         */
        private String _dsns;

        /**
         * Must run after setContentView, because it looks the four views up by id in the inflated
         * layout.
         */
        public void setup()
        {
            AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_type).setOnClickListener(this);
            AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_county).setOnClickListener(this);
            AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_school).setOnClickListener(this);
            AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_submit).setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                // The type picker refuses to open without the list, because every later picker
                // depends on it.
                case R.id.addteacher_teacher_code_choose_type:
                {
                    if (_schoolList == null)
                    {
                        Snackbar.make(AddTeacherActivity.this.findViewById(android.R.id.content), R.string.addteacher_get_school_list_failed, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // The list begins with the three localized school-type names, then appends
                    // each Type from the server that is not already present, in first-seen order.
                    // Example: server Types X, X, Y give the three fixed names, then X, then Y. A
                    // server Type equal to one of the fixed strings is not repeated.
                    final List<String> list = new ArrayList<>();
                    list.add(getResources().getString(R.string.add_child_elementary_school));
                    list.add(getResources().getString(R.string.add_child_junior_high_school));
                    list.add(getResources().getString(R.string.add_child_senior_high_school));

                    for (Element school : _schoolList)
                    {
                        String type = XmlUtil.selectElement(school, "Type").getTextContent();
                        String county = XmlUtil.selectElement(school, "County").getTextContent();
                        String name = XmlUtil.selectElement(school, "SchoolName").getTextContent();
                        String dsns = XmlUtil.selectElement(school, "DSNS").getTextContent();

                        if (list.contains(type))
                        {
                            continue;
                        }

                        list.add(type);
                    }

                    CharSequence[] items = list.toArray(new CharSequence[0]);

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddTeacherActivity.this);
                    builder.setTitle(R.string.addteacher_byteachercode_hint_schooltype);
                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Picking a different type clears county, school and DSNS and resets
                            // their labels, since the old county may not exist under the new type.
                            // Re-picking the same type keeps them.
                            if (_chooseType == null || !_chooseType.equals(list.get(which))) {
                                _chooseCounty = null;
                                _chooseSchool = null;
                                _dsns = null;

                                TextView texter = (TextView) AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_county_text);
                                texter.setText(R.string.addteacher_byteachercode_hint_county);

                                texter = (TextView) AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_school_text);
                                texter.setText(R.string.addteacher_byteachercode_hint_school);
                            }

                            _chooseType = list.get(which);

                            TextView texter = (TextView) AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_type_text);
                            texter.setText(_chooseType);

                            // Calling onClick with the county view opens the county picker
                            // straight away, chaining the dialogs type, then county, then school.
                            AddByTeacherCode.this.onClick(AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_county));
                        }
                    });

                    builder.setNegativeButton(
                            R.string.addteacher_dialog_cancel,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            });

                    builder.create().show();

                    break;
                }
                // _schoolList is non-null here without a check, because _chooseType can only be
                // set from the type dialog, which opens only after the list loaded.
                case R.id.addteacher_teacher_code_choose_county:
                {
                    if (_chooseType == null)
                    {
                        Snackbar.make(AddTeacherActivity.this.findViewById(android.R.id.content), R.string.addteacher_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // Collects the distinct counties of the chosen type, in the order they first
                    // appear in the school list.
                    final List<String> list = new ArrayList<>();
                    for (Element school : _schoolList)
                    {
                        String type = XmlUtil.selectElement(school, "Type").getTextContent();
                        String county = XmlUtil.selectElement(school, "County").getTextContent();
                        String name = XmlUtil.selectElement(school, "SchoolName").getTextContent();
                        String dsns = XmlUtil.selectElement(school, "DSNS").getTextContent();

                        if (!type.equals(_chooseType))
                        {
                            continue;
                        }
                        if (list.contains(county))
                        {
                            continue;
                        }

                        list.add(county);
                    }

                    CharSequence[] items = list.toArray(new CharSequence[0]);

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddTeacherActivity.this);
                    builder.setTitle(R.string.addteacher_byteachercode_hint_county);
                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // A new county clears the chosen school, its DSNS and the school
                            // label; keeping the same county leaves them as they are.
                            if (_chooseCounty == null || !_chooseCounty.equals(list.get(which))) {
                                _chooseSchool = null;
                                _dsns = null;

                                TextView texter = (TextView) AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_school_text);
                                texter.setText(R.string.addteacher_byteachercode_hint_school);
                            }

                            _chooseCounty = list.get(which);

                            TextView texter = (TextView) AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_county_text);
                            texter.setText(_chooseCounty);

                            // Chains directly into the school picker for the county just chosen.
                            AddByTeacherCode.this.onClick(AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_school));
                        }
                    });

                    builder.setNegativeButton(
                            R.string.addteacher_dialog_cancel,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            });

                    builder.create().show();

                    break;
                }
                case R.id.addteacher_teacher_code_choose_school:
                {
                    if (_chooseType == null)
                    {
                        Snackbar.make(AddTeacherActivity.this.findViewById(android.R.id.content), R.string.addteacher_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }
                    if (_chooseCounty == null)
                    {
                        Snackbar.make(AddTeacherActivity.this.findViewById(android.R.id.content), R.string.addteacher_choose_county_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // Names and DSNS values go into parallel lists with matching indices, so the
                    // tapped index selects both. Names are not deduplicated, so two schools with
                    // the same name show twice but keep their separate DSNS values.
                    final List<String> list = new ArrayList<>();
                    final List<String> dsnsList = new ArrayList<>();
                    for (Element school : _schoolList)
                    {
                        String type = XmlUtil.selectElement(school, "Type").getTextContent();
                        String county = XmlUtil.selectElement(school, "County").getTextContent();
                        String name = XmlUtil.selectElement(school, "SchoolName").getTextContent();
                        String dsns = XmlUtil.selectElement(school, "DSNS").getTextContent();

                        if (!type.equals(_chooseType) || !county.equals(_chooseCounty))
                        {
                            continue;
                        }

                        list.add(name);
                        dsnsList.add(dsns);
                    }

                    CharSequence[] items = list.toArray(new CharSequence[0]);

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddTeacherActivity.this);
                    builder.setTitle(R.string.addteacher_byteachercode_hint_school);
                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Setting _dsns together with the name is what unlocks submit, which
                            // tests _dsns rather than _chooseSchool.
                            _chooseSchool = list.get(which);

                            TextView texter = (TextView) AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_choose_school_text);
                            texter.setText(_chooseSchool);

                            _dsns = dsnsList.get(which);
                        }
                    });

                    builder.setNegativeButton(
                            R.string.addteacher_dialog_cancel,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            });

                    builder.create().show();

                    break;
                }
                // Checks run in order: type, county, a chosen DSNS, then a non-empty code, and the
                // first failure shows its snackbar. The code is not trimmed, so input made only of
                // spaces passes the check.
                case R.id.addteacher_teacher_code_submit:
                {
                    if (_chooseType == null)
                    {
                        Snackbar.make(AddTeacherActivity.this.findViewById(android.R.id.content), R.string.addteacher_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }
                    if (_chooseCounty == null)
                    {
                        Snackbar.make(AddTeacherActivity.this.findViewById(android.R.id.content), R.string.addteacher_choose_county_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }
                    if (_dsns == null)
                    {
                        Snackbar.make(AddTeacherActivity.this.findViewById(android.R.id.content), R.string.addteacher_choose_school_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    EditText inputer = (EditText) AddTeacherActivity.this.findViewById(R.id.addteacher_teacher_code_code);
                    String code = inputer.getText().toString();
                    if (code.equals(""))
                    {
                        Snackbar.make(AddTeacherActivity.this.findViewById(android.R.id.content), R.string.addteacher_byteachercode_hint_inputteachercode, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // The request body is a single TeacherCode element, sent to Join.AsTeacher on
                    // the chosen school under the auth.guest contract.
                    Element request = XmlUtil.createElement("Request");
                    XmlUtil.addElement(request, "TeacherCode", code);

                    DSAServiceAsyncTask t = new DSAServiceAsyncTask(AddTeacherActivity.this, _dsns, "auth.guest", "Join.AsTeacher", request) {
                        @Override
                        public void onResult(Element contentXml)
                        {
                            // A reply that carries no Response element is taken to mean no teacher
                            // matches the code, and nothing further is done.
                            Element response = XmlUtil.selectElement(contentXml, "Response");
                            if (response == null)
                            {
                                Snackbar.make(AddTeacherActivity.this.findViewById(android.R.id.content), R.string.addteacher_teacher_not_found, Snackbar.LENGTH_SHORT).show();
                                return;
                            }

                            // joinApplication does blocking HTTP, so it runs in its own AsyncTask.
                            // A null result shows the success dialog; any other string is appended
                            // to the error message in a snackbar.
                            AsyncTask<Void, Void, String> t = new AsyncTask<Void, Void, String>()
                            {
                                @Override
                                protected String doInBackground(Void... params)
                                {
                                    // This reads the _dsns field at the moment the background task
                                    // runs, not a copy saved at submit.
                                    return joinApplication(AddByTeacherCode.this._dsns);
                                }

                                @Override
                                protected void onPostExecute(String error)
                                {
                                    if (error == null)
                                    {
                                        restartApp();
                                        return;
                                    }
                                    Snackbar.make(AddTeacherActivity.this.findViewById(android.R.id.content), getString(R.string.add_school_ref_is_error) + error, Snackbar.LENGTH_SHORT).show();
                                }
                            };

                            t.execute();
                        }
                    };
                    t.execute();

                    break;
                }
            }
        }
    }

    /**
     * Registers the school's DSNS as a "dynpkg" application on the user's account, using the
     * stored passport access token. It performs network I/O, so it must not be called on the main
     * thread. Returns null when the account holds the application afterwards, else what went wrong.
     */
    private String joinApplication(String dsns)
    {
        String accessToken = AuthorizeManager.getAccessToken(AddTeacherActivity.this, "");

        // The envelope has a Header naming the AddApplicationRef service with a
        // PassportAccessToken security token. Its Body holds Request/Applications/Application with
        // AccessPoint set to the DSNS and Type set to dynpkg.
        Element envelope =XmlUtil.createElement("Envelope");

        Element header = XmlUtil.createElement("Header");
        XmlUtil.addElement(header, "TargetService", "AddApplicationRef");

        Element securityToken = XmlUtil.createElement("SecurityToken");
        securityToken.setAttribute("Type", "PassportAccessToken");
        XmlUtil.addElement(securityToken, "AccessToken", accessToken);
        XmlUtil.appendElement(header, securityToken);
        XmlUtil.appendElement(envelope, header);

        Element body = XmlUtil.createElement("Body");
        Element request = XmlUtil.createElement("Request");
        Element applications = XmlUtil.createElement("Applications");
        Element application = XmlUtil.createElement("Application");
        XmlUtil.addElement(application, "AccessPoint", dsns);
        XmlUtil.addElement(application, "Type", "dynpkg");

        XmlUtil.appendElement(applications, application);
        XmlUtil.appendElement(request, applications);
        XmlUtil.appendElement(body, request);
        XmlUtil.appendElement(envelope, body);

        String xml = XmlHelper.convertToString(envelope, false);

        try
        {
            // Any failure from the POST or the parse below is caught and returned as the exception
            // message, turned into text by String.valueOf so that a null message still yields a
            // non-null error.
            String rspText = HttpUtil.postDataForString("https://accounts.example/dsa/accounts/user", xml, 60000, new Cancelable());
            // A failed request, an unreadable reply or a Fault is an error, except the Fault of an
            // application the account already holds ("duplicate key value").
            Element rspXml = XmlHelper.parseXmlWithException(rspText);
            String fault = XmlUtil.getElementText(rspXml, "Body/Fault/Message");
            // The || means fault.contains runs only when a Fault element exists. No Fault gives
            // null (success); a Fault whose message contains "duplicate key value" also gives
            // null; any other Fault returns its message.
            return XmlUtil.selectElement(rspXml, "Body/Fault") == null || fault.contains("duplicate key value") ? null : fault;
        }
        catch (Exception e) { return String.valueOf(e.getMessage()); }
    }

    /**
     * Only the positive button opens MainActivity. If the dialog is dismissed another way, the
     * user stays on this screen with the join already recorded.
     */
    private void restartApp()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.addteacher_byteachercode_success_message)
                .setTitle(R.string.addteacher_byteachercode_success_title);

        builder.setPositiveButton(R.string.settings_dialog_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                MainActivity.open(AddTeacherActivity.this);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
