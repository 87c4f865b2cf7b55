/*
 * Screen that only shows the activity_phone_verify_code layout when created and adds no handling
 * of its own.
 */
package tw.com.caldara.firefly.phone;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tw.com.caldara.firefly.R;

public class PhoneVerifyCodeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verify_code);
    }
}
