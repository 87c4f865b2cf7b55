/*
 * Lets a teacher pick a school and join it with a teacher code, then sends them through OAuth
 * re-authorization. onCreate binds the views and starts loadSchoolList, which fetches the public
 * school list off the main thread and collects the distinct counties and types; only when that
 * succeeds does startToDo wire the pickers. Choices are held in view tags: the type and county
 * strings on their TextViews, and the chosen school Element on the school TextView. submit
 * registers the school's access point if the account lacks it, joins as teacher, records the
 * AppInfo in the shared Pupa and opens ReAuthActivity, whose RESULT_OK result stores the new token
 * and finishes with RESULT_SCHOOL_ADDED.
 */
package tw.com.caldara.firefly.school;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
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
import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.DSACaller;
import tw.com.caldara.firefly.credential.OauthTokenHandler;
import tw.com.caldara.firefly.login.ReAuthActivity;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSRequest;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;

public class AddSchoolActivity extends BaseActivity {
	private EditText mTxtTeacherCode;
	private LinearLayout mBtnOK;
	private Toolbar mToolbar;
	private View mBtnCounty, mBtnType, mBtnSchool;
	private TextView mTxtCounty, mTxtType, mTxtSchoolName;
	private ArrayList<String> mCounties, mTypes;
	/**
	 * School elements from the fetched list; set on the background thread and read by the school
	 * picker, which is wired only after the load succeeds.
	 */
	private List<Element> mSchoolList;
	/**
	 * Access point of the chosen school, read from its DSNS element in submit and used by the
	 * background join.
	 */
	private String mDsnsName;
	/**
	 * Request code that onActivityResult matches to recognise the ReAuthActivity result.
	 */
	private static final int RQ_OAUTH_CONFIRMED = 33321;
	/**
	 * Result code handed back to the caller once the join and re-authorization both succeed.
	 */
	public static final int RESULT_SCHOOL_ADDED = 35165;

