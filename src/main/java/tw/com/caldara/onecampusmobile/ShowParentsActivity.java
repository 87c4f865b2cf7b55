/*
 * Lists the parents of each child found among RoleManager's users whose role matches the fixed
 * role string, and looks up a parent's phone number when the parent is tapped. findParents
 * collects those ChildInfo users, marks each child's key as pending in hmParentsFlag and starts
 * one FindParentsTask per child. Each task's callback records its response under the key and calls
 * fillData. fillData waits until checkComplete finds no pending key, then rebuilds mData as a
 * header row per child followed by that child's parent rows. Tapping a parent row chains
 * findParentInfo and findFirebaseAccount, which resolve the account to a uuid and then to a phone
 * number stored on the row.
 */
package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.DSAUtil;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.ChildInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class ShowParentsActivity extends AppCompatActivity
{
    public static final String TAG = "ShowParentsActivity";

    /**
     * Flattened rows shown by the adapter: a student header row, then that student's parent rows.
     * The same list instance is cleared and refilled on each rebuild.
     */
    private List<StudentOrParent> mData;
    private RecyclerView mRecyclerView;
    /**
     * Completion map keyed by makeKey. A null value means the child's lookup is still pending; a
     * non-null Element is either the service response or, after an error, an empty Body element.
     * fillData renders only once no key maps to null.
     */
    private HashMap<String, Element> hmParentsFlag;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Starts the screen with a plain intent; no extras are read.
     */
    public static void open(Context context){
        Intent intent = new Intent(context, ShowParentsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_parents);

        getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        // set toolbar as action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set show up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_button_show_parents);

        mRecyclerView = (RecyclerView) findViewById(R.id.listParents);
        // A one-column grid, so rows stack vertically like a list.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);
        // Pull-to-refresh reruns the whole lookup for every child.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                findParents();
            }
        });

        // Both containers must exist before findParents runs, since it writes to the map and its
        // callbacks lead to fillData clearing mData.
        hmParentsFlag = new HashMap<>();
        mData = new ArrayList<>();
        findParents();
    }

    private void findParents(){
        // The spinner is turned off in fillData once all lookups finish, or below when there are
        // no children.
        mSwipeRefreshLayout.setRefreshing(true);

        // step 1. 找到所有家長的孩子
        List<ChildInfo> listChildInfo = new ArrayList<>();
        // Only users whose role equals this string are collected and cast to ChildInfo, so this
        // role check is what makes the cast valid.
        for (UserInfo userInfo : RoleManager.getsInstance(this).getUsers()){
            String role = userInfo.getRole();

            if (role.equals("家長")){
                listChildInfo.add((ChildInfo)userInfo);
            }
        }

        // 註記為正在等服務
        hmParentsFlag.clear();
        for (final ChildInfo childInfo : listChildInfo){
            final String key = makeKey(childInfo);

            if (!hmParentsFlag.containsKey(key))
                hmParentsFlag.put(key, null);
        }

        // step 2. 使用孩子，找到孩子的家長
        for (final ChildInfo childInfo : listChildInfo){
            final String key = makeKey(childInfo);

            // One task is started per child, even when keys repeat; for a shared key, whichever
            // reply arrives last is the one kept.
            FindParentsTask task = new FindParentsTask(this, childInfo.getApp().getDsns(), childInfo.getId(), new Cancelable(), new OnReceiveListener<Element>() {
                @Override
                public void onReceive(Element response) {

                    // 註記為已完成
                    Log.d(TAG, key);
                    // Callbacks run from onPostExecute on the main thread, so writes to
                    // hmParentsFlag and calls to fillData never overlap.
                    hmParentsFlag.put(key, response);
                    fillData();
                }

                // On failure a non-null empty Body element is recorded, so the child counts as
                // finished and one failed request does not hold back the list.
                @Override
                public void onError(Exception e) {
                    // 註記為已完成
                    hmParentsFlag.put(key, XmlUtil.createElement("Body"));
                    fillData();
                }
            });

            // The thread-pool executor lets the per-child requests run in parallel rather than one
            // after another, as plain execute would.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // With no children no task starts and fillData is never called, so the spinner is stopped
        // here and the empty-state layout is shown instead of the list.
        if (listChildInfo.size() == 0) {
            mSwipeRefreshLayout.setRefreshing(false);
            mRecyclerView.setVisibility(View.GONE);

            findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
        }
        else{
            mRecyclerView.setVisibility(View.VISIBLE);

            findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
    }

    /**
     * The key is the child's DSNS string joined directly with its id, e.g. DSNS "dsA" and id "12"
     * give "dsA12"; a null child gives an empty key.
     */
    private String makeKey(ChildInfo childInfo){
        if (childInfo == null){
            return "";
        }
        else{
            return childInfo.getApp().getDsns() + childInfo.getId();
        }
    }

    private void fillData(){
        // Every callback calls this, but only the call that finds no pending key goes on, so the
        // list is built once per refresh when the last response arrives.
        if (!checkComplete())
            return;

        mSwipeRefreshLayout.setRefreshing(false);

        // step 1. 重整學生與家長資料
        List<ChildInfo> listChildInfo = new ArrayList<>();

        // The child list is read again from RoleManager, so rows follow RoleManager's user order.
        for (UserInfo userInfo : RoleManager.getsInstance(this).getUsers()){
            if (userInfo.getRole().equals("家長")){
                listChildInfo.add((ChildInfo)userInfo);
            }
        }

        // The list is rebuilt from scratch so a refresh does not append duplicate rows.
        mData.clear();
        for (ChildInfo childInfo : listChildInfo){
            String key = makeKey(childInfo);
            Element parents = hmParentsFlag.get(key);

            if (parents == null){
                return;
            }
            else{
                // Each child gets a header row carrying only its name; the empty account and
                // relationship and isStudent true select the student layout.
                mData.add(new StudentOrParent(childInfo.getName(), "", "", true));

                Element response = XmlUtil.selectElement(parents, "Response");
                List<Element> listStudent = XmlUtil.selectElements(response, "StudentParent");

                for (Element element : listStudent){
                    String studentID = XmlUtil.getElementText(element, "StudentID");
                    String parentName = XmlUtil.getElementText(element, "ParentName");
                    String firstName = XmlUtil.getElementText(element, "FirstName");
                    String lastName = XmlUtil.getElementText(element, "LastName");

                    // When ParentName is blank, the name is built by joining FirstName and
                    // LastName with no separator, e.g. "Ann" and "Lee" give "AnnLee".
                    if (StringUtil.isNullOrWhitespace(parentName)){
                        parentName = firstName + lastName;
                    }

                    String account = XmlUtil.getElementText(element, "Account");
                    String relationship = XmlUtil.getElementText(element, "Relationship");

                    mData.add(new StudentOrParent(parentName, account, relationship, false));
                }
            }
        }

        // 設定資料
        mRecyclerView.setAdapter(new StudentParentsRecyclerViewAdapter(mData));
    }

    /**
     * Returns false as soon as any parent-role user's key maps to null, which includes a key not
     * yet in the map. With no such users it returns true.
     */
    private boolean checkComplete(){
        List<ChildInfo> listChild = new ArrayList<>();
        for (UserInfo userInfo : RoleManager.getsInstance(this).getUsers()){
            if (userInfo.getRole().equals("家長")){
                ChildInfo childInfo = (ChildInfo) userInfo;
                String key = makeKey(childInfo);

                Element parents = hmParentsFlag.get(key);

                if (parents == null)
                    return false;
            }
        }

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    ///////////////////////////////////////////////////////////////////////////

    private class FindParentsTask extends AsyncTask<Void, Void, Element>{

        /**
         * One background GetChildParents call for a single student id, reporting back through the
         * listener on the main thread.
         */
        private static final String TAG = "FindParentTask";
        private Context mContext;
        private String mDSNS;
        private String mStudentID;
        private OnReceiveListener<Element> mListener;

        /**
         * Set in the background when the call throws; onPostExecute uses it to choose onError over
         * onReceive.
         */
        private Exception mEx;

        public FindParentsTask(Context context, String dsns, String studentID, Cancelable cancelable, OnReceiveListener<Element> listener){
            mContext = context;
            mDSNS = dsns;
            mStudentID = studentID;

            mListener = listener;
        }

        @Override
        protected Element doInBackground(Void... params) {

            // Builds a Request element holding the student id, which is sent to the given DSNS
            // under the named contract.
            Element content = XmlUtil.createElement("Request");
            XmlUtil.addElement(content, "StudentID", mStudentID);

            try {
                String contract = "1campus.mobile.v2.parent";
                Element response = DSAUtil.callService(mContext, mDSNS, contract, "_.GetChildParents", content);
                return response;
            } catch (Exception e) {
                mEx = e;
                Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
                // A null result here does not reach onReceive, because onPostExecute checks mEx,
                // not the result.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Element result) {
            super.onPostExecute(result);
            // Runs on the main thread; when a listener is set, exactly one of onReceive or onError
            // is called.
            if (mListener != null){
                if (mEx == null){
                    mListener.onReceive(result);
                }
                else{
                    mListener.onError(mEx);
                }
            }
        }

    }

    /**
     * Row model shared by both row kinds. phoneNo starts null and is filled only by
     * findFirebaseAccount after a tap.
     */
    private class StudentOrParent{
        public String name;
        public boolean isStudent;
        public String account;
        public String relationship;
        public String phoneNo;

        public StudentOrParent(String name, String account, String relationship, boolean isStudent){
            this.name = name;
            this.account = account;
            this.relationship = relationship;
            this.isStudent = isStudent;
        }
    }

    public class StudentParentsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The two view types come straight from isStudent.
         */
        private static final int VIEWTYPE_STUDENT = 0;
        private static final int VIEWTYPE_PARENT = 1;

        private final List<StudentOrParent> mValues;

        public StudentParentsRecyclerViewAdapter(List<StudentOrParent> items) {
            mValues = items;
        }

        @Override
        public int getItemViewType(int position) {
            StudentOrParent soq = mValues.get(position);
            return soq.isStudent? VIEWTYPE_STUDENT : VIEWTYPE_PARENT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // Student and parent rows use separate layouts and holders, and onBindViewHolder casts
            // by the same isStudent flag, so the two must stay in step.
            if(viewType==VIEWTYPE_STUDENT) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.show_parents_student_view, parent, false);
                return new StudentViewHolder(view);
            }else
            {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.show_parents_parent_view, parent, false);
                return new ParentViewHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final StudentOrParent item = mValues.get(position);

            if (item.isStudent){
                StudentViewHolder suvh = (StudentViewHolder)holder;
                suvh.mStudentNameView.setText(item.name);
            }
            else{
                final ParentViewHolder pvh = (ParentViewHolder)holder;
                pvh.mParentNameView.setText(item.name);
                // The relationship is shown in parentheses, e.g. "Mother" becomes "(Mother)".
                pvh.mRelationshipView.setText(String.format("(%s)", item.relationship));
                pvh.mAccountView.setText(item.account);

                // Every bind hides the loading indicator, so the notifyDataSetChanged after a
                // lookup is what clears the spinner started by a click.
                pvh.mLoading.setVisibility(View.INVISIBLE);

                // Shows the phone number once findFirebaseAccount has stored it; before that
                // phoneNo is null.
                pvh.mPhoneNo.setText(item.phoneNo);

                // The listener captures this item, so the lookup result is written to the row
                // model rather than to the holder.
                pvh.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pvh.mLoading.setVisibility(View.VISIBLE);
                        findParentInfo(item);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class StudentViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final TextView mStudentNameView;
            public StudentOrParent mItem;

            public StudentViewHolder(View view) {
                super(view);
                mView = view;
                mStudentNameView = (TextView) view.findViewById(R.id.txtStudentName);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mStudentNameView.getText() + "'";
            }
        }

        public class ParentViewHolder extends RecyclerView.ViewHolder{

            public final View mView;
            public final TextView mParentNameView;
            public final TextView mRelationshipView;
            public final TextView mAccountView;
            public final TextView mPhoneNo;
            public final ProgressBar mLoading;
            public StudentOrParent mItem;

            public ParentViewHolder(View view){
                super(view);

                // mView is the layoutBg child, not the root view, so taps register on that child.
                mView = view.findViewById(R.id.layoutBg);
                mParentNameView = (TextView) view.findViewById(R.id.txtParentName);
                mRelationshipView = (TextView) view.findViewById(R.id.txtRelationship);
                mAccountView = (TextView) view.findViewById(R.id.txtAccount);
                mPhoneNo = (TextView) view.findViewById(R.id.txtPhoneNo);
                mLoading = (ProgressBar)view.findViewById(R.id.pgbLoading);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mParentNameView.getText() + "'";
            }
        }
    }

    /**
     * Student rows are ignored. For a parent row, the account is first resolved to a uuid, then
     * findFirebaseAccount looks up the phone number.
     */
    private void findParentInfo(final StudentOrParent parent){
        if (parent.isStudent)
            return;

        // step 1. find uuid
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                String url = "https://auth.login-service.example/services/uuidLookup.php";
                // The body sends a one-element JSON array in an accounts field, e.g.
                // accounts=["acc1"]; the reply is read as an object keyed by the account.
                String postdata = String.format("accounts=[\"%s\"]", parent.account);

                int timeout = 30000; // 30 sec

                try {
                    String jsonString = HttpUtil.postDataForString(url, postdata, timeout, new Cancelable(), null);
                    JSONObject json = JSONUtil.parseToJSONObject(jsonString);
                    String uuid = JSONUtil.getString(json, parent.account);
                    return uuid;
                } catch (Exception e) {
                }

                // Any failure, including a timeout or a missing key, falls through to an empty
                // result, which onPostExecute reports as not found.
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                // Only a non-blank uuid starts the second lookup; otherwise the user sees a
                // message and the list is rebound.
                if (!StringUtil.isNullOrWhitespace(s)){
                    findFirebaseAccount(s, parent);
                }
                else{
                    String message = getResources().getString(R.string.show_get_uuid_not_found);
                    Snackbar.make(mRecyclerView, message, Snackbar.LENGTH_SHORT).show();

                    // hide the loading indicator again
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }.execute();

    }

    private void findFirebaseAccount(String uuid, final StudentOrParent parent){
        String app_domain = getString(R.string.config_firebase_host);
        // The uuid is put into the query string as is.
        final String serviceUrl = String.format("%s/account/list_by?uuid=%s", app_domain, uuid);

        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {

                try {
                    String jsonstring = HttpUtil.getString(serviceUrl, new Cancelable());
                    JSONArray jsonArray = JSONUtil.parseToJSONArray(jsonstring);

                    // Only the first account in the array is read. Its uid is returned as the
                    // phone number only when its providerId is "phone"; any other provider gives
                    // an empty result.
                    if (jsonArray.length() > 0){
                        JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                        String profileName = JSONUtil.getString(jsonObject, "providerId");

                        if (profileName.equals("phone")){
                            String phoneNo = JSONUtil.getString(jsonObject, "uid");
                            return phoneNo;
                        }
                    }

                } catch (Exception e) {
                }

                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                if (!StringUtil.isNullOrWhitespace(s)){
                    // The number is stored on the row model so the next bind shows it.
                    parent.phoneNo = s;
                    Snackbar.make(mRecyclerView, s, Snackbar.LENGTH_SHORT).show();
                }
                else{
                    String message = getResources().getString(R.string.show_not_found_phone_no);
                    Snackbar.make(mRecyclerView, message, Snackbar.LENGTH_SHORT).show();
                }

                // Rebinding in either case hides the loading indicator on the tapped row.
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }.execute();

    }
}
