/*
 * Shows an environment-check screen for the two app payment types and reports to a
 * PayEnvMonitorListener. onCreate sets the layout and the cancel hook only when the pay type is
 * TYPE_ALIPAY or TYPE_WEIXIN and the request has a non-empty prepay id. show() calls onConfirmed
 * immediately after the dialog appears, so confirmation does not wait for any user action.
 * onCancelled fires only when the dialog is cancelled.
 */
package com.ss.union.sdk.pay;

import com.ss.union.sdk.pay.Session.SSPaySession;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ss.union.util.ResourceHelper;

import java.lang.ref.WeakReference;

public class PayEnvMonitorDialog extends Dialog {
	
	private WeakReference<Activity> activityRef;
	
	private int payType;
	
	private PayRequestData payData;
	
	private PayEnvMonitorListener listener;
	
	PayEnvMonitorDialog(Activity activity,int payType,PayRequestData payData,PayEnvMonitorListener listener){
		super(activity,ResourceHelper.getInstance().getResourceId("style", "pay_dlg"));
		// Weak reference so the dialog does not keep the activity alive; both callbacks are
		// skipped once it has been collected.
		this.activityRef = new WeakReference<Activity>(activity);
		this.payType = payType;
		this.payData = payData;
		this.listener = listener;
	}
	
	@Override
	public void dismiss(){
		
		super.dismiss();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		Log.i("PayEnvMonitorDialog", "onCreate");

		getContext();

        // For any other pay type, or when the prepay id is empty, no content view or cancel
        // listener is set.
        if ((this.payType == SSPaySession.TYPE_ALIPAY) || (this.payType == SSPaySession.TYPE_WEIXIN))
        {

          String prepayId = payData.getPrepayId();
          if (!TextUtils.isEmpty(prepayId))
          {


            setContentView(ResourceHelper.getInstance().getResourceId("layout", "pay_env_monitor_layout"));

            setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog) {

                if ((PayEnvMonitorDialog.this.listener != null) && (PayEnvMonitorDialog.this.activityRef.get() != null)) {

                	PayEnvMonitorDialog.this.listener.onCancelled(PayEnvMonitorDialog.this.activityRef.get());

                }

              }

            });


          }


        }

	}
	
	 @Override
	 public void show()
     {
       // Dialog runs onCreate during the first show, so the layout decision above is made before
       // onConfirmed is called.
       super.show();

       if ((this.listener != null) && (this.activityRef.get() != null)){


    	   // Passes the constructor's pay type and request data through unchanged.
    	   this.listener.onConfirmed(this.activityRef.get(), this.payType, this.payData);
       }
     }
	
	public interface PayEnvMonitorListener
	{
		public void onConfirmed(Activity activity, int payType, PayRequestData data);

		public void onCancelled(Activity activity);
	}

}
