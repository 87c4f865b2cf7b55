/*
 * Builds the form and then fetches the school list in the background. chooseSchool shows the
 * fetched names and records the chosen school's DSNS as the name field's tag. submit checks that
 * tag and the three text fields before returning them. Until the fetch succeeds, mSchoolList is
 * empty and the school dialog lists nothing.
 */
package tw.com.caldara.firefly.child.inputchildinfo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import tw.com.caldara.firefly.BaseActivity;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.http.HttpUtil;

/**
 * Lets the user pick a school and enter the child's student number, ID number and relationship.
 * Finishes with RESULT_OK and the dsns, student_number, sn (ID number) and relationship extras.
 */
public class InputInfoActivity extends BaseActivity {

    /**
     * Starts empty so that chooseSchool works before or without the fetch; onPostExecute replaces
     * it on the UI thread.
     */
    private List<Element> mSchoolList = new ArrayList<>();
    private TextView mTxtSchoolName;
    private EditText mTxtStudentNumber;
    private EditText mTxtIdNumber;
    private EditText mTxtRelation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_info);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("輸入學生資料");

        mTxtSchoolName = (TextView) findViewById(R.id.txtSchoolName);
        mTxtStudentNumber = (EditText) findViewById(R.id.txtStudentNumber);
        mTxtIdNumber = (EditText) findViewById(R.id.txtIdNumber);
        mTxtRelation = (EditText) findViewById(R.id.txtRelation);
        mTxtRelation.setHint(R.string.code_hint_input_relation);

        mTxtSchoolName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSchool();
            }
        });
        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The network read runs in doInBackground, off the UI thread; onPostExecute then runs on
        // the UI thread and may touch the views and mSchoolList.
        new AsyncTask<Void, Void, List<Element>>() {
            protected List<Element> doInBackground(Void... params) {
                try {
                    Element rsp = HttpUtil.getElement("https://dsa.example/dsa/campus.example/config.public/Get1CampusSchoolList");
                    // Each School child of Response later supplies a SchoolName for the dialog and
                    // a DSNS for the result.
                    return XmlUtil.selectElements(XmlUtil.selectElement(rsp, "Response"), "School");
                } catch (Exception ex) {
                    // Offline: the list stays empty and the error is shown.
                    return null;
                }
            }

            protected void onPostExecute(List<Element> schools) {
                // null means the fetch failed: a toast is shown and mSchoolList keeps its
                // previous, empty value.
                if (schools == null) {
                    Toast.makeText(InputInfoActivity.this, R.string.addchild_get_school_list_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                mSchoolList = schools;
            }
        }.execute();
    }

    private void chooseSchool() {
        // Names are added in mSchoolList order, so the dialog position "which" indexes the same
        // Element.
        List<String> names = new ArrayList<>();
        for (Element e : mSchoolList)
            names.add(XmlUtil.getElementText(e, "SchoolName"));
        // -1 preselects no item, and returning true from onSelection accepts the pick.
        new MaterialDialog.Builder(this)
                .title("請選擇學校")
                .items(names.toArray(new String[names.size()]))
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        mTxtSchoolName.setText(text);
                        // The tag is the only record of the choice, and it stays null until a
                        // school is picked; submit reads it back.
                        mTxtSchoolName.setTag(XmlUtil.getElementText(mSchoolList.get(which), "DSNS"));
                        return true;
                    }
                })
                .show();
    }

    private void submit() {
        // Every field is checked even after a failure, so all errors are shown at once.
        boolean ok = true;
        if (mTxtSchoolName.getTag() == null) {
            ok = false;
            mTxtSchoolName.setError("請選擇學校");
        }
        for (EditText edt : new EditText[]{mTxtStudentNumber, mTxtIdNumber, mTxtRelation}) {
            // A field holding only spaces counts as empty.
            if (StringUtil.isNullOrWhitespace(edt.getText().toString())) {
                ok = false;
                edt.setError("必填");
            }
        }
        if (!ok) return;

        Intent i = new Intent();
        i.putExtra("dsns", (String) mTxtSchoolName.getTag());
        // Values are trimmed, so " 1234 " is returned as "1234".
        i.putExtra("student_number", mTxtStudentNumber.getText().toString().trim());
        i.putExtra("sn", mTxtIdNumber.getText().toString().trim());
        i.putExtra("relationship", mTxtRelation.getText().toString().trim());
        setResult(RESULT_OK, i);
        finish();
    }
}
