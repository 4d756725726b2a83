package com.ralrovo.acr.base;

import android.content.DialogInterface;

import engine.app.serviceprovider.Utils;

/**
 * Dialog action: cancels the dialog, then opens the Play Store.
 */
class BaseActivity$1 implements DialogInterface.OnClickListener {
	BaseActivity activity;

	public BaseActivity$1(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		new Utils().openPlayStore(this.activity);
	}
}
