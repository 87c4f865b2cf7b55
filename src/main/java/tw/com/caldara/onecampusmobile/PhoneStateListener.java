/*
 * Shows a caller-info toast when the phone rings from a number stored in the Callers preferences.
 * A ringing number is first rewritten from a leading 0 to the 886 country code. It is then
 * compared against each Student element of the XML string saved under the Callers key. The first
 * student whose own phone contains the number, or whose emergency contact, custodian, father or
 * mother phone equals it, fills one toast layout with the matching names and class, and the search
 * stops there. Other call states are ignored.
 */
package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;

public class PhoneStateListener extends android.telephony.PhoneStateListener {
    
    /**
     * Single shared listener; getInstance keeps the Context from its first call, and contexts
     * passed in later calls are ignored.
     */
    static PhoneStateListener instance;
    Context mContext;

    public static PhoneStateListener getInstance(Context context) {
        if (instance == null) { 
            instance = new PhoneStateListener(context); 
        }
        return instance;
    }
    
    /**
     * Public, so callers can also build separate listeners outside the shared instance.
     */
    public PhoneStateListener(Context context) {
        mContext = context;
    }
        
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:

                // A null or empty number skips the lookup entirely.
                if (incomingNumber != null && !incomingNumber.equals("")) {
                    // 將開頭的 0 換成國碼 886
                    if (incomingNumber.substring(0, 1).equals("0")) {
                        // Example: 0912345678 becomes 886912345678, while numbers starting with
                        // any other digit stay as they are. Stored phones must therefore hold the
                        // 886 form to match a call in local format.
                        incomingNumber = "886" + incomingNumber.substring(1, incomingNumber.length());
                    }

                    // One view is inflated per ring and filled by whichever branch matches.
                    View v = LinearLayout.inflate(mContext, R.layout.toast_caller_info, null);

                    SharedPreferences mPreferences = mContext.getSharedPreferences("Callers", Context.MODE_PRIVATE);
                    // The student list is an XML string under the Callers key of the Callers
                    // preferences file; an empty value shows nothing.
                    String callers = mPreferences.getString("Callers", "");
                    if (callers != null && !callers.equals("")) {
                        Element document = XmlHelper.parseXml(callers);
                        List<Element> nodeList = XmlHelper.selectElements(document, "Student");

                        for (Element node : nodeList) {
                            String className = XmlUtil.getElementText(node, "ClassName");
                            String studentName = XmlUtil.getElementText(node, "StudentName");
                            String studentPhone = XmlUtil.getElementText(node, "StudentPhone");

                            String contactPhone = XmlUtil.getElementText(node, "ContactPhone");
                            String contactName = XmlUtil.getElementText(node, "ContactName");

                            String custodianPhone = XmlUtil.getElementText(node, "CustodianPhone");
                            String custodianName = XmlUtil.getElementText(node, "CustodianName");

                            String fatherPhone = XmlUtil.getElementText(node, "FatherPhone");
                            String fatherName = XmlUtil.getElementText(node, "FatherName");

                            String motherPhone = XmlUtil.getElementText(node, "MotherPhone");
                            String motherName = XmlUtil.getElementText(node, "MotherName");

                            // 學生號碼
                            if (studentPhone.contains(incomingNumber)) {
                                // 家長姓名
                                TextView tvwParentName = (TextView) v.findViewById(R.id.callerParentName);
                                // Reached when the student's phone text contains the number
                                // anywhere, unlike the exact matches below, so a stored field
                                // holding several numbers matches any of them. A call from the
                                // student has no parent, so the parent name line is hidden.
                                tvwParentName.setVisibility(View.GONE);

                                // 學生姓名
                                TextView tvwStudentName = (TextView) v.findViewById(R.id.callerStudentName);
                                tvwStudentName.setText(studentName);

                                // 班級名稱
                                TextView tvwClassName = (TextView) v.findViewById(R.id.callerClassName);
                                tvwClassName.setText(className);

                                // A full-width toast at the bottom of the screen, shown for the
                                // long duration.
                                Toast toast = new Toast(mContext);
                                toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.setView(v);
                                toast.show();

                                // Leaves the student loop, so at most one toast appears per ring
                                // even if later students also match.
                                break;
                            } else if (contactPhone.equals(incomingNumber)) {
                                // 家長姓名
                                TextView tvwParentName = (TextView) v.findViewById(R.id.callerParentName);
                                // Contact matches need exact equality with the rewritten number.
                                // The checks run in the order contact, custodian, father, mother,
                                // so a number stored in several fields is labelled by the first
                                // one that matches.
                                tvwParentName.setText(contactName);

                                // 學生姓名
                                TextView tvwStudentName = (TextView) v.findViewById(R.id.callerStudentName);
                                // For a student named X, the second line reads X的緊急聯絡人.
                                String contactTitle = String.format("%s的緊急聯絡人", studentName);
                                tvwStudentName.setText(contactTitle);

                                // 班級名稱
                                TextView tvwClassName = (TextView) v.findViewById(R.id.callerClassName);
                                tvwClassName.setText(className);

                                Toast toast = new Toast(mContext);
                                toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.setView(v);
                                toast.show();

                                break;
                            } else if (custodianPhone.equals(incomingNumber)) {
                                // 家長姓名
                                TextView tvwParentName = (TextView) v.findViewById(R.id.callerParentName);
                                // The parent line shows the custodian's name, and the student line
                                // reads X的監護人 for student X.
                                tvwParentName.setText(custodianName);

                                // 學生姓名
                                TextView tvwStudentName = (TextView) v.findViewById(R.id.callerStudentName);
                                String custodianTitle = String.format("%s的監護人", studentName);
                                tvwStudentName.setText(custodianTitle);

                                // 班級名稱
                                TextView tvwClassName = (TextView) v.findViewById(R.id.callerClassName);
                                tvwClassName.setText(className);

                                Toast toast = new Toast(mContext);
                                toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.setView(v);
                                toast.show();

                                break;
                            } else if (fatherPhone.equals(incomingNumber)) {
                                // 家長姓名
                                TextView tvwParentName = (TextView) v.findViewById(R.id.callerParentName);
                                // The parent line shows the father's name, and the student line
                                // reads X的父親.
                                tvwParentName.setText(fatherName);

                                // 學生姓名
                                TextView tvwStudentName = (TextView) v.findViewById(R.id.callerStudentName);
                                String fatherTitle = String.format("%s的父親", studentName);
                                tvwStudentName.setText(fatherTitle);

                                // 班級名稱
                                TextView tvwClassName = (TextView) v.findViewById(R.id.callerClassName);
                                tvwClassName.setText(className);

                                Toast toast = new Toast(mContext);
                                toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.setView(v);
                                toast.show();

                                break;
                            } else if (motherPhone.equals(incomingNumber)) {
                                // 家長姓名
                                TextView tvwParentName = (TextView) v.findViewById(R.id.callerParentName);
                                // The parent line shows the mother's name, and the student line
                                // reads X的母親.
                                tvwParentName.setText(motherName);

                                // 學生姓名
                                TextView tvwStudentName = (TextView) v.findViewById(R.id.callerStudentName);
                                String motherTitle = String.format("%s的母親", studentName);
                                tvwStudentName.setText(motherTitle);

                                // 班級名稱
                                TextView tvwClassName = (TextView) v.findViewById(R.id.callerClassName);
                                tvwClassName.setText(className);

                                Toast toast = new Toast(mContext);
                                toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.setView(v);
                                toast.show();

                                break;
                            }
                        }
                    }
                }

                // Ends the RINGING case; idle and off-hook states have no case and do nothing
                // here.
                break;
        }
    }
}
