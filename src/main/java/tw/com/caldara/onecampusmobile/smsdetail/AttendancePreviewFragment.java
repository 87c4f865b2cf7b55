package tw.com.caldara.onecampusmobile.smsdetail;

/**
 * Preview of an "attendance" message: shown as a notice is (title, sender, time and the HTML body
 * the school sent with the attendance), the message read from SMSRecords or fetched by its id.
 */
public class AttendancePreviewFragment extends BultinPreviewFragment {

    public static PreviewFragment newInstance(String record_id){
        return newInstance(record_id, new AttendancePreviewFragment());
    }
}
