/*
 * Shows a two-button dialog and reports the user's choice to a CommonDialogListener. Both the
 * cancel button and a cancel of the dialog itself call onCancelled, and the continue button calls
 * onContinue. The activity is held weakly, and each callback is skipped once the activity has been
 * collected or when no listener was given.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ss.union.util.ResourceHelper;

import java.lang.ref.WeakReference;

public class CommonDialog extends Dialog implements DialogInterface.OnCancelListener,View.OnClickListener{
   /**
    * Weak so that an open dialog does not keep its activity alive; every callback checks get() for
    * null first.
    */
   private WeakReference<Activity> activityRef;
   private CommonDialogListener listener;
   private TextView titleView;
   private TextView contentView;
   private TextView cancelButton;
   private TextView confirmButton;

   public CommonDialog(Activity activity,CommonDialogListener listener){
     
	   super(activity,ResourceHelper.getInstance().getResourceId("style","pay_dlg"));
	   this.activityRef = new WeakReference<Activity>(activity);
	   this.listener = listener;
	   // With outside touches disabled, onCancel fires only on a real cancel such as the back key.
	   this.setCanceledOnTouchOutside(false);
   }
   
   @Override
   public void dismiss(){
	   super.dismiss();
   }

   @Override
   public void onCancel(DialogInterface dialog) {
	   
	   if(listener != null && activityRef.get() != null){
		   
		   listener.onCancelled(activityRef.get());
	   }
   }

   
   @Override
   public void onClick(View view) {
	   
	  if(view.getId() == cancelButton.getId()){
		   
		  if(listener != null && activityRef.get() != null){
		   
			  listener.onCancelled(activityRef.get());
		  }
	   }
	   else if(view.getId() == confirmButton.getId()){
		   
		   if(listener != null && activityRef.get() != null){
			   
			   // No request data is attached; this dialog never holds any, so onContinue always
			   // receives null here.
			   listener.onContinue(activityRef.get(),null);
		   }
	   }
   }

  
   @Override
   protected void onCreate(Bundle savedInstanceState) {
	   
	  super.onCreate(savedInstanceState);
	   
	  // With a null listener no layout is set and no view fields are assigned, so the dialog shows
	  // without content.
	  if(listener != null){
		  
		  this.setContentView(ResourceHelper.getInstance().getResourceId("layout", "common_dialog_layout"));
			
		  this.titleView = (TextView) this.findViewById(ResourceHelper.getInstance().getResourceId("id", "title"));
			
		  this.contentView = (TextView) this.findViewById(ResourceHelper.getInstance().getResourceId("id", "content"));
			
		  this.cancelButton = (TextView) this.findViewById(ResourceHelper.getInstance().getResourceId("id", "button_cancle"));
		 
		  this.confirmButton = (TextView) this.findViewById(ResourceHelper.getInstance().getResourceId("id", "button_continue"));
	     
		  this.cancelButton.setOnClickListener(this);
			
		  this.confirmButton.setOnClickListener(this);
			
		  // Registers this class as its own cancel listener so that cancelling behaves like the
		  // cancel button.
		  this.setOnCancelListener(this);

	  }
   }
   
   /**
    * Receives the user's choice; the activity passed in is the one the dialog was created with.
    */
   public interface CommonDialogListener{
	   
	   public void onCancelled(Activity activity);
	   
	   public void onContinue(Activity activity,PayRequestData request);
   }
   

}
