package com.ss.union.login.sdk.model;

/** A third-party platform an account may be linked with, and how it is used. */
public class PlatformInfo {

    /** The SDK's own platform. */
    public static final PlatformInfo DEFAULT = new PlatformInfo("default");

    public String name;
    public boolean loggedIn;
    public boolean selected;
    public boolean publishSelected;
    public boolean showed;
    public long expireTime;
    public String platformProfile;
    public String platformDescription;
    public String platformUid;
    public String platformScreenName;
    public String platformAvatar;

    public PlatformInfo(String name) {
        this.name = name;
    }
}
