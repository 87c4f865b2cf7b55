/*
 * Shows the chosen user's modules as a three-column grid under a header with that user's photo,
 * name, school and class, and lets the user switch roles through a slide-up chooser list grouped
 * by role. refreshContent, called by onCreateView and usable by the host once the view exists,
 * runs showFirstItem, which picks a user and hands it to showModules. showModules either only
 * rebinds the grid, when the same user is shown again, or rebuilds the header and grid and starts
 * a background banner download. A header tap flips between grid and chooser using mModuleView.
 * Tapping a user or a module sends a visit record through SendVisitOBJ, and a module tap is then
 * passed to the host activity, which must implement OnModuleInteractionListener.
 */
package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.grasshopper.ModuleManager;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.ChildInfo;
import tw.com.caldara.grasshopper.modoles.ModuleInfo;
import tw.com.caldara.grasshopper.modoles.StudentInfo;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;
import tw.com.caldara.onecampusmobile.Task.SetVisitTask;
import tw.com.caldara.onecampusmobile.ui.ItemOffsetDecoration;

public class PageModuleFragment extends Fragment {

    /**
     * Log tag, used when the banner download fails.
     */
    public static final String TAG = "PageModuleFragment";
    /**
     * Set from the host activity in onAttach; while it is null, module taps do nothing at all, not
     * even the visit record.
     */
    private OnModuleInteractionListener mModuleListener;
    /**
     * True while the module grid is showing and false while the user chooser is open;
     * showChooseUserArea and showModules set it, and the header click reads it to decide which way
     * to toggle.
     */
    boolean mModuleView = true;
    /**
     * Captured in onAttach, which runs before onCreateView, so it is already set when onCreateView
     * loads the animation with it.
     */
    private Context mContext;
    /**
     * Root of the inflated layout; showModules and showChooseUserArea look up their views through
     * it, so they need onCreateView to have run.
     */
    private View mContextView;
    private RecyclerView mModuleListView;
    private RecyclerView mUserListView;
    /**
     * User whose header and modules are shown; null until the first showModules call. showModules
     * compares a new user against it to choose the same-user path, and module taps read it for the
     * visit record and the user name.
     */
    private UserInfo mCurrentUser;

    /**
     * Exactly one of these state layouts is meant to be visible: the no-user layout when
     * RoleManager has no users, the module layout once a user is shown, and the loading layout
     * until then; the no-module notice sits beside the grid when a user has no modules.
     */
    private View mNoUserLayout;
    private View mNoModuleLayout;
    private View mLoadingLayout;
    private View mModuleLayout;
    /**
     * Lets refreshContent ignore calls made before the views exist.
     */
    private boolean isViewCreated = false;

    /**
     * Written on a background thread by the banner task and read on the main thread in
     * onPostExecute; a failed download leaves it unchanged, so onPostExecute then sets whatever it
     * held before, null on the first load.
     */
    private Bitmap mBannerBitmap;
    /**
     * One Animation instance, started on both the user list and the module grid.
     */
    private Animation mSlideUpAnim;

