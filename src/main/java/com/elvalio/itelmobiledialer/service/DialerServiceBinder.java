/*
 * Binds to DialerService and hands the connected service to callers that may block waiting for it.
 * doBindService sends the bind request and sets mIsBound at once. The connection callback later
 * stores the service and notifies mLock, which wakes a thread waiting in getBoundedService.
 * Callers must bind before asking for the service, and should not wait on the main thread, because
 * Android delivers the connection callbacks that end the wait there.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class DialerServiceBinder {

	/**
	 * Volatile because the connection callback writes these fields while another thread polls
	 * them.
	 */
	private volatile DialerService mBoundService = null;
	private volatile boolean mIsBound = false;
	private Context mContext = null;
	private Object mLock = new Object();

	private ServiceConnection mConnection = new  ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established.
            mBoundService = ((DialerService.ServiceBinder)service).getService();
            Log.d("DialerServiceBinder", "Service connected");
            synchronized (mLock)
            {
            	try { 
                    mLock.notify(); 
                    Log.d("DialerServiceBinder", "Releasing Service Lock");
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
        	Log.d("DialerServiceBinder", "Service disconnected");
            mBoundService = null;
            // Release the old binding; clearing the flag lets the next doBindService request a fresh bind.
            if (mIsBound)
                mContext.unbindService(mConnection);
            mIsBound = false;
        }
        
    };
    
	public DialerServiceBinder(Context context)
	{
		mContext = context;
	}
	public DialerServiceBinder doBindService() {
		if(!mIsBound){
			Log.d("DialerServiceBinder", "Requested for binding service");
			mContext.bindService(new Intent(mContext,
					DialerService.class), mConnection, Context.BIND_AUTO_CREATE);
			// Set when the request is sent, not when the connection arrives, so repeated calls
			// before connecting do not bind twice.
			mIsBound = true;
			Log.d("DialerServiceBinder", "Requested for binding service");
		}
		return this;
	}

	public void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			mContext.unbindService(mConnection);
			mIsBound = false;
			Log.d("DialerServiceBinder", "Service unbinded");
		}
	}
	
	public DialerService getBoundedService()
	{
		if(mIsBound)
		{
			Log.d("DialerServiceBinder", "Get bounded service");
			int count = 0;
			// Wait up to 20 seconds for the service connection
			while(mBoundService == null)
			{
				Log.d("DialerServiceBinder", "Service not yet connected");
				synchronized (mLock) {
					try {
						// The one-second timeout lets the loop recheck mBoundService even if
						// notify fired before this thread began waiting.
						mLock.wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// After twenty timed waits the current value is returned, which may still be null
				// if the service never connected.
				if(++count == 20){
					return mBoundService;
				}
			}
			Log.d("DialerServiceBinder", "Returning service object");
			return mBoundService;
		}
		else
			return null;
	}
	
	

}
