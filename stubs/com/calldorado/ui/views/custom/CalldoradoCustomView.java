// Stand-in for the caller-ID SDK's base of an app's own after-call view.
package com.calldorado.ui.views.custom;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class CalldoradoCustomView {
    private final Context context;
    private RelativeLayout relativeViewGroup;

    public CalldoradoCustomView(Context context) {
        this.context = context;
    }

    public View getRootView() {
        return getRelativeViewGroup();
    }

    public RelativeLayout getRelativeViewGroup() {
        if (relativeViewGroup == null) {
            relativeViewGroup = new RelativeLayout(context);
        }
        return relativeViewGroup;
    }

    public Context getCalldoradoContext() {
        return context;
    }
}
