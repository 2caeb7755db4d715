/*
 * Click handler with an empty onClick, shared through one static instance; the click itself adds
 * no behaviour.
 */
package app.actions;

import android.content.DialogInterface;

public final class CancelDialogListener implements android.content.DialogInterface.OnClickListener {
    public static final CancelDialogListener instance = new CancelDialogListener();
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
