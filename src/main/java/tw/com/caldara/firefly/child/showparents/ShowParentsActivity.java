/*
 * Shows each of the user's children with the parents linked to them, fetched from the service one
 * child after another. onCreate loads the children, builds the lookup tables and the adapter, and
 * starts the first fetch; a swipe refresh repeats it. getParentList resets state, getParents
 * starts one GetChildParentsTask for the child at mStudentIndex, and each reply or error calls
 * afterLoadParentsOfOneStudent. That method moves on to the next child or, after the last, calls
 * showParents, which fills the list. The adapter shares htParents with this class.
 */
package tw.com.caldara.firefly.child.showparents;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.BaseActivity;
import tw.com.caldara.firefly.Pupa;
import tw.com.caldara.firefly.R;
import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.exception.unhandledexception.SendDSAExceptionTask;
import tw.com.caldara.firefly.exception.unhandledexception.UnHandledExceptionHandler;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;
import tw.com.caldara.firefly.util.dsutil.DSResponse;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;

public class ShowParentsActivity extends BaseActivity {
	private Toolbar mToolbar;
	private View mViewContent;
	private View mViewLoading;
	private List<StudentInfo> mChildren;
	private Hashtable<String, StudentInfo> htStudents;
	/**
	 * Parents grouped by student ID; the same table object is handed to the adapter, so clearing
	 * it here empties the adapter's copy of the reference too.
	 */
	private Hashtable<String, List<Element>> htParents;
	private ShowChildAdapter adp;
	private ListView lstChildParents;
	private SwipeRefreshLayout mSwipeListView;

	/**
	 * Per-child done flags keyed by student ID joined with name; set false at the start of a pass
	 * and true as each child's reply or error arrives.
	 */
	private Hashtable<String, Boolean> loadingFlag;
	/**
	 * Index of the child whose parents are being fetched; it runs from zero up to the number of
	 * children.
	 */
	private int mStudentIndex = 0;
	// 錯誤例外處理
	private UnHandledExceptionHandler uhHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 錯誤例外處理
		uhHandler = new UnHandledExceptionHandler(ShowParentsActivity.this);

		setContentView(R.layout.activity_show_parent);

		mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
		if (mToolbar != null)
			this.setSupportActionBar(mToolbar);

		// 設定Action Bar標題
		this.setTitle(R.string.add_child_show_parents);
		// 顯示上一頁的按鈕
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.setTitle(this.getResources().getString(
				R.string.add_child_show_parents));

		mViewLoading = findViewById(R.id.layout_loading);
		// The loading view starts hidden; startLoading swaps it in only when the content view is
		// visible.
		mViewLoading.setVisibility(View.GONE);
		mViewContent = findViewById(R.id.layout_content);
		startLoading();

		mChildren = Pupa.getInstance(this).getMyChildren();
		htStudents = new Hashtable<String, StudentInfo>();
		for (StudentInfo stu : mChildren)
			htStudents.put(stu.getStudentId(), stu);

		htParents = new Hashtable<String, List<Element>>();
		lstChildParents = (ListView) findViewById(R.id.lsvParents);
		adp = new ShowChildAdapter(this, mChildren, htParents);

		mSwipeListView = (SwipeRefreshLayout) findViewById(R.id.swipeParents);
		mSwipeListView
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						getParentList();
					}
				});

		// With no children no fetch starts here and showParents is not reached, so the adapter is
		// not attached.
		if (mChildren.size() > 0)
			getParentList();
	}

	private void getParentList() {
		// The spinner stays on until showParents finishes the whole pass.
		this.mSwipeListView.setRefreshing(true);

		// 設定所有學生目前家長的狀態
		if (loadingFlag == null)
			loadingFlag = new Hashtable<String, Boolean>();

		loadingFlag.clear();
		for (StudentInfo student : mChildren)
			loadingFlag.put(student.getStudentId() + student.getName(), false);

		this.mStudentIndex = 0;
		// Cleared before the first request so parents from the previous pass are not mixed in.
		htParents.clear();
		getParents();
	}

	private void getParents() {
		// Guards against being called past the last child.
		if (mStudentIndex >= mChildren.size())
			return;

		final StudentInfo student = mChildren.get(mStudentIndex);
		Cancelable cancelTask = new Cancelable();
		new GetChildParentsTask(this, student, cancelTask,
				new OnReceiveListener<DSResponse>() {
					@Override
					public void onReceive(DSResponse response) {
						List<Element> eParents = XmlHelper.selectElements(
								response.getBody(),
								"Response/StudentParent");

						// 依學生編號將家長分組
						for (Element eParent : eParents) {
							// Parents are grouped by the StudentID in each record, not by the
							// child that was asked for.
							String studentId = XmlUtil.getElementText(eParent, "StudentID");

							if (!htParents.containsKey(studentId))
								htParents.put(studentId, new ArrayList<Element>());

							htParents.get(studentId).add(eParent);
						}
						afterLoadParentsOfOneStudent(student);
					}

					@Override
					public void onError(Exception ex) {
						AccountToken token = CallerPref
								.get(ShowParentsActivity.this);
						new SendDSAExceptionTask(token.getLoginName(),
								"ixdadex parent, 讀取家長清單", getPackageName(),
								student.getStudentId(), student.getName(),
								student.getDSNS(), ShowParentsActivity.this,
								ex, new SendDSAExceptionTask.AfterSendHandler() {
									@Override
									public void AfterSend() {
									}
								}).execute();
						// A failed child still advances the chain, so one error does not stop the
						// others from loading; that child just shows no parents.
						afterLoadParentsOfOneStudent(student);
					}
				}).execute();
	}

	private void afterLoadParentsOfOneStudent(StudentInfo student) {
		loadingFlag.put(student.getStudentId() + student.getName(), true);

		// Example with two children: the fetch for index 0 replies, the index becomes 1 and the
		// second fetch starts; after its reply the index is 2, equal to the count, so showParents
		// runs.
		this.mStudentIndex++;
		if (this.mStudentIndex < mChildren.size())
			getParents();
		else
			showParents();
	}

	private void showParents() {
		boolean isAllFinished = true;

		for (StudentInfo student : mChildren)
			isAllFinished = isAllFinished
					& loadingFlag.get(student.getStudentId() + student.getName());

		if (isAllFinished == false)
			return;

		adp.setChildren(mChildren);
		adp.setParents(htParents);
		adp.notifyDataSetChanged();
		// The adapter is attached here, after the first complete pass, so the list stays empty
		// while loading.
		lstChildParents.setAdapter(adp);

		this.mSwipeListView.setRefreshing(false);
		this.startDisplay();
	}

	private void startDisplay() {
		// Views are swapped only if the loading view is showing, so later calls after a refresh
		// change nothing.
		if (mViewLoading.getVisibility() == View.VISIBLE) {
			mViewLoading.setVisibility(View.GONE);
			mViewContent.setVisibility(View.VISIBLE);
		}
	}

	private void startLoading() {
		if (mViewContent.getVisibility() == View.VISIBLE) {
			mViewContent.setVisibility(View.GONE);
			mViewLoading.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_empty, menu);
		return true;
	}

	// 偵測上一頁按鈕被點下
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// 結束這個 activity
			this.finish();
			this.overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		this.finishActivity();
	}

	private void finishActivity() {
		// 結束自己
		this.finish();
		this.overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}
}
