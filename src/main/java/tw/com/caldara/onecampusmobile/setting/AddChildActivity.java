/*
 * Lets the user link a child to the signed-in account by scanning a QR code of the form code@dsns,
 * by entering a parent code for a picked school, or by entering a student number and ID number for
 * a picked school. onCreate fetches the public school list in the background into _schoolList, and
 * setDisplay switches which of five frames is visible, holding back the two form screens behind a
 * loading frame until that list arrives. Each route calls a guest service on the chosen school's
 * DSNS, then joinApplication registers that DSNS with the account, and on success MainActivity is
 * opened. The two inner listener classes each keep their own chain of choices (type, county,
 * school, relationship), where changing an earlier choice clears the later ones.
 */
package tw.com.caldara.onecampusmobile.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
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

/**
 * One screen whose frames are swapped by setDisplay rather than by separate activities.
 * _displayMode, _loadingNext and _schoolList are shared by onCreate's fetch callback, the back
 * handling and both form listeners, and lastDetectedTime and timeGap are shared by every detector
 * built in onRequestPermissionsResult.
 */
public class AddChildActivity extends AppCompatActivity {
    public static final String TAG = "AddChildActivity";

    /**
     * Starts this activity with a plain explicit intent and no extras, so all of its state is
     * built from scratch in onCreate.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, AddChildActivity.class);
        context.startActivity(intent);
    }

    /**
     * Form mode requested while the school list was still loading; the empty string means nothing
     * is pending. setDisplay empties it on every call, so only the latest request survives, and
     * the fetch callback in onCreate replays it.
     */
    private String _loadingNext = "";

