/*
 * Shows the data URI of the intent that opened this screen in a text view and writes it to the
 * debug log.
 */
package tw.com.caldara.onecampusmobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

public class UrlListenerActivity extends AppCompatActivity {

    private static final String TAG = "UrlListenerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_listener);

        Intent intent = getIntent();
        intent.getAction();
        intent.getData();

        if(getIntent() != null){
            // String.valueOf logs a missing data string as the text "null", while setText receives
            // the null itself.
            Log.d(TAG, String.valueOf(getIntent().getDataString()));
            ((TextView)findViewById(R.id.txtContent)).setText(getIntent().getDataString());
        }
    }
}
