package com.selnenia.documenthub.csb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.print.PreviewImageFragment;
import com.selnenia.documenthub.print.PrintPreviewActivity;
import com.selnenia.documenthub.print.PrintTestSupport;
import com.selnenia.documenthub.print.utility.InPrintingActivity;
import com.selnenia.documenthub.print.utility.PCL6;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.device.PrinterPort;

/** Starts the cloud stand-in for each test and points the app at it. */
public abstract class CloudTest {
	protected static final String USER = "user@example.com";
	protected static final String PASSWORD = "secret";
	protected CloudServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		server = CloudServer.start(new Properties());
		server.install();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Logged in as the login screen leaves it, with the services cached as MainActivity does after it. */
	protected void loggedIn() throws Throwable {
		CSBAccess.checkAuthentication(USER, PASSWORD);
		CSBAccess.saveAuthData(context, USER, PASSWORD);
		new CSBAccess(context).cashServices(context);
	}

	/** Runs the main looper until the condition holds (work of the app's own threads included). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected static void waitForRows(final ListView list, final int count) throws InterruptedException {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
	}

	/** Starts the activity that the given one started last, with its intent, as Android would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The options menu as the action bar makes it. */
	protected static Menu menu(Activity activity) {
		Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Prints what the print preview opened with this intent shows, as the user does (the print
	 * button, then the printing screen), to a stand-in printer; returns the printer's job.
	 */
	protected PrinterPort.Job printFromPreview(Intent intent) throws Exception {
		final PrinterPort printer = PrintTestSupport.startPrinter();
		try {
			PrintTestSupport.registerPrinter(context, printer, 0);
			final PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, intent).setup().get();
			final PreviewImageFragment image = (PreviewImageFragment) preview.getSupportFragmentManager()
					.findFragmentByTag(PrintPreviewActivity.TAG_FRAGMENT_PREVIEW_IMAGE);
			waitFor(() -> !image.isDownloadingFile());
			shadowOf(Looper.getMainLooper()).idle();
			preview.findViewById(R.id.act_preview_btn_print).performClick();
			waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
			Robolectric.buildActivity(InPrintingActivity.class, shadowOf(preview).getNextStartedActivity()).setup();
			waitFor(() -> printer.jobs().size() > 0);
			return printer.jobs().get(0);
		} finally {
			printer.close();
		}
	}

	/** The pages of a PCL XL job (its BeginPage operators). */
	protected static int pages(PrinterPort.Job job) throws Exception {
		return PrintTestSupport.ops(PrintTestSupport.readPclXl(job.dataBytes()), PCL6.op_BeginPage).size();
	}

	protected static void click(ListView list, int position) {
		shadowOf(list).performItemClick(position);
	}
}
