/*
 * Acts as the print spooler for DHPrintService tests, as an IPrintServiceClient binder stub called
 * in-process. queue stores a job's PrintJobInfo and PDF under a new id and builds the PrintJob
 * handed to the service. The service then pulls the PDF through writePrintJobData and moves the
 * job through setPrintJobState, which updates the stored info that state reads. Discovery sessions
 * push printers into the printers list. Progress, status, icon and printer-removal calls are
 * accepted and ignored.
 */
package com.selnenia.documenthub.print.printservice;

import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The print spooler's side of a print service, as the framework gives it to the service: it holds
 * each job's PrintJobInfo and state, hands over the document's bytes through a pipe, and collects
 * the printers a discovery session reports.
 */
class TestPrintSpooler extends IPrintServiceClient.Stub {
	/**
	 * Keyed by job id; the stored infos hold each job's current state and are updated in place.
	 */
	final Map<PrintJobId, PrintJobInfo> infos = new HashMap<PrintJobId, PrintJobInfo>();
	final Map<PrintJobId, File> documents = new HashMap<PrintJobId, File>();
	/**
	 * Only grows, since removals are ignored.
	 */
	final List<PrinterInfo> printers = new ArrayList<PrinterInfo>();

	/** A queued job for the printer, as the spooler makes it when an app prints a document. */
	PrintJob queue(PrinterId printer, File pdf, int pages, PageRange[] range, int copies, int colorMode,
			PrintAttributes.MediaSize mediaSize) {
		PrintJobInfo info = new PrintJobInfo();
		info.setId(new PrintJobId());
		info.setLabel(pdf.getName());
		info.setPrinterId(printer);
		info.setState(PrintJobInfo.STATE_QUEUED);
		info.setCopies(copies);
		info.setPages(range);
		// Every job uses 300 dpi and no margins, with the caller's colour mode and media size.
		info.setAttributes(new PrintAttributes.Builder().setColorMode(colorMode).setMediaSize(mediaSize)
				.setResolution(new PrintAttributes.Resolution("Default", "default resolution", 300, 300))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
		info.setDocumentInfo(new PrintDocumentInfo.Builder(pdf.getName())
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build());
		infos.put(info.getId(), info);
		documents.put(info.getId(), pdf);
		// PrintJob's constructor is not public, so it is called by reflection; the job gets a copy
		// of the info and this spooler as its client, so state changes come back through
		// setPrintJobState.
		return ReflectionHelpers.callConstructor(PrintJob.class,
				ClassParameter.from(android.content.Context.class, org.robolectric.RuntimeEnvironment.getApplication()),
				ClassParameter.from(PrintJobInfo.class, new PrintJobInfo(info)),
				ClassParameter.from(IPrintServiceClient.class, this));
	}

	int state(PrintJob job) {
		// Throws NullPointerException for a job not queued here.
		return infos.get(job.getId()).getState();
	}

	@Override
	public List<PrintJobInfo> getPrintJobInfos() {
		return new ArrayList<PrintJobInfo>(infos.values());
	}

	@Override
	public PrintJobInfo getPrintJobInfo(PrintJobId id) {
		// Returns a copy, so callers cannot change the stored info.
		return new PrintJobInfo(infos.get(id));
	}

	@Override
	public boolean setPrintJobState(PrintJobId id, int state, String error) {
		// The error text is dropped, and every call reports success.
		infos.get(id).setState(state);
		return true;
	}

	@Override
	public boolean setPrintJobTag(PrintJobId id, String tag) {
		infos.get(id).setTag(tag);
		return true;
	}

	/** Writes the document into the pipe; the caller closes its end. */
	@Override
	public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
		try {
			FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
			// The whole PDF is written at once.
			out.write(Files.readAllBytes(documents.get(id).toPath()));
			out.flush();
		} catch (IOException e) {
			// Wrapped unchecked because the overridden method declares no IOException.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setProgress(PrintJobId id, float progress) {
	}

	@Override
	public void setStatus(PrintJobId id, CharSequence status) {
	}

	@Override
	public void setStatusRes(PrintJobId id, int status, CharSequence appPackageName) {
	}

	@Override
	public void onPrintersAdded(ParceledListSlice printers) {
		// The unchecked cast assumes the slice carries PrinterInfo objects; each call appends to
		// the list.
		this.printers.addAll((List<PrinterInfo>) printers.getList());
	}

	@Override
	public void onPrintersRemoved(ParceledListSlice printerIds) {
	}

	@Override
	public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
	}
}
