// Stand-in: the app's launch activity, which its JavaScript host provides and which is not rebuilt
// here. It lets getLaunchIntentForPackage find a launcher activity.
package com.mimedor.cookingtimerclock;

import android.app.Activity;

public class MainActivity extends Activity {}
