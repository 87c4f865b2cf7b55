package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.onecampusmobile.models.SMSRecord;
import tw.com.caldara.onecampusmobile.models.SMSRecords;
import tw.com.caldara.onecampusmobile.smsdetail.SMSReadUpdater;

public class PageSMSFragment extends Fragment {
    private OnSMSInteractionListener mListener;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeLayout;
    private static String TAG = "PageSMSFragment";
    private LinearLayout mNoMessageLayout , mMessageLayout;
    private boolean mIsLastPage = false;
    /**
     * Pages are numbered from 1.
     */
    private int currentPage = 1;
    private  int countPerPage = 10;
    private String searchCondition = "";
    private Paint paint = new Paint();

    public PageSMSFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_list, container, false);
        Context context = view.getContext();
        mNoMessageLayout = (LinearLayout)view.findViewById(R.id.noMessageLayout);
        mMessageLayout = (LinearLayout)view.findViewById(R.id.messageLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.listSMS);
        // A one-column grid lays the messages out as a vertical list.
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 1));

        //下拉更新事件
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });

        //滑動刪除訊息
        enableSwipe();

        //Search
        final AppCompatEditText editText = (AppCompatEditText)view.findViewById(R.id.searchText);
        editText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled, so one press runs one search rather than
                // one on down and one on up. Returning true consumes the event.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    //Your action on Enter key pressed
                    searchCondition = editText.getText().toString();
                    loadFirstPage();
                    return  true;
                }
                return  false;
            }
        });

        loadFirstPage();

        return view;
    }

    /**
     * 滑動刪除
     */
    void enableSwipe(){
        // No drag directions and only a left swipe; onMove returns false, so rows cannot be
        // reordered.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0 , ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                //取得刪除物件的位置
                final int position = viewHolder.getAdapterPosition();
                if(direction == ItemTouchHelper.LEFT){
                    SMSRecordRecyclerViewAdapter.ViewHolder vh = (SMSRecordRecyclerViewAdapter.ViewHolder)viewHolder;
                    final SMSRecord record = vh.mItem;
                    SMSReadUpdater.setArchive(mContext, record.id, new SMSReadUpdater.StringRequestCallback(){
                        @Override
                        public void OnSuccess(String response) {
                            // 重新整理Badge Number
                            refreshBadgeNumber();

                            try {
                                JSONObject result = new JSONObject(response);
                                // Only a reply with a "success" key removes the record. Otherwise
                                // notifying redraws the swiped row back into place.
                                if(result.has("success")){
                                    //remove from records
                                    SMSRecords.getInstance(mContext).remove(record);
                                    mRecyclerView.getAdapter().notifyDataSetChanged();

                                    Snackbar undoMsg = Snackbar.make(mRecyclerView, R.string.message_is_delete, Snackbar.LENGTH_LONG);
                                    undoMsg.setAction(R.string.smsfragment_restore, new View.OnClickListener(){
                                        @Override
                                        public void onClick(View view){
                                            SMSReadUpdater.unArchive(mContext, record.id, new SMSReadUpdater.StringRequestCallback(){
                                                @Override
                                                public void OnSuccess(String response) {
                                                    // 重新整理Badge Number
                                                    refreshBadgeNumber();

                                                    //回復訊息
                                                    SMSRecords.getInstance(mContext).add(position, record);
                                                    mRecyclerView.getAdapter().notifyDataSetChanged();
                                                }
                                                @Override
                                                public void OnError(VolleyError error) {
                                                    Snackbar.make(mRecyclerView, R.string.smsfragment_restore_msg_error, Snackbar.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    });
                                    undoMsg.setActionTextColor(Color.YELLOW);
                                    undoMsg.show();
                                }else{
                                    mRecyclerView.getAdapter().notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                Log.d(TAG, e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void OnError(VolleyError error) {
                            Snackbar.make(mRecyclerView, R.string.smsfragment_delete_msg_error, Snackbar.LENGTH_LONG).show();
                            Log.d(TAG, String.valueOf(error.getLocalizedMessage()));
                        }
                    });
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
                View itemView = viewHolder.itemView;
                // Red background behind the swiped area
                ColorDrawable d = new ColorDrawable();
                d.setColor(Color.parseColor("#f44336"));
                // On a left swipe dX is negative, so the red area spans from right + dX to right.
                // For example, dX = -100 with right = 1080 fills 980..1080.
                d.setBounds((int)dX + itemView.getRight(), itemView.getTop(), itemView.getRight(), itemView.getBottom() );
                d.draw(c);
                // Delete icon, vertically centered and inset from the right edge
                Drawable deleteIcon = mContext.getDrawable(R.drawable.ic_delete_white_24dp);
                // The icon is centred vertically. For example, a 72px row with a 24px icon gives a
                // gap of 24, so top = row top + 24.
                int top = itemView.getTop() + (itemView.getBottom()-itemView.getTop()-deleteIcon.getIntrinsicHeight())/2;
                int mdelta = (itemView.getBottom()-itemView.getTop()-deleteIcon.getIntrinsicHeight())/2;
                // The icon is inset from the right edge by the same gap as above and below it, and
                // its width uses the intrinsic height, so it is square.
                deleteIcon.setBounds(itemView.getRight() - mdelta - deleteIcon.getIntrinsicHeight(), top, itemView.getRight() - mdelta, top + deleteIcon.getIntrinsicHeight());
                deleteIcon.draw(c);

                // The background and icon are drawn before the default handling moves the item
                // view, so the moved row sits above them.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * 取得未讀訊息數更新Badge number
     */
    void refreshBadgeNumber(){
        SMSReadUpdater.getUnreadCount(mContext, new SMSReadUpdater.StringRequestCallback(){
            @Override
            public void OnSuccess(String response) {
                try {
                    JSONObject unReadCountJSON = JSONUtil.parseToJSONObject(response);
                    // unread_count is read as a long and narrowed to int for the badge.
                    int unReadCount = (int)unReadCountJSON.getLong("unread_count");
                    ((MainActivity)getActivity()).setNotificationBadge(unReadCount);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void OnError(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // mContext is stored before the check. The host must implement OnSMSInteractionListener or
        // attaching fails with a RuntimeException.
        if (context instanceof OnSMSInteractionListener) {
            mListener = (OnSMSInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebinds every row from the current records when a started activity returns.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * 載入第一頁的資料
     */
    private void loadFirstPage(){
        // Reset the paging state and clear the records before loadData. The reply handler checks
        // currentPage == 1 to rebuild the adapter.
        mIsLastPage = false;
        SMSRecords.getInstance(mContext).ClearAll();
        currentPage = 1;
        loadData();
    }

    /**
     * 載入訊息紀錄
     */
    private void loadData() {
        String keyword = "";
        mSwipeLayout.setRefreshing(true);
        try{
            // A blank or whitespace-only search sends an empty keyword. Any other text is
            // URL-encoded as UTF-8. If encoding throws, the keyword stays empty.
            if(!StringUtil.isNullOrWhitespace(searchCondition)){
                keyword = URLEncoder.encode(searchCondition,"UTF-8");
            }
        }catch (Exception e){ }
        SMSReadUpdater.getMessages(mContext,countPerPage, currentPage, keyword, new SMSReadUpdater.StringRequestCallback(){
            @Override
            public void OnSuccess(String response) {
                Log.d(TAG, response);
                mSwipeLayout.setRefreshing(false);
                try {
                   JSONArray records = new JSONArray(response);
                    //沒有訊息
                    if(records.length() == 0 && currentPage == 1){
                        mNoMessageLayout.setVisibility(View.VISIBLE);
                        mMessageLayout.setVisibility(View.GONE);
                    }
                    else{
                        //有訊息
                        mNoMessageLayout.setVisibility(View.GONE);
                        mMessageLayout.setVisibility(View.VISIBLE);

                        // A page shorter than countPerPage ends paging. For example, with 10 per
                        // page, a reply of 7 records marks the last page. A final page of exactly
                        // 10 still allows one more request, which comes back empty.
                        mIsLastPage = records.length() < countPerPage;
                        for(int i = 0; i < records.length(); i++) {
                            try {
                                JSONObject recordObj = records.getJSONObject(i);
                                SMSRecord record = new SMSRecord(recordObj);
                                SMSRecords.getInstance(mContext).add(record);

                                // 重新整理Badge Number
                                refreshBadgeNumber();
                            } catch (Exception ex) {
                                Log.d(TAG, ex.getLocalizedMessage());
                            }
                        }
                    }

                    // Only page 1 builds a new adapter over SMSRecords' list. Later pages only
                    // notify, so they rely on the adapter's list reflecting the records added
                    // above.
                    if(currentPage == 1){
                        mRecyclerView.setAdapter(new SMSRecordRecyclerViewAdapter(SMSRecords.getInstance(mContext).getAll()));
                    }else {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getLocalizedMessage());
                }
            }

            @Override
            public void OnError(VolleyError error) {
                mSwipeLayout.setRefreshing(false);
                mNoMessageLayout.setVisibility(View.VISIBLE);
                mMessageLayout.setVisibility(View.GONE);
                Log.d(TAG, String.valueOf(error.getLocalizedMessage()));
            }
        });
    }

    public interface OnSMSInteractionListener {
        void onSMSSelected(int idx, SMSRecord item);
    }

    /**
     * The adapter keeps the list it is given, so changes to that list show up after a notify.
     */
    public class SMSRecordRecyclerViewAdapter extends RecyclerView.Adapter<SMSRecordRecyclerViewAdapter.ViewHolder>{
        private final List<SMSRecord> mValues;

        public SMSRecordRecyclerViewAdapter(List<SMSRecord> items) {
            mValues = items;
        }

        @Override
        public SMSRecordRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_sms_list_item, parent, false);
            return new SMSRecordRecyclerViewAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SMSRecordRecyclerViewAdapter.ViewHolder holder, final int index) {
            final SMSRecord record = mValues.get(index);
            // Strips tag-like markup for the preview, so "<p>Hi</p>" shows as "Hi"; surrounding
            // whitespace is trimmed.
            String recordContent = record.msgContent.replaceAll("\\<[^>]*>", "").trim();
            holder.mItem = record;
            holder.mIconView.setImageResource(record.getIconResId());
            holder.mSenderView.setText(record.sender);
            holder.mTitleView.setText(record.title);
            holder.mContentView.setText(recordContent);
            holder.mDate.setText(record.getDisplayTime());

            //訊息顏色
            int bgColor = record.hasRead()? R.color.msg_bg_color : R.color.msg_new_bg_color;
            holder.mView.setBackgroundColor(mContext.getResources().getColor(bgColor));

            //選取訊息
            holder.mSelectionPane.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onSMSSelected(index, record);
                    }
                }
            });

            //Noted: 如果是最後一筆
            if(index >= mValues.size() - 1 && !mIsLastPage && !mSwipeLayout.isRefreshing()){
                // Paging is driven by binding: showing the last row requests the next page, and
                // mIsLastPage stops further requests once a short page has arrived. While a
                // request is pending (the refresh indicator shows), rebinding requests nothing.
                currentPage = currentPage + 1;
                loadData();
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final View mSelectionPane;
            public final ImageView mIconView;
            public final TextView mSenderView, mTitleView, mContentView, mDate;
            public SMSRecord mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mSelectionPane = view.findViewById(R.id.layoutSelectionPane);
                mIconView = (ImageView) view.findViewById(R.id.imgSMSTypeIcon);
                mSenderView = (TextView) view.findViewById(R.id.txtSMSSender);
                mTitleView = (TextView) view.findViewById(R.id.txtSMSTitle);
                mContentView = (TextView) view.findViewById(R.id.txtSMSSubTitle);
                mDate = (TextView) view.findViewById(R.id.txtSMSDate);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mContentView.getText() + "'";
            }
        }
    }
}
