/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.sec.print.mobileprint.pagedata.PageSet;
import com.sec.print.mobileprint.printerinfo.PrinterInfo;
import com.sec.print.mobileprint.printoptionattribute.PrintOptionAttributeSet;

/** The print service: turns page images into printer data in the output the printer info names. */
public interface ISamsungPrintingService extends IInterface {
	void registerCallback(IPrintStatusCallback callback) throws RemoteException;

	void unregisterCallback(IPrintStatusCallback callback) throws RemoteException;

	void print(PrintOptionAttributeSet options, PageSet pages, PrinterInfo printer) throws RemoteException;

	/** Base of a service's binder; asInterface serves callers in the same process. */
	abstract class Stub extends Binder implements ISamsungPrintingService {
		private static final String DESCRIPTOR = "com.sec.print.mobileprint.ISamsungPrintingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISamsungPrintingService asInterface(IBinder binder) {
			return binder == null ? null : (ISamsungPrintingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
