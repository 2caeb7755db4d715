package app.actions;

import android.widget.EditText;
import android.widget.Toast;

import pro.medio.calend_common.Activities.SyncPage;
import pro.medio.calend_common.R;

public final class LoginTask implements Runnable {

    public final String loginString;

    public final SyncPage page;

    public LoginTask(SyncPage page, String loginString) {
        this.page = page;
        this.loginString = loginString;
    }

    @Override
    public final void run() {
        SyncPage page = this.page;
        String login = this.loginString;

        // The login itself is not in the request body; only the reply string decides the outcome.
        String result = page.postLogin("https://www.daybook.example/login/", "");
        // An empty reply skips both messages and only dismisses the loading dialog.
        if (result.length() != 0) {
            if (result.equals("ok")) {
                // Only "ok" authenticates; that path returns before loadingDialog.dismissDialog. Any
                // other non-empty reply ("no user found", an error page) is refused.
                Toast.makeText(page, String.format("Вы успешно вошли в аккаунт %s!", login), Toast.LENGTH_LONG).show();

                page.authenticate(login, page.hashPassword(((EditText) page.findViewById(R.id.password_data)).getText().toString()));
                return;
            }
            Toast.makeText(page, "Указанные вами данные не верны. Проверьте e-mail и пароль, которые вы вводите, и повторите попытку. Если вы не помните пароль к своему аккаунту — вы можете восстановить его на сайте Daybook.example!", Toast.LENGTH_LONG).show();
        }
        page.loadingDialog.dismissDialog();
    }
}
