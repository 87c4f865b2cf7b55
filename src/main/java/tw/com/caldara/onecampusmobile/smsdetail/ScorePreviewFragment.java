package tw.com.caldara.onecampusmobile.smsdetail;

/**
 * Preview of a "score" message: shown as a notice is (title, sender, time and the HTML body the
 * school sent with the scores), the message read from SMSRecords or fetched by its id.
 */
public class ScorePreviewFragment extends BultinPreviewFragment {

    public static PreviewFragment newInstance(String record_id){
        return newInstance(record_id, new ScorePreviewFragment());
    }
}
