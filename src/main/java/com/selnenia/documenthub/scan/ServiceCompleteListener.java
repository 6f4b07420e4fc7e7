package com.selnenia.documenthub.scan;

import org.json.JSONObject;

/**
 * Single-method callback that receives the CSB service response as one JSONObject.
 */
public interface ServiceCompleteListener {
    // Called when the CSB service completes its request,
    // with the JSONObject returned from the service.
    public void onServiceCompleted( final JSONObject data );
}
