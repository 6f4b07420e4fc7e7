/*
 * Discovers network printers over multicast DNS with JmDNS and keeps a filtered list of them.
 * open() acquires the Wi-Fi multicast lock, creates JmDNS and registers a listener for the printer
 * service type. An added service joins a pending list, and a timer keeps asking JmDNS to resolve
 * it until it is resolved or removed. Resolved services go through a TXT-record filter into a list
 * keyed by name, and each change posts an empty message to the handler so callers can fetch a
 * fresh copy with getServices(). close() undoes all of this and can be followed by another open().
 */
package com.selnenia.documenthub;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.selnenia.documenthub.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ServiceDiscoverer {
	/**
	 * The only type the listener is registered for, so all entries in the list were found under
	 * it.
	 */
	public static final String PRINTER_SERVICE_TYPE = "_printer._tcp.local.";
	/**
	 * getServiceInfo() tries this type first and falls back to the printer type.
	 */
	public static final String PDL_SERVICE_TYPE = "_pdl-datastream._tcp.local.";

	private static final String TAG = "ServiceDiscoverer";
	
	/**
	 * filter() rejects a service whose "product" TXT value contains any of these substrings.
	 */
	private static final String[] exceptions = {
	};
	/**
	 * In Karin mode, filter() admits a service only if its "usb_MDL" value starts with one of
	 * these prefixes.
	 */
	private static final String[] karinModels = {
	};
	
	/**
	 * Guards against registering the listener twice when open() is called repeatedly.
	 */
	private boolean _serviceListenerAdded;
    private Handler handler;
    private WifiManager.MulticastLock _multicastLock;
    /**
     * Non-null while a resolution task is scheduled; close() clears it so the next added service
     * schedules a new one.
     */
    private TimerTask _timerTask;
    private JmDNS _jmdns;
    private boolean _isKarin;

    /**
     * Added services wait in the pending list for resolution; resolved or removed ones leave it,
     * and only resolved ones enter the service list.
     */
    private ServiceListener _serviceListener = new ServiceListener() {
		public void serviceAdded(ServiceEvent event) {
			Log.v(TAG, "Service added     : " + event.getName());
			if (event.getInfo() != null) {
				addToInResolving(event);
			}
		}

		public void serviceRemoved(ServiceEvent event) {
			Log.v(TAG, "Service removed   : " + event.getName());
			removeFromInResolving(event);
			if (event.getInfo() != null) {
				removeService(event.getInfo());
			}
		}

		public void serviceResolved(ServiceEvent event) {
			Log.v(TAG, "Service resolved  : " + event.getName());
			removeFromInResolving(event);
			if (event.getInfo() != null) {
				addService(event.getInfo());
			}
		}
    };
    
    /**
     * The lock is only created here; open() acquires it. Without a WifiManager there is no lock
     * and discovery runs without one.
     */
    public ServiceDiscoverer(boolean isKarin, Context context) {
    	_isKarin = isKarin;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
		    _multicastLock = wifi.createMulticastLock(TAG + "_MulticastLock");
        }
    }

    /**
     * Returns false only when JmDNS creation throws; the multicast lock acquired just before then
     * stays held until close().
     */
    public boolean open() {
        if ((_multicastLock != null) && !_multicastLock.isHeld()) {
	        _multicastLock.acquire();
        }

        if (_jmdns == null) {
        	try {
	        	_jmdns = JmDNS.create();
        	} catch (Throwable e) {
        		Log.v(TAG, "JmDNS.create() failed. " + e);
        		return false;
        	}
        }

        if (_jmdns != null && !_serviceListenerAdded) {
        	_jmdns.addServiceListener(PRINTER_SERVICE_TYPE, _serviceListener);
            _serviceListenerAdded = true;
        }
        return true;
    }

    public void close() {
    	if (_timerTask != null) {
    		_timerTask.cancel();
    		_timerTask = null;
    		if (_timer != null) {
    			_timer.cancel();
    			_timer = null;
    		}
    		// The pending list is cleared only when a timer task existed, which is the only way
    		// entries get into it.
    		synchronized (_servicesInResolving) {
    			_servicesInResolving.clear();
			}
    	}
        if ((_jmdns != null) && _serviceListenerAdded) {
        	_jmdns.removeServiceListener(PRINTER_SERVICE_TYPE, _serviceListener);
            _serviceListenerAdded = false;
        }
        if (_jmdns != null) {
        	// The field is nulled at once so requestServiceInfo() and getServiceInfo() skip the
        	// instance being closed.
        	final JmDNS jmdns = _jmdns;
	        _jmdns = null;
	        //close jmdns on another thread
        	new Thread() { public void run() {
		        Util.close(jmdns);
				Log.i(TAG, "jmdns closed.");
		    }}.start();
        }
        if (_multicastLock != null) {
			if (_multicastLock.isHeld()) {
				_multicastLock.release();
			}
		}
    }
    
    /**
     * Set a handler to receive change event of service list.
     * The change event is posted when a change occured to the list by
     * adding or removing an item.
     * The change event is also posted immediately once.
     * @param handler
     */
    public void setHandler(Handler handler) {
    	this.handler = handler;
    	// The immediate post lets a newly set handler read the current list without waiting for a
    	// change.
    	postServiceListChanged();
    }
    
    private void postServiceListChanged() {
    	if (handler != null) {
    		// The message carries no data (what = 0); the receiver must call getServices() to see
    		// the list.
    		handler.sendEmptyMessage(0);
    	}
    }
    
    public synchronized List<ServiceInfo> getServices() {
        // This is a copy taken under the list lock; call again after a change message to see later additions and removals.
        return new ArrayList<ServiceInfo>(_services);
    }
    
    /**
     * Each lookup may wait the full timeout, so a miss can take twice the timeout; returns null
     * when not open.
     */
    public ServiceInfo getServiceInfo(String name, long timeout) {
        ServiceInfo si = null;
        if (_jmdns != null) {
            if ((si = _jmdns.getServiceInfo(PDL_SERVICE_TYPE, name, timeout)) == null) {
                si = _jmdns.getServiceInfo(PRINTER_SERVICE_TYPE, name, timeout);
            }
        }
        return si;
    }
    
    /**
     * Get TXT items as a map. Returns null if the ServiceInfo doesn't have TXT
     * or cannot be parsed as TXT.
     * @param srv ServiceInfo
     * @return Map object, or null.
     */
    public static Map<String, String> getTxt(ServiceInfo srv) {
    	return srv == null ? null : txtMap(srv.getTextBytes());
    }
    
	/**
	 * Releases the lock and JmDNS if the object is collected without close().
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Service list. Every entry has passed the filter.
	 */
    private ArrayList<ServiceInfo> _services = new ArrayList<ServiceInfo>();
    
    /**
     * Names stay unique: a service named "A" already listed is replaced if the new info passes the
     * filter and dropped if it fails.
     */
    private synchronized void addService(ServiceInfo srv) {
    	boolean filtered = filter(srv);
    	for (int i = 0; i < _services.size(); i++) {
    		ServiceInfo s = _services.get(i);
    		if (!s.getName().equals(srv.getName())) {
    			continue;
    		}
    		//the same service name
    		if (filtered) {
    			//replace with the new one
    			_services.set(i, srv);
    		} else {
    			//remove the registered one
    			_services.remove(s);
    		}
    		postServiceListChanged();
    		return;
    	}
		//the service name isn't in list; add it
		if (filtered) {
			_services.add(srv);
	    	postServiceListChanged();
		}
    }

    /**
     * Since addService() keeps names unique, at most one entry matches.
     */
    private synchronized void removeService(ServiceInfo srv) {
		for (int i = 0; i < _services.size(); i++) {
    		ServiceInfo info = _services.get(i);
    		if (!info.getName().equals(srv.getName())) {
    			continue;
    		}
    		_services.remove(info);
	    	postServiceListChanged();
			break;
		}
    }

    /**
     * Filter out a service.
     * @param srv ServiceInfo to be filtered
     * @return true if the service should be kept; otherwise false if it should be filtered out.
     */
    private boolean filter(ServiceInfo srv) {
    	// Karin mode starts rejected and only a usb_MDL match admits; otherwise it starts accepted
    	// and a product match rejects, after which later items are ignored.
    	boolean passed = _isKarin ? false : true;
		byte[] txt = srv.getTextBytes();
		// Each TXT item is one length byte (0–255 after masking) then that many bytes of
		// "name=value"; bytes 5,'a','=','b','c','d' give n="a", v="bcd".
		for (int i = 0; i < txt.length; ) {
			int szItem = txt[i++] & 0x00FF;
			// A truncated item stops parsing but keeps the verdict reached so far.
			if (i + szItem > txt.length) {
				Log.e(TAG, "\"" + new String(txt, i, txt.length - i) + "\" (illegal length)");
				break;
			}
			String n = null;
			String v = null;
			for (int j = 0; j < szItem; j++) {
				if (txt[i + j] == '=') {
					n = new String(txt, i, j);
					v = new String(txt, i + j + 1, szItem - (j + 1));
					break;
				}
			}
			i += szItem;
			// Items without '=' carry no value and are skipped.
			if (n == null || v == null) {
				continue;
			}
			if (_isKarin) {
				if (n.equals("usb_MDL")) {
					Log.i(TAG, "usb_MDL=" + v);
					for (String mdl : karinModels) {
						if (v.startsWith(mdl) == true) {
							passed = true;
							break;
						}
					}
				}
			} else if (passed) {
				if (n.equals("usb_MFG")) {
					if (!v.equalsIgnoreCase("") && !v.equalsIgnoreCase("")) {
						return false;
					} 
				} else if (n.equals("product")){
					for (int ii = 0; ii < exceptions.length; ii++) {
						if (v.indexOf(exceptions[ii]) != -1) {
							passed = false;
							break;
						}
					}
				}
			}
		}
		return passed;
	}

    /**
     * Parse the given TXT and return as a map object.
     * @param txt TXT bytes
     * @return Map object. null if there was no item.
     */
	private static Map<String, String> txtMap(byte[] txt) {
		// Unlike filter(), a truncated item discards the whole map; a repeated name keeps its last
		// value, and no items gives null.
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < txt.length; ) {
			int szItem = txt[i++] & 0x00FF;
			if (i + szItem > txt.length) {
				Log.e(TAG, "\"" + new String(txt, i, txt.length - i) + "\" (illegal length)");
				return null;
			}
			for (int j = 0; j < szItem; j++) {
				if (txt[i + j] == '=') {
					String n = new String(txt, i, j);
					String v = new String(txt, i + j + 1, szItem - (j + 1));
					map.put(n, v);
					break;
				}
			}
			i += szItem;
		}
		return map.size() > 0 ? map : null;
	}
    
    /**
     * Guarded by its own monitor, separate from the lock on this used for the service list.
     */
    private ArrayList<ServiceInfo> _servicesInResolving = new ArrayList<ServiceInfo>();
    private Timer _timer;
	private void addToInResolving(ServiceEvent event) {
		synchronized (_servicesInResolving) {
			_servicesInResolving.add(event.getInfo());
		}
		if (_timerTask == null) {
			_timerTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (_servicesInResolving) {
						for (ServiceInfo si : _servicesInResolving) {
							Log.i(TAG, "requestServiceInfo: " + si.getName());
							requestServiceInfo(si.getType(), si.getName());
						}
					}
				}
			};
			if (_timer == null) {
				_timer = new Timer();
			}
			// First request after 500 ms, then every 5 s, re-requesting every pending service
			// until close() cancels it.
			_timer.schedule(_timerTask, 500, 5000);
		}
	}

	private void removeFromInResolving(ServiceEvent event) {
		synchronized (_servicesInResolving) {
			for (ServiceInfo si : _servicesInResolving) {
				if (si.getName().equals(event.getName())) {
					// Breaking right after removal avoids continuing the for-each iteration over a
					// modified list, which would throw ConcurrentModificationException.
					_servicesInResolving.remove(si);
					break;
				}
			}
		}
	}
	
	private void requestServiceInfo(String type, String name) {
		if (_jmdns != null) {
			try {
				// Exceptions are caught so one failure does not end the timer thread and stop all
				// later retries.
				_jmdns.requestServiceInfo(type, name, true, 5000);
			} catch (Throwable e) {
				Log.e(TAG, "requestServiceInfo(" + name + ") thrown. " + e);
			}
		}
	}
}
