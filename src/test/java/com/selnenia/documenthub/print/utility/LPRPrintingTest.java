/*
 * Checks that a spooled job reaches a PrinterPort over LPR. Each test writes the fixed data into a
 * PrintSpoolFile, opens the printer, transfers the file, and then inspects what the port received.
 * setUp starts a new PrinterPort and tearDown closes it, so each test sees only its own jobs. The
 * first two tests store the target in the app preferences through SelectPrinterInfo. The third
 * runs its own one-connection socket that answers the queue request with 1 instead of 0.
 */
package com.selnenia.documenthub.print.utility;

import static com.selnenia.documenthub.print.PrintTestSupport.startPrinter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selnenia.documenthub.devices.SelectPrinterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.device.PrinterPort;

/** The LPR (RFC 1179) exchange of a spooled job, and when a spool file goes by LPR. */
@RunWith(RobolectricTestRunner.class)
public class LPRPrintingTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A PJL header followed by a PCL XL stream header; the received bytes are compared with it
	 * byte for byte.
	 */
	private final byte[] data = "\u001B%-12345X@PJL ENTER LANGUAGE=PCLXL\r\n) HP-PCL XL;2;1\n".getBytes();
	private PrinterPort printer;

	@Before
	public void setUp() throws Exception {
		printer = startPrinter();
	}

	@After
	public void tearDown() {
		printer.close();
	}

	/** Spools the data and sends it the way PrintContextWithSpooling does. */
	private boolean send(int port) throws Exception {
		// The job name "report" is what the control file must carry as its J line.
		PrintSpoolFile spool = new PrintSpoolFile(new InetSocketAddress("127.0.0.1", port), context, "report");
		OutputStream out = spool.getOutputStream();
		out.write(data);
		try {
			// && skips the transfer when openPrinter fails, and finally deletes the spool file
			// whether the send succeeds, fails or throws.
			return spool.openPrinter() && spool.transferToPrinter(null);
		} finally {
			spool.delete();
		}
	}

	@Test
	public void theJobGoesToTheStoredQueueWithAControlFileNamingItsDataFile() throws Exception {
		// Protocol 1 with queue PASSTHRU; the test expects this stored queue name back as the
		// job's queue.
		SelectPrinterInfo.saveIPAddressAndPortNo("127.0.0.1", String.valueOf(printer.lprPort()), context);
		SelectPrinterInfo.saveProtocolAndQueue(1, "PASSTHRU", context);

		assertTrue(send(printer.lprPort()));

		List<PrinterPort.Job> jobs = printer.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		PrinterPort.Job job = jobs.get(0);
		assertEquals("PASSTHRU", job.queue);
		assertArrayEquals(data, job.dataBytes());
		String control = job.controlText();
		// Keeps the stored data file name from "dfA" on, which is the name the control file must
		// refer to.
		String dataFile = job.data.getName().substring(job.data.getName().indexOf("dfA"));
		// The control file must open with an H line and a P line, then Jreport, then an l line
		// naming the data file; (?s) lets the final .* span any further lines.
		assertTrue(control.matches("(?s)H.+\nP.+\nJreport\nl" + dataFile + "\n.*"));
	}

	@Test
	public void aPrinterFoundByBonjourOffPort9100IsSentLpr() throws Exception {
		// Only the selection method is stored, no protocol; sending to the LPR port, which is not
		// 9100, must still arrive as an LPR job.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(SelectPrinterInfo.KEY_PRINTER_SELECTBY, "By_Bonjour").commit();

		assertTrue(send(printer.lprPort()));

		assertEquals("lpr", printer.awaitJobs(1, 5000).get(0).protocol);
	}

	@Test
	public void aRefusedQueueSendsNoFile() throws Exception {
		// The daemon's port is only known once the socket is bound, so the address is saved after
		// the thread starts.
		SelectPrinterInfo.saveProtocolAndQueue(1, "nosuchqueue", context);
		final AtomicInteger bytesAfterRefusal = new AtomicInteger(-1);
		try (final ServerSocket daemon = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread thread = new Thread(() -> {
				try (Socket socket = daemon.accept()) {
					InputStream in = socket.getInputStream();
					// Reads the first command line up to its newline, then replies with byte 1
					// rather than the zero acknowledgement.
					while (in.read() != '\n') {
					}
					socket.getOutputStream().write(1);
					// Counts every byte the client sends after the refusal until it closes; the
					// initial -1 shows the thread never got this far.
					int count = 0;
					while (in.read() >= 0) {
						count++;
					}
					bytesAfterRefusal.set(count);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			thread.start();
			SelectPrinterInfo.saveIPAddressAndPortNo("127.0.0.1", String.valueOf(daemon.getLocalPort()), context);

			// send must report failure; join then waits up to 5 s, and a count of 0 means nothing
			// at all followed the refused request.
			assertFalse(send(daemon.getLocalPort()));

			thread.join(5000);
			assertEquals(0, bytesAfterRefusal.get());
		}
	}
}
