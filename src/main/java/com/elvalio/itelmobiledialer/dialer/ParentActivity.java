/*
 * Base activity whose setTitle writes the header text and makes the back_button view call
 * onBackPressed; call it only after setContentView, since both views are looked up by id.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pushwoosh.R;

public class ParentActivity extends Activity 
{
	public void setTitle(String title)
	{
		((TextView) this.findViewById(R.id.title)).setText(title);
		// The title id comes from com.pushwoosh.R, while back_button comes from the app's own R
		// class.
		this.findViewById(com.elvalio.mobiledialer.dialer.R.id.back_button).setOnClickListener(
		
				new View.OnClickListener()
				{				
					@Override
					public void onClick(View v)
					{
						onBackPressed();					
					}
				});
	}
}
