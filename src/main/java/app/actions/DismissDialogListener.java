/*
 * Click handler with an empty onClick, exposed as a single static instance for reuse by any dialog
 * button.
 */
package app.actions;

import android.content.DialogInterface;

public final class DismissDialogListener implements android.content.DialogInterface.OnClickListener {
    public static final DismissDialogListener instance = new DismissDialogListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
