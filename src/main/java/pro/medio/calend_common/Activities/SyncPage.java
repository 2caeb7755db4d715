package pro.medio.calend_common.Activities;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;

import app.actions.LoginTask;
import app.actions.LogoutClickListener;
import app.actions.RecaptchaVerifyTask;
import app.billing.BillingManager;
import app.billing.LoadingDialog;
import app.database.LocalDatabaseHelper;
import app.sync.SoapSync;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import pro.medio.calend_common.R;

/**
 * Account page: logs in to or registers an account on the server (the registration passes a
 * reCAPTCHA check first) and shows the logged-in account with a logout button.
 */
public class SyncPage extends AppCompatActivity {
    public GoogleApiClient apiClient;
    // The reCAPTCHA site key of the app; the real site key goes here.
    public String recaptchaKey = "RECAPTCHA_SITE_KEY";
    public LoadingDialog loadingDialog = new LoadingDialog(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_page);
        Log.i("APPLOG", "SyncPage: sync page activity started");
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        apiClient = new GoogleApiClient.Builder(this).addApi(SafetyNet.API).build();
        apiClient.connect();

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = ((EditText) findViewById(R.id.email_data)).getText().toString();
                loadingDialog.showDialog();
                new Handler().postDelayed(new LoginTask(SyncPage.this, email), 200);
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingDialog.showDialog();
                new Handler().postDelayed(new RecaptchaVerifyTask(SyncPage.this), 200);
            }
        });
        findViewById(R.id.logout).setOnClickListener(new LogoutClickListener(this));

        // The account form while logged in (both login fields loaded), else the login form.
        if (!BillingManager.userLogin.isEmpty() && !BillingManager.passwordHash.isEmpty()) {
            showAccountForm(BillingManager.userLogin);
        } else {
            showLoginForm();
        }
    }

    // Posts the typed e-mail and password and the token as a form to url; returns the reply text,
    // or "" when the request fails.
    public String postLogin(String url, String token) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String email = ((EditText) findViewById(R.id.email_data)).getText().toString();
        String password = ((EditText) findViewById(R.id.password_data)).getText().toString();
        StringBuilder result = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            String form = "email=" + URLEncoder.encode(email, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8");
            urlConnection = (HttpURLConnection) new URL(SoapSync.toServerUrl(url)).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(form);
            wr.flush();
            wr.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
            in.close();
        } catch (Exception e) {
            Log.e("APPLOG", "EXCEPTION_LOGIN: " + e.toString());
        }
        if (urlConnection != null) {urlConnection.disconnect();}
        return result.toString();
    }

    // MD5 of the password as 32 lower-case hex digits: the password_hash of the session cookie.
    public String hashPassword(String password) {
        StringBuilder hash = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            for (byte b : digest) {
                hash.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            Log.e("APPLOG", "EXCEPTION_HASH: " + e.toString());
        }
        return hash.toString();
    }

    // Logs the account in: the session fields, a sync with the server, the stored account (read
    // back by DataLoader.loadUserData on the next start), then the account form.
    public void authenticate(String email, String passwordHash) {
        Log.i("APPLOG", "SyncPage: account authenticated");
        BillingManager.userLogin = email;
        BillingManager.passwordHash = passwordHash;
        SoapSync.syncAll();

        SQLiteDatabase db = new LocalDatabaseHelper(getApplicationContext()).getWritableDatabase();
        db.delete("user_info_table", null, null);
        ContentValues values = new ContentValues();
        values.put("id", BillingManager.userId);
        values.put("email", email);
        values.put("password", passwordHash);
        db.insert("user_info_table", null, values);
        db.close();

        showAccountForm(email);
        loadingDialog.dismissDialog();
    }

    // The logged-in account: its e-mail, locked, and the logout button.
    private void showAccountForm(String email) {
        ((EditText) findViewById(R.id.email_data)).setText(email);
        findViewById(R.id.email_data).setEnabled(false);
        findViewById(R.id.password_data).setVisibility(View.GONE);
        findViewById(R.id.login).setVisibility(View.GONE);
        findViewById(R.id.register).setVisibility(View.GONE);
        findViewById(R.id.logout).setVisibility(View.VISIBLE);
    }

    // Shows the e-mail and password fields with the login and register buttons, and forgets the
    // stored account.
    public void showLoginForm() {
        findViewById(R.id.email_data).setEnabled(true);
        findViewById(R.id.password_data).setVisibility(View.VISIBLE);
        findViewById(R.id.login).setVisibility(View.VISIBLE);
        findViewById(R.id.register).setVisibility(View.VISIBLE);
        findViewById(R.id.logout).setVisibility(View.GONE);

        SQLiteDatabase db = new LocalDatabaseHelper(getApplicationContext()).getWritableDatabase();
        db.delete("user_info_table", null, null);
        db.close();
    }
}
