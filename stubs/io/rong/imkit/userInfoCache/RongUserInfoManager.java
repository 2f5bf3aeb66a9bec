// Stand-in for the IM SDK's user info cache: what the cache lacks it asks the app's provider for.
package io.rong.imkit.userInfoCache;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class RongUserInfoManager {
    private static final RongUserInfoManager INSTANCE = new RongUserInfoManager();
    private final Map<String, UserInfo> cache = new HashMap<>();
    private RongIM.UserInfoProvider provider;
    private boolean cacheProvided;

    public static RongUserInfoManager getInstance() {
        return INSTANCE;
    }

    public void setUserInfoProvider(RongIM.UserInfoProvider provider, boolean isCacheUserInfo) {
        this.provider = provider;
        this.cacheProvided = isCacheUserInfo;
    }

    /**
     * The provider is called at once and its answer returned, where the SDK fetches a missing user
     * in the background and returns null first.
     */
    public UserInfo getUserInfo(String userId) {
        UserInfo userInfo = cache.get(userId);
        if (userInfo == null && provider != null) {
            userInfo = provider.getUserInfo(userId);
            if (userInfo != null && cacheProvided) {
                cache.put(userId, userInfo);
            }
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        cache.put(userInfo.getUserId(), userInfo);
    }

    public void uninit() {
        cache.clear();
    }
}
