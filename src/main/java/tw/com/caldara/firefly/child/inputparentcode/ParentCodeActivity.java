/*
 * Lets the user pick a school by type and county from a list fetched from a public service, then
 * enter a parent code and a relationship, and returns them to the caller. onCreate builds the
 * views and wires the OK button, then loadSchoolList downloads the list off the main thread and
 * collects the distinct types and counties. Only when that load succeeds does startToDo attach the
 * three picker buttons. Selections are kept as view tags: the type and county tags hold the chosen
 * strings and the school tag holds the chosen school's XML element. submit validates the fields
 * and hands back the school's DSNS, the code and the relationship as extras with RESULT_OK.
 */
package tw.com.caldara.firefly.child.inputparentcode;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.BaseActivity;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.http.HttpUtil;

public class ParentCodeActivity extends BaseActivity
{
	private Toolbar mToolbar;
	private LinearLayout mBtnOK;
	private TextView mTxtCounty;
	private TextView mTxtSchoolName;
	private TextView mTxtType;
	private View mBtnCounty;
	private View mBtnSchool;
	private View mBtnType;
	private EditText mTxtParentCode;
	private EditText mTxtRelation;

	/**
	 * Every School element from the reply; assigned on the background thread and read by the
	 * school picker only after the load has succeeded.
	 */
	private List<Element> mSchoolList;
	/**
	 * DSNS of the chosen school, filled by submit just before it is put into the result.
	 */
	private String mDsnsName;
	/**
	 * Distinct non-blank Type values in the order they first appear in the list; these are the
	 * choices the type picker shows.
	 */
	private ArrayList<String> mTypes;
	/**
	 * Distinct non-blank County values, collected the same way and shown by the county picker.
	 */
	private ArrayList<String> mCounties;

