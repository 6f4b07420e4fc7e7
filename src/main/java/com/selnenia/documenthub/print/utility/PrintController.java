/*
 * Runs one print job on a worker thread. The worker checks that a printer is selected, resolves
 * its address, probes it with a TCP connect, builds a print context for the printer's page
 * description language and hands that context to the job. Progress updates and the final result
 * are posted to the main looper through a shared Handler. There, endPrint joins the worker, closes
 * the dialogs and reports an Error to the listener. Cancelling only sets a volatile flag, which
 * the job can read through isCancelled. A cancelled run that otherwise succeeds is reported as
 * print_canceled.
 */
package com.selnenia.documenthub.print.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.snmp.ModelDiscoverer;

import java.net.InetSocketAddress;
import java.net.Socket;

public class PrintController {
    /**
     * Filled by PrinterManager.resolvePrinter. A null address gives resolve_address_failed, and
     * pdl picks the print context.
     */
    public static class PrinterInfo {
        public InetSocketAddress address;
        public ePrintLanguageType printerLanguageType;
        public ModelDiscoverer.PDL pdl;
    }

    private static final String TAG = "PrintUtil.PrintController";
    /**
     * Fixed at 100, so progress fractions from 0 to 1 map onto dialog units.
     */
    private final int _progressMax;
    private PrinterManager _printerManager;
    private PrintContext _printContext;
    private Thread _thread;
    private Handler _handler;
    private OnEndPrintListener _onEndPrintListener;
    /**
     * Volatile because the main thread writes it and the worker thread reads it through
     * isCancelled.
     */
    private volatile boolean _cancel;
    private ProgressDialog _cancellingAlert;
    private ProgressDialog _progressDialog;
    private PrintJob _job;

    public PrintController(PrintJob job) {
        _cancel = false;
        // Bound to the main looper, so posted dialog updates and endPrint run on the UI thread
        // whichever thread built the controller.
        _handler = new Handler(Looper.getMainLooper());
        _progressMax = 100;
        _cancellingAlert = null;
        _job = job;
    }

    /**
     * The Activity variant shows a cancellable progress dialog and holds a dim-screen wake lock
     * while the worker runs.
     */
    public void startPrint(PrinterManager printerManager, OnEndPrintListener onEndPrintListener, final boolean isKarin, final Activity activity) {
        _printerManager = printerManager;
        _onEndPrintListener = onEndPrintListener;
        showProgress(activity);
        _thread = new Thread() {
            @Override
            public void run() {
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
                wakeLock.acquire();

                Log.v(TAG, "thread: enter.");
                final Error error = print(isKarin, activity);
                // Posting instead of calling endPrint directly keeps the dialog and listener work
                // on the main thread.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        endPrint(error);
                    }
                });
                Log.v(TAG, "thread: exit.");

