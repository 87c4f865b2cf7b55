/*
 * Shows message details in one of two modes, chosen by the launch index. With an index, a
 * ViewPager pages through every cached record; each page is loaded and reported read when it is
 * selected. With index -1, one preview fragment for the given id and type is placed in a frame.
 * The message type picks the fragment class, and the launched message's attachments become menu
 * items that open their URL in an external viewer.
 */
package tw.com.caldara.onecampusmobile.smsdetail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ContentFrameLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;

import java.util.HashMap;

import tw.com.caldara.onecampusmobile.R;
import tw.com.caldara.onecampusmobile.models.AttachmentRecord;
import tw.com.caldara.onecampusmobile.models.SMSRecord;
import tw.com.caldara.onecampusmobile.models.SMSRecords;

public class SMSDetailActivity extends AppCompatActivity {
    public static final String MESSAGE_INDEX = "SMSDetailActivity.MessageIndex";
    public static final String MESSAGE_ID = "SMSDetailActivity.MessageID";
    public static final String MESSAGE_TYPE = "SMSDetailActivity.MessageType";

    public static final String TAG = "SMSDetailActivity";

    private ContentFrameLayout mContainer;
    private ViewPager mViewPager;
    private MyPagerAdapter mAdapter;
    private SMSRecords mRecords;
    private int mIndex;
    private String mMsgID;
    private String mMsgType;
    HashMap<Integer, AttachmentRecord> AttachmentMap;

    private SMSRecord mRec;

    /**
     * Passing -1 as index selects the single-fragment mode.
     */
    public static Intent createIntent(Context context, String msgID, String msgType, int index){
        //輸入 SMS 的 Index
        Intent intent = new Intent(context, SMSDetailActivity.class);
        intent.putExtra(MESSAGE_INDEX, index);
        intent.putExtra(MESSAGE_ID, msgID);
        intent.putExtra(MESSAGE_TYPE, msgType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsdetail);

        getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.smsdetail_title);

        mRecords = SMSRecords.getInstance(this);

        AttachmentMap = new HashMap<>();

        // A missing extra defaults to -1, so the activity then falls back to the single-fragment
        // mode.
        mIndex = getIntent().getIntExtra(MESSAGE_INDEX, -1);
        mMsgID = getIntent().getStringExtra(MESSAGE_ID);
        mMsgType = getIntent().getStringExtra(MESSAGE_TYPE);
        
        // This record comes from the launch id, not the current page, and is used only to build
        // the attachment menu.
        mRec = SMSRecords.getInstance(this).getById(mMsgID);


        mContainer = (ContentFrameLayout) findViewById(R.id.frameContainer);
        mViewPager = (ViewPager) findViewById(R.id.viewpagerSMS);

        if(mIndex != -1){
            // 用ViewPager滑
            mContainer.setVisibility(View.GONE);

            mAdapter = new MyPagerAdapter(getSupportFragmentManager());

            mViewPager.setAdapter(mAdapter);
            // A selected page is loaded, if its fragment has been registered, and reported read.
            // Selecting page 0 first causes no page change, so that case is reported read
            // separately.
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(final int position) {
                    final SMSRecord record = mRecords.get(position);
                    if(record != null) {
                        final PreviewFragment f = mAdapter.getRegisteredFragment(position);

                        if (f != null) {
                            f.loadData();
                        }
                        record.read_time = "1234";

                        SMSReadUpdater.setReadHistory(SMSDetailActivity.this, record.id, new SMSReadUpdater.StringRequestCallback() {
                            @Override
                            public void OnSuccess(String responseString) {
                                Log.d(TAG, responseString);
                            }

                            @Override
                            public void OnError(VolleyError error) {
                                Log.d(TAG, String.valueOf(error.getLocalizedMessage()));
                            }
                        });
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });


            // 用Index找到
            mViewPager.setCurrentItem(mIndex); // 畫面切換至選中的訊息

            // mark the first page as read
            if(mIndex == 0)
                setReadHistoryByMsgID(mMsgID);

        }else{
            // 用Intent顯示
            setReadHistoryByMsgID(mMsgID);

            mViewPager.setVisibility(View.GONE);
            // 用 MessageID 顯示
            PreviewFragment f = createFragmentByIdAndType(mMsgType, mMsgID);

            // No pager callback will reach this fragment, so the flag makes it load itself in
            // onResume.
            f.isFirstVisibleItem = true;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frameContainer, f);
            // Unlike commit, this does not throw if the activity state was already saved.
            transaction.commitAllowingStateLoss();
        }

    }



    /**
     * Read history goes through SMSReadUpdater; success and failure are only logged.
     */
    void setReadHistoryByMsgID(final String msgID){
        SMSReadUpdater.setReadHistory(SMSDetailActivity.this, mMsgID, new SMSReadUpdater.StringRequestCallback() {
            @Override
            public void OnSuccess(String response) {
                Log.d(TAG, response);
            }

            @Override
            public void OnError(VolleyError error) {
                Log.d(TAG, String.valueOf(error.getLocalizedMessage()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK whenever the user leaves with back or up.
        setResult(RESULT_OK);

        super.onBackPressed();

        finish();
    }

    public class MyPagerAdapter extends FragmentPagerAdapter{

        /**
         * Only the first fragment this adapter creates is flagged to load on resume; later pages
         * rely on onPageSelected.
         */
        private boolean isFirstGeneratedItem = true;


        /**
         * Fragments are kept by position so that onPageSelected can reach the fragment already
         * created for a page.
         */
        public SparseArray<PreviewFragment> registeredFragments = new SparseArray<PreviewFragment>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows the current size of the cached record list.
            return mRecords.getAll().size();
        }

        @Override
        public Fragment getItem(int position) {
            PreviewFragment fragment = null;

            SMSRecord rec = mRecords.get(position);

            if(rec != null) {
                fragment = createFragmentByIdAndType(rec.msg_type, rec.id);
                registeredFragments.put(position, fragment);
            }

            if(isFirstGeneratedItem){
                fragment.isFirstVisibleItem = true;
                isFirstGeneratedItem = false;
            }

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        public PreviewFragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * Types other than score and attendance, including notice, use the bulletin preview.
     */
    private PreviewFragment createFragmentByIdAndType(String type, String id){
        if (type.equals("notice"))
            return BultinPreviewFragment.newInstance(id);
        else if (type.equals("score"))
            return ScorePreviewFragment.newInstance(id);
        else if (type.equals("attendance"))
            return AttendancePreviewFragment.newInstance(id);
        else
            return BultinPreviewFragment.newInstance(id);
    }

    /**
     * Each attachment's list index is both its item id and its order, and the map lets
     * onOptionsItemSelected turn the id back into the attachment; returning true shows the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu){

        if(mRec != null) {
            for (int idx = 0; idx < mRec.AttachmentList.size(); idx++) {
                AttachmentRecord AR = mRec.AttachmentList.get(idx);
                menu.add(Menu.NONE, idx, idx, AR.sourceFileName);
                AttachmentMap.put(idx, AR);
            }
        }

        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item){
        int itemID = item.getItemId();
        // Ids that are not in the map, such as the up button, fall through and return false.
        if (AttachmentMap.containsKey(itemID)){
            String AttachURL = AttachmentMap.get(itemID).realFileUrl;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(AttachURL));
            startActivity(i);
        }
        return false;
    }
}
