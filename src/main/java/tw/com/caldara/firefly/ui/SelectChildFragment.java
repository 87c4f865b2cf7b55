/*
 * Lists the children (parent identity) or the schools (any other identity) the user can switch to,
 * leaving out the one now selected, and ends the list with an add row that also shows the app
 * version. prepareData fills the lists from Pupa, and the adapter reads them back by the same
 * identity check. Taps, add requests and swipe-to-refresh go to the host activity through
 * SelectChildFragmentListener, while removals run a remove task and rebuild the lists when it
 * succeeds. onCreate must set mPupa and fill the lists before onViewCreated attaches the adapter.
 */
package tw.com.caldara.firefly.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.child.RemoveChildTask;
import tw.com.caldara.firefly.credential.IdentityEnum;
import tw.com.caldara.firefly.exception.unhandledexception.CollectException;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.school.RemoveSchoolTask;
import tw.com.caldara.firefly.util.NetworkUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

/**
 * 選擇小孩清單。
 */
public class SelectChildFragment extends Fragment
{
    /**
     * 清單物件。
     */
    private ListView mListView;

    /**
     * 將刷新效果加到清單上。
     */
    private SwipeRefreshLayout mSwipeListView;

    /**
     * 小孩清單。
     */
    private List<StudentInfo> mStudents;
    /**
     * Schools shown when the identity is not parent; only the list for the current identity is
     * filled.
     */
    private List<AppInfo> mApps;

    /**
     * 預設的功能清單 Key 的名稱。
     */
    private static final String HS_MODULES = "modules_check";

    /**
     * 資料層訪問物件。
     */
    private Pupa mPupa;

    /**
     * 下載資料時，要顯示的蓋板。
     */
    private Snackbar snack;

    /**
     * The argument bundle is empty; no state is passed in.
     */
    public static SelectChildFragment newInstance()
    {
        SelectChildFragment fragment = new SelectChildFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // mPupa must be set first, because prepareData reads the identity and the lists from it.
        mPupa = Pupa.getInstance(getActivity());
        prepareData();
    }

