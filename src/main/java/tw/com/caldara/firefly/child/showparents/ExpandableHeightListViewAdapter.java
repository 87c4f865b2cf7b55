/*
 * Renders each parent XML element as a row showing its name, account and relationship, each behind
 * a fixed label. It keeps its own reference to the list given to the constructor and reads rows
 * from it by position, so the row count and the shown data come from the same list.
 */
package tw.com.caldara.firefly.child.showparents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.util.XmlUtil;

public class ExpandableHeightListViewAdapter extends ArrayAdapter<Element>
{
	private List<Element> parents;
	private Context context;
	
	public ExpandableHeightListViewAdapter(Context context, List<Element> parents)
	{
		super(context, 0, parents);
		this.parents = parents;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Element eParent = parents.get(position);
		
		// An existing row view is reused; only a missing one is inflated, with parent supplying
		// layout parameters but without attaching to it.
		if(convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_child_parent_info, parent, false);
		
		TextView lblParentFullName = (TextView)convertView.findViewById(R.id.txtParentFullName);
		TextView lblParentLoginName = (TextView)convertView.findViewById(R.id.txtParentLoginName);
		TextView lblParentRelationship = (TextView)convertView.findViewById(R.id.txtParentRelationship);
		
		// Each label is prefixed to the text of one child element of the parent record.
		lblParentFullName.setText("家長：" + XmlUtil.getElementText(eParent, "ParentName"));
		lblParentLoginName.setText("Email：" + XmlUtil.getElementText(eParent, "Account"));
		lblParentRelationship.setText("關係：" + XmlUtil.getElementText(eParent, "Relationship"));
		
		return convertView;
	}
}
