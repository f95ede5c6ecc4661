package com.elvalio.itelmobiledialer.apicall;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.RechargeMainActivity;
import com.elvalio.mobiledialer.dialer.R;

/**
 * The last short balance (*UTTSBAL), filled by ShortBalanceApiCallTask and shown by the screens
 * beside the balance-status icon, whose colour the server chooses.
 */
public class BalanceSingleton {
    private static BalanceSingleton instance;

    private String balance;
    private String color;
    private String status;

    public static synchronized BalanceSingleton getInstance() {
        if (instance == null)
            instance = new BalanceSingleton();
        return instance;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The status icon for the colour the server sent: red, yellow, otherwise green. */
    public static int getImageResource(String color) {
        if ("red".equalsIgnoreCase(color))
            return R.drawable.balance_status_red;
        if ("yellow".equalsIgnoreCase(color))
            return R.drawable.balance_status_yellow;
        return R.drawable.balance_status_green;
    }

    /** A tap on the balance icon opens the recharge screens to add balance. */
    public static void setAddBalanceClick(View view, final Activity activity) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, RechargeMainActivity.class));
            }
        });
    }
}
