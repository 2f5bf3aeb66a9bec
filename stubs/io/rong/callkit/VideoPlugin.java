// Stand-in for the call kit's video-call plugin: calls need a media server and a device that this
// machine lacks, so a click starts nothing.
package io.rong.callkit;

import android.content.Context;
import android.support.v4.app.Fragment;

import io.rong.imkit.plugin.IPluginModule;

public class VideoPlugin implements IPluginModule {
    @Override
    public String obtainTitle(Context context) {
        return "视频通话";
    }

    @Override
    public void onClick(Fragment currentFragment) {
    }
}
