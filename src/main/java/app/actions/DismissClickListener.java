/*
 * Stateless dialog click handler that does nothing, shared through INSTANCE so callers need not
 * allocate one.
 */
package app.actions;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
