// Stand-in for the uni-app runtime (DCloud's SDK), which no registry serves: the page instance that
// a module belongs to; the host sets it on the module.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
