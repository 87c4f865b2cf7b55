/*
 * Base for message preview pages: a factory puts the message id into the arguments, onCreate reads
 * it back and looks up the cached record, and subclasses override loadData to fill their views.
 */
package tw.com.caldara.onecampusmobile.smsdetail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tw.com.caldara.onecampusmobile.models.SMSRecord;
import tw.com.caldara.onecampusmobile.models.SMSRecords;

public class PreviewFragment extends Fragment {
    protected Context mContext;
    protected static final String RECORD_ID = "record_id";

    protected String mRecordID;
    protected SMSRecord mRecord;
    /**
     * The host sets this on the page that should load itself on its first resume.
     */
    public boolean isFirstVisibleItem = false;

    protected static PreviewFragment newInstance(String record_id, PreviewFragment previewFragment){

        Bundle args = new Bundle();
        args.putString(RECORD_ID, record_id);
        previewFragment.setArguments(args);

        return  previewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            mRecordID = getArguments().getString(RECORD_ID);
            // mContext is already set here, because the fragment lifecycle calls onAttach before
            // onCreate.
            mRecord = SMSRecords.getInstance(mContext).getById(mRecordID);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public void loadData() {

    }
}
