/*
 * Stand-in for the store's in-app billing service interface: the store app is not on this host.
 * It answers unpaid: nothing is owned unless a test's own call adds a SKU to ownedSkus.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public class a {
	public static final ArrayList<String> ownedSkus = new ArrayList<String>();

	public static a a(IBinder binder) {
		return new a();
	}

	public Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
		Bundle ownedItems = new Bundle();
		ownedItems.putInt("RESPONSE_CODE", 0);
		ownedItems.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedSkus));
		return ownedItems;
	}
}
