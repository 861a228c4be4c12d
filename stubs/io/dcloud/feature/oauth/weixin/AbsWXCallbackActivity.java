// Stand-in for the host's WeChat sign-in callback page (a sign-in service, not rebuilt): a plain Activity.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public abstract class AbsWXCallbackActivity extends Activity {
}
