/*
 * Lets the user choose a printer: it lists printers found by CMoral device discovery, shows the
 * saved printer as the single row of a second list, and registers a new printer from a tapped list
 * entry, a typed IP address or an NFC tag. Discovery starts only once CMoral reports it is
 * initialized, either from onMoralInitialized or from a later onResume, and it stops on pause or
 * when the add dialog opens. A static visibleCount, raised in onCreate and onResume and lowered in
 * onPause and onDestroy, decides when discovery stops and when CMoral is shut down. Registration,
 * NFC and SNMP results all end by rebuilding the saved-printer row through
 * onConectedPrinterChanged, and registration and SNMP also dismiss the shared progress dialog.
 */
package com.selnenia.documenthub.devices;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.snmp.AsyncGetStatusRequest;
import com.selnenia.documenthub.snmp.Constant;
import com.selnenia.documenthub.snmp.SNMPActivity;
import com.selnenia.documenthub.snmp.StatusCompleteListener;
import com.selnenia.documenthub.utils.NFCUtil;

import moral.CDiscoveredDeviceInformation;
import moral.CLog;
import moral.CMoral;
import moral.CServiceLog;
import moral.IDevice;
import moral.IDeviceConnectionListener;
import moral.IDeviceDiscoveryListener;
import moral.IMoralInitializationListener;
import moral.IPipedServiceLogOutput;

