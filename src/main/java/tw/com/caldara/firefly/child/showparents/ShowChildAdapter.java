/*
 * Builds one list row per child, showing the child's name and a nested list of that child's
 * parents. Parents come from a table keyed by student ID that is shared with the caller, and a
 * child with no entry gets an empty nested list. The setters only swap the data references; the
 * caller then calls notifyDataSetChanged to redraw.
 */
package tw.com.caldara.firefly.child.showparents;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.model.StudentInfo;

public class ShowChildAdapter extends ArrayAdapter<StudentInfo>
{
	private List<StudentInfo> mChildren;
	/**
	 * Maps a student ID to the parent elements found for that student.
	 */
	private Hashtable<String, List<Element>> htParents;
	private Context context;
	private OnParentItemClickedListener _listener;

	public interface OnParentItemClickedListener
	{
		void onParentItemClicked(Element eParent);
	}

	public ShowChildAdapter(Context context, List<StudentInfo> children,
			Hashtable<String, List<Element>> parents)
	{
		super(context, 0, children);

		this.mChildren = children;
		this.context = context;
		this.htParents = parents;
	}

	public void setParents(Hashtable<String, List<Element>> parents)
	{
		this.htParents = parents;
	}

	/**
	 * getView reads from this list, but the row count still comes from the list given to the
	 * constructor, so a new list must have at least that many entries.
	 */
	public void setChildren(List<StudentInfo> children)
	{
		mChildren = children;
	}

	public void setOnParentItemClickedListener(
			OnParentItemClickedListener listener)
	{
		_listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// position indexes mChildren, which has to stay in step with the list handed to the
		// superclass.
		StudentInfo student = mChildren.get(position);

		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_child_parents, null,
					false);
		}

		List<Element> parents = null;

		// A missing key yields an empty list so the nested view still gets an adapter.
		if (htParents.containsKey(student.getStudentId()))
			parents = htParents.get(student.getStudentId());
		else
			parents = new ArrayList<Element>();

		// 填入學生資料
		TextView txtName = (TextView) convertView
				.findViewById(R.id.txtChildName);

		txtName.setText(student.getName());

		ExpandableHeightListView lstParents = (ExpandableHeightListView) convertView
				.findViewById(R.id.lstChildParents);

		// A fresh nested adapter is made on every call, so a reused row always shows the current
		// child's parents.
		ExpandableHeightListViewAdapter adpParents = new ExpandableHeightListViewAdapter(
				context, parents);

		lstParents.setExpanded(true);
		lstParents.setAdapter(adpParents);
		lstParents.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				// 點選家長不做動作
			}
		});
		DisplayMetrics metrics = new DisplayMetrics();

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		return convertView;
	}
}
