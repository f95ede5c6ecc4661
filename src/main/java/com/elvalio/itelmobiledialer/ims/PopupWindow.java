/*
 * Shows a small popup menu of Copy, Delete and Forward buttons for a chat message, centered over a
 * parent view. The popup keeps no message of its own. Every button reads its target from static
 * fields of SendMessageActivity: the text, the number or group id, and the delete time. Those
 * fields must therefore be set before the popup is shown. Copy and Forward put the text on the
 * clipboard, and Forward also raises the activity's forward flag. Delete removes the row through
 * the DataHelper singleton and shows a toast, and each action dismisses the popup.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.mobiledialer.dialer.R;

public class PopupWindow extends android.widget.PopupWindow {

	public Button btnDelete,btnCopy,btnForward;
	
	public Context ctx;
	public static final int DELETE_FROM_SMS_LOG = 1;
	public static final int DELETE_FROM_MESSAGE_LOG = 2;
	
	DataHelper dataHelper;
	public TextView lblText;
	public View popupView;
	

	@SuppressWarnings("deprecation")
	public PopupWindow(Context context) {
		super(context);
		ctx = context;

		// Inflated with no parent, so the root's layout params are dropped and the wrap-content
		// size set below decides the window size.
		popupView = LayoutInflater.from(ctx).inflate(R.layout.ims_popup_options_layout, null);
        setContentView(popupView);
		
		dataHelper = DataHelper.getInstance(ctx);
		
		btnCopy = (Button) popupView.findViewById(R.id.im_popup_me_copy_textview);
		btnDelete = (Button) popupView.findViewById(R.id.im_popup_me_delete_textview);
		btnForward = (Button) popupView.findViewById(R.id.im_popup_me_forward_textview);

		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

		setOutsideTouchable(true);
		setFocusable(true);
		// On older platform levels, an outside-touchable popup only closes on an outside touch
		// when it has a non-null background; this empty drawable fills that role without drawing
		// anything.
		setBackgroundDrawable(new BitmapDrawable());
		

		btnCopy.setOnClickListener(new View.OnClickListener() {
			 @SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
	                 // ClipData and the content ClipboardManager exist only from API 11, so older
	                 // devices fall back to the deprecated text clipboard.
	                 if(android.os.Build.VERSION.SDK_INT<11){
	                	 ClipboardManager	clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
	                		 clipboard.setText(SendMessageActivity.message_to_copy);
	                 }else{
		                	android.content.ClipboardManager	clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE); 
		                	android.content.ClipData clip = android.content.ClipData.newPlainText("label",SendMessageActivity.message_to_copy);
		                	clipboard.setPrimaryClip(clip);
	                 }

					dismiss();
				}
	        });
			
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Group messages are keyed by group id plus the message time, and others by the
				// peer number plus the time; the time picks which message in the conversation is
				// removed.
				if(SendMessageActivity.isGroupChat) {
                    dataHelper.deleteGroupMessage(SendMessageActivity.groupId, SendMessageActivity.delete_time);
                }
				else {
					dataHelper.deleteMessage(SendMessageActivity.number_to_delete,
                            SendMessageActivity.delete_time);
				}

                Toast.makeText(ctx, R.string.deleted, Toast.LENGTH_SHORT).show();

                dismiss();
			}
		});
		
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwarding only raises this static flag and copies the text the same way as
				// Copy; nothing is sent from here.
				SendMessageActivity.forwardText = true;

				
                 if(android.os.Build.VERSION.SDK_INT<11){
                	 ClipboardManager	clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                		 clipboard.setText(SendMessageActivity.message_to_copy);
                 }else{
	                	android.content.ClipboardManager	clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE); 
	                	android.content.ClipData clip = android.content.ClipData.newPlainText("label",SendMessageActivity.message_to_copy);
	                	clipboard.setPrimaryClip(clip);
                 }
                 
				dismiss();
			}
		});	
	}
		
	/**
	 * Because Gravity.CENTER is used, x and y are offsets from the center of the window that holds
	 * parent.
	 */
	public void show(View parent, int x, int y) {
		showAtLocation(parent, Gravity.CENTER, x, y);
	}


}
