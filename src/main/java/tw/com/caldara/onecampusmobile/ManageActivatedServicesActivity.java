/*
 * Shows a screen with a toolbar whose up arrow and the back key both close it, started from any
 * Context through open().
 */
package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

public class ManageActivatedServicesActivity extends AppCompatActivity {
    public static final String TAG = "ManageActivatedServicesActivity";

    private RecyclerView mRecyclerView;

    public static void open(Context context) {
        Intent intent = new Intent(context, ManageActivatedServicesActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_activated_services);

        // 設定狀態列顏色
        getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar only returns this toolbar after setSupportActionBar, so the title
        // and up-arrow settings must follow that call.
        getSupportActionBar().setTitle(R.string.manage_activated_services_activity_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reuses the back handling, so both exits finish the screen the same way.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() ends the activity explicitly after the default back handling has run.
        finish();
    }
}
