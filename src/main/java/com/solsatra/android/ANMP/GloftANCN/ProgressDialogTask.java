package com.solsatra.android.ANMP.GloftANCN;

import android.app.ProgressDialog;

/**
 * Only one dialog exists at a time, because showing first dismisses any current one. A
 * non-cancelable dialog cannot be closed with the back key.
 */
class ProgressDialogTask implements Runnable
  {
    final boolean visible;
    final String message;
	final PopUpsManager manager;

    ProgressDialogTask(final PopUpsManager manager, final boolean visible, final String message)
      {
		this.manager = manager;
        this.visible = visible;
        this.message = message;
      }

    public void run()
      {
        if (visible)
          {
			if (manager.progressDialog != null) {
				manager.progressDialog.dismiss();
            }
			manager.progressDialog = new ProgressDialog(manager.activity);
			manager.progressDialog.setCancelable(false);
			manager.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			manager.progressDialog.setMessage(message);
			manager.progressDialog.show();
          }
          else
          {
			if (manager.progressDialog != null) {
				// The reference is dropped after dismissing, so the next show builds a new dialog.
				manager.progressDialog.dismiss();
				manager.progressDialog = null;
				}
          }
      }
  }