public class SelectPrinterActivity extends Activity implements StatusCompleteListener,
	ActionBar.OnNavigationListener, IDeviceConnectionListener
{
	private static String TAG = "SelectPrinterActivity";

	/**
	 * Static, so it is shared by every instance. It is rewritten from the KEY_DISCOVER_SD extra in
	 * each onCreate, and it picks eWS or eBonjour discovery and forces port "515" on found
	 * devices.
	 */
	private static boolean isSD = false;
	public static String KEY_DISCOVER_SD = "KEY_DISCOVER_SD";

	public static String ddhUrl = "http://www.vendor.example/documenthub";

	/**
	 * Trace for one instance: onCreate gives 1 and onResume gives 2. onPause then gives 1, which
	 * stops discovery, and onDestroy gives 0, which shuts CMoral down. A value above 0 in onCreate
	 * makes CMoral shut down before it is initialized again.
	 */
	private static int visibleCount = 0;

	private ListView deviceList;
	private static SelectPrinterAdapter ListAdapter;
	private ListView ConectedDevice;
	/**
	 * Holds exactly one row, the saved printer, because onConectedPrinterChanged clears it before
	 * each add. It is static so that static method can reach it, so the method needs an onCreate
	 * to have run first.
	 */
	private static SelectPrinterAdapter ConectedAdapter;

	/**
	 * Shared by registration and the SNMP query. It is null whenever no dialog is showing, and
	 * showProgressDialog relies on that to avoid stacking dialogs.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * At most one SNMP request is kept; starting a new one or cancelling the progress dialog
	 * cancels the old one.
	 */
	private AsyncGetStatusRequest statustask = null;

	private CDiscoveredDeviceInformation.EDiscoveryFunction discoverFunction;

	private AlertDialog mAltDlg;
	private NfcAdapter mNfcAdapter = null;

	PendingIntent mPendingIntent;
	private IntentFilter[] mIntentFilterNFC;
    String[][] mTechList;

	/**
	 * Set by MoralInitializationListener; onResume starts discovery only after this is true.
	 */
	private boolean isFinishInitialize = false;
	/**
	 * Guards against starting discovery twice, because both onResume and onMoralInitialized may
	 * start it; cleared wherever discovery is stopped.
	 */
	private boolean isDiscovering = false;

	private PrinterRegister mRegister = null;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Log.d( TAG, "onCreate" );

		setContentView(R.layout.activity_select_printer);
		setTitle("SelectPrinter");
		getActionBar().setIcon(R.drawable.ic_action);

		Integer ipv6 = SelectPrinterInfo.ipv6InterfaceCounter(this);
		Log.d( TAG, ipv6.toString() );

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayShowTitleEnabled(true);
		
		// When an earlier instance is still counted, CMoral is shut down before it is initialized
		// again with this instance's listener.
		if( visibleCount > 0 ) CMoral.shutdown(); 
		CMoral.initialize( this, new MoralInitializationListener() );

		Intent runningInten = getIntent(); 
		// Writes the static flag, so the choice stays in force for every instance until the next
		// onCreate.
		this.isSD = runningInten.getBooleanExtra(KEY_DISCOVER_SD, false);

		deviceList = (ListView)findViewById(R.id.act_selprinter_lst_printers);
		deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		deviceList.setOnItemClickListener(
				new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick( AdapterView<?> adapterView, View view, int position, long id )
					{
						onListItemClicked( position );
					}
				}
			);
		ListAdapter = new SelectPrinterAdapter( this, R.layout.raw_select_printer );
		deviceList.setAdapter( ListAdapter );

		ConectedDevice = (ListView)findViewById(R.id.act_selprinter_lst_connected);
		ConectedDevice.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ConectedDevice.setOnItemClickListener(
				new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick( AdapterView<?> adapterView, View view, int position, long id )
					{
						// The tapped position is ignored and row 0 is always read. An empty model
						// name marks the placeholder shown when no printer is saved, so only a
						// real printer opens the status monitor.
						if( !ConectedAdapter.getItem(0).getmodelName().equalsIgnoreCase("") )
							goToStatusMonitor();
					}
				}
			);
		ConectedAdapter = new SelectPrinterAdapter( this, R.layout.raw_select_printer );
		ConectedDevice.setAdapter( ConectedAdapter );

		// Fills the saved-printer row from preferences first, then queries its status, which
		// refreshes the row again in onStatusCompleted.
		onConectedPrinterChanged(this);
		updateStatus();

		//get default NFC adaptor
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// The pending intent, filters and tech list are handed to enableForegroundDispatch in
		// onResume; tags that arrive are handled in onNewIntent.
		mPendingIntent = PendingIntent.getActivity(this, 0,
		new Intent(this, getClass()), 0);
		mIntentFilterNFC = new IntentFilter[] {
		new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
		new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
		new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED) };
		// One inner array means a tag must support both NfcA and Ndef to match.
		mTechList = new String[][] {new String[] { NfcA.class.getName(),
		Ndef.class.getName()} };

		// The same value must be passed to every stopDeviceDiscovery call, so it is fixed here for
		// the activity's lifetime.
		if(isSD){
			discoverFunction = CDiscoveredDeviceInformation.EDiscoveryFunction.eWS;
		}else{
			discoverFunction = CDiscoveredDeviceInformation.EDiscoveryFunction.eBonjour;
		}

		// Runs after the base registration handling: it refreshes the saved row, dismisses the
		// progress dialog and alerts only for the not-supported and not-found codes. Any other
		// result shows nothing extra.
		mRegister = new PrinterRegister(this){
			@Override
			protected void onPrinterRegistrationFinished( int result, String printerName) {
				super.onPrinterRegistrationFinished(result, printerName);

				SelectPrinterActivity.onConectedPrinterChanged( SelectPrinterActivity.this );

				if( progressDialog != null && progressDialog.isShowing() )
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				if( result == PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_SUPPORTED )
				{
					SelectPrinterActivity.showAlertForUnsupportPrinter( SelectPrinterActivity.this );
				}
				else if(result == PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_FOUND )
				{
					SelectPrinterActivity.showAlert( SelectPrinterActivity.this );
				}
			}
		};
		

		// Pairs with the decrement in onDestroy; onResume and onPause keep a second pair.
		visibleCount++;

	}

	public void goToStatusMonitor()
	{

		Intent intent = new Intent( this, SNMPActivity.class );
		startActivity( intent );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.activity_select_printer, menu );
		getActionBar().setTitle( getString(R.string.title_activity_select_device) );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Handle item selection
		boolean result = true;
		switch( item.getItemId() )
		{
		case android.R.id.home:
	        finish();
	        result = true;
	        break;
		case R.id.act_selprinter_menu_addprinter:
			result = addPrinter();

			break;
		default:
			result = super.onOptionsItemSelected( item );
		}
		return result;
	}

	/**
	 * Stops discovery so it is not running under the dialog; it restarts only in a later onResume
	 * while isDiscovering is false. The positive button registers the typed address and name and
	 * shows the progress dialog, and the method always returns true.
	 */
	private boolean addPrinter()
	{

		// if discovery is in process, stop it
		if(isDiscovering) {
			CMoral.instance().stopDeviceDiscovery(discoverFunction);
			isDiscovering = false;
		}

		// create the connection dialog
		AlertDialog.Builder dialog = new AlertDialog.Builder( this );

		LayoutInflater inflater = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
		View layout = inflater.inflate( R.layout.dialog_add_printer, (ViewGroup)findViewById( R.id.dialog_add_printer_root ) );

		dialog.setTitle( getString(R.string.dlg_addprinter_title_addprinter) );
		dialog.setView( layout );

		final EditText editIPaddress = (EditText)layout.findViewById( R.id.dlg_addprinter_edt_ipaddress );
		final EditText editPritnerName = (EditText)layout.findViewById( R.id.dlg_addprinter_edt_printername );
		editIPaddress.setText("");
		editPritnerName.setText("");
		dialog.setPositiveButton( getString(R.string.dlg_addprinter_btn_findprinter),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						String IPAddress = editIPaddress.getText().toString();
						String InputPrinterName = editPritnerName.getText().toString();
						mRegister.register(IPAddress, InputPrinterName);
						SelectPrinterActivity.this.showProgressDialog();
					}
				}
			);
		dialog.setNegativeButton( getString(android.R.string.cancel), null );
		dialog.create();
		// Only one add dialog is kept in mAltDlg; an earlier one still showing is dismissed.
		if( mAltDlg != null && mAltDlg.isShowing() ) mAltDlg.dismiss();
		mAltDlg = dialog.show();
		mAltDlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		// The button exists only once the dialog is shown, so this lookup must come after show().
		final Button positiveButton = mAltDlg.getButton(AlertDialog.BUTTON_POSITIVE);
		// Both fields were just cleared, so the button starts disabled until an address is typed.
		if(editIPaddress.getText().toString().length() == 0)
		{
			positiveButton.setEnabled(false);
		}
		// enable the positive button only while an IP address is entered
		editIPaddress.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start,
                int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start,
                int before, int count)
            {
            	
            }

            public void afterTextChanged(Editable s)
            {
            	if(editIPaddress.getText().toString().length() == 0)
				{
            		positiveButton.setEnabled(false);
				}
            	else
            	{
            		positiveButton.setEnabled(true);
            	}
            }
        });

		return true;
	}

	/**
	 * Any pending request is cancelled first, so only the newest answer reaches onStatusCompleted.
	 * IP may be a bracketed IPv6 literal from getIpAddressFromPreference, and "public" is passed
	 * with it as the second argument.
	 */
	public void getPrinterStatusWithSNMP( String IP )
	{
		if( statustask != null )
		{
			statustask.cancel( true );
			statustask = null;
		}
		statustask = new AsyncGetStatusRequest( (StatusCompleteListener) this );
		statustask.execute( IP, "public" );
	}

	@Override
	protected void onDestroy()
	{
		// Once the count reaches zero or below, no instance is counted as visible and CMoral is
		// shut down.
		visibleCount--;
		Log.i( TAG, "onDestroy visibleCount:" + visibleCount );
		super.onDestroy();
		if( statustask != null )
		{
			statustask.cancel( true );
			statustask = null;
		}
		if( visibleCount <= 0 )
		{
			CMoral.shutdown();
		}
	}

	@Override
	protected void onPause()
	{
		visibleCount--;
		
		// Trace for a single instance: the count is 2 while resumed and becomes 1 here, so
		// discovery stops. With more counted instances the count stays higher and discovery keeps
		// running.
		if( visibleCount <= 1 && isDiscovering )
		{
			CMoral.instance().stopDeviceDiscovery( discoverFunction );
			isDiscovering = false;
		}
		
		// Foreground dispatch is turned off at every pause; onResume turns it on again.
		if( mNfcAdapter != null)
		{
		mNfcAdapter.disableForegroundDispatch(this);
		}
		
		super.onPause();
	}

	/**
	 * Registers the tapped discovered printer; the result comes back through the PrinterRegister
	 * callback set up in onCreate.
	 */
	private void onListItemClicked( int position )
	{
		PrinterInfo item = ListAdapter.getItem( position );
		mRegister.register( item );
        showProgressDialog();
	}

	/**
	 * Builds the row from the saved preferences (service name, both addresses, port, model and
	 * stored SNMP status) and replaces the adapter's single entry.
	 */
	public static void onConectedPrinterChanged( Context con )
	{
		PrinterInfo item = new PrinterInfo( SelectPrinterInfo.getPrinterBonjour( con ),
											SelectPrinterInfo.getPrinterIPv4Address( con ),
											SelectPrinterInfo.getPrinterIPv6Address( con ),
											SelectPrinterInfo.getPrinterPortNoString( con ),
											SelectPrinterInfo.getUSB_MDL( con ),
											SelectPrinterInfo.getSnmpStatusNo( con ).intValue() );
		Log.d(TAG,"activity:add");

		ConectedAdapter.clear();

		ConectedAdapter.add( item );
		ConectedAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Log.i( TAG, "isFinishInitialize:" + ( isFinishInitialize ? "true" : "false" ) + ( isDiscovering ? "true " : "false " ) +visibleCount );
		// When CMoral is not initialized yet, onMoralInitialized starts discovery instead.
		if(!isDiscovering && isFinishInitialize)
		{
			startDiscovery();
			isDiscovering = true;
		}
		
		// receive NFC intents while this activity is in the foreground
		if( mNfcAdapter != null)
		{
			mNfcAdapter.enableForegroundDispatch( this, mPendingIntent, mIntentFilterNFC, mTechList );
		}
		
		visibleCount++;
	}



	/**
	 * Does nothing when no address is saved; otherwise it shows the progress dialog, which
	 * onStatusCompleted or a cancel dismisses.
	 */
	private void updateStatus()
	{
		String ip = getIpAddressFromPreference();
		if( ip.length() != 0 )
		{
			getPrinterStatusWithSNMP( ip );
			showProgressDialog();
		}
	}

	/**
	 * IPv4 wins. An IPv6 address is bracketed for use as a host, so "fe80::1" becomes "[fe80::1]".
	 * The result is an empty string when neither is saved.
	 */
	public String getIpAddressFromPreference()
	{
		if( SelectPrinterInfo.getPrinterIPv4Address( this ) != null && SelectPrinterInfo.getPrinterIPv4Address( this ).length() != 0 )
		{
			return SelectPrinterInfo.getPrinterIPv4Address( this );
		}
		else if( SelectPrinterInfo.getPrinterIPv6Address( this ) != null && SelectPrinterInfo.getPrinterIPv6Address( this ).length()
				!= 0 )
		{
			return "[" + SelectPrinterInfo.getPrinterIPv6Address( this ) + "]";
		}

		return "";
	}
	
	/**
	 * Clears the discovered list and refreshes the saved row before starting, so rows from an
	 * earlier run are dropped.
	 */
	private void startDiscovery()
	{
		ListAdapter.clear();
		ListAdapter.notifyDataSetChanged();

		SelectPrinterActivity.onConectedPrinterChanged( this );
		Log.i( TAG, "startDeviceDiscovery" );
		CMoral.instance().startDeviceDiscovery( discoverFunction, new IDeviceDiscoveryListener() {
			@Override
			public void onDeviceFound( CDiscoveredDeviceInformation discoveredDevice ) {

				// With isSD the port is always "515"; otherwise the port reported by discovery is
				// used.
				PrinterInfo item = new PrinterInfo(discoveredDevice.serviceName(),
						discoveredDevice.inet4Address(),
						discoveredDevice.inet6Address(),
						isSD ? "515" : String.valueOf(discoveredDevice.port()),
						discoveredDevice.modelName(),
						discoveredDevice.manufacturer()
				);
				// Rows from discovery start with STATUS_NO_SEARCH because no SNMP query has been
				// made for them.
				item.setmStatus(Constant.STATUS_NO_SEARCH);

				// Devices that PrinterInfo does not report as supported are never listed.
				if (item.isSupportedDevice()) {
					ListAdapter.add(item);
					// capture exceptions when calling notifyDataSetChanged();
					try {
						ListAdapter.notifyDataSetChanged();
					} catch( Throwable t ) {
						Log.e(TAG, String.valueOf(t.getMessage()));
					}
				}
			}
			@Override
			public void onDeviceRemoved( CDiscoveredDeviceInformation discoveredDevice ) {

				// This item is built with the reported port even when isSD is set, and removal
				// matches through PrinterInfo.equals, so a row goes only if that comparison
				// accepts this new item.
				PrinterInfo item = new PrinterInfo( discoveredDevice.serviceName(),
						discoveredDevice.inet4Address(),
						discoveredDevice.inet6Address(),
						String.valueOf( discoveredDevice.port() ),
						discoveredDevice.modelName(),
						discoveredDevice.manufacturer()
				);
				ListAdapter.remove( item );
				ListAdapter.notifyDataSetChanged();
			}
			@Override
			public void onTimedOut() {
				Log.d(TAG, "discovery timed out");
			}
		}, 0L );
	}

	private class MoralInitializationListener implements IMoralInitializationListener
	{
		@Override
		public void onMoralInitialized()
		{
			Log.i( TAG, "MORAL initialized." );
			// Set before discovery starts so a later onResume sees the initialized state.
			isFinishInitialize = true;

			// enable debug and service logs
			CLog.showDebugLog( 10 );
			// Service log entries are copied to logcat at ASSERT priority under the tag
			// SERVICE_LOG.
			CLog.readServiceLog( 10, new IPipedServiceLogOutput() {
				@Override
				public void write( CServiceLog log ) {
					Log.println( Log.ASSERT, "SERVICE_LOG", log.toString() );
				}
				@Override
				public void close() {
					return;
				}
			} );

			if( !isDiscovering )
			{
				startDiscovery();
				isDiscovering = true;
			}
		}@Override
		public void onMoralInitializationFailed(String reason) {
		Log.i( TAG, "MORAL initialization Failed. reason: " + reason );
		}
	}


	@Override
	public void onConnected( IDevice device ) {
		// not used
	}


	@Override
	public void onConnectionFailed( String message ) {
		// not used
	}

	@Override
	public boolean onNavigationItemSelected( int itemPosition, long itemId )
	{
		return false;
	}

	/**
	 * Saves the status and rebuilds the saved row so its icon matches the new status.
	 */
	@Override
	public void onStatusCompleted( int _status )
	{
		statustask = null;
		SelectPrinterInfo.saveSnmpStatusNo( _status, this );
		onConectedPrinterChanged( this );
		if( progressDialog != null && progressDialog.isShowing() )
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void showProgressDialog()
	{
		if( progressDialog == null )
		{
			progressDialog = new ProgressDialog( this );

			progressDialog.setMessage( getString(R.string.dlg_addprinter_msg_progress) );
			progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			progressDialog.setCanceledOnTouchOutside( false );
			// Cancelling the dialog dismisses it and cancels the SNMP task but does not touch
			// mRegister.
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if(progressDialog!=null)progressDialog.dismiss();
						progressDialog = null;
						if( statustask != null ) statustask.cancel( true );
						statustask = null;
					}
				}
			);
			progressDialog.show();

		}
	}

	public static void showAlert(Context con)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder( con );
			dlg.setMessage(con.getString(R.string.dlg_addprinter_msg_fail));
			dlg.setTitle(con.getString(R.string.dlg_addprinter_title_fail));
		dlg.setPositiveButton("OK",
				new DialogInterface.OnClickListener()
				{
					public void
					onClick( DialogInterface dialog, int which )
					{
						dialog.cancel();
					}
				} );
		dlg.show();
	}

	/**
	 * The browse button opens ddhUrl with ACTION_VIEW through the given context.
	 */
	public static void showAlertForUnsupportPrinter(final Context con)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder( con );
		dlg.setMessage( con.getString(R.string.act_selprinter_msg_unsupportedPrinter) );
		dlg.setTitle( con.getString(R.string.act_selprinter_title_unsupportedPrinter) );
		dlg.setNegativeButton( con.getString(R.string.act_selprinter_btn_browse),
				   new DialogInterface.OnClickListener()
				   {
					   public void onClick( DialogInterface dialog, int which )
					   {
						   Uri uri = Uri.parse( ddhUrl );
						   Intent intent = new Intent( Intent.ACTION_VIEW, uri );
						   con.startActivity( intent );
						   dialog.cancel();
					   }
				   }
						   );
		dlg.setPositiveButton( "OK",
				   new DialogInterface.OnClickListener()
				   {
					   public void
					   onClick( DialogInterface dialog, int which )
					   {
						   dialog.cancel();
					   }
				   }
							  );
		dlg.show();
	}
	

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		Log.d( TAG, "onNewIntent" );

		// Other intents are ignored. For NFC intents a progress fragment is shown and a clone of
		// the intent goes to NFCUtil; success refreshes the saved row and the two error codes show
		// their alerts.
		if( NFCUtil.isNFCIntent( intent ) )
		{
			final NFCUtil.connectProgressDialogFragment PrgDialog = new NFCUtil.connectProgressDialogFragment();
			PrgDialog.show( getFragmentManager(), TAG );

			NFCUtil.connectPrinterByNFC( ( Intent ) intent.clone(),
						     this,
						     new NFCUtil.connectByNFCCallbacks()
				   {
					   @Override
					   public void onConnectionFinished( int Result )
					   {
						   if( PrgDialog != null )
						   {
							   PrgDialog.dismiss();
							   
						   }
						   if( Result == PrinterRegisterNFC.RESULT_SUCCESS )
						   {
							   SelectPrinterActivity.onConectedPrinterChanged( SelectPrinterActivity.this );
						   }
						   else if( Result == PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_SUPPORTED )
						   {
							   SelectPrinterActivity.showAlertForUnsupportPrinter( SelectPrinterActivity.this );
						   }
						   else if( Result == PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_FOUND )
						   {
							   SelectPrinterActivity.showAlert( SelectPrinterActivity.this );
						   }
					   }
				   }
						  );
		}

	}
}
