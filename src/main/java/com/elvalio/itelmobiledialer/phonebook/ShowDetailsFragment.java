/*
 * Shows one contact's details: name, photo over a parallax scroll view, favourite star and edit
 * and back buttons. The contact's name and _id come from the fragment arguments, or from the
 * bundle saved under DATA_KEY, or later from updateView. Star and edit write to or open the system
 * contacts provider. Call, SMS and IMS buttons send the digits of selectedNumber to the dialer as
 * a local broadcast. setBalance and setRegistrationButton post UI updates through a main-looper
 * handler, so they only work after onCreateView has created that handler.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.databaseentry.PhoneName;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ShowDetailsFragment extends Fragment implements android.view.View.OnClickListener {

    public static final int KEY_CODE = 100;
    /**
     * Static, so the value is shared by every instance; it is true when the last onCreateView
     * found neither arguments nor saved state.
     */
    public static boolean isArgsNull;
    /**
     * Static and only ever set to true, by updateView.
     */
    public static boolean isTwoPaneLayout;
    private static final String tag = "ShowDetailsActivity";
    private static final String DATA_KEY = "dataKey";
    ParallaxScrollView parallaxScrollView;
    public SharedPreferences preferences;
    private ImageView favorite = null;
    private ImageButton edit = null;
    private TextView mDisplayName;
    private ListView phones;
    private String name = null;
    /**
     * Stays null until arguments, saved state or updateView supply a contact; getLong with a
     * default means an absent key gives -1, never null.
     */
    private Long _id = null;
    private String selectedNumber = "";
    private LinearLayout showOptionsLayout = null;
    private ImageButton callButton = null, smsButton = null, imsButton = null;
    private Bitmap bitmap = null;
    private ImageView contactImgView;
    private View mLayout;
    /**
     * Registered in onCreateView and unregistered in onDestroy; onReceive only reads the extras.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            intent.getExtras();

        }
    };
    /**
     * Kept so onSaveInstanceState can write the same bundle back under DATA_KEY.
     */
    private Bundle data;
    private Handler handler;

    public void onCall(View view) {
    }

    public void onChat(View view) {
    }

    public void onSMS(View view) {
    }

    static class ViewHolder {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mLayout = inflater.inflate(R.layout.phonebook_show_details,
                container, false);

        preferences = getActivity().getApplicationContext().getSharedPreferences(tag,
                Context.MODE_PRIVATE);

        // Arguments take precedence over saved state, so a recreated fragment that still has its
        // arguments ignores DATA_KEY.
        Bundle args = null;
        if (getArguments() != null) args = getArguments();
        else if (savedInstanceState != null)
            args = savedInstanceState.getBundle(DATA_KEY);

        isArgsNull = isBundleNull(args);
        if (!isArgsNull) {
            data = args;
            name = data.getString("name");
            _id = data.getLong("_id", -1);
        }

        // Bound to the main looper so setBalance and setRegistrationButton may be called from any
        // thread.
        handler = new Handler(getActivity().getMainLooper());
        showOptionsLayout = (LinearLayout) mLayout.findViewById(R.id.show_options_layout);
        callButton = (ImageButton) showOptionsLayout.findViewById(R.id.call_button);
        callButton.setOnClickListener(ShowDetailsFragment.this);
        smsButton = (ImageButton) showOptionsLayout.findViewById(R.id.sms_button);
        smsButton.setOnClickListener(ShowDetailsFragment.this);
        imsButton = (ImageButton) showOptionsLayout.findViewById(R.id.ims_button);
        imsButton.setOnClickListener(ShowDetailsFragment.this);
        // The action row starts hidden, and onClick hides it again after each action.
        showOptionsLayout.setVisibility(View.GONE);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        mDisplayName = (TextView) mLayout.findViewById(R.id.display_name);
        phones = (ListView) mLayout.findViewById(R.id.phoneno);
        favorite = (ImageView) mLayout.findViewById(R.id.fav);
        edit = (ImageButton) mLayout.findViewById(R.id.edit);

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

                // Reads the current starred state and writes the opposite value to STARRED for the
                // row whose _id matches, so each tap toggles it.
                if (ContactEngine.isFavourite(getActivity(), "" + String.valueOf(_id)) == false) {
                    list.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                            .withSelection("_id=?", new String[]{String.valueOf(_id)})
                            .withValue(ContactsContract.Contacts.STARRED, "1")
                            .build());
                    Log.d("Favourite", "Adding");
                } else {
                    list.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                            .withSelection("_id=?", new String[]{String.valueOf(_id)})
                            .withValue(ContactsContract.Contacts.STARRED, "0")
                            .build());
                    Log.d("Favourite", "Removing");
                }

                try {
                    // If the batch fails, the stack trace is printed and the star is not changed;
                    // loadFavButton then re-reads the provider, so the icon still shows the stored
                    // state.
                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, list);
                    Log.d("Status", "Successfull");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadFavButton();
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // _id is set by arguments, saved state or updateView. Without it there is no
                // contact to edit.
                if (_id == null) {
                    return;
                }
                Intent editIntent = new Intent(Intent.ACTION_EDIT);
                editIntent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, _id));
                startActivity(editIntent);

            }
        });

        contactImgView = (ImageView) mLayout.findViewById(R.id.contact_image);

        // The parallax view and contact photo are set up only when a contact was supplied;
        // otherwise updateView loads them later.
        if (isArgsNull == false) {
            parallaxScrollView = (ParallaxScrollView) mLayout.findViewById(R.id.scrollView);
            setContactPicture();
        }

        if (isArgsNull == false) {

            loadFavButton();

            ArrayList<PhoneName> phonesID = ContactEngine.
                    getPhonesFromID(getActivity(), "" + _id);

            // Drop entries whose digits-only number was already seen
            HashSet<String> phoneNumberNoDupl = new HashSet<String>();
            // An explicit iterator is used because removing through it is the only legal way to
            // delete from the list while looping over it.
            Iterator<PhoneName> itr = phonesID.iterator();
            while (itr.hasNext()) {
                PhoneName temp = itr.next();
                String tempPhone = temp.number.replaceAll("\\D", "");
                if (phoneNumberNoDupl.contains(tempPhone)) {
                    itr.remove();
                } else {
                    phoneNumberNoDupl.add(tempPhone);
                }
            }

            mDisplayName.setText(name);
        }

        ImageButton backButton = (ImageButton) mLayout.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return mLayout;
    }

    /**
     * If the lookup throws, isfav stays false and the empty-star icon is shown.
     */
    private void loadFavButton() {
        boolean isfav = false;

        try {
            isfav = ContactEngine.isFavourite(getActivity(), "" + _id);
        } catch (Exception e) {
            Log.e(tag, "Could not load favourite data. cause (" + e.getMessage() + ")");
        }

        if (isfav == true) {
            favorite.setBackgroundResource(R.drawable.favorite_icon);
        } else {
            favorite.setBackgroundResource(R.drawable.favorite_icon_2);
        }
    }

    /**
     * Builds a title-less dialog with a transparent background and no dim behind it, which closes
     * on an outside tap; each route button dismisses the dialog before sending selectedNumber with
     * its own command code.
     */
    private void showCallOptionDialogForTIGO() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tigo_call_route_option);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button data = (Button) dialog.findViewById(R.id.dialogButtonData);
        // if button is clicked, close the custom dialog
        data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendMakeCallMessage(selectedNumber, 13);
            }
        });

        final Button access = (Button) dialog.findViewById(R.id.dialogButtonAccess);
        // if button is clicked, close the custom dialog
        access.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendMakeCallMessage(selectedNumber, 14);
            }
        });


        Button closeButton = (Button) dialog.findViewById(R.id.close_button);
        // ORs in the underline flag so the button's existing paint flags are kept.
        closeButton.setPaintFlags(closeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Casts the parent of the hosting activity, so the fragment's activity must be a child
     * activity whose parent is a RootActivity.
     */
    private void sendMakeCallMessage(String selectedNumber, int command) {
        ((RootActivity) getActivity().getParent()).sendMakeCallMessage(selectedNumber,
                command);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView so the receiver does not outlive the
        // fragment.
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationState.activityResumed();
    }

    @Override
    public void onClick(View v) {
        // Every non-digit is stripped before sending, so "+12 345-67" is sent as "1234567".
        selectedNumber = selectedNumber.replaceAll("\\D", "");

        switch (v.getId()) {
            case R.id.call_button:
                sendIntentMessageToDialer("startcall", selectedNumber);
                Log.d("Call", selectedNumber);
                break;
            case R.id.sms_button:
                sendIntentMessageToDialer("startsms", selectedNumber);
                Log.d("Call", selectedNumber);
                break;
            case R.id.ims_button:
                sendIntentMessageToDialer("startims", selectedNumber);
                Log.d("Call", selectedNumber);
                break;

            default:
                break;
        }
        showOptionsLayout.setVisibility(View.GONE);
    }

    private void sendIntentMessageToDialer(String type, String selectedNumber) {
        // The button's action name becomes the extra's key and the digits its value, so the
        // receiver can tell call, SMS and IMS apart by which key is present.
        final Intent msgIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        msgIntent.putExtra(type, selectedNumber);

        // Send local broadcast message
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(msgIntent);
    }

    public void setBalance(final String sent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The view is looked up in the activity, not in mLayout, and the lookup runs on
                // the main thread when the posted Runnable executes.
                TextView warning = (TextView) getActivity().
                        findViewById(R.id.info);
                warning.setText(sent);
            }
        });
    }

    public void setRegistrationButton(boolean x) {
        // true selects the active drawable and false the inactive one; the choice is made before
        // posting so the Runnable only applies it.
        final int key = x == true ?
                R.drawable.active : R.drawable.inactive;

        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ImageView) getActivity().findViewById(R.id.registration_status)).
                        setBackgroundResource(key);
            }
        });

    }

    private void setContactPicture() {

        // Devices above API level 14 use the high-resolution photo loader. If the loader returns
        // null, the image view keeps whatever it showed before.
        if (Build.VERSION.SDK_INT > 14) {
            bitmap = ContactEngine.loadContactPhotoHighResolution(getActivity(), _id);
        } else {
            bitmap = ContactEngine.loadContactPhoto(getActivity(), _id);
        }

        if (bitmap != null) {
            contactImgView.setImageBitmap(bitmap);
        }

        // When the first view had no arguments, onCreateView never looked up the scroll view, so
        // it is looked up here before use.
        if (parallaxScrollView == null) {
            parallaxScrollView = (ParallaxScrollView) mLayout.findViewById(R.id.scrollView);
        }

        parallaxScrollView.setImageViewToParallax(contactImgView);
    }

    /**
     * Requires onCreateView to have run, because it writes to mDisplayName, and args must be
     * non-null because getString is called on it. A missing "_id" becomes -1.
     */
    public void updateView(Bundle args) {
        isTwoPaneLayout = true;
        data = args;
        name = data.getString("name");
        _id = data.getLong("_id", -1);

        loadFavButton();

        ContactEngine.getPhonesFromID(getActivity(), "" + _id);

        mDisplayName.setText(name);

        setContactPicture();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a contact has been shown, so a later restore finds no DATA_KEY
        // and the view stays empty.
        if (data != null) {
            outState.putBundle(DATA_KEY, data);
        }
    }

    /**
     * Only a null bundle counts; an empty bundle is treated as present, and name and _id then take
     * their defaults.
     */
    private boolean isBundleNull(Bundle bundle) {
        boolean nullity = false;
        if (bundle == null) {
            nullity = true;
        }

        return nullity;
    }
}
