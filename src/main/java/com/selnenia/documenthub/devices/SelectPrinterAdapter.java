/*
 * Backs both printer lists of the selection screen with an ArrayList of PrinterInfo. The activity
 * changes the list through clear, add and remove and must call notifyDataSetChanged itself,
 * because these methods do not. getView inflates a new row for each call and shows the address,
 * service name and model name, hiding the status icon only in the discovered-printer list. A row
 * with an empty model name is drawn as a no-selection placeholder.
 */
package com.selnenia.documenthub.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.snmp.Constant;

import java.util.ArrayList;

public class SelectPrinterAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<PrinterInfo> mSelectPrinterInfo;
	private int mLayoutFileID;
	/**
	 * Overwritten on each getView call, so these hold the views of the last row built.
	 */
	TextView ViewPrinterName;
	ImageView ViewStatus;

	public SelectPrinterAdapter( Context context, int layout_file_id )
	{
		mContext = context;
		mSelectPrinterInfo = new ArrayList<PrinterInfo>();
		mLayoutFileID = layout_file_id;
	}

	@Override
	public int getCount()
	{
		return mSelectPrinterInfo.size();
	}

	@Override
	public PrinterInfo getItem( int idx )
	{
		return mSelectPrinterInfo.get( idx );
	}

	@Override
	public long getItemId( int idx )
	{
		// The position doubles as the id, so ids shift when rows are removed.
		return idx;
	}

	public void clear()
	{
		mSelectPrinterInfo.clear();
	}

	public void add( PrinterInfo item )
	{
		mSelectPrinterInfo.add( item );
	}
	public void remove( PrinterInfo item )
	{
		mSelectPrinterInfo.remove( item );
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// convertView is not reused; each call inflates a new row.
		final View view = inflater.inflate( mLayoutFileID, null );
		ViewPrinterName = (TextView)view.findViewById( R.id.raw_selprinter_txt_printername ); // Device name
		TextView ViewIPAddress = (TextView)view.findViewById( R.id.raw_selprinter_txt_ipaddress ); // IP address
		TextView ViewPrinterStatus = (TextView)view.findViewById( R.id.raw_selprinter_txt_status ); // Service name
		TextView ViewPipe = (TextView)view.findViewById( R.id.raw_selprinter_txt_pipe );
		TextView AvailablePrinter = (TextView)view.findViewById( R.id.raw_selprinter_txt_avalable );
		ViewStatus = (ImageView)view.findViewById( R.id.raw_selprinter_img_status ); // Status icon
		// Prefer the IPv4 address, fall back to the IPv6 address.
		String ip = "";
		// The IPv4 address is used when it is non-null; the IPv6 address is used only when IPv4 is
		// empty. Both missing gives an empty address text.
		if (null != mSelectPrinterInfo.get( position ).getinet4Address())
			ip = mSelectPrinterInfo.get( position ).getinet4Address();
		
		if( ip.length() == 0 && mSelectPrinterInfo.get( position ).getinet6Address() != null)
		{
			ip = mSelectPrinterInfo.get( position ).getinet6Address();
		}

		int pwInt = mSelectPrinterInfo.get( position ).getmStatus();
		String PrinterName = mSelectPrinterInfo.get( position ).getmodelName();
		AvailablePrinter.setVisibility(View.GONE );
		ViewIPAddress.setVisibility(View.VISIBLE);
		if(ViewPipe!=null) ViewPipe.setVisibility(View.VISIBLE);
		ViewPrinterStatus.setVisibility(View.VISIBLE);
		ViewIPAddress.setText( ip );
		// the status text shows the device service name
		ViewPrinterStatus.setText( mSelectPrinterInfo.get( position ).getserviceName() );
		// The parent's id tells the two lists apart; only rows outside the discovered list get a
		// status icon.
		if(parent.getId() == R.id.act_selprinter_lst_printers)
		{
			ViewStatus.setVisibility(View.GONE);
		}else{
			ViewStatus.setImageResource( getStatusImageResource( pwInt ) );
		}
		ViewPrinterName.setText( PrinterName );
		// Only an empty name, not null, turns the row into the placeholder. Its hint text depends
		// on whether the context's class simple name is SelectPrinterActivity.
		if (PrinterName != null && PrinterName.equalsIgnoreCase(""))
		{
			ViewPrinterName.setText( mContext.getString(R.string.err_printername_title_noselect) );
			AvailablePrinter.setVisibility(View.VISIBLE);
			if( mContext.getClass().getSimpleName().equals("SelectPrinterActivity"))
				AvailablePrinter.setText( mContext.getString(R.string.err_printername_selprinter_noselect) );
			else
				AvailablePrinter.setText( mContext.getString(R.string.err_printername_noselect) );
			ViewIPAddress.setVisibility(View.GONE);
			if(ViewPipe!=null) ViewPipe.setVisibility(View.GONE);
			ViewPrinterStatus.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Normal states map to the ready icon and warning states to the in-use icon. Any other value,
	 * including codes this switch does not list, gets the error icon.
	 */
	public int getStatusImageResource( int status )
	{
		switch( status )
		{

		case Constant.STATUS_N_IDLE:
		case Constant.STATUS_N_PRINTING:
		case Constant.STATUS_N_STANDBY:
		case Constant.STATUS_N_WARMUP:
			return R.drawable.printer_ready;

		case Constant.STATUS_W_LOWPAPER:
		case Constant.STATUS_W_LOWTONER:
		case Constant.STATUS_W_SVCREQ:
			return R.drawable.printer_in_use;

		default:
			return R.drawable.printer_error;
		}
	}
}
