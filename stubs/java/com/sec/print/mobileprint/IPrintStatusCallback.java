/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Told of a print's progress: type 5 job done, 6 cancelled, 7 error (value says which). */
public interface IPrintStatusCallback extends IInterface {
	void statusChanged(int type, int value) throws RemoteException;

	abstract class Stub extends Binder implements IPrintStatusCallback {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
