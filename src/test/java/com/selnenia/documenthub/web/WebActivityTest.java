/*
 * Tests the in-app browser against a local HttpServer. The tests load the default and typed
 * addresses, bookmark a page and reopen it, open a URL shared as text, and print a page as image
 * strips to a printer port. serve starts the server before each test and points the
 * web.default_url system property at its home page; stop clears the property and stops the server.
 * The window title must read "Page <name> - DocumentHub".
 */
package com.selnenia.documenthub.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.print.PrintPreviewActivity;
import com.selnenia.documenthub.print.PrintTestSupport;
import com.selnenia.documenthub.print.utility.PCL6;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.device.PrinterPort;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebActivityTest {

	private HttpServer server;
	private String base;

	/** Pages on 127.0.0.1: each has a title, some text and a script. */
	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Non-word characters are removed from the path, so "/typed" becomes "typed" and the
			// title becomes "Page typed".
			String name = exchange.getRequestURI().getPath().replaceAll("\\W", "");
			StringBuilder body = new StringBuilder("<html><head><title>Page " + name + "</title></head><body>");
			body.append("<script>console.log('script of ' + '" + name + "');</script>");
			// Sixty paragraphs make the page tall; the print test needs at least two strips.
			for (int i = 1; i <= 60; i++) {
				body.append("<p>Line ").append(i).append(" of page ").append(name).append("</p>");
			}
			byte[] bytes = body.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The property is set before any WebActivity is built, so the home screen's tile opens
		// /home.
		System.setProperty("web.default_url", base + "home");
	}

	@After
	public void stop() {
		System.clearProperty("web.default_url");
		server.stop(0);
	}

	/** Lets the page load (the stand-in loads on its own thread, then reports on the main looper). */
	private static void waitFor(WebActivity web, String title) throws Exception {
		// Idles for up to 10 s until the title starts with the page title and a dash, then
		// requires the exact app suffix.
		PrintTestSupport.idleUntil(() -> web.getTitle().toString().startsWith(title + " - "), 10000);
		assertEquals(title + " - DocumentHub", web.getTitle().toString());
	}

	/** WebActivity as the home screen's Web tile opens it. */
	private static ActivityController<WebActivity> webTile() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra(WebActivity.KEY_IS_GMAIL_PRINT, false);
		return Robolectric.buildActivity(WebActivity.class, intent).setup();
	}

	@Test
	public void typeAUrlThenBookmarkItAndOpenTheBookmark() throws Exception {
		ActivityController<WebActivity> controller = webTile();
		WebActivity web = controller.get();
		waitFor(web, "Page home");

		EditText url = (EditText) web.findViewById(R.id.EditTextURL);
		url.setText(base + "typed");
		// Pressing Enter in the address field loads the typed URL, and the field keeps that URL
		// afterwards.
		url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(web, "Page typed");
		assertEquals(base + "typed", url.getText().toString());

		// Menu "Add bookmark": the title and address of the page come filled in.
		shadowOf(web).clickMenuItem(android.view.Menu.FIRST + 4);
		Intent add = shadowOf(web).getNextStartedActivity();
		AddBookmarkActivity adding = Robolectric.buildActivity(AddBookmarkActivity.class, add).setup().get();
		assertEquals("Page typed", ((EditText) adding.findViewById(R.id.EditTextTitle)).getText().toString());
		adding.onClickOKButton(null);
		assertTrue(adding.isFinishing());

		// Back at the home page, menu "Bookmarks"; Android stops the browser while the list shows.
		url.setText(base + "home");
		url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(web, "Page home");
		shadowOf(web).clickMenuItem(android.view.Menu.FIRST + 5);
		ShadowActivity.IntentForResult open = shadowOf(web).getNextStartedActivityForResult();
		// The calls follow the real lifecycle: the browser pauses, the list starts, and only then
		// does the browser stop.
		controller.pause();
		BookmarkActivity list = Robolectric.buildActivity(BookmarkActivity.class, new Intent(open.intent)).setup().get();
		controller.stop();
		ListView listView = list.getListView();
		// populateItems creates the row views, so getChildAt(0) is not null.
		shadowOf(listView).populateItems();
		listView.performItemClick(listView.getChildAt(0), 0, 0);
		assertTrue(list.isFinishing());

		// The browser comes back (onRestart, onStart), gets the result, resumes: the bookmark loads.
		controller.restart();
		// The result is delivered between restart and resume, the point at which Android hands it
		// back.
		shadowOf(web).receiveResult(open.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		controller.resume();
		waitFor(web, "Page typed");
	}

	@Test
	public void sharedTextUrlOpensInTheBrowser() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, base + "shared");
		// The first activity that resolves a text/plain ACTION_SEND must be WebActivity, so the
		// shared link opens in it.
		List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(send, 0);
		assertEquals(WebActivity.class.getName(), handlers.get(0).activityInfo.name);
		send.setClassName(app, handlers.get(0).activityInfo.name);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, send).setup().get();
		waitFor(web, "Page shared");
	}

	@Test
	public void printThePageAsPageHighStripsToThePrinter() throws Exception {
		PrinterPort printer = PrintTestSupport.startPrinter();
		try {
			PrintTestSupport.registerPrinter(RuntimeEnvironment.getApplication(), printer, 0);
			WebActivity web = webTile().get();
			waitFor(web, "Page home");
			assertTrue(web.findViewById(R.id.ButtonPrint).isEnabled());
			web.findViewById(R.id.ButtonPrint).performClick();
			Intent preview = shadowOf(web).getNextStartedActivity();
			assertEquals(PrintPreviewActivity.class.getName(), preview.getComponent().getClassName());
			assertEquals(5, preview.getIntExtra("DOCUMENT_SOURCE", 0));
			assertEquals("Page home", preview.getStringExtra("DOCUMENT_NAME"));
			File folder = new File(preview.getStringExtra("DOCUMENT_PATH"));
			// Each file in DOCUMENT_PATH is one strip of the page.
			final int strips = folder.list().length;
			assertTrue(strips >= 2);

			// A page-high strip (the paper's shape) with the page's words drawn on it.
			Bitmap first = BitmapFactory.decodeFile(new File(folder, "1.jpg").getPath());
			assertTrue(first.getHeight() > first.getWidth());
			int dark = 0;
			// Every second pixel on both axes is sampled. Samples whose red channel is below 100
			// count as dark, and more than 100 of them show text was drawn.
			for (int y = 0; y < first.getHeight(); y += 2) {
				for (int x = 0; x < first.getWidth(); x += 2) {
					dark += Color.red(first.getPixel(x, y)) < 100 ? 1 : 0;
				}
			}
			assertTrue(dark > 100);

			// The preview shows the strips as pages; Print sends them to the printer.
			final PrintPreviewActivity previewing = Robolectric.buildActivity(PrintPreviewActivity.class, preview).setup().get();
			// Waits up to 60 s until the pager shows every strip and the Print button is enabled.
			assertTrue(PrintTestSupport.idleUntil(() -> ((ViewPager) previewing.findViewById(R.id.frg_preview_pager_preview))
					.getAdapter().getCount() == strips && previewing.findViewById(R.id.act_preview_btn_print).isEnabled(), 60000));
			PrinterPort.Job job = PrintTestSupport.print(previewing, printer);
			// The PCL XL data sent must contain one BeginPage per strip.
			assertEquals(strips, PrintTestSupport.ops(PrintTestSupport.readPclXl(job.dataBytes()), PCL6.op_BeginPage).size());
		} finally {
			printer.close();
		}
	}
}
