/*
 * Builds an alert dialog whose texts are string resources looked up by name. Confirm dismisses it
 * and then calls the game's exit through Brasaria_Statics.mCallBackListener, so Brasaria_Init must
 * have set that listener before this dialog is shown.
 */
package brasaria.android.channels.m4c;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;

/**
 * The exit confirmation: confirm hands the exit to the game (Brasaria_ExitGame), cancel only
 * closes the dialog.
 */
public class Brasaria_4C_Exit extends AlertDialog {

	public Brasaria_4C_Exit(Activity activity, int mode) {
		super(activity);
		setTitle(Brasaria_GetResId.GetString(activity, "brasaria_exit_title"));
		setMessage(Brasaria_GetResId.GetString(activity, "brasaria_exit_message"));
		setButton(BUTTON_POSITIVE, Brasaria_GetResId.GetString(activity, "brasaria_exit_confirm"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before the game is told, so it is not left
						// showing while the game exits.
						dismiss();
						Brasaria_Statics.mCallBackListener.Brasaria_ExitGame();
					}
				});
		setButton(BUTTON_NEGATIVE, Brasaria_GetResId.GetString(activity, "brasaria_exit_cancel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
	}
}
