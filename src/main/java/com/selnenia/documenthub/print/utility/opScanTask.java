/*
 * Runs one network scan through the moral library and hands back the scan result and the list of
 * stored files. startScan waits until finishInitialize has been called, then reuses a connected
 * device or connects to the printer's address on port 80. onConnected fetches the scanner
 * capability, fills scan parameters from the JSON settings, and starts the scan with a status
 * listener. The listener callbacks write _scanError and fill _scannedFiles, while startScan polls
 * _scanError until it leaves scan_processing. After a successful JFIF scan, each stored file is
 * converted to JPEG before the result is returned.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import moral.CMoral;
import moral.IDevice;
import moral.IDeviceConnectionListener;
import moral.IScanParameters;
import moral.IScanStatusListener;
import moral.IScannerCapability;
import moral.IScannerCapabilityListener;

import org.json.JSONException;
import org.json.JSONObject;

public class  opScanTask extends ScanTask implements IDeviceConnectionListener{

    /**
     * Set in startScan or onConnected; disconnected and cleared in onPostExecute and onCancelled.
     */
    private IDevice device = null;
    /**
     * Sequence number returned by device.scan; canceTask cancels the device scan only while this
     * is non-zero.
     */
    private int sequenceID = 0;
    private JSONObject scanParam = null;
    private static final boolean log = false;
    private static final String TAG = "opScanTask";
    /**
     * Set only when the Format setting is read and is not "pdf"; it decides whether convertFiles
     * runs.
     */
    private boolean isJFIF = false;
    /**
     * Volatile so the wait loop in startScan sees the write made by finishInitialize.
     */
    private volatile boolean isFinishInitialize = false;
    private boolean inConvert = false;

    public opScanTask(Context context, OnEndScanListener lsn){
        super(context,lsn);
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override
    protected void onPostExecute(eScanError result) {
        super.onPostExecute(result);
        // Releases the device once the result has been handled; the null check and reset keep a
        // second call from disconnecting twice.
        if(device!=null){
            device.disconnect();
            device = null;
        }
    }

    @Override
    protected void onCancelled(eScanError result) {
        super.onCancelled(result);
        if(device!=null){
            device.disconnect();
            device = null;
        }
    }

    @Override
    protected eScanError startScan(InetSocketAddress thePrinterSocketAddress, JSONObject inScanParam, ScannerManager inScannerManager) {
        // An interrupt is only logged and the loop keeps waiting, so only finishInitialize ends
        // this wait.
        while(!isFinishInitialize){
            try {
                Log.i(TAG, "waiting moral initialize.");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }            
        }
        Log.i(TAG, "MORAL initialize finished.");
        CMoral moral = CMoral.instance();
        device = moral.connectedDevice();
        String addr = thePrinterSocketAddress.getAddress().getHostAddress();
        scanParam = inScanParam;
        // Set before connecting so the poll below waits; onCompleted, onAborted, onFailed and
        // onConnectionFailed each replace this value.
        this._scanError = eScanError.scan_processing;
        // With no connected device, the connection is asynchronous and onConnected starts the
        // scan. An existing connected device is passed to onConnected directly.
        if(device==null)
            moral.connectDevice("Scan", addr, 80, this);
        else
            onConnected(device);
        // Polls once a second; the loop ends only when a callback writes a value other than
        // scan_processing.
        while(this._scanError==eScanError.scan_processing){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        // Conversion runs only when the scan completed and the format was JFIF; PDF results are
        // returned as stored.
        if(_scanError==eScanError.no_error && isJFIF)
            convertFiles();
        return _scanError;
    }

    private void convertFiles(){
        // Entries are replaced in place, so the order of files is kept; a null from the converter
        // leaves the original Uri in the list.
        for(int i=0;i<this._scannedFiles.size();++i){
            Uri uri = this._scannedFiles.get(i);
            String path = uri.getPath();
            path = convertJFIFtoJPEG(path);
            if(path!=null){
                File cfile = new File(path);
                this._scannedFiles.set(i, Uri.fromFile(cfile));
            }
        }
    }
    
    // On a read or write failure the original path is returned; the source file is deleted only after a successful conversion.
    private String convertJFIFtoJPEG(String fileName){
        File orgFile = new File(fileName);
        if(!orgFile.exists())   return null;
        // For example, "/dir/scan-1.jfif" becomes "/dir/scan-1.jpg".
        String outFileName = getOutputFileName(fileName);
        FileInputStream input = null;
        FileOutputStream output = null;
        Bitmap bitmap=null;
        boolean converted = false;
        try {
            input = new FileInputStream(orgFile);
            // The whole image is decoded into memory before the target is checked, and it is
            // recycled in the finally block.
            bitmap = BitmapFactory.decodeStream(input);
            File outFile = new File(outFileName);
            // Returning here keeps the source.
            if(outFile.exists()){
                Log.e(TAG, "already file exists. " + outFileName);
                return null;
            }
            // If decoding yields null, no file is written and the original path is returned.
            if(bitmap==null){
                return fileName;
            }
            output = new FileOutputStream(outFile);
            // Quality 100 gives the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            converted = true;
            return outFileName;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "file convertion to jpeg is failed." + fileName);
            return fileName;
        } catch (Throwable e) {
            Log.e(TAG, "unknown exception." + e.getMessage());
            return fileName;
        }finally{
            if(input!=null)
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if(output!=null)
                try {
                    output.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if(output!=null)
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if(bitmap!=null)
                bitmap.recycle();
            // converted becomes true only after compress has returned, so a throw while writing
            // keeps the source.
            if(converted)
                orgFile.delete();
        }
    }
    
    /**
     * The name must contain ".jfif"; otherwise lastIndexOf gives -1 and substring throws, and the
     * caller does not catch this.
     */
    private String getOutputFileName(String srcFileName){
        String subStr = srcFileName.substring(0, srcFileName.lastIndexOf(".jfif"));
        return subStr + ".jpg";
    }

    @Override
    public void onConnected(IDevice connectedDevice) {
        // Called either directly from startScan with an already-connected device or by the library
        // after connectDevice succeeds.
        device = connectedDevice;
        Log.d(TAG, "connected device.");
        if(device!=null){
            // A cached capability skips the capability request; without one, the scan starts from
            // the asynchronous capability callback.
            IScannerCapability capability = device.cachedScannerCapability();        
            if(capability==null) 
                device.getScannerCapability(new IScannerCapabilityListener() {

                    @Override
                    public void onScannerCapability(IScannerCapability capability) {
                        startScan(capability);
                        
                    }
                });
            else
                startScan(capability);
                
        }
    }

    @Override
    public void onConnectionFailed(String message) {
        // Ends the poll in startScan with printer_not_responded.
        _scanError = eScanError.printer_not_responded;
    }

    
    private void startScan(IScannerCapability capability){
        IScanParameters parameters = device.createScanParameters();
        setScanParameters(capability,parameters);
        // A fresh list is created before the scan begins, so onFileStored appends only this scan's
        // files.
        this._scannedFiles = new ArrayList<Uri>();
        sequenceID = device.scan(parameters, new OPScanStatusListener());
    }
    
    private void setScanParameters(IScannerCapability capability,IScanParameters params){
        // If no external directory is available, nothing is set and the scan starts with the
        // parameters as device.createScanParameters made them.
        File tmpPath = FileManager.getExtDir(this._context);
        if(tmpPath==null){
            Log.e(TAG, "Cannot get tmpPath.");
        }else{
            File rootFolderFile = new File(tmpPath.getAbsolutePath(), "scannedDocuments");
            if(!rootFolderFile.exists()){
                rootFolderFile.mkdir();
            }
            params.setDirectoryPath(rootFolderFile.getAbsolutePath());
            Date date = new Date();
            // Fourteen digits with hour "kk" running 1 to 24, so a scan just after midnight gets
            // hour 24 in its file name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
            params.setFileName("scan-" + sdf.format(date));
            // The printer's own "Auto" size is used when the capability lists it; otherwise "a4"
            // selects ISO-A4, any other value selects NA-8.5x11, and the direction is fixed to
            // SEF.
            if(supportScanSizeAuto(capability)){
                params.setScanSize("Auto");
            }else{
                try {
                    if(scanParam.getString("Size").equals("a4"))
                        params.setScanSize("ISO-A4");
                    else
                        params.setScanSize("NA-8.5x11");
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                    e.printStackTrace();
                }
               
                params.setScanDirection("SEF");
            }
        
            // Each setting is read in its own try, so a missing key skips only that setting and
            // the rest are still applied.
            try {
                // Only "300" selects 300x300 dpi; any other value, such as "600", falls back to
                // 200x200.
                if(scanParam.getString("Resolution").equals("300"))
                    params.setResolution("300x300/dpi");
                else
                    params.setResolution("200x200/dpi");
            } catch (JSONException e1) {
                Log.d(TAG, e1.getMessage());
                e1.printStackTrace();
            }
            try {
                if(scanParam.getString("Color").equals("gray"))
                    params.setColorMode("Grayscale");
                else
                    params.setColorMode("FullColor");
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
                e.printStackTrace();
            }
            try {
                // Any format other than "pdf" is scanned as JFIF and later converted to JPEG.
                if(scanParam.getString("Format").equals("pdf"))
                    params.setFileFormat("PDF");
                else{
                    params.setFileFormat("JFIF");
                    isJFIF = true;
                }
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
                e.printStackTrace();
            }
            try {
                // "feeder2sides" gives Duplex from ADF, "flatbed" gives Simplex from Platen, and
                // any other value gives Simplex from ADF.
                String sourceType = scanParam.getString("Source");
                params.setPlex(getPlexOption(sourceType));                  //  only the complex option "2sides"
                params.setInputDevice(getInputDevice(sourceType));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        
    }

    private boolean supportScanSizeAuto(IScannerCapability capability){
        return capability.scanSizes().contains("Auto");
    }
    
    private String getPlexOption(String sourceType){
        return sourceType.equals("feeder2sides") ? "Duplex" : "Simplex";
    }

    private String getInputDevice(String sourceType){
        return sourceType.equals("flatbed") ? "Platen" : "ADF";
    }
    
    /**
     * Callbacks ignore the sequence number and write the outer task's shared fields; pause, resume
     * and start leave _scanError unchanged.
     */
    private class OPScanStatusListener implements IScanStatusListener{

        @Override
        public void onAborted(int sequence, String errorCode) {
            _scanError = eScanError.scan_canceled;
        }

        @Override
        public void onCompleted(int sequence) {
            _scanError = eScanError.no_error;
        }

        @Override
        public void onFailed(int sequence, String errorCode) {
            _scanError = eScanError.scan_failed;
        }

        @Override
        public void onPaused(int sequence, String errorCode) {
        }

        @Override
        public void onResumed(int sequence) {
        }

        @Override
        public void onStarted(int sequence) {
        }

        /**
         * Each stored file is appended in the order the library reports it.
         */
        @Override
        public void onFileStored(int sequence, String fileName) {
            File scannedFile = new File(fileName);
            _scannedFiles.add(Uri.fromFile(scannedFile));
        }
        
    }

    @Override
    public final boolean canceTask(){
        // cancel(false) requests cancellation of the task without interrupting it; the device scan
        // is then cancelled by its sequence number, if one was started.
        boolean theResult = this.cancel(false);
        if(device!=null && sequenceID!=0){
            device.cancel(sequenceID);
            sequenceID = 0;
        }
        return theResult;
    }
    
    /**
     * Must be called once the moral library is ready; until then startScan keeps waiting.
     */
    public void finishInitialize(){
        this.isFinishInitialize = true;
    }
}
