/*
 * Foreground screen that runs one print job and closes itself when printing ends. The first
 * onResume takes the pending job from PrintAccsessor and starts a PrintController. The
 * controller's end listener either finishes the activity or records the error and shows an alert.
 * Later resumes show the recorded error again or hand the activity back to the controller. Leaving
 * the screen while the job is still running cancels it and posts a notification instead.
 */
package com.selnenia.documenthub.print.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selnenia.documenthub.DocuHubApp;
import com.selnenia.documenthub.MainActivity;
import com.selnenia.documenthub.R;

public class InPrintingActivity extends Activity {
    private static final String TAG = "PrintUtil.InPrintingActivity";
    /**
     * A fixed ID, so each new notification replaces the earlier one.
     */
    private static final int _notifyID = 1;
    public static String EXTRAS_IS_KITKAT_PRINT_JOB = "EXTRAS_IS_KITKAT_PRINT_JOB";

    private PrintController _printController;
    /**
     * Set by the end-of-print listener; it stays no_error unless a failure other than cancel is
     * reported, and once set, onPause no longer cancels.
     */
    PrintController.Error _error = PrintController.Error.no_error;

    /**
     * The alert currently shown, kept so a newer one can replace it.
     */
    private AlertDialog _alert = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ic_action);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-null controller means printing started in an earlier onResume, so the job is not
        // fetched or started again.
        if (_printController != null) {
            // Any throwable from showing the alert or resuming the controller is only logged.
            try {
                if (_error != PrintController.Error.no_error) {
                    showErrorAlert();
                } else {
                    _printController.resumeActivity(this);
                }
            } catch (Throwable e) {
                Log.e(TAG, "showing alert failed. " + e);
            }
        } else {
            PrintAppJob printJob = PrintAccsessor.getPrintJob(this);
            if (printJob == null) {
                Log.e(TAG, "Print Job is null.");

                // With no job the activity closes; when the EXTRAS_IS_KITKAT_PRINT_JOB extra is
                // true, the main screen is opened first.
                if (getIntent().getBooleanExtra(EXTRAS_IS_KITKAT_PRINT_JOB, false)) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            } else {
                _printController = new PrintController(printJob);
                _printController.startPrint(new DeviceManager(getApplication()), new PrintController.OnEndPrintListener() {
                    public void onEndPrint(PrintController.Error error) {
                        // Success releases the job and returns RESULT_OK; a cancel just finishes;
                        // any other error is kept in _error and shown.
                        if (error == PrintController.Error.no_error) {
                            PrintAccsessor.releasePrintJob(InPrintingActivity.this);
                            InPrintingActivity.this.setResult(Activity.RESULT_OK, new Intent());
                            InPrintingActivity.this.finish();
                        } else if (error == PrintController.Error.print_canceled) {
                            InPrintingActivity.this.finish();
                        } else {
                            InPrintingActivity.this._error = error;
                            InPrintingActivity.this.showErrorAlert();
                        }
                    }
                }, DocuHubApp.isKarin(), this);
            }
        }
    }

    @Override
    public void onPause() {
        // Only a job still in progress is cancelled: not when the activity is finishing, already
        // cancelled or holding an error. The notification uses the print-failed strings and
        // carries the launching intent.
        if ((_printController != null) && !isFinishing() && !_printController.isCancelled()
                && (_error == PrintController.Error.no_error)) {
            _printController.cancelPrinting(null);
            NotificationManager manager
                    = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancelling first removes any earlier notification with the same ID before the new
            // one is posted.
            manager.cancel(_notifyID);
            manager.notify(_notifyID, Util.createNotification(
                    DocuHubApp.applicationIconResID(),
                    getString(R.string.err_print_title_print),
                    getString(DocuHubApp.applicationTitleResID()),
                    getString(R.string.err_print_msg_print), getIntent(),
                    Notification.FLAG_AUTO_CANCEL, InPrintingActivity.this));
        }
        super.onPause();
    }

    private void showErrorAlert() {
        // Errors without a case here, no_error included, show no alert, so nothing in this method
        // finishes the activity.
        switch (_error) {
            case no_printer_selected:
                showAlert(getString(R.string.err_printername_title_noselect),
                        getString(R.string.err_printername_noselect));
                break;
            case resolve_address_failed:
            case printer_not_responded:
                showAlert(getString(R.string.err_printer_title_notfound),
                        getString(R.string.err_printer_notfound));
                break;
            case print_failed:
                showAlert(getString(R.string.err_print_title_print),
                        getString(R.string.err_print_msg_print));
                break;
        }
    }

    private void showAlert(String title, String message) {
        AlertDialog oldOne = _alert;
        // Dismissing the new alert, whether by OK or otherwise, finishes the activity.
        _alert = new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).create();
        _alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InPrintingActivity.this.finish();
            }
        });
        _alert.show();
        // The old alert is dismissed only after the new one is shown. Its dismiss listener is
        // cleared first, so dismissing it does not finish the activity.
        if (oldOne != null) {
            oldOne.setOnDismissListener(null);
            oldOne.dismiss();
        }
    }
}