    /**
     * Null until the fetch in onCreate succeeds, and it stays null if the fetch fails. Each
     * element is a School whose Type, County, SchoolName and DSNS children are read by the pickers
     * in both inner listeners.
     */
    private List<Element> _schoolList;
    /**
     * Builds the toolbar, shows the menu, starts the school list download and wires the three
     * entry tiles. The download runs while the user is already on the menu, so a quick tap on a
     * form tile lands on the loading frame instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_child);

        getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.addchild_activity_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Called before anything else can run so that _displayMode is non-null when onBackPressed
        // first compares it.
        setDisplay("menu");

        // Downloads and parses the school list off the main thread; the parsed root element, or
        // null for any failure, is handed to onPostExecute on the main thread.
        new AsyncTask<Void, Void, Element>(){
            @Override
            protected Element doInBackground(Void... voids) {
                try{
                    // DSAUtil resolves the named host to an address that is then used as the
                    // prefix of the list request URL.
                    String host = DSAUtil.resolvDSNS(AddChildActivity.this,"registry.example");
                    String response = HttpUtil.getString(host + "/config.public/Get1CampusSchoolList", new Cancelable());
                    Element root =  XmlHelper.parseXmlWithException(response);
                    return root;
                }catch(Exception e){
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Element root){

                // On success, the School children of the Response element become the list used by
                // every picker.
                if(root != null){
                    Element response = XmlUtil.selectElement(root, "Response");
                    _schoolList = XmlUtil.selectElements(response, "School");

                    // Replays a form mode that was asked for too early. Example: the user taps the
                    // parent code tile before the list arrives, so setDisplay stored "parentCode"
                    // and showed the loading frame; now the parent code frame appears. If the user
                    // pressed back in the meantime, setDisplay("menu") has emptied _loadingNext
                    // and nothing changes.
                    if(!_loadingNext.equals(""))
                        setDisplay(_loadingNext);
                }else{
                    // The download is not retried in this activity, so _schoolList stays null and
                    // both form tiles keep showing the loading frame.
                    Snackbar.make(findViewById(android.R.id.content), R.string.addchild_get_school_list_failed, Snackbar.LENGTH_SHORT).show();
                }

            }

        }.execute();


        //前往掃描 QR Code
        findViewById(R.id.layoutAddByQRCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to the QR frame also requests the camera permission; the scanner
                // itself is only built once the permission result comes back.
                setDisplay("qrCode");
            }
        });

        //以家長代碼新增孩子
        (new AddByParentCode()).setup();

        (new AddByStudentInfo()).setup();
    }

    /**
     * Handles only request code 1024, the one setDisplay("qrCode") passes. A grant builds a
     * QR-only detector and an auto-focus camera source, attaches a processor that throttles and
     * parses detections, ties teardown to the preview surface and starts the camera; anything else
     * returns to the menu. Each visit to the QR frame asks again, so each grant builds a fresh
     * detector and camera source.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {//ActivityCompat.OnRequestPermissionsResultCallback
        switch (requestCode) {
            case 1024: {
                // Only the first entry is checked because exactly one permission was asked for; an
                // empty result array, as from an interrupted request, falls through to the menu
                // branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.CAMERA)) {
                    // Limited to QR codes so that other barcode types are never passed to the
                    // processor.
                    final BarcodeDetector detector = new BarcodeDetector.Builder(this)
                            .setBarcodeFormats(Barcode.QR_CODE)
                            .build();

                    // The camera source feeds preview frames to the detector, which hands its
                    // results to the processor set below.
                    final CameraSource cameraSource = new CameraSource.Builder(this, detector)
                            .setAutoFocusEnabled(true)
                            .build();

                    // Parses each detection into a parent code and a school DSNS, then runs the
                    // same JoinWithParentCode call as the parent code form, with a fixed
                    // relationship.
                    detector.setProcessor(new Detector.Processor<Barcode>() {

                        @Override
                        public void release() {

                        }

                        @Override
                        public void receiveDetections(Detector.Detections<Barcode> detections) {
                            // Only the first detected item is used, and it must contain '@';
                            // frames with no code or without '@' are dropped silently and do not
                            // touch the throttle.
                            final SparseArray<Barcode> items = detections.getDetectedItems();
                            if (items.size() != 0 && items.valueAt(0).displayValue.contains("@")) {

                                Log.d("MainActivity", String.format("Get QR Code : %s", items.valueAt(0).displayValue));

                                // Throttle against the shared lastDetectedTime, which starts at 0,
                                // so the first accepted scan always passes. Example with timeGap
                                // 6,000: a scan at 10,000 ms is accepted; one at 14,000 gives
                                // 4,000 and is dropped; one at 16,001 gives 6,001 and is accepted.
                                // A dropped scan does not move the timestamp.
                                final long currentTime = System.currentTimeMillis();

                                // The timestamp is updated before the payload is split, so a later
                                // rejected payload still starts a new six second window.
                                if(currentTime - lastDetectedTime <= timeGap){
                                    Log.d("MainActivity", String.format(" Do not exceed the timeGap : %d ( %d ), stop action ....", timeGap, currentTime - lastDetectedTime));
                                    return;
                                }else
                                    lastDetectedTime = currentTime;


                                String[] cutItems = items.valueAt(0).displayValue.split("@");
                                // Rejects a payload with no part after '@' or only whitespace
                                // there; the code part itself is not checked, so "@host" goes on
                                // with an empty code.
                                if (cutItems.length < 2 || cutItems[1].trim().isEmpty()) {
                                    Log.d("MainActivity", "QR Code has no school part, ignored.");
                                    return;
                                }
                                final String code = cutItems[0];
                                final String dsns = cutItems[1];

                                Log.d("MainActivity", String.format("Join School : %s with parent code : %s ", dsns, code));

                                // Same request body as the parent code form, except the
                                // relationship is always the fixed parent string resource rather
                                // than a user choice.
                                Element body = XmlUtil.createElement("Body");
                                XmlUtil.addElement(body, "Code", code);
                                XmlUtil.addElement(body, "Relationship", getResources().getString(R.string.add_child_parent));

                                // Sends the request to the scanned school's DSNS; onResult
                                // receives the reply element.
                                DSAServiceAsyncTask task = new DSAServiceAsyncTask(AddChildActivity.this, dsns,
                                        "1campus.mobile.v2.guest", "JoinWithParentCode", body) {

                                    @Override
                                    public void onResult(Element response) {

                                        // Only a result element whose text is exactly "success"
                                        // counts as a match; a missing element or any other text
                                        // shows the not-found message.
                                        Element resultElement = XmlUtil.selectElement(response, "result");

                                        if(resultElement != null && resultElement.getTextContent().equals("success")) {

                                            // joinApplication makes a blocking HTTP request, so it
                                            // runs on a background thread and only its error
                                            // string comes back to the main thread.
                                            new AsyncTask<Void, Void, String>(){
                                                @Override
                                                protected String doInBackground(Void... voids) {
                                                    return joinApplication(dsns);
                                                }

                                                @Override
                                                protected void onPostExecute(String error) {
                                                    super.onPostExecute(error);
                                                    // A non-null string is the failure text from
                                                    // joinApplication and is appended to the localized
                                                    // error prefix; null means the school is registered
                                                    // to the account.
                                                    if(error != null) {
                                                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.add_school_ref_is_error) + error, Snackbar.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    Log.d("MainActivity", String.format("Has join school : %s, and reopen MainActivity now ...", dsns));
                                                    MainActivity.open(AddChildActivity.this);
                                                }

                                            }.execute();


                                        }else{
                                            Snackbar.make(findViewById(android.R.id.content), R.string.addchild_student_not_found, Snackbar.LENGTH_SHORT).show();
                                        }

                                    }
                                };

                                task.execute();
                            }
                        }
                    });

                    // Preview surface the camera source draws into; the same view is reused on
                    // every grant.
                    SurfaceView cameraView = (SurfaceView) findViewById(R.id.addchild_qr_code_camera_view_x1);

                    // Only destruction matters here: the camera is started directly below instead
                    // of waiting for surfaceCreated.
                    cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {

                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            // Removing this callback keeps the holder from calling a released
                            // camera source after a later grant adds another callback to the same
                            // surface.
                            holder.removeCallback(this);
                            cameraSource.release();
                            cameraSource.stop();
                        }
                    });

                    // Either failure is only logged, leaving the QR frame on screen without a
                    // running preview.
                    try {
                        cameraSource.start(cameraView.getHolder());
                    } catch (SecurityException ex) {
                        Log.e("CAMERA SOURCE", ex.getMessage());
                    } catch (IOException ex) {
                        Log.e("CAMERA SOURCE", ex.getMessage());
                    }
                }else{
                    // Permission denied or the request was interrupted: back to the menu so the
                    // user can pick another route.
                    setDisplay("menu");
                }
            }
        }
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so from a sub-frame it returns to the
     * menu instead of leaving the activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only the menu frame leaves the activity; every other mode, loading included, goes back
        // to the menu, and that also empties _loadingNext so a pending form switch is cancelled.
        if(_displayMode.equals("menu"))
            super.onBackPressed();
        else
            setDisplay("menu");
    }

    /**
     * Name of the frame currently shown, one of "menu", "loading", "qrCode", "parentCode" or
     * "studentInfo"; setDisplay stores the substituted "loading" rather than the requested form
     * mode.
     */
    private String _displayMode;

