// Stand-in for the caller-ID SDK's after-call screen.
package com.calldorado.ui.aftercall;

import android.app.Activity;

public class CallerIdActivity extends Activity {
}