	/**
	 * Shared Pupa instance that holds the app list and OAuth settings used by submit and
	 * openOAuthActivity.
	 */
	private Pupa mPupa = Pupa.getInstance(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_school);
		// The layout's toolbar becomes the action bar first; if the add-school toolbar exists, it
		// replaces it.
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		mToolbar = (Toolbar) findViewById(R.id.toolbar_add_school);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle("加入學校");
		mTxtTeacherCode = (EditText)findViewById(R.id.txtTeacherCode);
		setHint(mTxtTeacherCode, "請輸入教師代碼");
		mBtnOK = (LinearLayout)findViewById(R.id.btnOK);
		mBtnCounty = findViewById(R.id.btnCounty);
		mBtnSchool = findViewById(R.id.btnSchool);
		mBtnType = findViewById(R.id.btnType);
		mTxtCounty = (TextView)findViewById(R.id.txtCountyName);
		mTxtSchoolName = (TextView)findViewById(R.id.txtSchoolName);
		mTxtType = (TextView)findViewById(R.id.txtType);
		// Button listeners are attached only after the list loads, so until then taps on the
		// pickers and OK do nothing.
		this.loadSchoolList();
	}
	
	private void loadSchoolList() {
		// Fresh lists on each load; they are filled on the background thread and read by the
		// pickers only after onPostExecute.
		mCounties = new ArrayList<>();
		mTypes = new ArrayList<>();
		AsyncTask<Void, Void, Element> task = new AsyncTask<Void, Void, Element>() {
			@Override
			protected Element doInBackground(Void... params) {
				try {
					Element xmlTWall = HttpUtil.getElement("https://dev.directory-host.example/dsa/schools.directory-host.example/config.public/Get1CampusSchoolList");
					// Takes the first Response element; if there is none, get(0) throws and the
					// task ends with a null result.
					Element response = XmlUtil.selectElements(xmlTWall,"Response").get(0);
					mSchoolList = XmlUtil.selectElements(response, "School");
					for (Element e : mSchoolList) {
						String county = XmlUtil.getElementText(e, "County");
						// Skips blank values and exact duplicates, so each picker lists every
						// county or type once, in first-seen order; counties A, B, A, blank yield
						// [A, B].
						if (!StringUtil.isNullOrWhitespace(county) && !mCounties.contains(county)) {
							mCounties.add(county);
						}
					
						String type = XmlUtil.getElementText(e, "Type");
						if (!StringUtil.isNullOrWhitespace(type) && !mTypes.contains(type)) {
							mTypes.add(type);
						}
					}
					// A non-null root tells onPostExecute that the load succeeded.
					return xmlTWall;
				} catch (Exception ex) {
					// Offline, or a reply without Response: onPostExecute shows the error.
					return null;
				}
			}
			@Override
			protected void onPostExecute(Element result) {
				if (result == null) {
					Toast.makeText(AddSchoolActivity.this, R.string.addteacher_get_school_list_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				AddSchoolActivity.this.startToDo();
			}
		};
		task.execute();
	}
	private void startToDo() {

		mBtnType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] types = mTypes.toArray(new String[mTypes.size()]);
				new MaterialDialog.Builder(AddSchoolActivity.this)
						.title("請選擇類型")
						.items(types)
						.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
								mTxtType.setText(charSequence);
								// The tag, not the text, marks a choice as made; the county and
								// school listeners test the tag.
								mTxtType.setTag(charSequence.toString());
								// Changing the type clears the school so the user must pick one
								// that matches the new filter.
								mTxtSchoolName.setText("請選擇學校");
								mTxtSchoolName.setTag(null);
								return true;
							}
						})
						.show();
			}
		});

		mBtnCounty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enforces the order: type before county, and both before school.
				if (mTxtType.getTag() == null) {
					Toast.makeText(AddSchoolActivity.this, "請先選擇類型", Toast.LENGTH_SHORT).show();
					return;
				}
				final String[] counties = mCounties.toArray(new String[mCounties.size()]);
				new MaterialDialog.Builder(AddSchoolActivity.this)
						.title("請選擇縣市")
						.items(counties)
						.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
								mTxtCounty.setText(charSequence);
								mTxtCounty.setTag(charSequence.toString());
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
			public void onClick(View v) {
				if (mTxtType.getTag() == null) {
					Toast.makeText(AddSchoolActivity.this, "請先選擇類型", Toast.LENGTH_SHORT).show();
					return;
				}
				if (mTxtCounty.getTag() == null) {
					Toast.makeText(AddSchoolActivity.this, "請選擇縣市", Toast.LENGTH_SHORT).show();
					return;
				}
				final ArrayList<Element> schools = new ArrayList<>();
				ArrayList<String> schoolsName = new ArrayList<>();
				String chosenType = (String) mTxtType.getTag();
				String chosenCounty = (String) mTxtCounty.getTag();
				for (Element e : mSchoolList) {
					String type = XmlUtil.getElementText(e, "Type");
					String county = XmlUtil.getElementText(e, "County");
					// Keeps a school only if its type and county equal the chosen ones, ignoring
					// case; a blank choice matches every school.
					if (!(StringUtil.isNullOrWhitespace(chosenType) || type.equalsIgnoreCase(chosenType))
						|| !(StringUtil.isNullOrWhitespace(chosenCounty) || county.equalsIgnoreCase(chosenCounty))) continue;
					schools.add(e);
					schoolsName.add(XmlUtil.getElementText(e, "SchoolName"));
				}
				String[] listSchools = schoolsName.toArray(new String[schoolsName.size()]);
				new MaterialDialog.Builder(AddSchoolActivity.this)
				.title("請選擇學校")
				.items(listSchools)
				.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
						// schools and the dialog items are filled in the same order, so the
						// clicked index maps back to its Element.
						Element e = schools.get(i);
						mTxtSchoolName.setText(charSequence);
						mTxtSchoolName.setTag(e);
						return true;
					}
				})
				.show();
			}
		});
		
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddSchoolActivity.this.submit();
			}
		});
	}
	/**
	 * Wraps the hint in small tags so that Html renders it at a reduced size.
	 */
	private void setHint(EditText edt, String value) {
		edt.setHint(Html.fromHtml("<small>"+value+"</small>"));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void submit() {
		boolean ok = true;
		mTxtSchoolName.setError(null);
		mTxtTeacherCode.setError(null);
		// Element set by the school picker; null if none was chosen or if the type or county
		// changed afterwards.
		Element chosenSchool = (Element)mTxtSchoolName.getTag();
		if (chosenSchool == null) {
			mTxtSchoolName.setError("請選擇學校");
			ok = false;
		} else {
			mDsnsName = XmlUtil.getElementText(chosenSchool, "DSNS");
		}
		// If Pupa already has an AppInfo for this access point, the join is skipped and the user
		// goes straight to re-authorization.
		AppInfo appInfo = mPupa.getAppInfoByDSNS(mDsnsName);
		if(appInfo!=null){
			openOAuthActivity();
			return;
		}
		// Without a chosen school nothing is sent; the error stays shown on the school field.
		if (!ok) return;
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
			private Exception _exception;
			@Override
			protected Void doInBackground(String... params) {
				String teacherCode = params[0];
				OauthTokenHandler tokenHandler = CallerPref.newTokenHandler(AddSchoolActivity.this);
				DSACaller caller = new DSACaller(tokenHandler, Pupa.getInstance(AddSchoolActivity.this).getGreeningUrl(), "user");
				boolean exists = false;
				try {
					// Scans the account's app references, ignoring case, so AddApplicationRef is
					// called only when this access point is missing.
					for (String appRef : tokenHandler.listAppRef("1campus.mobile.teacher")) {
						if (appRef.equalsIgnoreCase(mDsnsName)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						DSRequest req = new DSRequest();
						// Builds Request/Applications/Application with this AccessPoint and Type
						// dynpkg.
						Element content = XmlUtil.createElement("Request");
						Element apps = XmlUtil.addElement(content, "Applications");
						Element app = XmlUtil.addElement(apps, "Application");
						XmlUtil.addElement(app, "AccessPoint", mDsnsName);
						XmlUtil.addElement(app, "Type", "dynpkg");
						req.setContent(content);
						// On cancel the task returns early; AsyncTask then runs onCancelled
						// instead of onPostExecute, so re-auth does not open.
						if (!isCancelled()) {
							caller.call("AddApplicationRef", req, new Cancelable());
						} else {
							return null;
						}
					}
				} catch (Exception ex) {
					// Shown by onPostExecute; the join does not run without the reference.
					_exception = new Exception("發生錯誤:" + ex.getMessage(), ex);
					return null;
				}
				try {
					if (isCancelled()) return null;
					// The join call goes to the school's own access point under the auth.guest
					// contract and sends the teacher code as entered.
					caller = CallerPref.newDSACaller(AddSchoolActivity.this, mDsnsName, "auth.guest");
					DSRequest req = new DSRequest();
					Element content = XmlUtil.createElement("Request");
					XmlUtil.addElement(content, "TeacherCode", teacherCode);
					req.setContent(content);					
					try {
						caller.call("Join.AsTeacher", req, new Cancelable());
						// After the join succeeds, the school's details are fetched by matching
						// its DSNS on one page of up to 10 entries; the result becomes the current
						// app.
						AppInfo appInfo = new AppInfo(mDsnsName);
						String url = String.format("https://dev.directory-host.example/dsa/schools.directory-host.example/config.public/GetSchoolList?content=<Request><Match>%s</Match><Pagination><PageSize>10</PageSize><StartPage>1</StartPage></Pagination></Request>", mDsnsName);
						String xml = HttpUtil.getString(url, new Cancelable());
						appInfo.parseData(xml);
						mPupa.getMyAppInfos().add(appInfo);
						mPupa.setCurrentApp(appInfo);
					} catch (Exception ex) {
						// A failure in the join or in the lookup is kept for onPostExecute; the
						// AppInfo is added only when every step succeeds.
						_exception = ex;
					}
				} catch (Exception ex) {
					_exception = ex;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// With no stored error, the flow continues to re-authorization; otherwise the
				// error message is shown and the form stays open.
				if (_exception == null) {
					AddSchoolActivity.this.openOAuthActivity();
				} else {
					Toast.makeText(AddSchoolActivity.this, _exception.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The teacher code is read on the main thread and passed as params[0] without any check
		// here.
		task.execute(mTxtTeacherCode.getText().toString());
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Plays the slide-out animation as the activity closes.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Passes the client id, scope and redirect URI from Pupa; the result returns to
	 * onActivityResult under RQ_OAUTH_CONFIRMED.
	 */
	private void openOAuthActivity(){
		Intent i = new Intent(AddSchoolActivity.this, ReAuthActivity.class);
		i.putExtra("clientId", mPupa.getClientID());
		i.putExtra("scope", mPupa.getScope()); //要開放的權限List有哪些
		i.putExtra("rediret_url", mPupa.getRedirectUri());
		startActivityForResult(i, RQ_OAUTH_CONFIRMED);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RQ_OAUTH_CONFIRMED) {
			if (resultCode == RESULT_OK) {
				// Stores the returned access token for later calls; any other result code leaves
				// this activity open.
				CallerPref.resetToken(AddSchoolActivity.this, data.getStringExtra("access_token"));
				CallerPref.get(AddSchoolActivity.this);	
				Toast.makeText(this, "加入學校完成", Toast.LENGTH_SHORT).show();
				Intent i = new Intent();
				// The Intent is empty; the caller only reads the RESULT_SCHOOL_ADDED code.
				setResult(RESULT_SCHOOL_ADDED, i);
				finish();
				this.overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
			}
		}
	}
}
