package com.selnenia.documenthub.csb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.documents.SearchCSBDocumentsActivity;
import com.selnenia.documenthub.documents.SelectCSBDocumentActivity;
import com.selnenia.documenthub.documents.SelectCSBDocumentNaviActivity;
import com.selnenia.documenthub.print.PrintPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import standin.cloud.CloudServer;
import standin.device.PrinterPort;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CSBServicesActivityTest extends CloudTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Collects the given text view from every row, in adapter order, rendering each row without a
	 * recycled view.
	 */
	private static List<String> names(ListView list, int id) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), id));
		}
		return names;
	}

	/** The Documents service's top folder as the services screen opens it, once it lists the given rows. */
	private ListView documents(int rows) throws InterruptedException {
		// Opens the docs service's root container directly, as the services screen would, and
		// waits until the list holds exactly the given number of rows.
		SelectCSBDocumentNaviActivity root = Robolectric.buildActivity(SelectCSBDocumentNaviActivity.class,
				new Intent(context, SelectCSBDocumentNaviActivity.class).putExtra("SERVICE_ID", "docs")
				.putExtra("POSITION", "CSB_ROOT_CONTAINER")).setup().get();
		ListView list = (ListView) root.findViewById(R.id.listCSBDocs);
		waitForRows(list, rows);
		return list;
	}

	@Test
	public void pickServiceOpenFolderSearchAndOpenDocument() throws Throwable {
		File docs = server.folder(USER, "docs");
		new File(docs, "Reports").mkdir();
		Files.write(new File(docs, "Reports/budget.pdf").toPath(), CloudServer.pdf("budget"));
		Files.write(new File(docs, "notes.docx").toPath(), new byte[] { 'P', 'K' });
		// A second service holds a matching name, so the search has to span services.
		Files.write(new File(server.folder(USER, "photos"), "budget-chart.jpg").toPath(), new byte[] { 1 });
		loggedIn();

		// The cloud menu's "print from cloud".
		CSBServicesActivity services = Robolectric.buildActivity(CSBServicesActivity.class,
				new Intent(context, CSBServicesActivity.class).putExtra("REQUEST_CODE", 1)).setup().get();
		ListView serviceList = (ListView) services.findViewById(R.id.listServices);
		// Two services come from the server folders, plus one internal entry.
		waitForRows(serviceList, 3);
		assertEquals("[Documents, Photos, " + services.getString(R.string.act_csbservice_txt_internal) + "]",
				names(serviceList, R.id.serviceName).toString());

		click(serviceList, 0);
		SelectCSBDocumentNaviActivity root = next(services, SelectCSBDocumentNaviActivity.class);
		ListView rootList = (ListView) root.findViewById(R.id.listCSBDocs);
		waitForRows(rootList, 2);
		List<String> rootNames = names(rootList, R.id.documentName);
		assertTrue(rootNames.toString(), rootNames.contains("Reports") && rootNames.contains("notes.docx"));
		// Row order is not asserted, so the folder's position is looked up by name.
		int folder = rootNames.indexOf("Reports");
		View folderRow = rootList.getAdapter().getView(folder, null, rootList);
		// Folder rows show a time stamp in the form 2020/01/02 12:04:05.
		assertTrue(text(folderRow, R.id.documentSubRight).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		final ImageView icon = (ImageView) folderRow.findViewById(R.id.docTypeIcon);
		// The type icon appears asynchronously, so the test waits for it to become visible.
		waitFor(() -> icon.getVisibility() == View.VISIBLE);
		assertNotNull(icon.getDrawable());

		click(rootList, folder);
		SelectCSBDocumentActivity reports = next(root, SelectCSBDocumentActivity.class);
		ListView reportList = (ListView) reports.findViewById(R.id.listCSBDocs);
		waitForRows(reportList, 1);
		assertEquals("[budget.pdf]", names(reportList, R.id.documentName).toString());

		// Search from the services screen: every service's matches.
		SearchView search = (SearchView) menu(services)
				.findItem(R.id.menu_search).getActionView();
		search.setQuery("budget", true);
		// The results screen may start some time after the query is submitted, so the test waits
		// until a start is queued before calling next.
		waitFor(() -> shadowOf(services).peekNextStartedActivity() != null);
		SearchCSBDocumentsActivity found = next(services, SearchCSBDocumentsActivity.class);
		ListView foundList = (ListView) found.findViewById(R.id.slistCSBDocs);
		waitForRows(foundList, 2);
		List<String> foundNames = names(foundList, R.id.sdocumentName);
		assertTrue(foundNames.toString(), foundNames.contains("budget.pdf") && foundNames.contains("budget-chart.jpg"));

		click(foundList, foundNames.indexOf("budget.pdf"));
		Intent preview = shadowOf(found).getNextStartedActivity();
		assertEquals(PrintPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getBooleanExtra("CSB_DOCUMENT", false));
		assertEquals("docs", preview.getStringExtra("SERVICE_ID"));
		// The document ID is the path relative to the service's root folder.
		assertEquals("Reports/budget.pdf", preview.getStringExtra("CSB_DOCUMENT_ID"));

		PrinterPort.Job job = printFromPreview(preview);
		// The job arrives as PCL XL; pages counts its BeginPage operators, so one operator means
		// one page.
		assertEquals("PCLXL", job.pdl);
		assertEquals(1, pages(job));
	}

	@Test
	public void aDocumentRowShowsItsSizeAndLocalTime() throws Throwable {
		// In Tokyo the user opens a cloud service's documents: the row shows the file's size and its time in Tokyo.
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is swapped for this test and restored in the finally block, so
		// later tests see the original zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			File notes = new File(server.folder(USER, "docs"), "notes.docx");
			Files.write(notes.toPath(), new byte[] { 'P', 'K', 3 });
			notes.setLastModified(1577934245000L); // 2020-01-02 03:04:05 UTC
			loggedIn();
			ListView list = documents(1);
			View row = list.getAdapter().getView(0, null, list);
			// The size column shows the raw byte count, so three bytes give 3.
			assertEquals("3", text(row, R.id.documentSubLeft));
			// 03:04:05 UTC plus Tokyo's nine hours gives 12:04:05 on the same day.
			assertEquals("2020/01/02 12:04:05", text(row, R.id.documentSubRight));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void withNoPrinterChosenTheListRequestNamesTheAppAndPhoneOnly() throws Throwable {
		// With no printer chosen the user opens a service's documents: the device id sent ends with the Android release.
		Files.write(new File(server.folder(USER, "docs"), "notes.docx").toPath(), new byte[] { 'P', 'K' });
		loggedIn();
		documents(1);
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		int checked = 0;
		for (URI request : server.requests) {
			if (request.getPath().equals("/CSB_RS/container")) {
				// For example, version 2.1, model M and release 13 give DDHAND2.1:M:Android:13,
				// with no printer part.
				assertEquals("DDHAND" + version + ":" + Build.MODEL + ":Android:" + Build.VERSION.RELEASE,
						Uri.parse(request.toString()).getQueryParameter("deviceId"));
				checked++;
			}
		}
		// Guards against a vacuous pass when no container request was made at all.
		assertTrue(checked > 0);
	}
}
