package com.ralrovo.acr.base;

import android.content.DialogInterface;

/**
 * Dialog action: cancels the dialog, then finishes the activity.
 */
class BaseActivity$2 implements DialogInterface.OnClickListener {
	BaseActivity activity;

	public BaseActivity$2(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		this.activity.finish();
	}
}