    /**
     * Shows exactly one of the five frames and hides the other four. A form mode asked for before
     * the school list exists is replaced by the loading frame and remembered in _loadingNext. A
     * string matching no case is still stored in _displayMode but changes no frame.
     */
    private void setDisplay(String mode){

        // Clearing first means any switch cancels an earlier pending one; only the branch below
        // puts a mode back.
        _loadingNext = "";

        // Only the two form modes read _schoolList, so only they wait for it; the QR route carries
        // the DSNS inside the code itself.
        if((mode.equals("studentInfo") || mode.equals("parentCode"))
                 && _schoolList == null){
            _loadingNext = mode;
            mode = "loading";
        }


        // Stores the mode actually displayed, so back from the loading frame compares against
        // "loading" and returns to the menu.
        _displayMode = mode;


        switch(mode){
            case "menu":

                findViewById(R.id.addchild_menu_frame).setVisibility(View.VISIBLE);
                findViewById(R.id.addchild_loading_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_qr_code_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_parent_code_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_studentinfo_frame).setVisibility(View.GONE);
                break;

            case "loading":
                findViewById(R.id.addchild_menu_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_loading_frame).setVisibility(View.VISIBLE);
                findViewById(R.id.addchild_qr_code_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_parent_code_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_studentinfo_frame).setVisibility(View.GONE);
                break;
            case "qrCode":
                findViewById(R.id.addchild_menu_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_loading_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_qr_code_frame).setVisibility(View.VISIBLE);
                findViewById(R.id.addchild_parent_code_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_studentinfo_frame).setVisibility(View.GONE);

                // The request code must stay equal to the case handled in
                // onRequestPermissionsResult, or the scanner is never started.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1024);

                break;
            case "parentCode":
                findViewById(R.id.addchild_menu_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_loading_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_qr_code_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_parent_code_frame).setVisibility(View.VISIBLE);
                findViewById(R.id.addchild_studentinfo_frame).setVisibility(View.GONE);
                break;
            case "studentInfo":
                findViewById(R.id.addchild_menu_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_loading_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_qr_code_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_parent_code_frame).setVisibility(View.GONE);
                findViewById(R.id.addchild_studentinfo_frame).setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Drives the parent code form: one listener for the entry tile, four picker rows and the
     * submit button. Picks run type, county, school (with its DSNS), relationship; each picker
     * refuses to open until earlier picks exist, and choosing an item opens the next picker by
     * calling onClick with that row's view. Submit checks every pick and the code, calls
     * JoinWithParentCode on the school's DSNS, then joinApplication.
     */
    private class AddByParentCode implements View.OnClickListener{
        private String _chooseType;
        private String _chooseCounty;
        private String _chooseSchool;
        /**
         * DSNS of the picked school, set together with _chooseSchool from the same index of a
         * parallel list, and cleared whenever type or county changes.
         */
        private String _dsns;
        private String _relationship;

        /**
         * Registers this one object on all six views; onClick tells them apart by view id.
         */
        public void setup(){
            findViewById(R.id.layoutAddByParentCode).setOnClickListener(this);
            findViewById(R.id.addchild_parent_code_choose_type).setOnClickListener(this);
            findViewById(R.id.addchild_parent_code_choose_county).setOnClickListener(this);
            findViewById(R.id.addchild_parent_code_choose_school).setOnClickListener(this);
            findViewById(R.id.addchild_parent_code_choose_relationship).setOnClickListener(this);
            findViewById(R.id.addchild_parent_code_submit).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch(view.getId()){
                case R.id.layoutAddByParentCode:
                    setDisplay("parentCode");
                    break;
                case R.id.addchild_parent_code_choose_type:
                    // Starts with the three fixed type strings, then adds each non-empty Type from
                    // the list not already present. Example: schools typed [elementary string,
                    // "X", "", "X"] give the three fixed entries plus one "X". Fixed types are
                    // offered even if no school has them, in which case the county picker shows an
                    // empty list.
                    final List<String> typeList = new ArrayList<>();

                    typeList.add(getResources().getString(R.string.add_child_elementary_school));
                    typeList.add(getResources().getString(R.string.add_child_junior_high_school));
                    typeList.add(getResources().getString(R.string.add_child_senior_high_school));

                    for(Element school : _schoolList){
                        String type = XmlUtil.selectElement(school, "Type").getTextContent();
                        String county = XmlUtil.selectElement(school, "County").getTextContent();
                        String schoolName = XmlUtil.selectElement(school, "SchoolName").getTextContent();
                        String dsns = XmlUtil.selectElement(school, "DSNS").getTextContent();
                        if(!typeList.contains(type) && !type.equals("")){
                            typeList.add(type);
                        }
                    }

                    final CharSequence[] typeArray = typeList.toArray(new CharSequence[0]);

                    AlertDialog.Builder typeBuilder = new AlertDialog.Builder(AddChildActivity.this);

                    typeBuilder.setTitle(R.string.addchild_byparentcode_hint_schooltype);
                    typeBuilder.setItems(typeArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {
                            // Choosing a different type clears county, school, DSNS and
                            // relationship and restores their hint texts; choosing the same type
                            // again keeps them.
                            if(_chooseType == null || !_chooseType.equals(typeList.get(pos))){
                                _chooseCounty = null;
                                _chooseSchool = null;
                                _dsns = null;
                                _relationship = null;

                                ((TextView)findViewById(R.id.addchild_parent_code_choose_county_text)).setText(R.string.addchild_byparentcode_hint_county);
                                ((TextView)findViewById(R.id.addchild_parent_code_choose_school_text)).setText(R.string.addchild_byparentcode_hint_school);
                                ((TextView)findViewById(R.id.addchild_parent_code_choose_relationship_text)).setText(R.string.addchild_byparentcode_hint_relationship);
                            }

                            _chooseType = typeList.get(pos);

                            ((TextView)findViewById(R.id.addchild_parent_code_choose_type_text)).setText(_chooseType);
                            // Opens the county picker straight away by dispatching the county case
                            // of this same onClick.
                            AddByParentCode.this.onClick(findViewById(R.id.addchild_parent_code_choose_county));
                        }
                    });

                    typeBuilder.setNegativeButton(R.string.addchild_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {

                        }
                    });

                    AlertDialog typeDialog = typeBuilder.create();
                    typeDialog.show();
                    break;
                case R.id.addchild_parent_code_choose_county:
                    // Guard for a direct tap on the county row before any type was picked.
                    if(_chooseType == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // Counties of the chosen type only, deduplicated and kept in first-seen order
                    // of the school list.
                    final List<String> countyList = new ArrayList<>();


                    for(Element school : _schoolList){
                        String type = XmlUtil.selectElement(school, "Type").getTextContent();
                        String county = XmlUtil.selectElement(school, "County").getTextContent();
                        String schoolName = XmlUtil.selectElement(school, "SchoolName").getTextContent();
                        String dsns = XmlUtil.selectElement(school, "DSNS").getTextContent();
                        if(type.equals(_chooseType) && !countyList.contains(county)){
                            countyList.add(county);
                        }
                    }

                    final CharSequence[] countyArray = countyList.toArray(new CharSequence[0]);

                    AlertDialog.Builder countyBuilder = new AlertDialog.Builder(AddChildActivity.this);

                    countyBuilder.setTitle(R.string.addchild_byparentcode_hint_county);
                    countyBuilder.setItems(countyArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {
                            // A different county clears the school and its DSNS but keeps the
                            // relationship, which only a type change resets.
                            if(_chooseCounty == null || !_chooseCounty.equals(countyList.get(pos))){
                                _chooseSchool = null;
                                _dsns = null;
                                ((TextView)findViewById(R.id.addchild_parent_code_choose_school_text)).setText(R.string.addchild_byparentcode_hint_school);
                            }

                            _chooseCounty = countyList.get(pos);

                            ((TextView)findViewById(R.id.addchild_parent_code_choose_county_text)).setText(_chooseCounty);
                            // Opens the school picker straight away.
                            AddByParentCode.this.onClick(findViewById(R.id.addchild_parent_code_choose_school));
                        }
                    });

                    countyBuilder.setNegativeButton(R.string.addchild_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {

                        }
                    });

                    AlertDialog countyDialog = countyBuilder.create();
                    countyDialog.show();
                    break;
                case R.id.addchild_parent_code_choose_school:

                    // Guards run in chain order, so the message names the earliest missing pick.
                    if(_chooseType == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_chooseCounty == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_county_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // Parallel lists: index i of schoolList and dsnsList come from the same School
                    // element, so duplicate school names stay separate entries with their own
                    // DSNS.
                    final List<String> schoolList = new ArrayList<>();
                    final List<String> dsnsList = new ArrayList<>();


                    for(Element school : _schoolList){
                        String type = XmlUtil.selectElement(school, "Type").getTextContent();
                        String county = XmlUtil.selectElement(school, "County").getTextContent();
                        String schoolName = XmlUtil.selectElement(school, "SchoolName").getTextContent();
                        String dsns = XmlUtil.selectElement(school, "DSNS").getTextContent();
                        if(type.equals(_chooseType) && county.equals(_chooseCounty)){
                            schoolList.add(schoolName);
                            dsnsList.add(dsns);
                        }
                    }

                    final CharSequence[] schoolArray = schoolList.toArray(new CharSequence[0]);

                    AlertDialog.Builder schoolBuilder = new AlertDialog.Builder(AddChildActivity.this);

                    schoolBuilder.setTitle(R.string.addchild_byparentcode_hint_school);
                    schoolBuilder.setItems(schoolArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {
                            // The tapped position indexes both lists, which keeps _chooseSchool
                            // and _dsns from the same school.
                            _chooseSchool = schoolList.get(pos);

                            ((TextView)findViewById(R.id.addchild_parent_code_choose_school_text)).setText(_chooseSchool);
                            _dsns = dsnsList.get(pos);

                            // Opens the relationship picker straight away, ending the chain.
                            AddByParentCode.this.onClick(findViewById(R.id.addchild_parent_code_choose_relationship));
                        }
                    });

                    schoolBuilder.setNegativeButton(R.string.addchild_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {

                        }
                    });

                    AlertDialog schoolDialog = schoolBuilder.create();
                    schoolDialog.show();
                    break;
                case R.id.addchild_parent_code_choose_relationship:

                    if(_chooseType == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_chooseCounty == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_county_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_chooseSchool == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_school_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // Seven fixed choices; the localized display string itself is what submit
                    // sends as Relationship.
                    final List<String> relationshipList = new ArrayList<>();

                    relationshipList.add(getResources().getString(R.string.add_child_father));
                    relationshipList.add(getResources().getString(R.string.add_child_mother));
                    relationshipList.add(getResources().getString(R.string.add_child_grandfather));
                    relationshipList.add(getResources().getString(R.string.add_child_grandmother));
                    relationshipList.add(getResources().getString(R.string.add_child_maternal_grandfather));
                    relationshipList.add(getResources().getString(R.string.add_child_maternal_grandmother));
                    relationshipList.add(getResources().getString(R.string.add_child_other));

                    final CharSequence[] relationshipArray = relationshipList.toArray(new CharSequence[0]);

                    AlertDialog.Builder relationshipBuilder = new AlertDialog.Builder(AddChildActivity.this);

                    relationshipBuilder.setTitle(R.string.addchild_byparentcode_hint_relationship);
                    relationshipBuilder.setItems(relationshipArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {
                            // Last pick; nothing is chained, so sending needs a separate tap on
                            // submit.
                            _relationship = relationshipList.get(pos);

                            ((TextView)findViewById(R.id.addchild_parent_code_choose_relationship_text)).setText(_relationship);
                        }
                    });

                    relationshipBuilder.setNegativeButton(R.string.addchild_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {

                        }
                    });

