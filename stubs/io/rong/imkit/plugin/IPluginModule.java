// Stand-in for the IM SDK: one button of the conversation page's plugin board.
package io.rong.imkit.plugin;

import android.content.Context;
import android.support.v4.app.Fragment;

public interface IPluginModule {
    String obtainTitle(Context context);

    void onClick(Fragment currentFragment);
}
