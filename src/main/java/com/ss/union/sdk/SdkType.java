package com.ss.union.sdk;

/** The product flavour, which picks the SDK's string set. */
public enum SdkType {
    NEWS, ESSAY
}
