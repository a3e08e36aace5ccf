/*
 * Supplies the endpoints, local log store and header key list that BaseAppLogRequest needs to
 * upload a batch of events. AppLogger builds one per upload in createRequest, passing its pending
 * event queue, backup flag, head formatter and upload callback. The local store is the LocalAppLog
 * singleton, and the header keys are the same array AppLogger uses, so request, logger and local
 * store agree on fields.
 */
package com.ss.union.sdk.common.applog;

import android.content.Context;

import com.ss.union.core.applog.BaseAppLog;
import com.ss.union.core.applog.BaseAppLogRequest;
import com.ss.union.core.applog.BaseLocalAppLog;
import com.ss.union.core.applog.LogEntities;
import com.ss.union.login.sdk.LoginUrls;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AppLogRequest extends BaseAppLogRequest {
  public AppLogRequest(Context context, JSONObject params, LinkedList<LogEntities.Event> events, AtomicBoolean busyBackup, BaseAppLog.EventHeadFormatter eventHeadFormatter, LogEntities.UploadCallback uploadCallback)
  {
    super(context, params, events, busyBackup, eventHeadFormatter, uploadCallback);
  }

  @Override
  protected BaseLocalAppLog getLocalLog(Context context) {
    return LocalAppLog.getInstance(context);
  }

  @Override
  protected String getLogUrl() {
    return LoginUrls.LOG;
  }

  @Override
  protected String getErrorLogUrl() {
    return LoginUrls.ERROR_LOG;
  }

  @Override
  protected String getExtraParams() {
    // No extra parameters are appended to the request.
    return "";
  }

  @Override
  protected String[] getRequestHeaderKeys() {
    return AppLogger.keys;
  }
}