                    AlertDialog relationshipDialog = relationshipBuilder.create();
                    relationshipDialog.show();
                    break;
                case R.id.addchild_parent_code_submit:
                    // Checks run in the same order as the picker chain, so only the first missing
                    // item is reported.
                    if(_chooseType == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_chooseCounty == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_county_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_chooseSchool == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_school_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_relationship == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_relationship_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // Required to be non-empty; the text is not trimmed, so a code of spaces
                    // passes this check.
                    String parentCode = ((EditText)findViewById(R.id.addchild_parent_code_code)).getText().toString();

                    if(parentCode.equals("")){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_byparentcode_hint_inputparentcode, Snackbar.LENGTH_SHORT).show();
                        break;
                    }



                    // Code and Relationship are the only two fields of the request body.
                    Element body = XmlUtil.createElement("Body");
                    XmlUtil.addElement(body, "Code", parentCode);
                    XmlUtil.addElement(body, "Relationship", _relationship);


                    // The service call goes to the picked school's DSNS; onResult receives the
                    // reply.
                    new DSAServiceAsyncTask(AddChildActivity.this, _dsns,
                            "1campus.mobile.v2.guest", "JoinWithParentCode", body){

                        @Override
                        public void onResult(Element response) {
                            Element resultElement = XmlUtil.selectElement(response, "result");

                            // Same success rule as the QR route: a result element with text
                            // exactly "success".
                            if(resultElement != null && resultElement.getTextContent().equals("success")) {

                                new AsyncTask<Void, Void, String>(){
                                    @Override
                                    protected String doInBackground(Void... voids) {
                                        // Reads the listener's _dsns field when the background
                                        // step runs, not a value captured at submit time.
                                        return joinApplication(AddByParentCode.this._dsns);
                                    }

                                    @Override
                                    protected void onPostExecute(String error) {
                                        super.onPostExecute(error);
                                        if(error != null) {
                                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.add_school_ref_is_error) + error, Snackbar.LENGTH_SHORT).show();
                                            return;
                                        }
                                        MainActivity.open(AddChildActivity.this);
                                    }

                                }.execute();

                            }else{
                                Snackbar.make(findViewById(android.R.id.content), R.string.addchild_student_not_found, Snackbar.LENGTH_SHORT).show();
                            }

                        }
                    }.execute();
                    break;
            }
        }
    }

    /**
     * Drives the student info form with the same pick chain, guards and reset rules as
     * AddByParentCode but its own state and views. Submit differs: ConfirmMyChild with the student
     * number and ID number returns the student's Id, JoinAsParent then links that Id with the
     * chosen relationship, and joinApplication registers the school's DSNS.
     */
    private class AddByStudentInfo implements View.OnClickListener{
        private String _chooseType;
        private String _chooseCounty;
        private String _chooseSchool;
        private String _dsns;
        private String _relationship;

        /**
         * Same single-listener wiring as the parent code form, over this form's six views.
         */
        public void setup(){
            findViewById(R.id.layoutAddByStudentInfo).setOnClickListener(this);
            findViewById(R.id.addchild_studentinfo_choose_type).setOnClickListener(this);
            findViewById(R.id.addchild_studentinfo_choose_county).setOnClickListener(this);
            findViewById(R.id.addchild_studentinfo_choose_school).setOnClickListener(this);
            findViewById(R.id.addchild_studentinfo_choose_relationship).setOnClickListener(this);
            findViewById(R.id.addchild_studentinfo_submit).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch(view.getId()){
                case R.id.layoutAddByStudentInfo:
                    setDisplay("studentInfo");
                    break;
                case R.id.addchild_studentinfo_choose_type:
                    // Same type list rule as the parent code form: three fixed types first, then
                    // new non-empty types from the school list.
                    final List<String> typeList = new ArrayList<>();

                    typeList.add(getResources().getString(R.string.add_child_elementary_school));
                    typeList.add(getResources().getString(R.string.add_child_junior_high_school));
                    typeList.add(getResources().getString(R.string.add_child_senior_high_school));

                    for(Element school : _schoolList){
                        String type = XmlUtil.selectElement(school, "Type").getTextContent();
                        String county = XmlUtil.selectElement(school, "County").getTextContent();
                        String schoolName = XmlUtil.selectElement(school, "SchoolName").getTextContent();
                        String dsns = XmlUtil.selectElement(school, "DSNS").getTextContent();
                        if(!typeList.contains(type) && !type.equals("")){
                            typeList.add(type);
                        }
                    }

                    final CharSequence[] typeArray = typeList.toArray(new CharSequence[0]);

                    AlertDialog.Builder typeBuilder = new AlertDialog.Builder(AddChildActivity.this);

                    typeBuilder.setTitle(R.string.addchild_byparentcode_hint_schooltype);
                    typeBuilder.setItems(typeArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {
                            // Same reset rule: a different type clears every later pick in this
                            // form only; the parent code form keeps its own state.
                            if(_chooseType == null || !_chooseType.equals(typeList.get(pos))){
                                _chooseCounty = null;
                                _chooseSchool = null;
                                _dsns = null;
                                _relationship = null;

                                ((TextView)findViewById(R.id.addchild_studentinfo_choose_county_text)).setText(R.string.addchild_byparentcode_hint_county);
                                ((TextView)findViewById(R.id.addchild_studentinfo_choose_school_text)).setText(R.string.addchild_byparentcode_hint_school);
                                ((TextView)findViewById(R.id.addchild_studentinfo_choose_relationship_text)).setText(R.string.addchild_byparentcode_hint_relationship);
                            }

                            _chooseType = typeList.get(pos);

                            ((TextView)findViewById(R.id.addchild_studentinfo_choose_type_text)).setText(_chooseType);
                            // Chains into this form's county picker.
                            AddByStudentInfo.this.onClick(findViewById(R.id.addchild_studentinfo_choose_county));
                        }
                    });

                    typeBuilder.setNegativeButton(R.string.addchild_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {

                        }
                    });

                    AlertDialog typeDialog = typeBuilder.create();
                    typeDialog.show();

                    break;
                case R.id.addchild_studentinfo_choose_county:
                    if(_chooseType == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    final List<String> countyList = new ArrayList<>();


                    for(Element school : _schoolList){
                        String type = XmlUtil.selectElement(school, "Type").getTextContent();
                        String county = XmlUtil.selectElement(school, "County").getTextContent();
                        String schoolName = XmlUtil.selectElement(school, "SchoolName").getTextContent();
                        String dsns = XmlUtil.selectElement(school, "DSNS").getTextContent();
                        // Counties of the chosen type, deduplicated in first-seen order.
                        if(type.equals(_chooseType) && !countyList.contains(county)){
                            countyList.add(county);
                        }
                    }

                    final CharSequence[] countyArray = countyList.toArray(new CharSequence[0]);

                    AlertDialog.Builder countyBuilder = new AlertDialog.Builder(AddChildActivity.this);

                    countyBuilder.setTitle(R.string.addchild_byparentcode_hint_county);
                    countyBuilder.setItems(countyArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {
                            // A different county clears school and DSNS, keeping the relationship.
                            if(_chooseCounty == null || !_chooseCounty.equals(countyList.get(pos))){
                                _chooseSchool = null;
                                _dsns = null;
                                ((TextView)findViewById(R.id.addchild_studentinfo_choose_school_text)).setText(R.string.addchild_byparentcode_hint_school);
                            }

                            _chooseCounty = countyList.get(pos);

                            ((TextView)findViewById(R.id.addchild_studentinfo_choose_county_text)).setText(_chooseCounty);
                            AddByStudentInfo.this.onClick(findViewById(R.id.addchild_studentinfo_choose_school));
                        }
                    });

                    countyBuilder.setNegativeButton(R.string.addchild_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {

                        }
                    });

                    AlertDialog countyDialog = countyBuilder.create();
                    countyDialog.show();
                    break;
                case R.id.addchild_studentinfo_choose_school:
                    if(_chooseType == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_chooseCounty == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_county_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    final List<String> schoolList = new ArrayList<>();
                    final List<String> dsnsList = new ArrayList<>();


                    for(Element school : _schoolList){
                        String type = XmlUtil.selectElement(school, "Type").getTextContent();
                        String county = XmlUtil.selectElement(school, "County").getTextContent();
                        String schoolName = XmlUtil.selectElement(school, "SchoolName").getTextContent();
                        String dsns = XmlUtil.selectElement(school, "DSNS").getTextContent();
                        // Parallel name and DSNS lists filled from the same School element, so one
                        // index selects both.
                        if(type.equals(_chooseType) && county.equals(_chooseCounty)){
                            schoolList.add(schoolName);
                            dsnsList.add(dsns);
                        }
                    }

                    final CharSequence[] schoolArray = schoolList.toArray(new CharSequence[0]);

                    AlertDialog.Builder schoolBuilder = new AlertDialog.Builder(AddChildActivity.this);

                    schoolBuilder.setTitle(R.string.addchild_byparentcode_hint_school);
                    schoolBuilder.setItems(schoolArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {
                            _chooseSchool = schoolList.get(pos);

                            ((TextView)findViewById(R.id.addchild_studentinfo_choose_school_text)).setText(_chooseSchool);
                            // Taken at the same position as the school name, so both belong to one
                            // school.
                            _dsns = dsnsList.get(pos);

                            AddByStudentInfo.this.onClick(findViewById(R.id.addchild_studentinfo_choose_relationship));
                        }
                    });

                    schoolBuilder.setNegativeButton(R.string.addchild_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {

                        }
                    });

                    AlertDialog schoolDialog = schoolBuilder.create();
                    schoolDialog.show();
                    break;
                case R.id.addchild_studentinfo_choose_relationship:
                    if(_chooseType == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_chooseCounty == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_county_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_chooseSchool == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_school_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // The same seven relationship strings as the parent code form, sent as
                    // displayed.
                    final List<String> relationshipList = new ArrayList<>();

                    relationshipList.add(getResources().getString(R.string.add_child_father));
                    relationshipList.add(getResources().getString(R.string.add_child_mother));
                    relationshipList.add(getResources().getString(R.string.add_child_grandfather));
                    relationshipList.add(getResources().getString(R.string.add_child_grandmother));
                    relationshipList.add(getResources().getString(R.string.add_child_maternal_grandfather));
                    relationshipList.add(getResources().getString(R.string.add_child_maternal_grandmother));
                    relationshipList.add(getResources().getString(R.string.add_child_other));

                    final CharSequence[] relationshipArray = relationshipList.toArray(new CharSequence[0]);

                    AlertDialog.Builder relationshipBuilder = new AlertDialog.Builder(AddChildActivity.this);

                    relationshipBuilder.setTitle(R.string.addchild_byparentcode_hint_relationship);
                    relationshipBuilder.setItems(relationshipArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {
                            _relationship = relationshipList.get(pos);

                            ((TextView)findViewById(R.id.addchild_studentinfo_choose_relationship_text)).setText(_relationship);
                        }
                    });

                    relationshipBuilder.setNegativeButton(R.string.addchild_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int pos) {

                        }
                    });

                    AlertDialog relationshipDialog = relationshipBuilder.create();
                    relationshipDialog.show();
                    break;
                case R.id.addchild_studentinfo_submit:
                    // Pick guards in chain order, then the two text fields.
                    if(_chooseType == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_type_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_chooseCounty == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_county_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_chooseSchool == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_school_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(_relationship == null){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_choose_relationship_first, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // Neither field is trimmed; the student number is checked before the ID
                    // number, so only the first empty one is reported.
                    String StudentNumber = ((EditText)findViewById(R.id.addchild_studentinfo_student_number)).getText().toString();

                    String StudentIdNumber = ((EditText)findViewById(R.id.addchild_studentinfo_ssn)).getText().toString();


                    if(StudentNumber.equals("")){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_bystudentinfo_hint_inputchildstudentno, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    if(StudentIdNumber.equals("")){
                        Snackbar.make(findViewById(android.R.id.content), R.string.addchild_bystudentinfo_hint_inputchildssn, Snackbar.LENGTH_SHORT).show();
                        break;
                    }

                    // Request element carrying both identifiers for ConfirmMyChild.
                    Element request = XmlUtil.createElement("Request");
                    XmlUtil.addElement(request, "StudentNumber", StudentNumber);
                    XmlUtil.addElement(request, "StudentIdNumber", StudentIdNumber);

                    new DSAServiceAsyncTask(AddChildActivity.this, _dsns,
                            "1campus.mobile.v2.guest", "ConfirmMyChild", request){

                        @Override
                        public void onResult(Element response) {
                            // Looks for Response/Id in the reply; without an Id element no student
                            // matched and the not-found message is shown.
                            Element studentElement = XmlUtil.selectElement(XmlUtil.selectElement(response, "Response"), "Id");

                            if(studentElement == null)
                                Snackbar.make(findViewById(android.R.id.content), R.string.addchild_student_not_found, Snackbar.LENGTH_SHORT).show();
                            else{
                                // Second request built from the Id text just returned plus the
                                // chosen relationship.
                                Element joinElement = XmlUtil.createElement("Request");
                                XmlUtil.addElement(joinElement, "StudentId", studentElement.getTextContent());
                                XmlUtil.addElement(joinElement, "Relationship", AddByStudentInfo.this._relationship);

                                // JoinAsParent goes to the same school DSNS that ConfirmMyChild
                                // used.
                                new DSAServiceAsyncTask(AddChildActivity.this, AddByStudentInfo.this._dsns,
                                        "1campus.mobile.v2.guest", "JoinAsParent", joinElement){

                                    @Override
                                    public void onResult(Element response) {

                                        // The JoinAsParent reply is not read here; registering the
                                        // DSNS follows whenever this onResult is reached.
                                        new AsyncTask<Void, Void, String>(){
                                            @Override
                                            protected String doInBackground(Void... voids) {
                                                return joinApplication(AddByStudentInfo.this._dsns);
                                            }

                                            @Override
                                            protected void onPostExecute(String error) {
                                                super.onPostExecute(error);
                                                // Same handling as the other routes: non-null is the
                                                // failure text, null opens MainActivity.
                                                if(error != null) {
                                                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.add_school_ref_is_error) + error, Snackbar.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                MainActivity.open(AddChildActivity.this);
                                            }

                                        }.execute();

                                    }
                                }.execute();
                            }

                        }
                    }.execute();
                    break;
            }
        }
    }

    /**
     * Registers the school's DSNS as an application of the account. Returns null when the account
     * holds it afterwards, else what went wrong.
     */
    private String joinApplication(String dsns){
        // Runs on the calling thread together with the blocking post below, so every caller
        // invokes it from doInBackground.
        String accessToken = AuthorizeManager.getAccessToken(this, "");

        // Envelope layout: Header holds TargetService and a SecurityToken carrying the access
        // token; Body holds Request/Applications/Application with the DSNS as AccessPoint and a
        // fixed Type.
        Element root = XmlUtil.createElement("Envelope");

        Element header = XmlUtil.createElement("Header");
        XmlUtil.addElement(header, "TargetService", "AddApplicationRef");

        Element securityToken = XmlUtil.createElement("SecurityToken");
        securityToken.setAttribute("Type", "PassportAccessToken");
        XmlUtil.addElement(securityToken, "AccessToken", accessToken);
        XmlUtil.appendElement(header, securityToken);
        XmlUtil.appendElement(root, header);

        Element body = XmlUtil.createElement("Body");
        Element request = XmlUtil.createElement("Request");
        Element apps = XmlUtil.createElement("Applications");
        Element app = XmlUtil.createElement("Application");
        XmlUtil.addElement(app, "AccessPoint", dsns);
        XmlUtil.addElement(app, "Type", "dynpkg");
        XmlUtil.appendElement(apps, app);
        XmlUtil.appendElement(request, apps);
        XmlUtil.appendElement(body, request);
        XmlUtil.appendElement(root, body);

        // The envelope is sent as one serialized XML string.
        String xml = XmlHelper.convertToString(root, false);

        try{
            // Posts to the host URL taken from a string resource, passing 60 * 1000 = 60,000 as
            // the third argument.
            String response = HttpUtil.postDataForString(getString(R.string.config_greening_host_url), xml, 60 * 1000, new Cancelable());
            // A failed request, an unreadable reply or a Fault is an error, except the Fault of an
            // application the account already holds ("duplicate key value").
            Element res = XmlHelper.parseXmlWithException(response);
            String fault = XmlUtil.getElementText(res, "Body/Fault/Message");
            // The || short-circuits, so fault.contains is evaluated only when a Body/Fault element
            // exists. Example: no Fault gives null; a Fault message containing "duplicate key
            // value" gives null; any other Fault message is returned as the error text.
            return XmlUtil.selectElement(res, "Body/Fault") == null || fault.contains("duplicate key value") ? null : fault;
        }catch(Exception e){
            // String.valueOf turns a null exception message into the text "null", so this path
            // never returns null and callers always treat it as an error.
            return String.valueOf(e.getMessage());
        }
    }

    // Throttles repeated QR code detections
    private long lastDetectedTime = 0;
    /**
     * 1000 * 6 = 6,000 ms. The check in the processor uses <=, so two accepted scans must be more
     * than 6,000 ms apart; one exactly 6,000 ms later is dropped.
     */
    private int timeGap = 1000 * 6;
}
