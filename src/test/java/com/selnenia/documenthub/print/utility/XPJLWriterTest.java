/*
 * Checks the PJL text XPJLWriter writes. Every put here adds one CRLF-ended @PJL line, with two
 * exceptions: putUEL writes its escape sequence alone, and putENTER with an empty language writes
 * nothing.
 */
package com.selnenia.documenthub.print.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The PJL lines the job headers are made of. */
public class XPJLWriterTest {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final XPJLWriter writer = new XPJLWriter(bytes);

	private String text() {
		// ISO-8859-1 maps each byte to one character, so the escape byte comes back unchanged.
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void commandsAreCrlfLinesAfterTheUel() {
		writer.putUEL();
		writer.putJOB("MODE", "PRINTER");
		writer.putSET("QTY", Integer.valueOf(2));
		writer.putCOMMENT("Version:4.00");
		writer.putENTER("PCLXL");
		assertEquals("\u001B%-12345X@PJL JOB MODE=PRINTER\r\n@PJL SET QTY=2\r\n"
				+ "@PJL COMMENT Version:4.00\r\n@PJL ENTER LANGUAGE=PCLXL\r\n", text());
	}

	@Test
	public void aJobAttributeIsOneQuotedPair() {
		writer.putUnknownUser();
		writer.putNUpInfo(ePrintNUPType._4UP);
		assertEquals("@PJL SET JOBATTR=\"@JOAU=UnknownUser\"\r\n@PJL SET JOBATTR=\"@NLPP=N4\"\r\n", text());
	}

	@Test
	public void anEmptyLanguageEntersNothing() {
		writer.putENTER("");
		assertEquals("", text());
	}

	@Test
	public void endOfJobNamesTheJobWhenGiven() {
		writer.putEOJ(null);
		writer.putEOJ("report");
		assertEquals("@PJL EOJ\r\n@PJL EOJ NAME=\"report\"\r\n", text());
	}
}