    private LinearLayout mLayoutAddRoleButton;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PageModuleFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_module_list, container, false);

        mContextView = view;

        Context context = view.getContext();

        mModuleLayout = view.findViewById(R.id.moduleLayout);
        mNoModuleLayout = view.findViewById(R.id.noModuleLayout);
        mNoUserLayout = view.findViewById(R.id.noUserLayout);
        mLoadingLayout = view.findViewById(R.id.loadingLayout);

        mModuleListView = (RecyclerView) view.findViewById(R.id.moduleList);
        // Three cells per row.
        mModuleListView.setLayoutManager(new GridLayoutManager(context, 3));

        mModuleListView.addItemDecoration(new ItemOffsetDecoration(4));


        //調整外框圖片高度
        mContextView.post(new Runnable() {
            @Override
            public void run() {
                // The runnable is posted so it runs from the message queue after inflation, when
                // the root view has a width; reading getWidth during inflation would give 0.
                View headerView = mContextView.findViewById(R.id.headerView);
                // The cast requires the header's parent to be a LinearLayout; any other parent
                // type throws ClassCastException here.
                android.widget.LinearLayout.LayoutParams hParams = (android.widget.LinearLayout.LayoutParams) headerView.getLayoutParams();
                // Height is width divided by 1.618, cast down to an int; a 1080 px wide view gives
                // 1080 / 1.618 = 667.49, so 667 px.
                hParams.height = (int) (mContextView.getWidth() / 1.618);
                headerView.setLayoutParams(hParams);


                // The click listener is set inside the posted runnable, so the header does not
                // react to taps until that runnable has run.
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mModuleView)
                        {
                            // Arrow points up while the chooser is open; showModules turns it back
                            // down.
                            showChooseUserArea();
                            ((ImageView)mContextView.findViewById(R.id.arrowImage)).setImageDrawable(mContext.getDrawable(R.drawable.ic_arrow_drop_up_white_24dp));
                        }
                        else
                        {
                            // mCurrentUser is unchanged, so showModules takes the same-user path:
                            // it closes the chooser and rebinds the grid.
                            showModules(mCurrentUser);
                        }
                    }
                });
            }
        });

        mSlideUpAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_up);

        view.findViewById(R.id.layout_addRole).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddRoleActivity.open(mContext);
            }
        });

        // Set before refreshContent below, which would otherwise do nothing.
        isViewCreated = true;

        refreshContent();

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;

        if (getActivity() != null) {
            // The cast throws ClassCastException if the host activity does not implement the
            // listener; with no activity the listener stays null.
            mModuleListener = (OnModuleInteractionListener)getActivity();
        }
    }

    /**
     * Builds a fresh adapter on every opening, so users added to RoleManager since the last
     * opening appear. The module grid and no-module notice are hidden, and the list slides up.
     */
    private void showChooseUserArea() {
        mModuleView = false;

        mUserListView = (RecyclerView) mContextView.findViewById(R.id.userList);
        // A single-column grid, so the chooser is a vertical list.
        mUserListView.setLayoutManager(new GridLayoutManager(mContext, 1));
        mUserListView.setAdapter(new UserRecyclerViewAdapter(getViewHolerItems()));

        mUserListView.setVisibility(View.VISIBLE);
        mModuleListView.setVisibility(View.GONE);
        mNoModuleLayout.setVisibility(View.GONE);

        mUserListView.startAnimation(mSlideUpAnim);

    }

    /**
     * Flattens the users into header rows, whose user is null, and user rows, in the fixed group
     * order 家長, 老師, 學生; users keep RoleManager order inside a group, and users with any other role
     * are left out. Every header is added even for an empty group, and the adapter hides empty
     * groups. Users [老師 A, 家長 B, 老師 C] give [header 家長, B, header 老師, A, C, header 學生].
     */
    private List<ViewHolerItem> getViewHolerItems()
    {
        List<ViewHolerItem> viewHolerItems = new ArrayList<>();

        List<UserInfo> userInfos = RoleManager.getsInstance(mContext).getUsers();

        viewHolerItems.add(new ViewHolerItem("家長",null));


        for (UserInfo userInfo : userInfos) {

            if (userInfo.getRole().equals("家長"))
            {
                viewHolerItems.add(new ViewHolerItem("家長", userInfo));
            }
        }

        viewHolerItems.add(new ViewHolerItem("老師",null));

        for (UserInfo userInfo : userInfos) {

            if (userInfo.getRole().equals("老師"))
            {
                viewHolerItems.add(new ViewHolerItem("老師", userInfo));
            }
        }

        viewHolerItems.add(new ViewHolerItem("學生",null));

        for (UserInfo userInfo : userInfos) {

            if (userInfo.getRole().equals("學生"))
            {
                viewHolerItems.add(new ViewHolerItem("學生", userInfo));
            }
        }

        return viewHolerItems;
    }

    private void showModules(UserInfo userInfo) {
        // Closes the chooser and shows the module area in both paths below.
        mModuleView = true;
        mContextView.findViewById(R.id.userList).setVisibility(View.GONE);
        mModuleLayout.setVisibility(View.VISIBLE);
        mNoUserLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);

        // A user counts as the same when dsns, role and name all match. In that case the module
        // grid (or the empty-module state) and the header arrow are refreshed. The rest of the
        // header and the banner are left as they are, and no slide-up animation plays.
        if (mCurrentUser != null
                && mCurrentUser.getApp().getDsns().equals(userInfo.getApp().getDsns())
                && mCurrentUser.getRole().equals(userInfo.getRole())
                && mCurrentUser.getName().equals(userInfo.getName())
                ) {
            // The grid is made visible first and switched off again only when the user has no
            // modules.
            mModuleListView.setVisibility(View.VISIBLE);

            // The shown user is stored in RoleManager on both paths, so a later showFirstItem can
            // restore it.
            RoleManager.getsInstance(mContext).setCurrentUser(userInfo);

            List<ModuleInfo> moduleInfoList = getModuleMetaList(userInfo);
            if (moduleInfoList.size() == 0)
            {
                mNoModuleLayout.setVisibility(View.VISIBLE);
                mModuleListView.setVisibility(View.GONE);
            }
            ((ImageView)mContextView.findViewById(R.id.arrowImage)).setImageDrawable(mContext.getDrawable(R.drawable.ic_arrow_drop_down_white_24dp));

            mModuleListView.setAdapter(new MyModulesRecyclerViewAdapter(moduleInfoList));

            return;
        }
        else
        {
            // A different user, or the first one: the header, grid, animation and banner are all
            // rebuilt.
            mCurrentUser = userInfo;

            //刷新其他內容

            // 使用者頭像
            Bitmap bitmap = userInfo.getPhotoBitmap();
            ImageView imgHeader = (ImageView)mContextView.findViewById(R.id.userImage);
            // Users without a photo get the default account icon.
            if (bitmap != null)
            {
                imgHeader.setImageBitmap(bitmap);
            }
            else
            {
                imgHeader.setImageDrawable(mContext.getDrawable(R.drawable.ic_account_circle_white_64dp));
            }

            ((TextView)mContextView.findViewById(R.id.userName)).setText(mCurrentUser.getName());

            ((TextView)mContextView.findViewById(R.id.userSchoolName)).setText(mCurrentUser.getApp().getSchoolName());

            ((ImageView)mContextView.findViewById(R.id.arrowImage)).setImageDrawable(mContext.getDrawable(R.drawable.ic_arrow_drop_down_white_24dp));

            // A class and seat line appears only for the 家長 and 學生 roles, which are cast to
            // ChildInfo and StudentInfo; class 301 and seat 5 give "301 班 5 號". Other roles hide
            // the line.
            if (mCurrentUser.getRole().equals("家長"))
            {
                mContextView.findViewById(R.id.userClassName).setVisibility(View.VISIBLE);
                ((TextView)mContextView.findViewById(R.id.userClassName)).setText(String.format("%s 班 %s 號", ((ChildInfo) mCurrentUser).getClassName(), ((ChildInfo) mCurrentUser).getSeatNo()));

            }
            else if(mCurrentUser.getRole().equals("學生"))
            {
                mContextView.findViewById(R.id.userClassName).setVisibility(View.VISIBLE);

                ((TextView)mContextView.findViewById(R.id.userClassName)).setText(String.format("%s 班 %s 號", ((StudentInfo) mCurrentUser).getClassName(), ((StudentInfo) mCurrentUser).getSeatNo()));
            }
            else
            {
                mContextView.findViewById(R.id.userClassName).setVisibility(View.GONE);
            }



            RoleManager.getsInstance(mContext).setCurrentUser(userInfo);

            List<ModuleInfo> moduleInfoList = getModuleMetaList(userInfo);

            if (moduleInfoList.size() == 0)
            {
                mNoModuleLayout.setVisibility(View.VISIBLE);
                mModuleListView.setVisibility(View.GONE);
            }
            else
            {
                // Only this path plays the slide-up animation on the grid.
                mModuleListView.setVisibility(View.VISIBLE);
                mNoModuleLayout.setVisibility(View.GONE);
                mModuleListView.startAnimation(mSlideUpAnim);
            }

            mModuleListView.setAdapter(new MyModulesRecyclerViewAdapter(moduleInfoList));


            // 圖檔 BANNERURL
            if (userInfo.getSchool().get("BannerUrl") != null && !userInfo.getSchool().get("BannerUrl").equals("")) {

                // The banner is only fetched when the school map has a non-empty BannerUrl;
                // otherwise the banner view keeps whatever image it already had.
                final ImageView bannerImage = (ImageView) mContextView.findViewById(R.id.bannerImage);

                // Downloads and decodes the banner off the main thread and sets it in
                // onPostExecute, which runs on the main thread.
                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            String url = userInfo.getSchool().get("BannerUrl");
                            url = url.replace("http://", "https://");
                            URL urlConnection = new URL(url);
                            // BitmapFactory.decodeStream returns null when the data cannot be
                            // decoded, and the banner is then set to null.
                            mBannerBitmap = BitmapFactory.decodeStream(urlConnection.openConnection()
                                    .getInputStream());
                        } catch (Exception ex) {
                            // Failures are only logged; onPostExecute still runs.
                            Log.d(TAG, ex.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);


                        // bannerImage was looked up before the task started, so the result goes to
                        // that view.
                        bannerImage.setImageBitmap(mBannerBitmap);

                    }
                };

                // The thread-pool executor lets several banner downloads run at once, and they all
                // write the same mBannerBitmap.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }

    }

    /**
     * Keeps the user's own module keys, in the order of userInfo.getModules, that are allowed for
     * the user's role and that ModuleManager can resolve to a ModuleInfo. Keys that resolve to
     * null are skipped, so the result may be empty.
     */
    private List<ModuleInfo> getModuleMetaList(UserInfo userInfo) {

        List<String> moduleMetaList = ModuleManager.getModuleKeysByRole(mContext, userInfo.getRole());

        // Users with the 老師 role are cast to TeacherInfo; when getDominator is true, keys allowed
        // for the 決策人員 role are allowed as well.
        if (userInfo.getRole().equals("老師") && ((TeacherInfo)userInfo).getDominator())
        {
            moduleMetaList.addAll(ModuleManager.getModuleKeysByRole(mContext, "決策人員"));

            // remove duplicated items.
            moduleMetaList = new ArrayList<>(new HashSet<>(moduleMetaList));
        }


        List<ModuleInfo> moduleInfoList = new ArrayList<>();
        for (String key : userInfo.getModules()) {
            if (moduleMetaList.contains(key)) {
                ModuleInfo smeta = ModuleManager.getModuleByKey(mContext, key);
                if (smeta != null) {
                    moduleInfoList.add(smeta);
                }
            }
        }

        return moduleInfoList;
    }

    /**
     * Shown when RoleManager holds no users.
     */
    private void showNoItem()
    {
        mNoUserLayout.setVisibility(View.VISIBLE);
        mModuleLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the user last stored in RoleManager if a listed user still has the same dsns and
     * role, and otherwise shows the first listed user. The match ignores the name, unlike the
     * same-user check in showModules. A stored teacher at school X is restored while some teacher
     * at X is listed; once none is, the first user is shown.
     */
    private void showFirstItem()
    {
        List<UserInfo> userInfos = RoleManager.getsInstance(mContext).getUsers();

        if (userInfos.size() > 0) {

            UserInfo showUser = null;
            boolean find = false;


            UserInfo usedUser = RoleManager.getsInstance(mContext).getCurrentUser();

            if (usedUser != null) {

                for (UserInfo userInfo : userInfos) {
                    if (userInfo.getApp().getDsns().equals(usedUser.getApp().getDsns())
                            && userInfo.getRole().equals(usedUser.getRole())) {
                        find = true;
                        break;
                    }
                }

                if (find) {
                    // Passes the stored user object itself, not the matching list entry.
                    showModules(usedUser);
                    return;
                } else {
                    showUser = userInfos.get(0);
                }
            } else {
                showUser = userInfos.get(0);
            }

            showModules(showUser);
        }
        else
        {
            showNoItem();
        }
    }

    /**
     * Public so the host can reload after the user list changes; before onCreateView it does
     * nothing, and onCreateView calls it itself.
     */
    public void refreshContent() {
        if (isViewCreated) {
            showFirstItem();
        }
    }


    /**
     * Backs the chooser list with two view types: role headers and user rows.
     */
    public class UserRecyclerViewAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // A row is a header exactly when it has no user.
            ViewHolerItem item = mValues.get(position);

            if(item.isHeader())
                return VIEWTYPE_HEADER;
            else
                return VIEWTYPE_LISTITEM;
        }

        private static final int VIEWTYPE_HEADER = 0;
        private static final int VIEWTYPE_LISTITEM = 1;

        private final List<ViewHolerItem> mValues;

        public UserRecyclerViewAdapter(List<ViewHolerItem> items) {
            mValues = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            if (viewType == VIEWTYPE_HEADER)
            {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_select_user_header, parent, false);

                return new HeaderViewHolder(view);
            }
            else
            {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_select_user_item, parent, false);

                return new ItemViewHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final ViewHolerItem item = mValues.get(position);

            if (item.isHeader())
            {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;

                headerViewHolder.TITLEVIEW.setText(item.getHeader());

                // The header's title doubles as the role key: the loop counts user rows whose role
                // equals it.
                int count = 0;
                for(ViewHolerItem itemTemp : mValues)
                {
                    if (itemTemp.isHeader())
                        continue;

                    if (itemTemp.getUserInfo().getRole().equals(item.getHeader()))
                        count++;
                }

                // 沒有此身份的使用者時隱藏標題
                if (count == 0)
                {
                    // Besides being hidden, the row's height is forced to 0.
                    headerViewHolder.ROOTVIEW.setVisibility(View.GONE);

                    GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)headerViewHolder.ROOTVIEW.getLayoutParams();
                    lp.height = 0;
                    headerViewHolder.ROOTVIEW.setLayoutParams(lp);
                }
            }
            else
            {
                ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
                // Stored on the holder, but the click listener below uses the captured item
                // instead.
                itemViewHolder.HOLDERITEM = item;

                // 家長 rows show name, school and class; 老師 and 學生 rows put the school first and the
                // name second, with no right-hand text. getViewHolerItems admits no other roles.
                if (item.getUserInfo().getRole().equals("家長"))
                {
                    ChildInfo childInfo = (ChildInfo)item.getUserInfo();
                    if (childInfo.getPhotoBitmap() != null)
                    {
                        itemViewHolder.PHOTOVIEW.setImageBitmap(childInfo.getPhotoBitmap());
                    }
                    else
                    {
                        itemViewHolder.PHOTOVIEW.setImageDrawable(mContext.getDrawable(R.drawable.ic_account_circle_black_64dp));
                    }
                    itemViewHolder.TITLEVIEW.setText(childInfo.getName());
                    itemViewHolder.SUBTITLEVIEW.setText(childInfo.getApp().getSchoolName());
                    itemViewHolder.RIGHTTITLEVIEW.setText(String.format("%s", childInfo.getClassName()));
                }
                else if (item.getUserInfo().getRole().equals("老師"))
                {
                    TeacherInfo teacherInfo = (TeacherInfo)item.getUserInfo();

                    if (teacherInfo.getPhotoBitmap() != null)
                    {
                        itemViewHolder.PHOTOVIEW.setImageBitmap(teacherInfo.getPhotoBitmap());
                    }
                    else
                    {
                        itemViewHolder.PHOTOVIEW.setImageDrawable(mContext.getDrawable(R.drawable.ic_account_circle_black_64dp));
                    }

                    itemViewHolder.TITLEVIEW.setText(teacherInfo.getApp().getSchoolName());
                    itemViewHolder.SUBTITLEVIEW.setText(teacherInfo.getName());
                    itemViewHolder.RIGHTTITLEVIEW.setText("");
                }
                else if (item.getUserInfo().getRole().equals("學生"))
                {
                    StudentInfo studentInfo = (StudentInfo)item.getUserInfo();

                    if (studentInfo.getPhotoBitmap() != null)
                    {
                        itemViewHolder.PHOTOVIEW.setImageBitmap(studentInfo.getPhotoBitmap());
                    }
                    else
                    {
                        itemViewHolder.PHOTOVIEW.setImageDrawable(mContext.getDrawable(R.drawable.ic_account_circle_black_64dp));
                    }

                    itemViewHolder.TITLEVIEW.setText(studentInfo.getApp().getSchoolName());
                    itemViewHolder.SUBTITLEVIEW.setText(studentInfo.getName());
                    itemViewHolder.RIGHTTITLEVIEW.setText("");
                }

                // Records a visit under the module key "1campus_app", then shows that user;
                // choosing the user already shown takes the same-user path in showModules.
                itemViewHolder.MAINLAYOUT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SendVisitOBJ.Visit(mContext,item.getUserInfo(),"1campus_app");
                        showModules(item.getUserInfo());
                    }
                });

            }

        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {


            /**
             * Whole header row, kept so the row can be hidden when its group is empty.
             */
            public final View ROOTVIEW;

            public final TextView TITLEVIEW;

            public HeaderViewHolder(View view) {
                super(view);

                ROOTVIEW = view;

                TITLEVIEW = (TextView)ROOTVIEW.findViewById(R.id.txtName);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + TITLEVIEW.getText() + "'";
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {


            /**
             * The tap target for choosing the user.
             */
            public final LinearLayout MAINLAYOUT;

            public final ImageView PHOTOVIEW;
            public final TextView TITLEVIEW;
            public final TextView SUBTITLEVIEW;
            public final TextView RIGHTTITLEVIEW;
            public ViewHolerItem HOLDERITEM;

            public ItemViewHolder(View view) {
                super(view);


                MAINLAYOUT = (LinearLayout)view.findViewById(R.id.mainLayout);

                PHOTOVIEW = (ImageView)view.findViewById(R.id.imgPhoto);
                TITLEVIEW = (TextView)view.findViewById(R.id.txtTitle);
                SUBTITLEVIEW = (TextView)view.findViewById(R.id.txtSubtitle);
                RIGHTTITLEVIEW = (TextView)view.findViewById(R.id.txtRightTitle);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + TITLEVIEW.getText() + "'";
            }
        }
    }

    /**
     * One chooser row: a header when userInfo is null, otherwise a user row. The header string
     * names the role group; for user rows the adapter reads the role from userInfo instead.
     */
    public class ViewHolerItem
    {
        public ViewHolerItem(String header, UserInfo userInfo) {
            this.header = header;
            this.userInfo = userInfo;
        }

        private String header;
        private UserInfo userInfo;

        public boolean isHeader()
        {
            if (userInfo == null)
                return  true;
            else
                return false;
        }

        public String getHeader() {
            return header;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }
    }


    /**
     * Backs the module grid with one cell per ModuleInfo, in the order getModuleMetaList produced.
     */
    public class MyModulesRecyclerViewAdapter extends  RecyclerView.Adapter<MyModulesRecyclerViewAdapter.ViewHolder> {

        private final List<ModuleInfo> mValues;

        public MyModulesRecyclerViewAdapter(List<ModuleInfo> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_module_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final ModuleInfo meta = mValues.get(position);

            // Kept so the click passes the item currently bound to this holder.
            holder.mItem = meta;

            // WEB modules, matched case-insensitively, load their icon from a URL through Glide
            // tied to this fragment and take their title from the web info; other types use
            // bundled icon and name resources.
            if(meta.getModuleType().equalsIgnoreCase("WEB")) {

                Glide
                        .with(PageModuleFragment.this)
                        .load(meta.getWebInfo().getIconUrl())
                        .into(holder.mIconView);
                holder.mTitleView.setText(meta.getWebInfo().getTitle());
            }
            else {


                holder.mIconView.setImageResource(meta.getIconResourceID());
                holder.mTitleView.setText(meta.getNameResourceID());
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mModuleListener != null) {

                        // The visit is recorded for the user current at tap time, before the host
                        // opens the module.
                        SendVisitOBJ.Visit(mContext, mCurrentUser,meta.getModuleKey());

                        String userName = mCurrentUser.getName();

                        // 使用 Activity 的 callback 來啟動模組。
                        mModuleListener.onModuleSelected(holder.mItem, userName);
                    }
                }
            });
        }


        private void SendVisitTask(String ref, String moduleKey, String campusKey) {

            SetVisitTask sendTask = new SetVisitTask(getContext(), ref, moduleKey, campusKey, new OnReceiveListener<String>() {

                @Override
                public void onReceive(String s) {
                    if (isDetached()) {
                        return;
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (isDetached()) {
                        return;
                    }
                }
            });
            sendTask.execute();

        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final ImageView mIconView;
            public final TextView mTitleView;
            public ModuleInfo mItem;

            public ViewHolder(View view) {
                super(view);

                mView = view;
                mIconView = (ImageView) view.findViewById(R.id.imgModuleItemIcon);
                mTitleView = (TextView) view.findViewById(R.id.txtModuleItemTitle);



            }

            @Override
            public String toString() {
                return super.toString() + " '" + mTitleView.getText() + "'";
            }
        }
    }


    /**
     * Implemented by the host activity; receives the tapped module and the current user's name.
     */
    public interface OnModuleInteractionListener{
        public void onModuleSelected(ModuleInfo metaInfo, String userName);
    }

    /**
     * Sends visit records without waiting for or reading a result.
     */
    public static class SendVisitOBJ {

        //傳遞造訪記錄物件
        public static void Visit(Context mContext, UserInfo userInfo, String moduleKey) {

            // Maps the role to the reference sent with the visit; an unmatched role is only
            // logged, and ref is passed on at its initial value.
            String ref = "";
            if (userInfo.getRole().equals("家長"))
                ref = "parent";
            else if (userInfo.getRole().equals("老師"))
                ref = "teacher";
            else if (userInfo.getRole().equals("學生"))
                ref = "student";
            else
                Log.d("SendVisitOBJ", "不確定身份");

            // The user's app dsns is sent as the campus key.
            RunVisit(mContext,ref,moduleKey,userInfo.getApp().getDsns());

        }

        /**
         * Both callbacks are empty, so the outcome of the send is never observed.
         */
        private static void RunVisit(Context mContext, String ref, String moduleKey, String campusKey) {
            SetVisitTask sendTask = new SetVisitTask(mContext, ref, moduleKey, campusKey, new OnReceiveListener<String>() {

                @Override
                public void onReceive(String s) {
                }

                @Override
                public void onError(Exception e) {
                }

            });
            sendTask.execute();
        }
    }
}
