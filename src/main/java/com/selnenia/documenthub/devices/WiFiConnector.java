/*
 * Joins a Wi-Fi access point identified by its BSSID using a WPA/WPA2 passphrase, and reports the
 * outcome asynchronously. connect runs connectWifibyMacAddress on a new thread. That method scans
 * for the BSSID, adds a network configuration for its SSID and calls switchWiFi to enable it and
 * poll until the link has an address. On failure it removes the added network and switches back to
 * the previous one. switchWiFi stores the IP and gateway strings in fields that the handler later
 * passes to onWiFiConnectionFinished on the thread that called connect.
 */
package com.selnenia.documenthub.devices;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class WiFiConnector {
	/**
	 * Result codes delivered as msg.arg1 and then as the first argument of
	 * onWiFiConnectionFinished.
	 */
	public static int RESULT_SUCCESS             = 0;
	public static int RESULT_INVALID_ARG         = 1;
	public static int RESULT_ERROR_AP_NOT_FOUND  = 2;
	public static int RESULT_ERROR_UNKNOWN         = 3;
	
	private String TAG = "WiFiConnector";
	private Context mContext = null;
	/**
	 * Set only by a successful switchWiFi and kept otherwise, so a failed attempt reports whatever
	 * an earlier switch left, including the fallback switch back to the previous network.
	 */
	private String mIpAddress = "";
	private String mGatewayAddress = "";
	
	WifiManager mWifiManager = null;
	
	public WiFiConnector(Context context) {
		mContext = context;
	}
	
	/**
	 * Empty by default; a subclass overrides it to receive the result code and addresses on the
	 * thread whose Looper the handler in connect is bound to.
	 */
	public void onWiFiConnectionFinished(int result, String IpAddress, String GatewayAddress) {}
	
	public void connect(final String MacAddress, final String Password) {
		Log.d(TAG, "WiFiConnector connect start");
		
		// new Handler() binds to the calling thread's Looper, so connect must be called from a
		// thread that has one, such as the main thread; the callback then runs there rather than
		// on the worker thread.
		final Handler handle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "WiFiConnector connect finished:" + String.valueOf(msg.arg1) + " IP:" + mIpAddress + " GW:" + mGatewayAddress);
				onWiFiConnectionFinished(msg.arg1, mIpAddress, mGatewayAddress);
			}
		};
		
		// The scan, configuration and up to 30 seconds of polling run off the calling thread; the
		// worker posts only the result code, and the addresses are read from the fields when the
		// message is handled.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				int ret = connectWifibyMacAddress(MacAddress, Password);
				Message m = new Message();
				m.arg1 = ret;
				handle.sendMessage(m);
			};
		});
		
		thread.start();
	}
	
	/**
	 * Returns one of the RESULT_ codes. Both arguments must be non-empty; the BSSID is matched
	 * case-insensitively against scan results.
	 */
	private int connectWifibyMacAddress(String macAddress, String password) {
		int returnValue = RESULT_ERROR_UNKNOWN;
		
		if ((macAddress == null) || (macAddress.length() == 0) ||
		    (password == null) || (password.length() == 0)) {
			returnValue = RESULT_INVALID_ARG;
			return returnValue;
		}
		
		// Obtained here rather than in the constructor; switchWiFi relies on this field, so it is
		// only reached after this line.
		mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);		
	
	    boolean isSSIDfound = false;
        String targetSSID = "";
	    
	    // Accepts WPA and RSN (WPA2) with a pre-shared key and CCMP or TKIP pairwise ciphers.
	    WifiConfiguration wifiConf = new WifiConfiguration();
	    wifiConf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
	    wifiConf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
	    wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
	    wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
	    wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	    wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
	    wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
	    wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
	    wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	    // Wrapped in quotes so the platform treats the value as an ASCII passphrase.
	    wifiConf.preSharedKey = "\""+ password +"\"";   

	    // A null scan list or a result with a null BSSID throws NullPointerException, reported as
	    // RESULT_ERROR_UNKNOWN.
	    try {
	    	mWifiManager.startScan();
	    	List<ScanResult> list = mWifiManager.getScanResults();
	    	for (ScanResult result : list) {
	    		if (result.BSSID.equalsIgnoreCase(macAddress)) {
	    			Log.d(TAG, "SSID found:" + result.BSSID);
	        		// Quotes are stripped so that wrapping the SSID in quotes below does not
	        		// double them.
	        		targetSSID = result.SSID.replace("\"", "");
	        		isSSIDfound = true;
	    			break;
	    		}
	    	}
	    } catch (NullPointerException e) {
	        returnValue = RESULT_ERROR_UNKNOWN;
	        return returnValue;
	    }

		if(isSSIDfound){
	        wifiConf.SSID = "\""+ targetSSID +"\"";
	        // addNetwork returns -1 when the configuration is rejected, which leads to
	        // RESULT_ERROR_UNKNOWN below without touching other networks.
	        int networkId = mWifiManager.addNetwork(wifiConf);

            mWifiManager.saveConfiguration();
            mWifiManager.updateNetwork(wifiConf);
            
	    	// The configured networks and current connection are captured before switching, so the
	    	// fallback can return to the network in use now.
	    	List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
			WifiInfo info = mWifiManager.getConnectionInfo();
			int nowConnectedNetId = info.getNetworkId();
			String nowConnectedBSSID = info.getBSSID();
			
	        if(networkId >= 0){
		        // Re-enables every configured network without disabling others, before switchWiFi
		        // enables the new one with disableOthers set to true.
		        for( WifiConfiguration conf : list ){
		            mWifiManager.enableNetwork(conf.networkId, false);
		        }
		        
		        if (switchWiFi(networkId, macAddress)) {
					returnValue = RESULT_SUCCESS;
		        }
		        
		        if(returnValue != RESULT_SUCCESS) {
					Log.d(TAG, "failed to connect");
			        if (mWifiManager.removeNetwork(networkId)) {
						Log.d(TAG, "remove added network SSID");
			        } else {
						Log.d(TAG, "failed to remove added network SSID");
			        }
			        // Fall back to the network that was connected before
			        if (nowConnectedNetId != -1) {
			            switchWiFi(nowConnectedNetId, nowConnectedBSSID);
			        }
			        // The switches above disabled the others; only a joined printer keeps them disabled.
			        for( WifiConfiguration conf : list ){
			            mWifiManager.enableNetwork(conf.networkId, false);
			        }
		        }
	        } else {
		        returnValue = RESULT_ERROR_UNKNOWN;
	        }
	    } else {
	    	returnValue = RESULT_ERROR_AP_NOT_FOUND;
	    }
	    return returnValue;
	}
	
	private boolean switchWiFi(int networkId, String macAddress) {
		// Passing true disables every other configured network so the device associates with this
		// one.
		mWifiManager.enableNetwork(networkId, true);
        
    	long startTime = System.currentTimeMillis();
		Log.d(TAG, String.format("Check Wi-Fi connection.Start time %d.", startTime));
		
        // Poll until the target access point is connected with an IP address, or 30 seconds pass
        do {
        	long currentTime = System.currentTimeMillis();
        	// Polls without sleeping; once more than 30000 ms have passed since start, false is
        	// returned.
        	if ((currentTime - startTime) > 30000L) {
				Log.d(TAG, String.format("time out checking Wi-Fi connection.End time %d.", currentTime));
        		return false;
        	}
        	
        	WifiInfo connectedInfo = mWifiManager.getConnectionInfo();
        	if (connectedInfo != null && connectedInfo.getBSSID() != null && connectedInfo.getBSSID().equalsIgnoreCase(macAddress) ) {
        		// An IP of 0 means the association exists but no address has been assigned yet, so
        		// polling continues.
        		if (connectedInfo.getIpAddress() != 0) {
        			Log.d(TAG, String.format("Wi-Fi %s connected!End time %d.", connectedInfo.getSSID(), currentTime));
        			mIpAddress = intToIPAddress(connectedInfo.getIpAddress());
        			mGatewayAddress = intToIPAddress(mWifiManager.getDhcpInfo().gateway);
        			return true;
        		}
        	}
		} while(true);
	}
	
	private String intToIPAddress(int ipaddr) {
		int ipA1 = (ipaddr >> 24 ) & 0xff;
		int ipA2 = (ipaddr >> 16 ) & 0xff;
		int ipA3 = (ipaddr >> 8 )  & 0xff;
		int ipA4 = ipaddr & 0xff;
		return String.format("%d.%d.%d.%d", ipA4, ipA3, ipA2, ipA1);
	}

}
