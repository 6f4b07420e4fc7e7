package com.selnenia.documenthub.csb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;
import standin.device.PrinterPort;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CSBServicesActivityTest extends CloudTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> names(ListView list, int id) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), id));
		}
		return names;
	}

	@Test
	public void pickServiceOpenFolderSearchAndOpenDocument() throws Throwable {
		File docs = server.folder(USER, "docs");
		new File(docs, "Reports").mkdir();
		Files.write(new File(docs, "Reports/budget.pdf").toPath(), CloudServer.pdf("budget"));
		Files.write(new File(docs, "notes.docx").toPath(), new byte[] { 'P', 'K' });
		Files.write(new File(server.folder(USER, "photos"), "budget-chart.jpg").toPath(), new byte[] { 1 });
		loggedIn();

		// The cloud menu's "print from cloud".
		CSBServicesActivity services = Robolectric.buildActivity(CSBServicesActivity.class,
				new Intent(context, CSBServicesActivity.class).putExtra("REQUEST_CODE", 1)).setup().get();
		ListView serviceList = (ListView) services.findViewById(R.id.listServices);
		waitForRows(serviceList, 3);
		assertEquals("[Documents, Photos, " + services.getString(R.string.act_csbservice_txt_internal) + "]",
				names(serviceList, R.id.serviceName).toString());

		click(serviceList, 0);
		SelectCSBDocumentNaviActivity root = next(services, SelectCSBDocumentNaviActivity.class);
		ListView rootList = (ListView) root.findViewById(R.id.listCSBDocs);
		waitForRows(rootList, 2);
		List<String> rootNames = names(rootList, R.id.documentName);
		assertTrue(rootNames.toString(), rootNames.contains("Reports") && rootNames.contains("notes.docx"));
		int folder = rootNames.indexOf("Reports");
		View folderRow = rootList.getAdapter().getView(folder, null, rootList);
		assertTrue(text(folderRow, R.id.documentSubRight).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		final ImageView icon = (ImageView) folderRow.findViewById(R.id.docTypeIcon);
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
		assertEquals("Reports/budget.pdf", preview.getStringExtra("CSB_DOCUMENT_ID"));

		PrinterPort.Job job = printFromPreview(preview);
		assertEquals("PCLXL", job.pdl);
		assertEquals(1, pages(job));
	}
}
