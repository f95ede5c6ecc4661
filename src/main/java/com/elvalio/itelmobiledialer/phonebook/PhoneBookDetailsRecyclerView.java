/*
 * Binds one contact's phone numbers to rows with a number, a type label and action buttons. The
 * gift button reopens RootActivity with the number for a top-up, while the call button and a tap
 * on the row are passed to an OnCallClickListener set by the host through setOnCallClickListener.
 * The transfer-balance button is shown only when the number, reduced to digits, appears in the
 * subscriber numbers read from DataHelper when the adapter is created.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.PhoneName;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.recharge.MultiPhoneTransferCreditActivity;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;

public class PhoneBookDetailsRecyclerView extends RecyclerView.Adapter<PhoneBookDetailsRecyclerView.ViewHolder> {
    private static final String TAG = "PhoneBookDetailsRecycle";
    private ArrayList<PhoneName> phoneNames;
    private Activity activity;
    /**
     * Subscriber numbers read once in the constructor; numbers that become subscribers later are
     * not reflected until a new adapter is built.
     */
    private ArrayList<String> subscribers;
    /**
     * Optional; while it is null, taps on the call button and on the row do nothing.
     */
    private ShowDetailsActivity.OnCallClickListener onCallClickListener;

    public PhoneBookDetailsRecyclerView(ArrayList<PhoneName> phoneNames, Activity activity) {
        this.phoneNames = phoneNames;
        this.activity = activity;
        subscribers = DataHelper.getInstance(activity).getSubsciberNumbers(true);
        Log.d("PhoneBookDetails", "PhoneBookDetailsRecyclerView: " + new Gson().toJson(subscribers));

    }

    @Override
    public PhoneBookDetailsRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate custom layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.phonebook_number_row, parent, false);

        // Return a new holder instance
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhoneBookDetailsRecyclerView.ViewHolder holder, int position) {
        PhoneName phoneName = phoneNames.get(position);
        holder.numberText.setText(phoneName.number);
        // Capitalises the first letter of the type and appends a colon, so "mobile" becomes
        // "Mobile:"; an empty type string makes charAt(0) throw.
        String type = Character.toUpperCase(phoneName.type.charAt(0)) + phoneName.type.substring(1) + ":";
        holder.typeText.setText(type);
        // On narrow screens, with a stored width of 480 or less, the type label is set to the
        // text_dimen_14 size.
        if (RootActivity.SCREEN_WIDTH <= 480) {
            Util.setDpTextSize(holder.typeText, R.dimen.text_dimen_14);
        }
        holder.sendGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RootActivity.class);
                intent.putExtra("from_phonebook", true);
                intent.putExtra("top_up_number", phoneName.number);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing RootActivity to the front and closes
                // the activities above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });

        holder.callFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCallClickListener != null) {
                    // The call listener receives the number with every non-digit removed, while
                    // the row listener below receives it exactly as stored.
                    onCallClickListener.onCallClick(phoneName.number.replaceAll("\\D", ""));
                }
            }
        });

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCallClickListener != null) {
                    onCallClickListener.onRootClick(phoneName.number);
                }
            }
        });

        // Reduces the number to digits so it can be compared with the subscriber list; for
        // example, "+1 (555) 010-2000" becomes "15550102000".
        String strippedNumber = phoneName.number.replaceAll("\\s+", "").replaceAll("\\D", "");
        Log.d(TAG, "onBindViewHolder: stripped number " + strippedNumber);

        // Visibility is set in both branches because recycled holders may still carry the state of
        // a previously bound row.
        if (subscribers.contains(strippedNumber)) {
            holder.transferBalanceButton.setVisibility(View.VISIBLE);
        } else {
            holder.transferBalanceButton.setVisibility(View.GONE);
        }
        holder.transferBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MultiPhoneTransferCreditActivity.class);
                // The transfer screen is given the number as stored, not the digits-only form used
                // for the subscriber check.
                intent.putExtra("number", phoneName.number);
                activity.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return phoneNames.size();
    }

    public void setOnCallClickListener(ShowDetailsActivity.OnCallClickListener onCallClickListener) {
        this.onCallClickListener = onCallClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView numberText, typeText;
        ImageButton sendGiftButton, callFreeButton, transferBalanceButton;
        LinearLayout rootLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            numberText = (TextView) itemView.findViewById(R.id.number);
            typeText = (TextView) itemView.findViewById(R.id.type);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.root);
            sendGiftButton = (ImageButton) itemView.findViewById(R.id.sendgift);
            callFreeButton = (ImageButton) itemView.findViewById(R.id.callfree);
            transferBalanceButton = itemView.findViewById(R.id.transfer_balance);
        }
    }
}
