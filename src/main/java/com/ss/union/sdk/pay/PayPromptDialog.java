/*
 * Shows a one-button message dialog. onCreate puts the constructor's message into the content text
 * view, hides the divider, and resizes the confirm button to a fixed 140 by 38 dp. Any click that
 * reaches this listener simply closes the dialog, and no result is reported to a caller.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.util.ResourceHelper;
import com.ss.union.core.util.UIUtils;

import java.lang.ref.WeakReference;

public class PayPromptDialog extends Dialog implements View.OnClickListener{
 
  private TextView titleView;
	
  private TextView confirmButton;
  
  private View dividerView;
  
  private WeakReference<Activity> activityRef;
  
  private String promptMessage;
  
  public PayPromptDialog(Activity activity,String message){
	  
	  super(activity,ResourceHelper.getInstance().getResourceId("style","pay_dlg"));
	  this.activityRef = new WeakReference<Activity>(activity);
	  this.promptMessage = message;
  }
  
  @Override 
  public void dismiss(){
	  super.dismiss();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState){
	  
	  super.onCreate(savedInstanceState);
	  
	  
	  this.setContentView(ResourceHelper.getInstance().getResourceId("layout", "pay_prompt_dialog_layout"));
	  
	  // Despite its field name, this view is looked up by the id content and displays the prompt
	  // message.
	  this.titleView = (TextView)this.findViewById(ResourceHelper.getInstance().getResourceId("id", "content"));
	  
	  this.confirmButton = (TextView)this.findViewById(ResourceHelper.getInstance().getResourceId("id", "confirm"));
	  
	  this.dividerView = this.findViewById(ResourceHelper.getInstance().getResourceId("id", "divider"));
	  
	  // The divider is hidden because the layout is used here with only a single button.
	  this.dividerView.setVisibility(View.GONE);
	  
	  // The cast requires the confirm button's parent in this layout to be a LinearLayout; any
	  // other parent throws ClassCastException.
	  LinearLayout.LayoutParams  params = (LinearLayout.LayoutParams)this.confirmButton.getLayoutParams();
	 
	  
	  // dip2px turns density-independent units into pixels; for example, at a density of 2.0, 38
	  // dp gives 76 px and 140 dp gives 280 px.
	  params.height = (int)UIUtils.dip2px(this.getContext(), 38.0F);
	  
	  params.width = (int)UIUtils.dip2px(this.getContext(), 140.0F);
	 
	  this.confirmButton.setLayoutParams(params);
	  this.titleView.setText(promptMessage);
	  
	  
	  // The confirm button is the only view given this listener, so dismissing is its only effect.
	  this.confirmButton.setOnClickListener(this);
	  this.confirmButton.setText(ResourceHelper.getInstance().getResourceId("string", "pay_prompt_confirm"));
	  
  }
  
	@Override
	public void onClick(View view) {
	   
		this.dismiss();
	}

}
