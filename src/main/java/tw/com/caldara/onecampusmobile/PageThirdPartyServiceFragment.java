/*
 * Shows the list of third-party services in a pull-to-refresh list and sends each tap either to a
 * subscribe confirmation or to opening the service. Two server requests start when the view is
 * created. One loads the service catalogue, which is kept in the ThirdPartyServiceRecords
 * singleton. The other loads the user's subscriptions, which are kept here as a set of service
 * ids. A tap checks that set at tap time: an unsubscribed service goes through a confirm dialog
 * and an add-subscription request, which reloads the set and opens the service. The host activity
 * must implement OnServiceInteractionListener and is told about every service that gets opened.
 */
package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.caldara.onecampusmobile.Task.ThirdPartyServicesTasks;
import tw.com.caldara.onecampusmobile.models.ThirdPartyServiceRecord;
import tw.com.caldara.onecampusmobile.models.ThirdPartyServiceRecords;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PageThirdPartyServiceFragment.OnServiceInteractionListener} interface
 * to handle interaction events.
 */
public class PageThirdPartyServiceFragment extends Fragment {
    /**
     * Host activity, cast in onAttach and cleared in onDetach, so openServiceModule skips the
     * notification while detached.
     */
    private OnServiceInteractionListener mListener;

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;

    private ProgressBar mPgbLoading;
    private SwipeRefreshLayout mSwipeLayout;

    private Context mContext;

    private View mRootView;

    /**
     * Ids of subscribed services, taken from the ref_service_id fields of the subscription reply;
     * a tapped service whose id is absent here is treated as not yet subscribed.
     */
    private Set<String> mySubscriptionList;

    public static String TAG = "PageThirdPartyServiceFragment";

    public PageThirdPartyServiceFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_3rdpatry_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept as the anchor view for every Snackbar in this fragment.
        mRootView = view;

        mPgbLoading = (ProgressBar) view.findViewById(R.id.pgbLoading);

