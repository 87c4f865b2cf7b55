/*
 * Lists the signed-in user's linked roles in three sections and lets the user add a role or remove
 * one. getViewHolerItems flattens RoleManager's users into header rows (null UserInfo), each
 * followed by that role's users, and the inner adapter draws them and passes header button taps
 * and row long presses to the listener built in onCreate. Removal runs as a chain: a confirmation
 * dialog, then GetAccount fetches the account mail off the main thread, and SendLog writes a
 * system log entry with that mail. Only after the log succeeds is the matching Role*Task run, and
 * its success shows a dialog that unsubscribes from the user's FCM topic and reopens
 * WelcomeActivity. The shared NowType field carries the chosen service type from SendLog into the
 * log task.
 */
package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.dsutil.OnReceiveListener;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;
import tw.com.caldara.grasshopper.RoleManager;
import tw.com.caldara.grasshopper.modoles.ChildInfo;
import tw.com.caldara.grasshopper.modoles.RoleItem;
import tw.com.caldara.grasshopper.modoles.StudentInfo;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;
import tw.com.caldara.onecampusmobile.Task.LogRecord;
import tw.com.caldara.onecampusmobile.Task.RoleRemoveChildTask;
import tw.com.caldara.onecampusmobile.Task.RoleRemoveStudentTask;
import tw.com.caldara.onecampusmobile.Task.RoleRemoveTeacherTask;
import tw.com.caldara.onecampusmobile.Task.SystemLogTask;
import tw.com.caldara.onecampusmobile.setting.AddChildActivity;
import tw.com.caldara.onecampusmobile.setting.AddStudentActivity;
import tw.com.caldara.onecampusmobile.setting.AddTeacherActivity;

public class ManageRoleActivity extends AppCompatActivity {
    public static final String TAG = "ManageRoleActivity";

    private RecyclerView mRecyclerView;
    /**
     * Service type of the role being removed, set by SendLog from whichever role object is
     * non-null and passed to SystemLogTask; it is null until the first SendLog call.
     */
    ServiceType NowType;

