package com.ss.union.login.sdk.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** An account as the sign-in server describes it. */
public class UserInfo {

    public long userId;
    /** 12: mobile account, 14: visitor */
    public int uidType;
    public String accessToken = "";
    public String loginId = "";
    public String openId = "";
    /** When the token runs out, in epoch milliseconds. */
    public long expiredIn;
    public UserProfile profile;

    public static class UserProfile {
        public String userName = "";
        public String mobile = "";
        public String screenName = "";
        public String description = "";
        public String avatarUrl = "";
        public String pgcAvatarUrl = "";
        public String pgcName = "";
        public int gender;
        public long pgcMediaId;
        public Map<String, PlatformInfo> platforms = new HashMap<>();
    }

    /**
     * Reads the "data" of a sign-in reply: user_id, user_type, access_token, login_id, open_id,
     * expires_in (seconds from now) and, when there is one, a "profile" object. An absent string is "".
     */
    public static UserInfo fromJson(JSONObject data) {
        UserInfo info = new UserInfo();
        info.userId = data.optLong("user_id");
        info.uidType = data.optInt("user_type");
        info.accessToken = data.optString("access_token", "");
        info.loginId = data.optString("login_id", "");
        info.openId = data.optString("open_id", "");
        info.expiredIn = System.currentTimeMillis() + data.optLong("expires_in") * 1000;
        JSONObject p = data.optJSONObject("profile");
        if (p != null) {
            UserProfile profile = new UserProfile();
            profile.userName = p.optString("user_name", "");
            profile.mobile = p.optString("mobile", "");
            profile.screenName = p.optString("screen_name", "");
            profile.description = p.optString("description", "");
            profile.avatarUrl = p.optString("avatar_url", "");
            profile.gender = p.optInt("gender");
            info.profile = profile;
        }
        return info;
    }
}
