/*
 * Exercises the mailbox calls of a device connected through CMoral: listing boxes, listing a box's
 * documents with a PIN, fetching their details, retrieving a document as a file that is deleted
 * after the get, and failing to connect when no mailbox port is given. connect starts
 * WebDavMailbox, passes its port to WsDiscoveryResponder in the ws.mailboxPort setting,
 * initializes MORAL and waits for onConnected; documents wraps getRoughDocuments the same way.
 * Every call answers through a listener, so each test collects the answer into a final array or
 * list and polls it with MoralTestSupport.await; tearDown then shuts down CMoral and closes the
 * responder and the mailbox.
 */
package moral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.device.WebDavMailbox;
import standin.device.WsDiscoveryResponder;

/**
 * The mailbox calls of the moral library, made as a caller would on a device connected through
 * CMoral (MORAL.html's connectDevice reports the mailbox port the stand-in device gives).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoralMailboxTest {
	/**
	 * Receives the detail files and retrieved documents; JUnit deletes it after each test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private WebDavMailbox mailbox;
	private WsDiscoveryResponder device;

	@After
	public void tearDown() {
		CMoral.shutdown();
		if (device != null) {
			device.close();
		}
		// The no-mailbox test starts only the responder, so mailbox can still be null here.
		if (mailbox != null) {
			mailbox.close();
		}
	}

	private IDevice connect(Properties settings) throws Exception {
		mailbox = WebDavMailbox.start(settings);
		// The mailbox starts first because MoralTestSupport.settings sets mailbox.port to 0, so
		// its real port is known only after start; the responder is then started with that port in
		// ws.mailboxPort.
		settings.setProperty("ws.mailboxPort", String.valueOf(mailbox.port()));
		device = WsDiscoveryResponder.start(settings);
		MoralTestSupport.initializeMoral();
		// A one-element array lets the anonymous listener, which can only capture effectively
		// final locals, hand the device back to this method.
		final IDevice[] connected = new IDevice[1];
		assertTrue(CMoral.instance().connectDevice("Mailbox", "127.0.0.1", device.httpPort(), new IDeviceConnectionListener() {
			@Override
			public void onConnected(IDevice d) {
				connected[0] = d;
			}

			@Override
			public void onConnectionFailed(String reason) {
				throw new AssertionError(reason);
			}
		}));
		// Waits up to 10000 ms while pumping the main looper, so the connection callback gets a
		// chance to run.
		MoralTestSupport.await("connected", 10000, () -> connected[0] != null);
		return connected[0];
	}

	/** Box 1's documents as getRoughDocuments gives them; null with the failure in reason[0]. */
	private static List<IDocument> documents(IDevice d, String pin, final String[] reason) throws Exception {
		// A list rather than a flag, so a failure can be told apart from no answer yet: onFailed
		// adds null, which makes result non-empty while get(0) returns null.
		final List<List<IDocument>> result = new ArrayList<List<IDocument>>();
		assertTrue(d.getRoughDocuments(1, pin, new IDocumentsListener() {
			@Override
			public void onDocuments(int boxID, List<IDocument> documents) {
				result.add(documents);
			}

			@Override
			public void onFailed(int boxID, String why) {
				reason[0] = why;
				result.add(null);
			}
		}));
		MoralTestSupport.await("documents", 10000, () -> !result.isEmpty());
		return result.get(0);
	}

	@Test
	public void listsTheBoxesWithTheirNames() throws Exception {
		IDevice d = connect(MoralTestSupport.settings());
		assertTrue(d.isServiceAvailable("Mailbox"));
		final List<List<IMailbox>> result = new ArrayList<List<IMailbox>>();
		assertTrue(d.getMailboxes(new IMailboxesListener() {
			@Override
			public void onMailboxes(List<IMailbox> mailboxes) {
				result.add(mailboxes);
			}

			@Override
			public void onFailed(String reason) {
				throw new AssertionError(reason);
			}
		}));
		MoralTestSupport.await("mailboxes", 10000, () -> !result.isEmpty());
		List<IMailbox> boxes = result.get(0);
		assertEquals(2, boxes.size());
		assertEquals(1, boxes.get(0).boxID());
		assertEquals("Scans", boxes.get(0).name());
		assertEquals(2, boxes.get(1).boxID());
		assertEquals("Faxes", boxes.get(1).name());
	}

	@Test
	public void listsBoxDocumentsWithPinAndRefusesAWrongPin() throws Exception {
		IDevice d = connect(MoralTestSupport.settings());
		String[] reason = new String[1];
		// PIN 1234 is expected to open box 1; the same device is asked again with a wrong PIN at
		// the end of this test.
		List<IDocument> documents = documents(d, "1234", reason);
		assertEquals(2, documents.size());
		for (IDocument document : documents) {
			final int[] received = new int[1];
			// Each document's details are awaited before the next request; received stays 0 until
			// onInformationReceived runs, so this wait relies on no document ID being 0.
			assertTrue(document.getDetailInformation(folder.getRoot().getPath(), new IDocumentInformationListener() {
				@Override
				public void onInformationReceived(int documentID) {
					received[0] = documentID;
				}

				@Override
				public void onFailed(int documentID, String why) {
					throw new AssertionError(why);
				}
			}));
			MoralTestSupport.await("details", 10000, () -> received[0] != 0);
			// creationTime and thumbnailImagePath are read only after the detail call has
			// answered, and the thumbnail file must be non-empty.
			assertTrue(document.creationTime().startsWith("2026-12-"));
			assertTrue(new File(document.thumbnailImagePath()).length() > 0);
		}
		assertEquals(1, documents.get(0).documentID());
		assertEquals(3, documents.get(0).numberOfPages());
		assertEquals("FullColor", documents.get(0).colorMode());
		assertEquals(2, documents.get(1).documentID());
		assertEquals(1, documents.get(1).numberOfPages());
		assertEquals("Monochrome", documents.get(1).colorMode());

		// The same reason array is reused: documents returns null on onFailed and leaves the
		// failure text in reason[0].
		assertNull(documents(d, "9999", reason));
		assertEquals("The authorization failed.", reason[0]);
	}

	@Test
	public void retrievesTheDocumentAsMultiPageTiffAndDeletesItAfterGet() throws Exception {
		Properties settings = MoralTestSupport.settings();
		// With this setting the test expects box 1 to no longer hold document 1 after retrieval
		// and the listener to report originalDeleted as true.
		settings.setProperty("mailbox.deleteAfterGet.1", "true");
		IDevice d = connect(settings);
		// The bytes are copied before retrieval so they can be compared with the stored file,
		// since the mailbox no longer holds them afterward.
		byte[] held = mailbox.document(1, 1);
		IDocument document = documents(d, "1234", new String[1]).get(0);
		final List<String> paths = new ArrayList<String>();
		final boolean[] deleted = new boolean[1];
		// TIFF/Multi is expected to give a single file, so exactly one path must come back even
		// though document 1 has 3 pages.
		assertTrue(document.retrieveFile(folder.getRoot().getPath(), "TIFF/Multi", new IFileListener() {
			@Override
			public void onFileStored(int documentID, List<String> filePaths, boolean originalDeleted) {
				deleted[0] = originalDeleted;
				paths.addAll(filePaths);
			}

			@Override
			public void onFailed(int documentID, String why) {
				throw new AssertionError(why);
			}
		}));
		MoralTestSupport.await("file", 10000, () -> !paths.isEmpty());
		assertEquals(1, paths.size());
		assertArrayEquals(held, Files.readAllBytes(new File(paths.get(0)).toPath()));
		assertTrue(deleted[0]);
		assertFalse(mailbox.holds(1, 1));
		// A second listing of box 1 must show only document 2 remaining.
		List<IDocument> left = documents(d, "1234", new String[1]);
		assertEquals(1, left.size());
		assertNotNull(left.get(0));
		assertEquals(2, left.get(0).documentID());
	}

	@Test
	public void connectingForTheMailboxFailsWhenTheDeviceHasNone() throws Exception {
		Properties settings = MoralTestSupport.settings();
		// A mailbox port of 0 and no WebDavMailbox started; the test expects connectDevice to
		// report the Mailbox service as unavailable.
		settings.setProperty("ws.mailboxPort", "0");
		device = WsDiscoveryResponder.start(settings);
		MoralTestSupport.initializeMoral();
		final String[] reason = new String[1];
		assertTrue(CMoral.instance().connectDevice("Mailbox", "127.0.0.1", device.httpPort(), new IDeviceConnectionListener() {
			@Override
			public void onConnected(IDevice d) {
				throw new AssertionError("connected");
			}

			@Override
			public void onConnectionFailed(String why) {
				reason[0] = why;
			}
		}));
		MoralTestSupport.await("connection failure", 10000, () -> reason[0] != null);
		assertEquals("The service is not available on the device.", reason[0]);
		// A failed connection must leave CMoral with no connected device.
		assertNull(CMoral.instance().connectedDevice());
	}
}