    /**
     * Starts this screen with no extras; the list content is read from RoleManager in onCreate,
     * not from the intent.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, ManageRoleActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_role);

        getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.managerole_activity_title);

        // The toolbar's up arrow is handled by onSupportNavigateUp, which goes through
        // onBackPressed and finishes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.mRecyclerView = (RecyclerView) this.findViewById(R.id.listSelection);
        // A one-column GridLayoutManager lays the rows out as a plain vertical list.
        this.mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        // The adapter gets one snapshot of getViewHolerItems() and is never given a new list, and
        // nothing here rebuilds it on return from the add screens; a successful removal leads to
        // restartApp instead of an in-place refresh.
        this.mRecyclerView.setAdapter(new ManageRoleRecyclerViewAdapter(getViewHolerItems(), new OnRoleSelectionInteractionListener() {
            @Override
            public void onAddRole(final ViewHolerItem item) {
                // The header text picks the add screen, so it must match one of the three literals
                // used in getViewHolerItems; any other header text makes the tap do nothing.
                if (item.getHeader().equals("家長"))
                    AddChildActivity.open(ManageRoleActivity.this);
                else if (item.getHeader().equals("老師"))
                    AddTeacherActivity.open(ManageRoleActivity.this);
                else if (item.getHeader().equals("學生"))
                    AddStudentActivity.open(ManageRoleActivity.this);
            }

            @Override
            public void onRemoveChild(final ChildInfo child) {
                // The confirmation text is a format resource whose single argument is the child's
                // name.
                String message = String.format(getResources().getString(R.string.role_confirm_delete_child), child.getName());

                // Only the positive button starts removal; the neutral button shows a cancel
                // notice, and dismissing the dialog any other way changes nothing.
                new AlertDialog.Builder(ManageRoleActivity.this)
                        .setTitle(getResources().getString(R.string.role_message))
                        .setMessage(message)
                        .setPositiveButton(getResources().getString(R.string.settings_dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Snackbar.make(mRecyclerView, getResources().getString(R.string.role_start_delete_child), Snackbar.LENGTH_SHORT).show();
                                // Passing the child with two nulls is what makes SendLog and the
                                // later callback take the child branch; the stop-association
                                // string becomes both ActionType and Action of the log record.
                                GetAccount(child, null, null,getResources().getString(R.string.role_stop_association));
                            }
                        }).setNeutralButton(getResources().getString(R.string.check_app_version_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Snackbar.make(mRecyclerView, getResources().getString(R.string.role_re_cancel), Snackbar.LENGTH_SHORT).show();
                            }
                        }).show();
            }

            @Override
            public void onRemoveTeacher(final TeacherInfo teacher) {
                // Same flow as for a child, but the message is formatted with the teacher's name.
                String message = String.format(getResources().getString(R.string.role_confirm_delete_teacher), teacher.getName());

                new AlertDialog.Builder(ManageRoleActivity.this)
                        .setTitle(getResources().getString(R.string.role_message))
                        .setMessage(message)
                        .setPositiveButton(getResources().getString(R.string.settings_dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Snackbar.make(mRecyclerView, getResources().getString(R.string.role_start_delete_teacher), Snackbar.LENGTH_SHORT).show();
                                // The teacher goes in the second slot, so SendLog takes its
                                // teacher branch and runs RemoveTeacher after logging.
                                GetAccount(null, teacher, null,getResources().getString(R.string.role_stop_association));
                            }
                        }).setNeutralButton(getResources().getString(R.string.check_app_version_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Snackbar.make(mRecyclerView, getResources().getString(R.string.role_re_cancel), Snackbar.LENGTH_SHORT).show();
                    }
                }).show();
            }

            @Override
            public void onRemoveStudent(final StudentInfo student) {
                // Same flow again for a student, with the student's name in the message.
                String message = String.format(getResources().getString(R.string.role_confirm_delete_student), student.getName());

                new AlertDialog.Builder(ManageRoleActivity.this)
                        .setTitle(getResources().getString(R.string.role_message))
                        .setMessage(message)
                        .setPositiveButton(getResources().getString(R.string.settings_dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Snackbar.make(mRecyclerView, getResources().getString(R.string.role_start_delete_student), Snackbar.LENGTH_SHORT).show();
                                // The student goes in the third slot, which selects the student
                                // branch in SendLog and RemoveStudent afterwards.
                                GetAccount(null, null, student,getResources().getString(R.string.role_stop_association));
                            }
                        }).setNeutralButton(getResources().getString(R.string.check_app_version_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Snackbar.make(mRecyclerView, getResources().getString(R.string.role_re_cancel), Snackbar.LENGTH_SHORT).show();
                    }
                }).show();
            }
        }));
    }

    /**
     * Each caller in this file passes exactly one non-null role object, which is only forwarded to
     * SendLog. The mail lookup runs in AsyncTask's background thread, and onPostExecute hands the
     * result to SendLog on the main thread. The log step therefore runs even when the lookup
     * failed, with an empty actor.
     */
    public void GetAccount(ChildInfo child, TeacherInfo teacher, StudentInfo student,String action) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Starts empty so that any failure still returns a non-null actor for the log
                // record.
                String eMail = "";
                try {
                    // The access token is requested for the User.Mail scope and sent as a query
                    // parameter; the JSON reply is read for its "mail" field.
                    String url = "https://auth.account-service.example/services/me.php?access_token=" + AuthorizeManager.getAccessToken(ManageRoleActivity.this, "User.Mail");
                    String response = HttpUtil.getString(url, new Cancelable());

                    JSONObject json = JSONUtil.parseToJSONObject(response);

                    eMail = JSONUtil.getString(json, "mail");
                } catch (Exception ex) {
                    ex.getMessage();
                    Snackbar.make(mRecyclerView, getResources().getString(R.string.role_get_account_error) + ex.getMessage(), Snackbar.LENGTH_SHORT).show();
                    eMail = "";
                }
                return eMail;
            }

            @Override
            protected void onPostExecute(String actor) {
                super.onPostExecute(actor);

                // This runs on the main thread, so SendLog can show Snackbars and start the next
                // task; actor is either the mail address or an empty string.
                SendLog(actor, child, teacher, student,action);
            }
        }.execute();
    }

    /**
     * Builds a log record for the removal, takes dsns and the service type from the first non-null
     * role in the order child, teacher, student, and sends the record with SystemLogTask. The role
     * removal starts only in the log task's onReceive, so if the log write fails the role stays
     * linked and an error Snackbar appears instead.
     */
    public void SendLog(String actor, ChildInfo child, TeacherInfo teacher, StudentInfo student,String action) {
        String dsns = "";
        LogRecord logRecord = new LogRecord();
        logRecord.Actor = actor;
        logRecord.ActionType = action;
        logRecord.Action = action;
        logRecord.ActionBy = "1Campus APP(Android)";
        logRecord.ClientInfo = "";
        logRecord.TargetCategory = "";
        logRecord.TargetID = "";
        logRecord.Description = "";

        // Each branch sets again the fields reset to empty above. Only Description really differs:
        // it is formatted with the actor plus the child's or student's name, or with the school
        // name for a teacher.
        if (child != null) {
            String message = getResources().getString(R.string.role_parent_stop_child);
            dsns = child.getApp().getDsns();
            logRecord.TargetCategory = "";
            logRecord.TargetID = "";
            logRecord.Description = String.format(message, actor, child.getName());
            // SendLog maps a child removal to the parent service type; teacher and student map to
            // their own constants below.
            NowType = ServiceType.parent;
        } else if (teacher != null) {
            String message = getResources().getString(R.string.role_teacher_stop_teacher);
            dsns = teacher.getApp().getDsns();
            logRecord.TargetCategory = "";
            logRecord.TargetID = "";
            logRecord.Description = String.format(message, actor, teacher.getApp().getSchoolName());
            NowType = ServiceType.teacher;
        } else if (student != null) {
            String message = getResources().getString(R.string.role_student_stop_student);
            dsns = student.getApp().getDsns();
            logRecord.TargetCategory = "";
            logRecord.TargetID = "";
            logRecord.Description = String.format(message, actor, student.getName());
            NowType = ServiceType.student;
        }

        // If all three role objects are null, dsns stays empty and NowType keeps the value from an
        // earlier call. The same captured references decide which removal runs in onReceive.
        new SystemLogTask(ManageRoleActivity.this, logRecord, dsns, NowType, new Cancelable(), new OnReceiveListener<Void>() {
            @Override
            public void onReceive(Void response) {
                if (child != null) {
                    RemoveChild(child);
                } else if (teacher != null) {
                    RemoveTeacher(teacher);
                } else if (student != null) {
                    RemoveStudent(student);
                }
            }

            @Override
            public void onError(Exception ex) {
                // On failure no removal is attempted; the exception text is appended to the
                // localized error prefix.
                Snackbar.make(mRecyclerView, getResources().getString(R.string.role_set_system_log_error) + ex.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
        }).execute();
    }

    /**
     * Unlinks the child through RoleRemoveChildTask. Both callbacks return at once if the activity
     * is finishing, so no dialog or Snackbar is attached to a closing window. Success leads to
     * restartApp; failure shows an indefinite Snackbar that stays until it is dismissed or
     * replaced.
     */
    private void RemoveChild(final ChildInfo info) {
        RoleRemoveChildTask task = new RoleRemoveChildTask(ManageRoleActivity.this, info, new Cancelable(), new OnReceiveListener<Void>() {
            @Override
            public void onReceive(Void response) {
                if (ManageRoleActivity.this.isFinishing())
                    return;

                restartApp();
            }

            @Override
            public void onError(Exception ex) {
                if (ManageRoleActivity.this.isFinishing())
                    return;

                Snackbar.make(mRecyclerView, getResources().getString(R.string.role_remove_error) + ex.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
            }
        });
        task.execute();
    }

    /**
     * Same pattern as RemoveChild, using RoleRemoveTeacherTask for a teacher link.
     */
    private void RemoveTeacher(final TeacherInfo info) {
        RoleRemoveTeacherTask task = new RoleRemoveTeacherTask(ManageRoleActivity.this, info, new Cancelable(), new OnReceiveListener<Void>() {
            @Override
            public void onReceive(Void response) {
                if (ManageRoleActivity.this.isFinishing())
                    return;

                restartApp();
            }

            @Override
            public void onError(Exception ex) {
                if (ManageRoleActivity.this.isFinishing())
                    return;

                Snackbar.make(mRecyclerView, getResources().getString(R.string.role_remove_error) + ex.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
            }
        });
        task.execute();
    }

    /**
     * Same pattern as RemoveChild, using RoleRemoveStudentTask for a student link.
     */
    private void RemoveStudent(final StudentInfo info) {
        RoleRemoveStudentTask task = new RoleRemoveStudentTask(ManageRoleActivity.this, info, new Cancelable(), new OnReceiveListener<Void>() {
            @Override
            public void onReceive(Void response) {
                if (ManageRoleActivity.this.isFinishing())
                    return;

                restartApp();
            }

            @Override
            public void onError(Exception ex) {
                if (ManageRoleActivity.this.isFinishing())
                    return;

                Snackbar.make(mRecyclerView, getResources().getString(R.string.role_remove_error) + ex.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
            }
        });
        task.execute();
    }

    /**
     * Shows a success dialog with only a positive button. Pressing it unsubscribes this device
     * from the FCM topic named by the root user's UUID and then opens WelcomeActivity with both
     * flags false. An AlertDialog is cancelable by default, so backing out of it skips both steps.
     */
    public void restartApp() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getResources().getString(R.string.account_linking_success_message)).
                setTitle(getResources().getString(R.string.role_successfully_deleted));
        dialogBuilder.setPositiveButton(R.string.settings_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                /************* 取消訂閱 FCM 訊息 Start *****************/
                String userUUID = AuthorizeManager.getRootUserUUID(ManageRoleActivity.this);
                // The topic name is the root user UUID, so this device stops receiving messages
                // sent to that user's topic.
                FirebaseMessaging.getInstance().unsubscribeFromTopic(userUUID);
                /************* 取消訂閱 FCM 訊息  End  *****************/

                WelcomeActivity.open(ManageRoleActivity.this, false, false);
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Up navigation behaves exactly like the back key; returning true tells the support library
     * that navigation was handled.
     */
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() runs after the default back handling; calling it on an activity that is already
        // finishing has no further effect.
        this.finish();
    }

    /**
     * Callbacks from the adapter to the activity: a header's add button calls onAddRole with that
     * header item, and a long press on a user row calls the remove method that matches the row's
     * role string.
     */
    public interface OnRoleSelectionInteractionListener {
        void onAddRole(ViewHolerItem item);

        void onRemoveChild(ChildInfo item);

        void onRemoveTeacher(TeacherInfo item);

        void onRemoveStudent(StudentInfo item);
    }

    /**
     * Passed to SystemLogTask to say which kind of role the log entry concerns; SendLog maps a
     * child removal to parent.
     */
    public enum ServiceType {
        student, teacher, parent
    }

    /**
     * Builds three sections in the fixed order "家長", "老師", "學生". Each section starts with a header
     * item whose UserInfo is null and is followed by every user whose getRole() equals that
     * string, in RoleManager's order. A section with no users still gets its header, so an empty
     * user list gives three header rows, and users with any other role string are left out.
     * Example: users [teacher A, parent B, teacher C] give header 家長, B, header 老師, A, C, header
     * 學生.
     */
    private List<ViewHolerItem> getViewHolerItems() {
        List<ViewHolerItem> items = new ArrayList<>();

        List<UserInfo> users = RoleManager.getsInstance(this).getUsers();

        items.add(new ViewHolerItem("家長", null));

        for (UserInfo user : users) {
            if (user.getRole().equals("家長"))
                items.add(new ViewHolerItem("家長", user));
        }

        items.add(new ViewHolerItem("老師", null));

        for (UserInfo user : users) {
            if (user.getRole().equals("老師"))
                items.add(new ViewHolerItem("老師", user));
        }

        items.add(new ViewHolerItem("學生", null));

        for (UserInfo user : users) {
            if (user.getRole().equals("學生"))
                items.add(new ViewHolerItem("學生", user));
        }

        return items;
    }

    /**
     * One list entry: a section header when userInfo is null, otherwise a user row whose header
     * names its section; the header string is also the key that onAddRole switches on.
     */
    public class ViewHolerItem {
        private String header;

        private UserInfo userInfo;

        public ViewHolerItem(String header, UserInfo userInfo) {
            this.header = header;
            this.userInfo = userInfo;
        }

        /**
         * Whether an entry is a header depends only on userInfo being null, not on the header
         * text.
         */
        public boolean isHeader() {
            return userInfo == null;
        }

        public String getHeader() {
            return header;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }
    }

    /**
     * Binds ViewHolerItems to two row layouts, chosen per position by isHeader, and passes clicks
     * to the listener; the item list is kept by reference as given.
     */
    public class ManageRoleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEWTYPE_HEADER = 0;
        private static final int VIEWTYPE_LISTITEM = 1;

        private final List<ViewHolerItem> mValues;
        /**
         * May be null; each click handler checks it before calling.
         */
        private OnRoleSelectionInteractionListener mListener;

        public ManageRoleRecyclerViewAdapter(List<ViewHolerItem> items, OnRoleSelectionInteractionListener listener) {
            this.mValues = items;
            this.mListener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            // Header entries map to type 0 and user entries to type 1, which onCreateViewHolder
            // turns into the matching layout.
            if (this.mValues.get(position).isHeader())
                return VIEWTYPE_HEADER;
            else
                return VIEWTYPE_LISTITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // There are only two view types, so any type other than the header type inflates the
            // user row layout.
            if (viewType == VIEWTYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.manage_role_list_section_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_select_user_item, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, int position) {
            // item is final so that the listeners created below capture this position's data; a
            // recycled holder gets new listeners on its next bind.
            final ViewHolerItem item = this.mValues.get(position);

            if (item.isHeader()) {
                HeaderViewHolder holder = (HeaderViewHolder) baseHolder;
                // The raw header text is set first and then replaced by a role-specific string
                // resource below; a header outside the three known values keeps its raw text.
                holder.TITLEVIEW.setText(item.getHeader());
                holder.ADDBUTTON.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ManageRoleRecyclerViewAdapter.this.mListener != null) {
                            ManageRoleRecyclerViewAdapter.this.mListener.onAddRole(item);
                        }
                    }
                });

                //根據用戶選項設定ADDBUTTON,TITLEVIEW
                if (item.isHeader() && item.getHeader().equals("家長")) {
                    holder.TITLEVIEW.setText(R.string.addrole_i_am_parent);
                    holder.ADDBUTTON.setText(R.string.addrole_add_child);
                } else if (item.isHeader() && item.getHeader().equals("老師")) {
                    holder.TITLEVIEW.setText(R.string.addrole_i_am_teacher);
                    holder.ADDBUTTON.setText(R.string.addrole_add_school);
                } else if (item.isHeader() && item.getHeader().equals("學生")) {
                    holder.TITLEVIEW.setText(R.string.addrole_i_am_student);
                    holder.ADDBUTTON.setText(R.string.addrole_add_school);
                }
            } else {
                ItemViewHolder holder = (ItemViewHolder) baseHolder;
                holder.HOLDERITEM = item;
                // The role string decides the cast, so a user whose role is "家長" must be a
                // ChildInfo, "老師" a TeacherInfo and "學生" a StudentInfo, or the cast throws
                // ClassCastException.
                if (item.getUserInfo().getRole().equals("家長")) {
                    ChildInfo child = (ChildInfo) item.getUserInfo();
                    // Falls back to a generic account icon when no photo bitmap is loaded, which
                    // also replaces a photo left by a recycled holder.
                    if (child.getPhotoBitmap() != null)
                        holder.PHOTOVIEW.setImageBitmap(child.getPhotoBitmap());
                    else {
                        holder.PHOTOVIEW.setImageDrawable(getDrawable(R.drawable.ic_account_circle_black_64dp));
                    }

                    // Child rows show name, then school, then class name on the right. Teacher and
                    // student rows put the school first and blank the right title, so a recycled
                    // view does not keep a class name.
                    holder.TITLEVIEW.setText(child.getName());
                    holder.SUBTITLEVIEW.setText(child.getApp().getSchoolName());
                    holder.RIGHTTITLEVIEW.setText(String.format("%s", child.getClassName()));
                } else if (item.getUserInfo().getRole().equals("老師")) {
                    TeacherInfo teacher = (TeacherInfo) item.getUserInfo();
                    if (teacher.getPhotoBitmap() != null)
                        holder.PHOTOVIEW.setImageBitmap(teacher.getPhotoBitmap());
                    else {
                        holder.PHOTOVIEW.setImageDrawable(getDrawable(R.drawable.ic_account_circle_black_64dp));
                    }

                    holder.TITLEVIEW.setText(teacher.getApp().getSchoolName());
                    holder.SUBTITLEVIEW.setText(teacher.getName());
                    holder.RIGHTTITLEVIEW.setText("");

                } else if (item.getUserInfo().getRole().equals("學生")) {
                    StudentInfo student = (StudentInfo) item.getUserInfo();
                    if (student.getPhotoBitmap() != null)
                        holder.PHOTOVIEW.setImageBitmap(student.getPhotoBitmap());
                    else {
                        holder.PHOTOVIEW.setImageDrawable(getDrawable(R.drawable.ic_account_circle_black_64dp));
                    }

                    holder.TITLEVIEW.setText(student.getApp().getSchoolName());
                    holder.SUBTITLEVIEW.setText(student.getName());
                    holder.RIGHTTITLEVIEW.setText("");
                }

                // Removal starts from a long press on the whole row and is sent on by the same
                // role string; returning false reports the long press as not consumed.
                holder.MAINLAYOUT.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (ManageRoleRecyclerViewAdapter.this.mListener != null) {

                            if (item.getUserInfo().getRole().equals("家長")) {
                                ManageRoleRecyclerViewAdapter.this.mListener.onRemoveChild((ChildInfo) item.getUserInfo());
                            } else if (item.getUserInfo().getRole().equals("老師")) {
                                ManageRoleRecyclerViewAdapter.this.mListener.onRemoveTeacher((TeacherInfo) item.getUserInfo());
                            } else if (item.getUserInfo().getRole().equals("學生")) {
                                ManageRoleRecyclerViewAdapter.this.mListener.onRemoveStudent((StudentInfo) item.getUserInfo());
                            }
                        }

                        return false;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return this.mValues.size();
        }

        /**
         * Holds the views of one user row, looked up once from list_select_user_item when the
         * holder is created.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public final LinearLayout MAINLAYOUT;
            public final ImageView PHOTOVIEW;
            public final TextView TITLEVIEW;
            public final TextView SUBTITLEVIEW;
            public final TextView RIGHTTITLEVIEW;

            public ViewHolerItem HOLDERITEM;

            public ItemViewHolder(View view) {
                super(view);
                this.MAINLAYOUT = (LinearLayout) view.findViewById(R.id.mainLayout);
                this.PHOTOVIEW = (ImageView) view.findViewById(R.id.imgPhoto);
                this.TITLEVIEW = (TextView) view.findViewById(R.id.txtTitle);
                this.SUBTITLEVIEW = (TextView) view.findViewById(R.id.txtSubtitle);
                this.RIGHTTITLEVIEW = (TextView) view.findViewById(R.id.txtRightTitle);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + TITLEVIEW.getText() + "'";
            }
        }

        /**
         * Holds the section title and add button from manage_role_list_section_header.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public final TextView TITLEVIEW;
            public final Button ADDBUTTON;

            public RoleItem ROLEITEM;

            public HeaderViewHolder(View view) {
                super(view);
                this.TITLEVIEW = (TextView) view.findViewById(R.id.txtName);
                this.ADDBUTTON = (Button) view.findViewById(R.id.btnAddRole);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + TITLEVIEW.getText() + "'";
            }
        }
    }
}
