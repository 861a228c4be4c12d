// Stand-in for the uni-app runtime (not served): the base of every module the host loads.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {
    /** Set by the host when it creates the module; its Context is the page that holds it. */
    public UniSDKInstance mUniSDKInstance;

    /** The host forwards the page's permission answers here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** The page instance that the host hands to each module. */
    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
