/*
 * Process-wide singleton over BaseConfigManager. getInstance is synchronized, so one instance is
 * built with the first caller's context and later contexts are ignored, and refresh calls
 * tryRefresh with false.
 */
package com.ss.union.sdk.common.config;

import android.content.Context;

import com.ss.union.core.config.BaseConfigManager;

public class ConfigManager extends BaseConfigManager
{
  private static ConfigManager instance;

  private ConfigManager(Context context) {
    super(context);
  }

  public static synchronized ConfigManager getInstance(Context context) {
    if (instance == null) {
      instance = new ConfigManager(context);
    }
    return instance;
  }

  public void refresh()
  {
    tryRefresh(false);
  }
}
