/*
 * Holds the login, account, game and logging endpoint URLs as constants. Each one is built once
 * when the class initialises, by passing a path to one of the base URL helpers inherited from
 * BaseUrls.
 */
package com.ss.union.login.sdk;

import com.ss.union.core.util.BaseUrls;

/**
 * URLs for the SDK login module
 */
public class LoginUrls extends BaseUrls {

    /**
     * The accountApiUrl paths cover registration, passwords, quick login and the OAuth steps.
     */
    public static final String REGISTER = accountApiUrl("/partner_sdk/register/v2/");

    public static final String GAME_LOGOUT = gameApiUrl("/game_sdk/game_logout/");
    public static final String RESET_PASSWORD = accountApiUrl("/partner_sdk/reset_password/");
    public static final String CHANGE_PASSWORD = accountApiUrl("/partner_sdk/change_password/");
    /**
     * Only the two mobile binding endpoints go through userApiUrl.
     */
    public static final String BIND_MOBILE = userApiUrl("/user/mobile/bind_mobile/");
    public static final String UNBIND_MOBILE = userApiUrl("/user/mobile/unbind_mobile/");
    public static final String QUICK_LOGIN_GET_KEY = accountApiUrl("/quick_login/get_key/");
    public static final String QUICK_LOGIN = accountApiUrl("/quick_login/login/");

    /**
     * gameApiUrl builds the game-side endpoints: login, visitor and auto login, binding and
     * verification checks, tokens and the service phone number.
     */
    public static final String HAS_PLAYED = gameApiUrl("/game_sdk/has_played/");
    public static final String GAME_LOGIN = gameApiUrl("/game_sdk/game_login/");
    public static final String HAS_BOUND = gameApiUrl("/game_sdk/has_bound/");
    public static final String REFRESH_CAPTCHA = accountApiUrl("/oauth/refresh_captcha/");
    public static final String SEND_CODE = accountApiUrl("/oauth/send_code/");
    public static final String MOBILE_AUTHORIZE = accountApiUrl("/oauth/mobile/authorize/");
    public static final String SMS_AUTHORIZE = accountApiUrl("/oauth/sms/authorize/");
    public static final String VISITOR_LOGIN = gameApiUrl("/game_sdk/visitor_login/");
    public static final String HAS_VERIFIED = gameApiUrl("/game_sdk/has_verified/");
    public static final String USER_INFO = accountApiUrl("/oauth/userinfo/");
    public static final String AUTHORIZE = accountApiUrl("/oauth/authorize/");
    public static final String ACCESS_TOKEN = gameApiUrl("/game_sdk/access_token/");
    public static final String SERVICE_TEL = gameApiUrl("/game_sdk/service_tel/");

    /**
     * Both log endpoints share the /game_sdk/log/ prefix, and the error one adds an error segment.
     */
    public static final String LOG = gameApiUrl("/game_sdk/log/");
    public static final String ERROR_LOG = gameApiUrl("/game_sdk/log/error");

    public static final String VERIFY = gameApiUrl("/game_sdk/verify/");
    public static final String AUTO_LOGIN = gameApiUrl("/game_sdk/auto_login/");

    public static final String USER_PROFILE = gameApiUrl("/open/data/user_profile/");

    public static final String GAME_ID = gameApiUrl("/game_sdk/get_game_id/");
    /**
     * Uses the same path and helper as USER_PROFILE.
     */
    public static final String USER_PROFILE_COPY = gameApiUrl("/open/data/user_profile/");
}
