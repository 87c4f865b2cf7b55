package tw.com.caldara.onecampusmobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Hosts a JAVA_NATIVE module, a support Fragment named by its class name, under the action bar:
 * the module's name as title, the user's (or child's) name as subtitle.
 */
public class ShowModuleFragmentActivity extends AppCompatActivity {

    public static final String FRAGMENT_NAME = "ShowModuleFragmentActivity.fragment_name";
    public static final String FRAGMENT_TITLE = "ShowModuleFragmentActivity.fragment_title";
    public static final String FRAGMENT_CHILDNAME = "ShowModuleFragmentActivity.fragment_childname";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra(FRAGMENT_TITLE));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(getIntent().getStringExtra(FRAGMENT_CHILDNAME));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a re-creation the fragment manager has restored the module already.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(FRAGMENT_NAME));
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
