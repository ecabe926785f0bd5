/*
 * Passes the stored GoogleSignInOptions to the client's service along with a zzj built around this
 * object, and produces a GoogleSignInResult holding only a status when the call fails.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzi extends zzo {
	final Context context;
	final GoogleSignInOptions signInOptions;
	zzi(GoogleApiClient client, Context context, GoogleSignInOptions options) {
		super(client);
		this.context = context;
		signInOptions = options;
	}

	@Override
	protected final void doExecute(Api.AnyClient client) throws RemoteException {
		((zzu) ((zzg) client).getService()).zzc(new zzj(this), signInOptions);
	}

	@Override
	protected final Result createFailedResult(Status status) {
		// A failed call has no account, so null is passed along with the failure status.
		return new GoogleSignInResult(null, status);
	}
}
