package app.actions;

import android.content.DialogInterface;

import pro.medio.calend_common.Activities.MainMenu;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener
{
	/**
	 * The listener holds no state, so one shared instance serves every dialog.
	 */
	public static final EmptyDialogClickListener INSTANCE = new EmptyDialogClickListener();
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Reads MainMenu.saveCounter into a local and changes no state.
		int counter = MainMenu.saveCounter;
	}
}
