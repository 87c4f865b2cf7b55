/*
 * Base activity that creates an UnHandledExceptionHandler bound to itself in every onCreate and
 * keeps it in a field that subclasses can use.
 */
package tw.com.caldara.firefly;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tw.com.caldara.firefly.exception.unhandledexception.UnHandledExceptionHandler;

public class BaseActivity extends AppCompatActivity {
    protected UnHandledExceptionHandler uhHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.uhHandler = new UnHandledExceptionHandler(this);
    }
}
