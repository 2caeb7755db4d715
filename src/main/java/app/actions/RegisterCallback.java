package app.actions;

import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;

import app.util.StringUtils;

import java.util.Objects;

import pro.medio.calend_common.Activities.SyncPage;
import pro.medio.calend_common.R;

/**
 * Handles the result passed to onResult(): checks the email and password typed into the held SyncPage,
 * then posts the token to the register endpoint.
 */
public final class RegisterCallback implements ResultCallback<SafetyNetApi.RecaptchaTokenResult> {
    public final SyncPage activity;

    @Override
    public final void onResult(SafetyNetApi.RecaptchaTokenResult result) {
        SyncPage syncPage = this.activity;

        // Throws before anything else runs if the listener was built with a null activity.
        Objects.requireNonNull(syncPage);

        Status status = result.getStatus();
        // All work below runs only when the status is non-null and isSuccess() returns true; otherwise
        // nothing happens, and dismissDialog() is not called either.
        if (status != null && status.isSuccess()) {
            // The token stays null when getTokenResult() is null, and it is passed to postLogin as null.
            String token = result.getTokenResult();

            try {

                String email = ((EditText) syncPage.findViewById(R.id.email_data)).getText().toString();
                String result_msg;
                // Limits are email at most 45 characters and password 6 to 45 inclusive, so a
                // 5-character password is rejected and a 6-character one passes. Every rejection
                // shows a toast and then falls through to dismissDialog().
                if (email.length() > 45) {

                    result_msg = "Вы ввели слишком длинный e-mail! Длина e-mail не может быть больше 45 символов!";
                    Toast.makeText(syncPage, result_msg, Toast.LENGTH_LONG).show();

                } else {
                    String pass_data = ((EditText) syncPage.findViewById(R.id.password_data)).getText().toString();

                    if (pass_data.length() > 45) {

                        result_msg = "Вы ввели слишком длинный пароль! Длина пароля не может быть больше 45 символов!";
                        Toast.makeText(syncPage, result_msg, Toast.LENGTH_LONG).show();

                    }
                    else if (pass_data.length() < 6) {

                        result_msg = "Вы ввели слишком короткий пароль! Длина пароля не может быть меньше 6 символов!";
                        Toast.makeText(syncPage, result_msg, Toast.LENGTH_LONG).show();

                    } else {

                        final String registerUrl = "https://www.datebook.example/register/";
                        final String response = syncPage.postLogin(registerUrl, token);

                        // An empty response shows nothing and goes straight to dismissDialog().
                        if (response.length() != 0) {

                            // Responses must match exactly. Any other non-empty text is shown to
                            // the user as received.
                            switch (response) {
                                case "illegal email":

                                    result_msg = "Вы вводите несуществующий e-mail. Внимательно проверьте, всё ли правильно, после чего повторите попытку!";
                                    Toast.makeText(syncPage, result_msg, Toast.LENGTH_LONG).show();
                                    break;

                                case "e-mail_taken":

                                    result_msg = "E-mail, который вы вводите, уже используется. Если это — ваш аккаунт, авторизуйтесь с вашим паролем. Если вы не помните пароль — восстановите его на сайте Datebook.example!";
                                    Toast.makeText(syncPage, result_msg, Toast.LENGTH_LONG).show();
                                    break;

                                case "imei taken":

                                    result_msg = "Данный телефон уже зарегистрирован! Попробуйте войти в свой аккаунт.";
                                    Toast.makeText(syncPage, result_msg, Toast.LENGTH_LONG).show();
                                    break;

                                case "ok":

                                    result_msg = "Поздравляем! Регистрация вашего аккаунта прошла успешно. Теперь вы можете использовать указанные вами e-mail и пароль для входа в личный кабинет на сайте Datebook.example!";
                                    Toast.makeText(syncPage, result_msg, Toast.LENGTH_LONG).show();

                                    final String loginUrl = "https://www.datebook.example/login/";
                                    // On success the login endpoint is called with an empty token
                                    // before authenticating with the hashed password. The return
                                    // then skips dismissDialog() on this path.
                                    syncPage.postLogin(loginUrl, "");
                                    syncPage.authenticate(email, syncPage.hashPassword(pass_data));

                                    return;
                                default:
                                    result_msg = response;
                                    Toast.makeText(syncPage, result_msg, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    }
                }

                // Reached after every rejection and every response except "ok", but not after an
                // exception.
                syncPage.loadingDialog.dismissDialog();

            } catch (Exception e) {

                // The exception is only logged here. It is not rethrown, and dismissDialog() is not
                // called.
                String toLog = StringUtils.appendException(e, StringUtils.toBuilder("EXCEPTION_REGISTER: "));
                Log.e("APPLOG", toLog);
            }
        }
    }

    public RegisterCallback(SyncPage activity) {
        this.activity = activity;
    }
}
