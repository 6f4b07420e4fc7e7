package com.selnenia.documenthub.csb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.documents.SelectDocumentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.device.PrinterPort;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CSBConveniencePrintTaskTest extends CloudTest {

	@Test
	public void wordFilePickedOnThePhoneIsConvertedByTheServiceAndPrinted() throws Throwable {
		// The file must exist before the picker opens, because the test expects it to be the
		// picker's only row.
		File docx = new File(Environment.getExternalStorageDirectory(), "notes.docx");
		Files.write(docx.toPath(), new byte[] { 'P', 'K', 3, 4 });
		loggedIn();

		// MainActivity opens the picker when logged in.
		SelectDocumentActivity picker = Robolectric.buildActivity(SelectDocumentActivity.class,
				new Intent(context, SelectDocumentActivity.class)).setup().get();
		ListView files = (ListView) picker.findViewById(R.id.frg_seldoc_lst_document);
		waitForRows(files, 1);
		@SuppressWarnings("unchecked")
		Map<String, Object> row = (Map<String, Object>) files.getAdapter().getItem(0);
		assertEquals("notes.docx", row.get("NAME"));
		click(files, 0);
		Intent preview = shadowOf(picker).getNextStartedActivity();
		// Pins the source value that the picker puts on the preview intent; -1 would mean the
		// extra is missing.
		assertEquals(4, preview.getIntExtra("DOCUMENT_SOURCE", -1));

		PrinterPort.Job job = printFromPreview(preview);
		assertEquals(1, pages(job));
		// The converted PDF is kept under the file's base name, so notes.docx becomes notes.pdf.
		assertTrue(new File(context.getExternalCacheDir(), "notes.pdf").exists());
	}
}
