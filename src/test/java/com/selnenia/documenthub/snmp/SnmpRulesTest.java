/*
 * Tests pure-logic rules: status bytes decoded by Converter.toBinary and
 * PrinterManager.identyfyStatus, toner percentages from TonerManager, and model and PDL lookup in
 * ModelDiscoverer. The configured application is android.app.Application, so the app's own
 * application class is not created.
 */
package com.selnenia.documenthub.snmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the printer jobs rest on: status decoding, toner levels, model lookup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnmpRulesTest {
	@Test
	public void statusPrefersErrorBitsAndTheLastBitInCheckOrder() throws Exception {
		PrinterManager m = new PrinterManager();
		// noPaper(1) and lowToner(2): bit 1 comes last in {2,0,7,6,5,4,3,1}.
		assertEquals(4, m.identyfyStatus(Converter.toBinary("60:00")[0], 3, 2));
		// jammed(5) and lowPaper(0): jammed is checked later.
		assertEquals(3, m.identyfyStatus(Converter.toBinary("84:00")[0], 3, 2));
		// single byte without ':' is read as that byte
		assertArrayEquals(new String[] { "00001000", "00000000" }, Converter.toBinary("08"));
		// With no status bits set, the result depends on the other two arguments alone: (3,2)
		// gives 8, (1,3) gives 14 and (2,1) gives 0.
		assertEquals(8, m.identyfyStatus("00000000", 3, 2));
		assertEquals(14, m.identyfyStatus("00000000", 1, 3));
		assertEquals(0, m.identyfyStatus("00000000", 2, 1));
	}

	@Test
	public void tonerLevelIsATruncatedCappedPercentOrACode() {
		TonerManager t = new TonerManager();
		// 1499 of 6000 is 24.98 percent, truncated to 24. 250 of 100 is capped at 100. A negative
		// second value comes back as it is, and a negative first value gives -2.
		assertEquals(24, t.getTonerLevel(6000, 1499));
		assertEquals(100, t.getTonerLevel(100, 250));
		assertEquals(0, t.getTonerLevel(6000, 0));
		assertEquals(-3, t.getTonerLevel(6000, -3));
		assertEquals(-2, t.getTonerLevel(-2, 500));
	}

	@Test
	public void modelNeedsOidAndDescriptionAndGivesPdl() {
		Context c = RuntimeEnvironment.getApplication();
		String oid = "1.3.6.1.4.1.674.10898.2.100.300.1.1";
		// A match needs both the OID and a fitting description. Another description, or an extra
		// OID component, gives null.
		assertNotNull(ModelDiscoverer.getJsonModelInfo(c, oid, "Stand-in Laser 100 version 1.0"));
		assertNull(ModelDiscoverer.getJsonModelInfo(c, oid, "Stand-in Inkjet 7"));
		assertNull(ModelDiscoverer.getJsonModelInfo(c, oid + ".2", "Stand-in Laser 100"));
		// The same category gives the MFP variant for true and the SFP variant for false.
		assertEquals(ModelDiscoverer.PDL.HBPL_MFP, ModelDiscoverer.getPDL(ModelDiscoverer.PDL_CATEGOLY.HBPL, true));
		assertEquals(ModelDiscoverer.PDL.HBPL_SFP, ModelDiscoverer.getPDL(ModelDiscoverer.PDL_CATEGOLY.HBPL, false));
	}
}
