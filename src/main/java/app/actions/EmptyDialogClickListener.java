/*
 * Dialog click listener that ignores every click, shared through one stateless INSTANCE wherever a
 * listener is required.
 */
package app.actions;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener
{
	public static final EmptyDialogClickListener INSTANCE = new EmptyDialogClickListener();
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
