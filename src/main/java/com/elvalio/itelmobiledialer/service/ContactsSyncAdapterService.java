/*
 * Android service that gives the sync framework the binder of a single lazily created sync
 * adapter. When a sync runs, the adapter calls performSync, which reads subscriber numbers from
 * DataHelper and, for each one, updates or inserts a contact under the syncing account through
 * ContactEngine. The adapter is held in a static field, so every instance of the service hands out
 * the same binder.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;

import java.util.ArrayList;

public class ContactsSyncAdapterService extends Service {
    private static final String TAG = "ContactsSyncAdapterService";
    /**
     * Created on the first onBind and kept for the life of the process; later binds reuse it.
     */
    private static SyncAdapter sSyncAdapter = null;
    private static ContentResolver mContentResolver = null;

    public ContactsSyncAdapterService() {
        super();
        Log.i(TAG, "ContactsSyncAdapterService constructor");
    }

    public class SyncAdapter extends AbstractThreadedSyncAdapter {
        private Context mContext;

        public SyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
            Log.i(TAG, "Sync adapter created");
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            Log.i(TAG, "Sync adapter called");
            try {
                // A cancellation is caught and printed here, so onPerformSync returns normally and
                // nothing is recorded in syncResult.
                performSync(mContext,account, extras, authority,provider,syncResult);
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "ContatsSyncAdapterSerice onBind function");
        IBinder ret = null;
        ret = getSyncAdapter().getSyncAdapterBinder();
        return ret;
    }

    private SyncAdapter getSyncAdapter() {
        Log.i(TAG, "ContatsSyncAdapterSerice getSyncAdapter");
        if (sSyncAdapter == null) {
            sSyncAdapter = new SyncAdapter(this, true);
        }
        return sSyncAdapter;
    }

    public void performSync(Context context,Account account, Bundle extras, String authority,
                            ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
        Log.i(TAG, "ContatsSyncAdapterSerice performSync");
        // An empty list leaves the loop without writing any contact.
        ArrayList<String> number_list = DataHelper.getInstance(this).getSubsciberNumbers(false);

        for (String number : number_list){
            // The display name is looked up from the number itself before the write, and the
            // account name and type tie each contact to the account being synced.
            ContactEngine.updateOrInsertContact(context, account.name, account.type, ContactEngine.getContactNamefromNumber(context,number), number);
        }

    }
}