    /**
     * Existing lists are cleared rather than replaced, so repeated calls after a removal never
     * duplicate rows and the adapter keeps the same list objects.
     */
    private void prepareData()
    {
        if (mStudents == null)
        {
            mStudents = new ArrayList<>();
            mApps = new ArrayList<>();
        }
        else
        {
            mStudents.clear();
            mApps.clear();
        }

        if (mPupa.getIdentityType() == IdentityEnum.PARENT)
        {
            // In this branch getCurrentStudent must not be null, since its DSNS and id are read
            // for every child.
            List<StudentInfo> studentInfos = mPupa.getMyChildren();

            // DSNS is compared ignoring case and the student id exactly, so "ABC" with id "7"
            // matches the current "abc" with id "7" and is skipped.
            for (StudentInfo studentInfo : studentInfos)
            {
                // 把當下選擇的同學濾掉。
                if (studentInfo.getDSNS().toUpperCase().equals(mPupa.getCurrentStudent().getDSNS().toUpperCase()) && studentInfo.getStudentId().equals(mPupa.getCurrentStudent().getStudentId()))
                    continue;

                mStudents.add(studentInfo);
            }
        }
        else
        {
            // In this branch getCurrentApp must not be null, since its DSNS is read for every
            // school.
            List<AppInfo> appInfos = mPupa.getMyAppInfos();

            for (AppInfo appInfo : appInfos)
            {
                // 把當下選擇的學校濾掉。
                if (appInfo.getDsns().toUpperCase().equals(mPupa.getCurrentApp().getDsns().toUpperCase()))
                    continue;

                mApps.add(appInfo);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_select_child, container, false);
    }

    /**
     * Row positions 0 to size minus 1 map to list entries. Position size is the add row, for which
     * getItem returns null.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            int count = 0;
            if(mPupa.getIdentityType() == IdentityEnum.PARENT)
            {
                count = mStudents.size();
            }
            else
            {
                count = mApps.size();
            }

            // For example, two children give a count of 3: rows 0 and 1 are children and row 2 is
            // the add row.
            return (count + 1); // [加入小孩功能]
        }

        @Override
        public Object getItem(int i)
        {
            // The identity is checked on every call, so it must match the one prepareData used, or
            // the wrong list is read.
            if(mPupa.getIdentityType() == IdentityEnum.PARENT)
            {
                if(mStudents.size() == i)
                {
                    return null;
                }

                return mStudents.get(i);
            }
            else
            {
                if(mApps.size() == i)
                {
                    return null;
                }

                return mApps.get(i);
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        // A new row view is inflated on every call; the recycled view is not reused.
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if(mPupa.getIdentityType() == IdentityEnum.PARENT)
            {
                if (i == mStudents.size())
                {
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_add_child, null);
                    // Fallback kept when the package lookup throws, because the exception is
                    // swallowed.
                    String versionName = "Ver:0.0.0";
                    try {
                        PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                        versionName = pInfo.versionName;
                    } catch (Exception e) {

                    }

                    TextView setAppVersion = (TextView) view.findViewById(R.id.app_set_version);
                    setAppVersion.setText("Ver : " + versionName);

                    // Binding the last row (the add row) turns off the refresh spinner.
                    mSwipeListView.setRefreshing(false);
                }
                else
                {
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_child, null);
                    RoundedImageView imgPhoto = (RoundedImageView) view.findViewById(R.id.imgPhoto);
                    TextView txtStudentName = (TextView) view.findViewById(R.id.txtStudentName);
                    TextView txtClassName = (TextView) view.findViewById(R.id.txtChildClassName);
                    TextView txtSchoolName = (TextView) view.findViewById(R.id.txtChildSchoolName);

                    // Captured as final so the delete click removes this row's child.
                    final StudentInfo child = mStudents.get(i);
                    Bitmap bitmap = child.getPhotoBitmap();
                    if (bitmap != null)
                    {
                        imgPhoto.setImageBitmap(bitmap);
                    }
                    else
                    {
                        //小孩照片
                        imgPhoto.setImageResource(R.drawable.boy);
                    }

                    txtStudentName.setText(child.getName());
                    // For example, class "301" and seat 12 give "301 ( 12 ) ".
                    txtClassName.setText(child.getClassName() + " ( " + child.getSeatNo() + " ) ");

                    //學校名稱
                    AppInfo appInfo = mPupa.getAppInfoByDSNS(child.getDSNS());
                    // The school name is left blank when no app matches the child's DSNS.
                    txtSchoolName.setText((appInfo == null) ? "" : appInfo.getFullName());

                    /**
                     * 移除小孩功能
                     */
                    TextView txtDelete = (TextView) view.findViewById(R.id.txt_delete);
                    txtDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeStudent(child);
                        }
                    });
                }
            }
            else
            {
                if (i == mApps.size())
                {
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_add_school, null);

                    String versionName = "Ver:0.0.0";
                    try {
                        PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                        versionName = pInfo.versionName;
                    } catch (Exception e) {

                    }

                    TextView setAppVersion = (TextView) view.findViewById(R.id.app_set_version);
                    setAppVersion.setText("Ver : " + versionName);

                    mSwipeListView.setRefreshing(false);
                }
                else
                {
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_school, null);
                    final RoundedImageView imgPhoto = (RoundedImageView) view.findViewById(R.id.imgPhoto);
                    TextView txtStudentName = (TextView) view.findViewById(R.id.txtStudentName);

                    final AppInfo app = mApps.get(i);

                    // Every school row uses the same fixed icon.
                    imgPhoto.setImageResource(R.drawable.school);

                    txtStudentName.setText(app.getTitle());

                    TextView txtDelete = (TextView) view.findViewById(R.id.txt_delete);
                    txtDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeApplication(app);
                        }
                    });
                }
            }

            return view;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        mListView = (ListView) view.findViewById(R.id.lvChildren);

        mSwipeListView = (SwipeRefreshLayout) view.findViewById(R.id.swipeReload);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // With no host listener (see onAttach), taps are ignored.
                if (mListener == null)
                    return;

                // The item type picks the callback: null means the add row, StudentInfo means a
                // child, and anything else is taken as an AppInfo.
                Object item = mAdapter.getItem(i);
                if (item == null)
                {
                    mListener.onAddItem();
                }
                else if (item instanceof StudentInfo)
                {
                    mListener.onChildSelected((StudentInfo) item);
                }
                else
                {
                    mListener.onAppSelected((AppInfo) item);
                }
            }

        });

        mSwipeListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // When online, the spinner stays on until the host calls stopRefreshEffect or the
                // add row is bound again. When offline, a message is shown and the spinner stops
                // at once.
                if(NetworkUtil.isConnected(getActivity()))
                {
                    if (mListener != null)
                    {
                        mListener.onReloadItems();
                    }
                }
                else
                {
                    showMsg(getActivity().getResources().getString(R.string.no_network_avalable));
                    mSwipeListView.setRefreshing(false);
                }
            }
        });

        // Redraws the list from the entries prepareData filled in onCreate.
        mAdapter.notifyDataSetChanged();
    }

    private void showMsg(String msg)
    {
        // Anchored to the list view, so it needs onViewCreated to have run.
        Snackbar.make(mListView, msg, Snackbar.LENGTH_LONG).show();
    }

    /**
     * 移除多一學校
     */
    private void removeApplication(final AppInfo sc)
    {
        // An indefinite snackbar stays up until one of the task callbacks dismisses it.
        final Snackbar snackbar = Snackbar.make(mListView, "Delete " + sc.getTitle(), Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        new RemoveSchoolTask(getActivity(), sc, new Cancelable(), new OnReceiveListener<Void>() {
            @Override
            public void onReceive(Void aVoid)
            {
                // The callback can arrive after the fragment has left its activity. Returning
                // early avoids touching views or the activity.
                if (getActivity() == null || isDetached())
                    return;

                snackbar.dismiss();

                // Rebuilds the lists from Pupa, then redraws so the removed school disappears.
                prepareData();

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception error)
            {
                if (getActivity() == null || isDetached())
                    return;

                snackbar.dismiss();

                // Records the failure with the school's DSNS and the current user's UUID and name
                // before telling the user.
                new CollectException().collect(getActivity(), sc.getDsns(), "SelectChildFragment.RemoveSchoolTask", mPupa.getCurrentUser(getActivity()).getUserUUID(), mPupa.getCurrentUser(getActivity()).getUserName(), error);

                Snackbar.make(mListView, "移除失敗", Snackbar.LENGTH_INDEFINITE).show();
            }
        }).execute();
    }

    /**
     * 移除小孩
     */
    private void removeStudent(final StudentInfo si)
    {
        final Snackbar snackbar = Snackbar.make(mListView, "Delete " + si.getName(), Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        new RemoveChildTask(getActivity(), si, new Cancelable(), new OnReceiveListener<Void>() {
            @Override
            public void onReceive(Void aVoid)
            {
                if(getActivity() == null || isDetached())
                    return;

                snackbar.dismiss();

                // Same rebuild-and-redraw step as the school path.
                prepareData();

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception error)
            {
                if(getActivity() == null || isDetached())
                    return;

                snackbar.dismiss();

                // Here the failure is only shown; no error report is collected.
                Snackbar.make(mListView, "移除失敗", Snackbar.LENGTH_INDEFINITE).show();
            }
        }).execute();
    }

    /**
     * 開始刷新。
     */
    public void startRefreshEffect()
    {
        // mSwipeListView is used without a null check, so this needs onViewCreated to have run
        // first.
        mSwipeListView.setRefreshing(true);

        // Kept in snack so stopRefreshEffect can dismiss it.
        snack = Snackbar.make(mSwipeListView, "取得小孩最新清單中...", Snackbar.LENGTH_LONG);
        snack.show();
    }

    /**
     * 結束刷新。
     */
    public void stopRefreshEffect()
    {
        // Safe to call before the view exists; it does nothing then.
        if (mSwipeListView != null)
        {
            mSwipeListView.setRefreshing(false);

            if (snack != null)
                snack.dismiss();
        }
    }

    /**
     * 用來和外部溝通的物件。
     */
    private SelectChildFragmentListener mListener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // If the host does not implement the listener, the error is collected, mListener stays
        // null and taps and refreshes are ignored.
        if (context instanceof SelectChildFragmentListener) {
            mListener = (SelectChildFragmentListener) context;
        } else {
            RuntimeException e = new RuntimeException(context.toString() + " must implement SelectChildFragmentListener");
            new CollectException().collect(getActivity(), "", "Select Children Fragment", "", "", e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks never reach a detached host.
        mListener = null;
    }

    /**
     * 用來和外部溝通的介面，接上這個介面可以變跟這個 Fragment。
     * 與佈景設計有關的事，都透過 Fragment 來實現，與流程等行為有關的事，則透過這個介面與主 Activity 溝通。
     */
    public interface SelectChildFragmentListener
    {
        /**
         * 當載入最新清單時。
         */
        void onReloadItems();

        /**
         * Called when a child row is tapped in the parent identity.
         */
        void onChildSelected(StudentInfo child);

        /**
         * Called when a school row is tapped in a non-parent identity.
         */
        void onAppSelected(AppInfo app);

        /**
         * 選擇加入小孩時。
         */
        void onAddItem();
    }
}
