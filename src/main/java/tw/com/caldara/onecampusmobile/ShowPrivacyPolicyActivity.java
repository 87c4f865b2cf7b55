/*
 * Shows the privacy policy text and, unless opened in preview mode, asks the user to agree or
 * disagree. Agreeing fetches the user's email in the background using an access token, writes a
 * consent record to Firestore and finishes with RESULT_OK. Disagreeing, by button, Back or Up,
 * goes through a confirmation dialog whose confirm action opens WelcomeActivity. In preview mode
 * only an understand button is shown, and it and Back simply close the screen.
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.http.Cancelable;
import tw.com.caldara.firefly.util.http.HttpUtil;
import tw.com.caldara.grasshopper.AuthorizeManager;

public class ShowPrivacyPolicyActivity extends AppCompatActivity {
    /**
     * Intent extra key; when the extra is absent the screen runs in full agree/disagree mode.
     */
    public static final String PREVIEW_ONLY = "SHOWPRIVACY_PREVIEWONLY";
    private boolean previewOnly = false;

    /**
     * Request code offered to callers; this class does not read it.
     */
    public static final int PRIVACY_POLICY_REQUEST_CODE = 32541;

    /**
     * Used only as the log tag for Firestore write failures.
     */
    private static final String SHOW_PREVIEW_POLICY = "show_preview_policity";


    private View rootView, layoutAgree, layoutUnderstand, frameLoading;

    public static void hasPrivacy(){

    }

    /**
     * Lets callers start this screen for a result and receive RESULT_OK after the user agrees.
     */
    public static Intent makeIntent(Context context, boolean previewOnly){
        Intent intent = new Intent(context, ShowPrivacyPolicyActivity.class);
        intent.putExtra(PREVIEW_ONLY, previewOnly);
        return intent;
    }

    public static void open(Context context, boolean previewOnly){
        Intent intent = makeIntent(context, previewOnly);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_privacy);

        getWindow().setStatusBarColor(getResources().getColor(R.color.dark38));

        // set toolbar as action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set show up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_button_privacy);

        this.rootView = findViewById(android.R.id.content);
        this.frameLoading = findViewById(R.id.frameLoading);

        // previewOnly must be read before setButtonVisibility, which chooses the buttons from it.
        previewOnly = getIntent().getBooleanExtra(PREVIEW_ONLY, false);


                setButtonVisibility();

    }

    private void setButtonVisibility(){
        this.layoutAgree = findViewById(R.id.layoutAgree);
        // The agree and understand layouts are shown in opposite cases, so exactly one of them is
        // visible.
        this.layoutAgree.setVisibility(previewOnly? View.GONE : View.VISIBLE);

        this.layoutUnderstand = findViewById(R.id.layoutUnderstand);
        this.layoutUnderstand.setVisibility(previewOnly?View.VISIBLE : View.GONE);

        this.findViewById(R.id.txtAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading frame stays up through both the email lookup and the Firestore
                // write. It is hidden only on failure, since on success the activity finishes.
                frameLoading.setVisibility(View.VISIBLE);

                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... voids) {

                        String email = "";
                        // Failures to get the token or the profile are swallowed; without an email
                        // nothing is written and the save is reported as failed.
                        try {
                            String accessToken = AuthorizeManager.getAccessToken(ShowPrivacyPolicyActivity.this, "User.Mail");
                            JSONObject json = JSONUtil.parseToJSONObject(HttpUtil.getString("https://auth.login-service.example/services/me.php?access_token=" + accessToken, new Cancelable()));
                            email = JSONUtil.getString(json, "mail");
                        } catch (Exception e) {
                        }

                        return email;

                    }

                    @Override
                    protected void onPostExecute(String mail) {
                        super.onPostExecute(mail);
                        // A blank email means the lookup failed, so nothing is written and the
                        // overlay is hidden to let the user try again.
                        if (StringUtil.isNullOrWhitespace(mail)) {
                            Snackbar.make(rootView, "儲存失敗", Snackbar.LENGTH_LONG).show();
                            frameLoading.setVisibility(View.INVISIBLE);
                            return;
                        }
                        String uuid = AuthorizeManager.getRootUserUUID(ShowPrivacyPolicyActivity.this);


                        // The consent record holds the root user's uuid, the email, state true and
                        // the time of agreement.
                        Map<String, Object> map = new HashMap<>();
                        map.put("uuid", uuid);
                        map.put("email", mail);
                        map.put("state", true);
                        map.put("date", new Date());

                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        // The document id is the email, so agreeing again with the same email
                        // replaces the earlier record rather than adding one.
                        db.collection("app.1campus.privacy").document(mail)
                                .set(map)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            // On a write failure the screen stays open and shows the same message
                            // as a failed email lookup.
                            @Override
                            public void onFailure(Exception e) {
                                Snackbar.make(rootView, "儲存失敗", Snackbar.LENGTH_LONG).show();
                                Log.d(SHOW_PREVIEW_POLICY, e.getLocalizedMessage());
                                frameLoading.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }.execute();

            }
        });

        this.findViewById(R.id.txtDisagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisagreeDialog();


            }
        });

        this.findViewById(R.id.txtUndersand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView txtPrivacyContent = (TextView) findViewById(R.id.txtPrivacyContent);
        // The policy text comes from a string resource.
        txtPrivacyContent.setText(R.string.show_privacy_policy_content);
    }

    public String makePrivacyPolicyContent(){
        String content = "";

        return content;
    }

    private void showDisagreeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.show_privacy_dialog_disagree_message)
                .setTitle(R.string.show_privacy_dialog_disagree_title);

        // Confirming disagreement opens WelcomeActivity; this activity is not finished here.
        builder.setPositiveButton(R.string.show_privacy_dialog_button_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WelcomeActivity.open(ShowPrivacyPolicyActivity.this, true, true);
            }
        });

        // Cancel only closes the dialog, leaving the user on the policy.
        builder.setNegativeButton(R.string.show_privacy_dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // In full mode Back and Up never close the screen directly. They show the disagree dialog,
        // so leaving means agreeing or confirming disagreement.
        if (previewOnly){
            finish();
        }
        else{
            showDisagreeDialog();
        }
    }
}
