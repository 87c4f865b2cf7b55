/*
 * Inflates the home layout and sets the action bar title to the home module name, the current
 * app's full name and the current student's name, joined by spaces. An absent app or student
 * leaves its part of the title empty.
 */
package tw.com.caldara.firefly.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.model.StudentInfo;

public class HomeFragment extends Fragment
{
    private StudentInfo mStudent;
    private String mDsnsName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        String title = getActivity().getResources().getString(R.string.home_module_name);
        String dsnsTitle = "";
        AppInfo appInfo = Pupa.getInstance(getActivity()).getCurrentApp();
        // With no current app the school part stays empty. The format on the title line still
        // inserts its separating spaces.
        if (appInfo != null)
            dsnsTitle = appInfo.getFullName();

        String studentTitle = "";
        StudentInfo student = Pupa.getInstance(getActivity()).getCurrentStudent();
        if (student != null)
            studentTitle = student.getName();

        // For example, "Home", an empty school name and "Amy" give "Home  Amy", with two spaces in
        // the middle.
        title = String.format("%s %s %s", title, dsnsTitle, studentTitle);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

        GridView gv = (GridView) view.findViewById(R.id.gridView);

        Pupa.getInstance(getActivity()).getModules();
    }
}
