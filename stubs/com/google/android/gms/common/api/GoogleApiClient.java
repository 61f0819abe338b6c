/*
 * Stand-in for the Play services API client used by this app (for Drive). There is no remote
 * service to sign in to: connect() reports onConnected on the main thread, unless disconnect()
 * comes first. The Drive stand-in keeps its files under this client's Context.
 */
package com.google.android.gms.common.api;

import java.util.ArrayList;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		/** Every API and scope here is local and always granted, so there is nothing to record. */
		public Builder addApi(Api api) {
			// This stub ignores the API, unlike Play services, whose build() refuses a builder
			// with no API added.
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/** The connection cannot fail here, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final ArrayList<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable connected = new Runnable() {
		@Override
		public void run() {
			for (ConnectionCallbacks c : callbacks)
				c.onConnected(null);
		}
	};

	private GoogleApiClient(Context context, ArrayList<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		// This stub always reports success with a null hint, unlike Play services, which may call
		// onConnectionFailed.
		handler.post(connected);
	}

	public void disconnect() {
		handler.removeCallbacks(connected);
	}
}
