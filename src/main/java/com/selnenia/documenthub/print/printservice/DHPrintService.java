/*
 * Runs print jobs from the Android print framework one at a time. onPrintJobQueued wraps each
 * PrintJob in a DHServiceJob and appends the pair to printJobs, and it starts the job at once if
 * nothing is printing. startPrintThread runs DHServiceJob.print on a worker thread. The result
 * comes back through a Handler made on the calling thread, so endJob runs on that thread. endJob
 * removes the finished entry, sets the job's final state and starts whatever is now first in the
 * list.
 */
package com.selnenia.documenthub.print.printservice;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.selnenia.documenthub.DocuHubApp;
import com.selnenia.documenthub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class DHPrintService extends PrintService{

    /**
     * Result codes carried in Message.arg1 from DHServiceJob to endJob. Negative values are
     * failures, and several of them map to their own error text.
     */
    public final static int PRINT_COMPLETED = 0;
    public final static int PRINT_CANCELED = 1;
    public final static int PRINT_FAILED = -1;
    public final static int PRINT_FAILED_NOSELECTED = -2;
    public final static int PRINT_FAILED_NOTFOUND = -3;

	private static String TAG = "DHPrintService";
    /**
     * Queue of pending and running jobs, each a map with the keys printJob and serviceJob. The
     * running job is the entry at index 0, because a job starts only when the list was empty or
     * when the job before it has just been removed.
     */
    private ArrayList<Map<String, Object>> printJobs = null;
    /**
     * True from the first queued job until endJob finds the list empty. It keeps a second worker
     * thread from starting while one job is printing.
     */
    private boolean isPrinting = false;

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
    	Log.d(TAG, "onCreatePrinterDiscoverySession.");
    	return new DHPrinterDiscoverySession(this);
    }
	
	@Override
	protected void onPrintJobQueued(PrintJob printJob) {
		Log.d(TAG, "onPrintJobQueued.");
		if (printJobs == null) { printJobs = new ArrayList<Map<String, Object>>(); }
        DHServiceJob serviceJob = new DHServiceJob(printJob, getApplicationContext());
        Map<String,Object>  o = new HashMap<String,Object>();
        o.put("printJob", printJob);
        o.put("serviceJob", serviceJob);
        printJobs.add(o);
        // A job queued while another runs stays in the list, and endJob starts it once the jobs
        // before it have finished.
        if (isPrinting == false)
        {
            isPrinting = true;
            //start print thread.
            startPrintThread(printJob, serviceJob);
        }
        else
        {
            Log.i(TAG, "wait for finishing another print job.");
        }
    }
	
	private void startPrintThread(PrintJob printJob, DHServiceJob serviceJob)
    {
        Log.d(TAG, "onPrintJobQueued.");
        printJob.start();
        //set parameters
        serviceJob.setupParams(getApplication(), (DocuHubApp)getApplicationContext());
        //set thread completed handler.
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                endJob(msg);
            }
        };
        serviceJob.setHandler(handler);

        //start thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "printing thread has started.");
                serviceJob.print();
            }
        });
        thread.start();
    }

	@Override
	protected void onRequestCancelPrintJob(PrintJob printJob) {
		Log.d(TAG, "onRequestCancelPrintJob.");
		// A job still waiting in the list is found as well. Its cancel flag makes print() end it
		// as cancelled when its turn comes. A job that is not in the list is cancelled directly.
		DHServiceJob serviceJob = searchServiceJob(printJob);
		if (serviceJob != null)
		{
			serviceJob.cancelRequest();
		}
		else
		{
			printJob.cancel();
		}
	}

    private DHServiceJob searchServiceJob(PrintJob printJob)
    {
        DHServiceJob ret = null;
        for (int i = 0; i < printJobs.size(); i++)
        {
            HashMap<String, Object> o = (HashMap<String, Object>)printJobs.get(i);
            if (o.get("printJob").equals(printJob))
            {
            	ret = (DHServiceJob)o.get("serviceJob");
                break;
            }
        }
        return ret;
    }

	private PrintJob searchPrintJob(DHServiceJob serviceJob)
    {
        PrintJob ret = null;
        for (int i = 0; i < printJobs.size(); i++)
        {
            HashMap<String, Object> o = (HashMap<String, Object>)printJobs.get(i);
            // Removing the entry here is what lets endJob start the next job from index 0. The
            // break stops the loop right after the removal.
            if (o.get("serviceJob").equals(serviceJob))
            {
            	printJobs.remove(o);
                ret = (PrintJob)o.get("printJob");
                break;
            }
        }
        return ret;
    }

    private void endJob(Message msg)
    {
        // msg.obj is the DHServiceJob that sent the message. If no entry matches, the framework
        // job is left as it is, but the queue still advances.
        PrintJob printJob = searchPrintJob((DHServiceJob)msg.obj);
        if (printJob != null)
        {
	        switch(msg.arg1)
	        {
		        case PRINT_COMPLETED:
		            printJob.complete();
		            break;
		        case PRINT_CANCELED:
		            printJob.cancel();
		            break;
		        case PRINT_FAILED_NOSELECTED:
		            printJob.fail(getString(R.string.err_printername_noselect));
		            break;
		        case PRINT_FAILED_NOTFOUND:
		            printJob.fail(getString(R.string.err_printer_notfound));
		            break;
		        case PRINT_FAILED:
		        // PRINT_FAILED and any unknown code show the generic print error title and
		        // message, joined by a period.
		        default:
		            printJob.fail(getString(R.string.err_print_title_print) + ". " + getString(R.string.err_print_msg_print));
		            break;
	        }
        }
        if (printJobs.size() != 0)
        {
            Log.i(TAG, "start next print job.");
            HashMap<String, Object> o = (HashMap<String, Object>)printJobs.get(0);
            startPrintThread((PrintJob)o.get("printJob"), (DHServiceJob)o.get("serviceJob"));
        }
        else
        {
        	isPrinting = false;
        }
    }
}
