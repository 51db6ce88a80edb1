/*
 * Holds a connection callback that stores the in-app billing service interface when it connects
 * and clears it when it disconnects.
 */
package ca.garbenia.musicboss;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

public class PurchaseAddonsActivity {

	/**
	 * Static, so all instances share the last connected service.
	 */
	static IInAppBillingService mService;     

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
}