        // SwipeRefreshLayout
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        // A pull reloads only the service catalogue, not the subscription set.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadServiceList();
            }
        });
        // The user must pull 500 px, the DISTANCE_TO_TRIGGER_REFRESH field, before a refresh
        // fires.
        mSwipeLayout.setDistanceToTriggerSync(DISTANCE_TO_TRIGGER_REFRESH);
        // Hidden until the first catalogue load ends, whether it succeeds or fails; the progress
        // bar shows meanwhile, and fadeInSwipeLayout reveals the list.
        mSwipeLayout.setVisibility(View.GONE);

        recyclerView = (RecyclerView) view.findViewById(R.id.list3rdPatryServices);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(mContext);
        // The layout manager above is built with mContext, which onAttach has already set before
        // this callback runs.
        recyclerView.setLayoutManager(layoutManager);

        // Starts the asynchronous catalogue load; the set below only has to exist before the
        // subscription reply or a tap reads it, and the load callback itself never touches it.
        loadServiceList();

        mySubscriptionList = new HashSet<>();

        loadMySubscription();
    }

    /**
     * Replaces the subscription set with the server's list. The set is cleared before parsing, so
     * a reply that fails part way leaves only the ids read before the failure. A failed request
     * leaves the previous contents untouched. Example: a reply of [{ref_service_id: a},
     * {ref_service_id: a}, {ref_service_id: b}] leaves the set as {a, b}.
     */
    private void loadMySubscription() {
        ThirdPartyServicesTasks.getMySubscription(mContext, new ThirdPartyServicesTasks.StringRequestCallback() {
            @Override
            public void OnSuccess(String result) {
                mySubscriptionList.clear();

                try {

                    JSONArray jsonArray = new JSONArray(result);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        String serviceId = jsonObj.getString("ref_service_id");
                        if (!mySubscriptionList.contains(serviceId)) {
                            mySubscriptionList.add(serviceId);
                        }
                    }

                } catch (Exception ex) {
                    // Reached when the body is not a JSON array or an element lacks
                    // ref_service_id, since org.json getters throw in both cases.
                    Snackbar.make(mRootView, "解析個人訂閱紀錄時發生錯誤", Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void OnError(Exception error) {
                Snackbar.make(mRootView, "取得個人訂閱紀錄時發生錯誤", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks the catalogue singleton to reload from the server. Both outcomes end the first-load
     * spinner and reveal the list, and only success rebuilds the adapter.
     */
    private void loadServiceList() {
        ThirdPartyServiceRecords
                .getInstance(mContext)
                .loadFromServer(new ThirdPartyServiceRecords.ThirdPartyServiceRecordsCallback() {
                    @Override
                    public void OnDataLoaded() {
                        mPgbLoading.setVisibility(View.GONE);
                        fadeInSwipeLayout();
                        showServices();
                    }

                    @Override
                    public void OnError(Exception error) {
                        mPgbLoading.setVisibility(View.GONE);

                        fadeInSwipeLayout();
                        Snackbar.make(mRootView, error.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sets the swipe layout fully transparent, makes it visible, then animates alpha to 1 over
     * 1000 ms. It runs after every load, including pull-to-refresh reloads, so the list fades in
     * again each time.
     */
    private void fadeInSwipeLayout() {
        mSwipeLayout.setAlpha(0.0f);
        mSwipeLayout.setVisibility(View.VISIBLE);
        mSwipeLayout.animate().alpha(1.0f).setDuration(1000);
    }

    /**
     * Builds a fresh adapter over the singleton's current records on every load, rather than
     * updating the old one. Refreshing is switched on and off within this single call, which also
     * ends the spinner that a pull-to-refresh started.
     */
    private void showServices() {
        mSwipeLayout.setRefreshing(true);

        // specify an adapter
        mAdapter = new ThirdPartyServiceAdapter(
                mContext,
                ThirdPartyServiceRecords.getInstance(mContext).getAll(),
                new OnServiceInteractionListener() {
                    @Override
                    public void onServiceSelected(int position, final ThirdPartyServiceRecord record) {
                        Log.d(TAG, record.title);

                        // The set is read at tap time, so it reflects the latest subscription
                        // reply that has arrived.
                        if (!mySubscriptionList.contains(record.id)) {
                            addSubscription(position, record);
                        } else {
                            openServiceModule(position, record);
                        }
                    }
                });

        recyclerView.setAdapter(mAdapter);

        mSwipeLayout.setRefreshing(false);
    }

    /**
     * 訂閱前確認提示
     * @param position
     * @param rec
     */
    private void addSubscription(final int position, final ThirdPartyServiceRecord rec) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.ucampus_subscribe_alert_confirm_title);

        // Every %s in the description resource becomes <br/>, so Html.fromHtml turns each
        // placeholder into a line break instead of filling a value into it.
        String description = mContext.getResources().getString(R.string.ucampus_subscribe_alert_confirm_description)
                .replace("%s", "<br/>");

        builder.setMessage(Html.fromHtml(description));

        builder.setPositiveButton(mContext.getResources().getString(R.string.ucampus_subscribe_alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button subscribes; the negative button just lets the dialog
                // close.
                subscriptionService(position, rec);
            }
        });

        builder.setNegativeButton(mContext.getResources().getString(R.string.ucampus_subscribe_alert_cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //取消訂閱，不做任何事
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * 訂閱服務
     * @param position
     * @param rec
     */
    private void subscriptionService(final int position, final ThirdPartyServiceRecord rec) {
        // On success the subscription set reloads asynchronously while the service opens at once,
        // so the set may not yet contain rec.id when the service is shown.
        ThirdPartyServicesTasks.addMySubscription(mContext, rec.id, new ThirdPartyServicesTasks.StringRequestCallback() {
            @Override
            public void OnSuccess(String result) {
                Log.d("ThirdParty", result);
                loadMySubscription();

                openServiceModule(position, rec);
            }

            @Override
            public void OnError(Exception error) {
                Snackbar.make(mRootView, error.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 開啟服務 Activity
     * @param position
     * @param record
     */
    private void openServiceModule(int position, ThirdPartyServiceRecord record) {
        // Only native services are launched here, by service key through the catalogue singleton;
        // every service type is then reported to the listener.
        if (record.serviceType == ThirdPartyServiceRecord.ServiceType.NATIVE) {
            ThirdPartyServiceRecords
                    .getInstance(mContext)
                    .openService(record.serviceKey, mRootView);
        }

        if (mListener != null) {
            mListener.onServiceSelected(position, record);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        if (getActivity() != null) {
            // The cast throws ClassCastException if the host activity does not implement
            // OnServiceInteractionListener.
            mListener = (OnServiceInteractionListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped together with the listener, so the fragment keeps no reference to the departed
        // activity.
        mContext = null;
        mListener = null;
    }

    /*
     * SwipeRefreshLayout
     */
    private final int DISTANCE_TO_TRIGGER_REFRESH = 500;


    /**
     * 服務被選擇之後的 Callback
     */
    public interface OnServiceInteractionListener {
        /**
         * Receives the adapter position of the tapped row and its record whenever a service is
         * opened.
         */
        void onServiceSelected(int position, ThirdPartyServiceRecord record);
    }
}
