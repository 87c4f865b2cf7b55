/*
 * Menu screen offering four ways to add a role: account linking, or adding a child, teacher or
 * student record. Each tap opens the matching activity and leaves this one on the back stack, so
 * returning from it lands here again. Callers can start it plainly with open, or for a result with
 * openForResult.
 */
package tw.com.caldara.onecampusmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import tw.com.caldara.onecampusmobile.setting.AddChildActivity;
import tw.com.caldara.onecampusmobile.setting.AddStudentActivity;
import tw.com.caldara.onecampusmobile.setting.AddTeacherActivity;

public class AddRoleActivity extends AppCompatActivity implements View.OnClickListener {

    public static void open(Context context) {
        Intent starter = new Intent(context, AddRoleActivity.class);
        context.startActivity(starter);
    }

    /**
     * Uses startActivityForResult, so the calling activity gets onActivityResult with requestCode
     * when this screen closes.
     */
    public static void openForResult(Activity activity, int requestCode) {
        Intent starter = new Intent(activity, AddRoleActivity.class);
        activity.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_role);
        this.getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setTitle runs after setSupportActionBar, so the title shows on the toolbar.
        setTitle(R.string.addrole_activity_title);

        findViewById(R.id.layoutOpenAccountLinking).setOnClickListener(this);
        findViewById(R.id.layoutIAmParent).setOnClickListener(this);
        findViewById(R.id.layoutIAmTeacher).setOnClickListener(this);
        findViewById(R.id.layoutIAmStudent).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.layoutOpenAccountLinking : {
                AccountLinkingActivity.open(this);
                break;
            }
            case R.id.layoutIAmParent :{
                AddChildActivity.open(this);
                break;
            }
            case R.id.layoutIAmTeacher :{
                AddTeacherActivity.open(this);
                break;
            }
            case R.id.layoutIAmStudent :{
                AddStudentActivity.open(this);
                break;
            }
            default:
                break;
        }
    }



    /**
     * Defers to the default back handling, which finishes this screen.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

}
