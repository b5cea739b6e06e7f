/*
 * Exposes the app's account authenticator to the system by returning its binder from onBind.
 */
package com.fentavik.xboxlivefriends.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fentavik.xboxlivefriends.auth.AccountAuthenticator;

public class AuthenticatorService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// A new authenticator is built on every bind.
		AccountAuthenticator authenticator = new AccountAuthenticator(this);
		return authenticator.getIBinder();
	}
}
