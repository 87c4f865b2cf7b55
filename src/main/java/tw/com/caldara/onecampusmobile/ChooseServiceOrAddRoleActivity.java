/*
 * Screen asking whether to go on to the service or add a campus role. Going to the service sets
 * RESULT_OK and finishes, so a caller that used openForResult learns the user chose to continue.
 * Adding a role opens AddRoleActivity above this screen.
 */
package tw.com.caldara.onecampusmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ChooseServiceOrAddRoleActivity extends AppCompatActivity implements View.OnClickListener {

    public static void open(Context context) {
        Intent starter = new Intent(context, ChooseServiceOrAddRoleActivity.class);
        context.startActivity(starter);
    }

    public static void openForResult(Activity activity, int requestCode) {
        Intent starter = new Intent(activity, ChooseServiceOrAddRoleActivity.class);
        activity.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_service_or_add_role);
        this.getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.choose_service_or_add_role_addCampusRole_Activity_Title);

        findViewById(R.id.layout_addRole).setOnClickListener(this);
        findViewById(R.id.layoutGoToService).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // setResult must come before finish so the result reaches the caller. A back press
            // finishes without it, and the caller then gets RESULT_CANCELED.
            case R.id.layoutGoToService :{
                setResult(RESULT_OK);
                finish();

                break;
            }
            // This screen stays open beneath AddRoleActivity and shows again when the user
            // returns.
            case R.id.layout_addRole : {
                AddRoleActivity.open(this);
                break;
            }
        }
    }




    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

}
