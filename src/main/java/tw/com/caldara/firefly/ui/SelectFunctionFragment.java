/*
 * Lists the modules enabled for the current school, followed by a logout row that shows the
 * signed-in account. onViewCreated filters Pupa's full module list by the school's selected module
 * keys and then attaches the adapter, which reads the filtered list. Row taps go to the host
 * activity through SelectFunctionFragmentListener, which onAttach takes from the context.
 */
package tw.com.caldara.firefly.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tw.com.caldara.firefly.ModuleMeta;
import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.credential.AccountInfo;
import tw.com.caldara.firefly.exception.unhandledexception.CollectException;
import tw.com.caldara.firefly.util.StringUtil;

public class SelectFunctionFragment extends Fragment
{
    private Context context;
    private ListView mListView;
    /**
     * Stays null until onViewCreated builds it, and the adapter needs it.
     */
    private List<ModuleMeta> mModules;

    public static SelectFunctionFragment newInstance()
    {
        return new SelectFunctionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_function, container, false);
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // For example, three modules give four rows, and row 3 is logout.
            return mModules.size() + 1; // [登出]
        }

        @Override
        public Object getItem(int i)
        {
            // Null marks the logout row.
            if(mModules.size() == i)
            {
                return null;
            }

            return mModules.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if(i == mModules.size()) // [登出]
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_logout, null);
                TextView emailView = (TextView) view.findViewById(R.id.account_mail);
                TextView nameView = (TextView) view.findViewById(R.id.account_name);

                AccountInfo info = Pupa.getInstance(getActivity()).getCurrentUser(getContext());

                String name = info.getUserName();

                // The name is blank when both the first and last names are null or whitespace.
                // Otherwise the full user name is shown.
                if(StringUtil.isNullOrWhitespace(info.getLastName()) && StringUtil.isNullOrWhitespace(info.getFirstName()))
                    nameView.setText("");
                else
                    nameView.setText(name);

                emailView.setText(info.getLoginName());
            }
            else
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_function, null);
                ImageView imgFunction = (ImageView) view.findViewById(R.id.imgFunction);
                TextView txtFunctionName = (TextView) view.findViewById(R.id.txtFunctionName);

                final ModuleMeta module = mModules.get(i);
                imgFunction.setImageResource(module.getIconResourceID());
                // The module's name resource is resolved through the activity's resources.
                txtFunctionName.setText(getActivity().getResources().getText(module.getModuleNameResourceID()));
            }

            return view;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Rebuilt on every view creation, so re-creating the view never duplicates modules.
        mModules = new ArrayList<>();

        Pupa pupa = Pupa.getInstance(getActivity());

        //功能清單
        if(pupa.getCurrentApp() != null)
        {
            Set<String> selections = pupa.getSchoolModulesByDSNS(pupa.getCurrentApp().getDsns());
            // An empty selection leaves no module rows. Kept modules follow getModules order, not
            // the set's order.
            if(selections.size() > 0) {
                List<ModuleMeta> allModules = pupa.getModules();
                for (ModuleMeta module : allModules) {
                    if (selections.contains(module.getModuleKey())) {
                        mModules.add(module);
                    }
                }
            }

        }

        mListView = (ListView) view.findViewById(R.id.lvFunctions);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The position equal to the module count is the logout row, matching the adapter's
                // last row.
                if(mModules.size() == i) //[登出]
                {
                    mListener.onLogout();
                }
                else
                {
                    ModuleMeta module = mModules.get(i);
                    mListener.onFunctionSelected(module);
                }
            }
        });

        mAdapter.notifyDataSetChanged();
    }

    /**
     * 用來和外部溝通的物件。
     */
    private SelectFunctionFragmentListener mListener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Otherwise the error is collected and mListener stays null.
        if (context instanceof SelectFunctionFragmentListener)
        {
            mListener = (SelectFunctionFragmentListener) context;
        }
        else
        {
            RuntimeException e = new RuntimeException(context.toString() + " must implement SelectChildFragmentListener");
            new CollectException().collect(getActivity(), "", "Select Children Fragment", "", "", e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so taps never reach a detached host.
        mListener = null;
    }

    /**
     * 用來和外部溝通的介面，接上這個介面可以變跟這個 Fragment。
     * 與佈景設計有關的事，都透過 Fragment 來實現，與流程等行為有關的事，則透過這個介面與主 Activity 溝通。
     */
    public interface SelectFunctionFragmentListener
    {
        /**
         * 當選擇了某個功能時。
         */
        void onFunctionSelected(ModuleMeta moduleMeta);

        /**
         * 登出時。
         */
        void onLogout();
    }
}
