/*
 * Adds no members to BaseCallback and gives SDK-side callbacks a type of their own.
 */
package com.ss.union.sdk.common;

import com.ss.union.core.BaseCallback;

public interface SdkCallback extends BaseCallback{

}
