package com.ss.union.core.util;

/** Builds the SDK's server URLs. The hosts are placeholders; NetworkClient's rewriter points them elsewhere. */
public class BaseUrls {

    protected static final String ACCOUNT_HOST = "https://open.account.example";
    protected static final String GAME_HOST = "https://game.api.example";
    protected static final String USER_HOST = "https://user.api.example";

    protected static String accountApiUrl(String path) {
        return ACCOUNT_HOST + path;
    }

    public static String gameApiUrl(String path) {
        return GAME_HOST + path;
    }

    protected static String userApiUrl(String path) {
        return USER_HOST + path;
    }
}