                wakeLock.release();
            }
        };
        _thread.setPriority(3);
        _thread.start();
    }

    /**
     * The Context variant shows no dialog and takes no wake lock, so cancelling here goes through
     * cancelRequest alone.
     */
    public void startPrint(PrinterManager printerManager, OnEndPrintListener onEndPrintListener, final boolean isKarin, final Context activity) {
        _printerManager = printerManager;
        _onEndPrintListener = onEndPrintListener;
        _thread = new Thread() {
            @Override
            public void run() {
                Log.v(TAG, "thread: enter.");
                final Error error = print(isKarin, activity);
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        endPrint(error);
                    }
                });
                Log.v(TAG, "thread: exit.");
            }
        };
        _thread.setPriority(3);
        _thread.start();
    }

    /**
     * Calling this after the activity comes back redisplays the cancelling spinner if a cancel is
     * still pending.
     */
    public void resumeActivity(Activity activity) {
        if (_cancel) {
            showCancellingAlert(activity);
        }
    }

    /**
     * The flag is set before the dialogs are swapped. The worker stops only when the job itself
     * notices isCancelled, so the spinner stays up until endPrint.
     */
    public void cancelPrinting(Activity activity) {
        _cancel = true;
        dismissProgress();
        showCancellingAlert(activity);
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isCancelled() {
        return _cancel;
    }

    /**
     * The fraction is posted to the main thread because callers such as the job may run on the
     * worker.
     */
    public void setProgress(final float progress) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _setProgress(progress);
            }
        });
    }

    public void setSecondaryProgress(final float progress) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _setSecondaryProgress(progress);
            }
        });
    }

    /**
     * The worker posts this as its last step, so join returns almost at once and _thread is
     * cleared before the listener is called.
     */
    private void endPrint(Error error) {
        if (_thread != null) {
            try {
                _thread.join();
            } catch (Throwable e) {
                Log.e(TAG, "_thread.join() failed.");
            }
            _thread = null;
        }

        dismissCancellingAlert();
        dismissProgress();

        if (_onEndPrintListener != null) {
            // Only a clean result becomes print_canceled, and a failure during a cancel keeps its
            // own code. With a null listener the dialogs are still dismissed and nothing is
            // reported.
            if (error == Error.no_error && _cancel) {
                error = Error.print_canceled;
            }
            _onEndPrintListener.onEndPrint(error);
        }
        _printContext = null;
    }

    /**
     * Runs on the worker thread. The checks go in order (selection, address, reachability,
     * language), and the first one that fails decides the returned Error.
     */
    private Error print(boolean isKarin, Context activity) {
        Error error;
        if (!_printerManager.isPrinterSelected()) {
            Log.i(TAG, "isPrinterSelected() returns false.");
            error = Error.no_printer_selected;
        } else {
            PrinterInfo info = _printerManager.resolvePrinter();
            if (info != null && info.address != null) {
                if (!checkConnection(info.address)) {
                    Log.e(TAG, "checkConnection(" + info.address + ") failed.");
                    error = Error.printer_not_responded;
                } else {
                    Log.i(TAG, "address=" + info.address);
                    // SPL3 and SPLC5 share SPLContext and differ only in its boolean argument.
                    switch (info.pdl) {
                        case HBPL_SFP:
                            Log.e(TAG, "HBPL_SFP");
                            _printContext = new HBPL_SFP_Context(info.address, this, activity);
                            break;

                        case HBPL_MFP:
                            Log.e(TAG, "HBPL_MPF");
                            _printContext = new HBPL_AIO_Context(info.address, this, activity);
                            break;

                        case SPL3:
                            Log.e(TAG, "SPL3");
                            _printContext = new SPLContext(info.address, this, activity, false);
                            break;
                        case SPLC5:
                            Log.e(TAG, "SPLC5");
                            _printContext = new SPLContext(info.address, this, activity, true);
                            break;
                        case PCL6:
                            Log.e(TAG, "PCL6");
                            _printContext = new PCL6Context(info.address, this, activity);
                            break;
                        // PCL5 and any value not listed return at once without creating a context,
                        // so _printContext keeps its earlier value.
                        case PCL5:
                        default:
                            Log.e(TAG, "unsupported print language.");
                            return Error.print_failed;
                    }
                    // Blocks the worker while the job drives the context; the outcome is read back
                    // from the context afterwards.
                    _job.print(_printContext, activity);

                    if (_printContext.isFailed()) {
                        // Only PRINTER_CANT_OPEN maps to printer_not_responded, and every other
                        // failure code becomes print_failed.
                        switch (_printContext.getErrorCode()) {
                            case PRINTER_CANT_OPEN:
                                error = Error.printer_not_responded;
                                break;
                            default:
                                error = Error.print_failed;
                                break;
                        }
                    } else {
                        // A success is posted only after a one-second pause on the worker, so
                        // endPrint runs at least that long after the job returns.
                        Util.sleep(1000);
                        error = Error.no_error;
                    }
                }
            } else {
                error = Error.resolve_address_failed;
            }
        }
        return error;
    }

    /**
     * The dialog stays indeterminate until the first progress value arrives, and the empty number
     * format hides the count text. The stop button and the back key both lead to cancelPrinting.
     */
    private void showProgress(final Activity activity) {
        _progressDialog = new ProgressDialog(activity);
        _progressDialog.setMessage(activity.getString(R.string.print_now_printing));
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setButton(activity.getString(R.string.print_stop_print),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancelPrinting(activity);
                    }
                }

        );
        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelPrinting(activity);
            }
        });
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _progressDialog.setMax(_progressMax);
        _progressDialog.setProgressNumberFormat("");
        _progressDialog.setIndeterminate(true);
        _progressDialog.show();
    }

    private void dismissProgress() {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    /**
     * The value is truncated to an int, so 0.425 becomes (int) 42.5 = 42. The first call switches
     * off the indeterminate bar, and calls made after dismissProgress are ignored.
     */
    private void _setProgress(float progress) {
        if (_progressDialog != null) {
            _progressDialog.setIndeterminate(false);
            _progressDialog.setProgress((int) (_progressMax * progress));
        }
    }

    public void _setSecondaryProgress(float progress) {
        if (_progressDialog != null) {
            _progressDialog.setIndeterminate(false);
            _progressDialog.setSecondaryProgress((int) (_progressMax * progress));
        }
    }

    /**
     * The new spinner is shown before the old one is dismissed, so one stays visible throughout. A
     * null activity shows nothing.
     */
    private void showCancellingAlert(Activity activity) {
        if (activity == null) {
            return;
        }
        ProgressDialog oldOne = _cancellingAlert;

        _cancellingAlert = new ProgressDialog(activity);
        _cancellingAlert.setMessage(activity.getString(R.string.print_now_abourting));
        _cancellingAlert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _cancellingAlert.setCancelable(false);
        _cancellingAlert.show();

        if (oldOne != null) {
            oldOne.dismiss();
        }
    }

    /**
     * isShowing is checked because the dialog may already have been closed along with its
     * activity.
     */
    private void dismissCancellingAlert() {
        if (_cancellingAlert != null) {
            if (_cancellingAlert.isShowing()) {
                _cancellingAlert.dismiss();
            }
            _cancellingAlert = null;
        }
    }

    /**
     * Opens and closes a plain TCP connection with a 5000 ms timeout. Any throwable, such as a
     * refusal, a timeout or an unresolved address, gives false, and close errors are only logged.
     */
    private boolean checkConnection(InetSocketAddress printerSocketAddress) {
        boolean openOK = true;
        Socket socket = new Socket();
        try {
            socket.connect(printerSocketAddress, 5000);
        } catch (Throwable e1) {
            openOK = false;
        } finally {
            try {
                socket.close();
            } catch (Throwable e1) {
                Log.e(TAG, "socket.close() failed. " + e1);
            }
        }
        return openOK;
    }

    /**
     * Sets the flag without touching any dialog, for callers that used the Context variant.
     */
    public void cancelRequest() {
        _cancel = true;
    }

    public enum Error {
        no_error,
        no_printer_selected,
        resolve_address_failed,
        printer_not_responded,
        print_failed,
        print_canceled
    }

    /**
     * isPrinterSelected is checked first, and resolvePrinter is called on the worker thread only
     * when it returns true.
     */
    public interface PrinterManager {
        public PrinterInfo resolvePrinter();

        public boolean isPrinterSelected();
    }

    /**
     * Called on the main thread from endPrint, at most once per started print.
     */
    public interface OnEndPrintListener {
        public void onEndPrint(Error error);
    }
}
