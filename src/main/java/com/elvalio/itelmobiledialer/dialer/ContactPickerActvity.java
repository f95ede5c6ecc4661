/*
 * Hosts a ContactPickerFragment in the fragment2 container of its layout, added once when the
 * activity is first created.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvalio.itelmobiledialer.phonebook.ContactPickerFragment;
import com.elvalio.mobiledialer.dialer.R;

public class ContactPickerActvity extends FragmentActivity{
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_picker);
      // On recreation the fragment manager restores the existing fragment, so adding another would
      // stack a second copy.
      if (savedInstanceState != null) return;
      ContactPickerFragment contactPickerFragment = new ContactPickerFragment();
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.add(R.id.fragment2,contactPickerFragment);
      fragmentTransaction.commit();
  }
}
