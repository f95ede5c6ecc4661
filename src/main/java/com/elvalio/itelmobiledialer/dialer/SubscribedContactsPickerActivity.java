/*
 * Hosts the subscribed-contacts picker layout. The only behaviour set here is the cancel button,
 * which returns RESULT_CANCELED to the caller and closes the screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.mobiledialer.dialer.R;

public class SubscribedContactsPickerActivity extends FragmentActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribed_contact_picker);
        ImageButton closeButton = (ImageButton)findViewById(R.id.cancel_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
