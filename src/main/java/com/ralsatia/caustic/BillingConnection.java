/*
 * When the billing service connects, stores its interface on the activity and requests the owned
 * in-app items. If the first owned item is the full-version id, saves the value returned by a
 * native preference call under "l_token". Disconnecting clears the stored interface.
 */
package com.ralsatia.caustic;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

final class BillingConnection implements ServiceConnection {
    private final CausticActivity activity;

    BillingConnection(CausticActivity activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.billingService = com.android.vending.billing.a.a(service);
        
        try {
			Bundle ownedItems = activity.billingService.a(3, activity.getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			// Only response code 0 is handled, so other codes and a RemoteException leave the
			// preferences unchanged.
			if (response == 0) {
				ArrayList<?> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				// Only the first entry is checked, and the comparison ignores case.
				if (ownedSkus.size() > 0 && ((String)(ownedSkus.get(0))).equalsIgnoreCase("com.ralsatia.caustic.fullversion")) {
	        		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
	        		SharedPreferences.Editor editor = prefs.edit();
	        		editor.putInt("l_token", CausticNative.SetPrefs(1, 0));
	        		editor.commit();
	        	}
			}
		} catch (RemoteException e) {}
    }

    public final void onServiceDisconnected(ComponentName name) {
        activity.billingService = null;
    }
}