	public static final int REQUEST_CODE_PARENT_CODE = 1002;
	/**
	 * Extra keys under which submit returns the DSNS, the parent code and the relationship.
	 */
	public static final String RESULT_DSNS = "dsns";
	public static final String RESULT_CODE = "code";
	public static final String RESULT_RELATIONSHIP = "relationship";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_parent_code);

		mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
		if (mToolbar != null)
			this.setSupportActionBar(mToolbar);

		// 顯示上一頁的按鈕
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.setTitle("輸入學生家長代碼");

		mTxtRelation = (EditText) findViewById(R.id.txtRelation);
		mTxtParentCode = (EditText) findViewById(R.id.txtParentCode);
		
		// 顯示 hint 文字
		setHint(mTxtRelation, R.string.code_hint_input_relation);
		setHint(mTxtParentCode, R.string.code_hint_input_code);
		
		mBtnOK = (LinearLayout) this.findViewById(R.id.btnOK);
		// Wired here, before the school list arrives, so submit can run even if the load fails; it
		// then marks the school as missing.
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				submit();
			}
		});
		
		// These buttons get their listeners only in startToDo, so taps on them do nothing until
		// the list has loaded.
		mBtnCounty = findViewById(R.id.btnCounty);
		mBtnSchool = findViewById(R.id.btnSchool);
		mBtnType = findViewById(R.id.btnType);
		mTxtCounty = (TextView) this.findViewById(R.id.txtCountyName);
		mTxtSchoolName = (TextView) this.findViewById(R.id.txtSchoolName);
		mTxtType = (TextView) this.findViewById(R.id.txtType);

		this.loadSchoolList();
	}
	
	//載入學校名單
	private void loadSchoolList()
	{
		// Both lists are rebuilt empty on each load so values never pile up across calls.
		mCounties = new ArrayList<String>();
		mTypes = new ArrayList<String>();
		
		new AsyncTask<Void, Void, Element>()
		{
			protected Element doInBackground(Void... params)
			{
				try
				{
					Element rsp = HttpUtil.getElement("https://dsa.example/dsa/campus.example/config.public/Get1CampusSchoolList");
					//取出所有學校
					List<Element> eRoot = XmlUtil.selectElements(rsp, "Response");
					// Only the first Response element is read; its School children become the full
					// list.
					mSchoolList = XmlUtil.selectElements(eRoot.get(0), "School");
					//整理縣市與類型
					for(Element e : mSchoolList)
					{
						String county = XmlUtil.getElementText(e, "County");
						// contains keeps each county once; for example, three schools in the same
						// county add a single entry.
						if(!StringUtil.isNullOrWhitespace(county) && !mCounties.contains(county))
							mCounties.add(county);
						String type = XmlUtil.getElementText(e, "Type");
						if(!StringUtil.isNullOrWhitespace(type) && !mTypes.contains(type))
							mTypes.add(type);
					}
				
					return rsp;
				}
				catch(Exception ex)
				{
					// Offline, or a reply without Response: onPostExecute shows the error.
					return null;
				}
			}
			
			protected void onPostExecute(Element rsp)
			{
				// A null result means the request or the parsing threw, and the pickers are left
				// without listeners.
				if(rsp == null)
				{
					Toast.makeText(ParentCodeActivity.this, R.string.addchild_get_school_list_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				startToDo();
			}
		}.execute();
	}
	
	//開始設定畫面
	private void startToDo()
	{
		mBtnType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				//顯示 dialog 給他選
				String[] items = mTypes.toArray(new String[mTypes.size()]);
				new MaterialDialog.Builder(ParentCodeActivity.this)
					.title("請選擇類型")
					.items(items)
					.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice(){
						@Override
						public boolean onSelection(MaterialDialog dialog,
								View itemView, int which, CharSequence text)
						{
							//填入選取結果
							mTxtType.setText(text);
							// The tag, not the shown text, is what the county and school pickers
							// check and filter on.
							mTxtType.setTag(text.toString());
							
							//學校必須馬上清空
							mTxtSchoolName.setText("請選擇學校");
							// A school picked under the old type may not match the new one, so its
							// tag is cleared and submit will demand a new pick.
							mTxtSchoolName.setTag(null);
							
							return true;
						}

					})
					.show();
			}
		});
		
		mBtnCounty.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// County comes after type, so a missing type tag blocks this picker.
				if(mTxtType.getTag() == null)
				{
					Toast.makeText(ParentCodeActivity.this, "請先選擇類型", Toast.LENGTH_SHORT).show();
					return;
				}
				
				//顯示 dialog 給他選
				String[] items = mCounties.toArray(new String[mCounties.size()]);
				new MaterialDialog.Builder(ParentCodeActivity.this)
					.title("請選擇縣市")
					.items(items)
					.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice(){
						@Override
						public boolean onSelection(MaterialDialog dialog,
								View itemView, int which, CharSequence text)
						{
							//填入選取結果
							mTxtCounty.setText(text);
							mTxtCounty.setTag(text.toString());
							
							//學校必須馬上清空
							mTxtSchoolName.setText("請選擇學校");
							mTxtSchoolName.setTag(null);
							
							return true;
						}

					})
					.show();
			}
		});
		
		mBtnSchool.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				//必須先選擇類型，沒選的話，跳出去
				if(mTxtType.getTag() == null)
				{
					Toast.makeText(ParentCodeActivity.this, "請先選擇類型", Toast.LENGTH_SHORT).show();
					return;
				}
				
				//必須先選擇縣市，沒選的話，跳出去
				if(mTxtCounty.getTag() == null)
				{
					Toast.makeText(ParentCodeActivity.this, "請先選擇縣市", Toast.LENGTH_SHORT).show();
					return;
				}
				
				//選出當下縣市與類型的學校
				final ArrayList<Element> schools = new ArrayList<Element>();
				ArrayList<String> schoolNames = new ArrayList<String>();
				String type = (String)mTxtType.getTag();
				String county = (String)mTxtCounty.getTag();
				for(Element e : mSchoolList)
				{
					String t = XmlUtil.getElementText(e, "Type");
					String c = XmlUtil.getElementText(e, "County");
					
					// Both fields are matched ignoring case, and a blank filter value matches
					// every school. Example: with a type and a county chosen, only schools whose
					// Type and County both equal those values, case aside, are listed.
					if((StringUtil.isNullOrWhitespace(type) || t.equalsIgnoreCase(type)) &&
							(StringUtil.isNullOrWhitespace(county) || c.equalsIgnoreCase(county)))
					{
						schools.add(e);
						schoolNames.add(XmlUtil.getElementText(e, "SchoolName"));
					}
				}				
				
				//顯示 dialog 給他選
				String[] items = schoolNames.toArray(new String[schoolNames.size()]);
				new MaterialDialog.Builder(ParentCodeActivity.this)
					.title("請選擇學校")
					.items(items)
					.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice(){
						@Override
						public boolean onSelection(MaterialDialog dialog,
								View itemView, int which, CharSequence text)
						{
							//校名及 dsns 都會查，索性記在這裡
							Element eSchool = schools.get(which);
							
							//填入選取結果
							mTxtSchoolName.setText(text);
							mTxtSchoolName.setTag(eSchool);
							
							return true;
						}
					})
					.show();
			}
		});
		
		// Sets the same submit handler on the OK button again.
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				submit();
			}
		});
	}

	//按返回鍵時結束頁面
	@Override
	public void onBackPressed()
	{
		// Back uses the same close path as the toolbar Up button, so both play the slide-out
		// animation.
		this.finishActivity();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_empty, menu);
		return true;
	}
	
	//設定 action bar 上一頁按鈕按下去的功能
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if(id == android.R.id.home)
		{
			//按下去就跟按返回差不多
			this.finishActivity();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void finishActivity()
	{
		//結束自己
		this.finish();
		// Called right after finish so the exit animation replaces the default transition.
		this.overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}
	
	//以小字顯示提示文字
	private void setHint(EditText edt, int resId)
	{
		// Wrapping the text in a small tag makes the hint render smaller than typed input.
		edt.setHint(Html.fromHtml("<small>" + this.getString(resId) +  "</small>"));
	}

	private void submit()
	{
		boolean inputValid = true;
		// Old errors are cleared first so a field fixed since the last try stops showing its
		// message.
		mTxtSchoolName.setError(null);
		mTxtParentCode.setError(null);
		mTxtRelation.setError(null);
		if (mTxtSchoolName.getTag() == null)
		{
			inputValid = false;
			mTxtSchoolName.setError("請選擇學校");
		}
		else
		{
			Element eSchool = (Element)mTxtSchoolName.getTag();
			mDsnsName = XmlUtil.getElementText(eSchool, "DSNS");
		}
		
		// All three checks run before returning, so every invalid field is marked at once.
		if(StringUtil.isNullOrWhitespace(mTxtParentCode.getText().toString()))
		{
			inputValid = false;
			mTxtParentCode.setError(getResources().getString(R.string.code_parentcode_can_not_be_empty));
		}
		if(StringUtil.isNullOrWhitespace(mTxtRelation.getText().toString()))
		{
			inputValid = false;
			mTxtRelation.setError(getResources().getString(R.string.code_relationship_can_not_be_empty));
		}

		//頁面有不合法的欄位
		if(inputValid == false)
			return;
		
		// Only reached when a school is chosen and both texts are non-blank, so mDsnsName was set
		// above.
		Intent i = new Intent();
		i.putExtra(ParentCodeActivity.RESULT_DSNS, mDsnsName);
		i.putExtra(ParentCodeActivity.RESULT_CODE, mTxtParentCode.getText().toString());
		i.putExtra(ParentCodeActivity.RESULT_RELATIONSHIP, mTxtRelation.getText().toString());
		this.setResult(RESULT_OK, i);
		
		//結束自己
		this.finishActivity();
	}
}
