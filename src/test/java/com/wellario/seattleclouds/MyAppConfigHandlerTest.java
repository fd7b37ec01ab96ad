/*
 * Parses a small app.xml with Android's Xml SAX parser through MyAppConfigHandler and checks what
 * lands in MyAppConfig: props, pages with their attributes and fields, and mosaic images with
 * title, file and caption.
 */
package com.wellario.seattleclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyAppConfigHandlerTest {

	private static MyAppConfig parse(String xml) throws Exception {
		MyAppConfigHandler handler = new MyAppConfigHandler();
		Xml.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), Xml.Encoding.UTF_8, handler);
		return handler.getConfig();
	}

	@Test
	public void readsPropsPagesFieldsAndMosaicImages() throws Exception {
		// The input probes the handler's cleanup: prop text is padded with spaces and newlines,
		// page attributes carry percent escapes, one file name is padded with spaces, and the
		// second picture has no caption element.
		MyAppConfig config = parse("<app><props><prop id=\"tab1text\">\n  Home \n</prop></props><pages>"
				+ "<page id=\"a.html\" type=\"feedback\" submitbutton=\"Send%20it\" confirmmessage=\"Thanks%21\" nextpage=\"b%2Ehtml\">"
				+ "<field id=\"f1\" type=\"text\" label=\"Name\" required=\"true\"/></page>"
				+ "<page id=\"b.html\" type=\"feedback\"><field id=\"f2\" type=\"email\" label=\"Mail\" required=\"false\"/></page>"
				+ "<page id=\"c.html\" type=\"mosaic\"><webalbum title=\"Album\">"
				+ "<webpicture><title>One</title><file> one.png </file><caption>First</caption></webpicture>"
				+ "<webpicture><title>Two</title><file>two.png</file></webpicture></webalbum></page></pages></app>");

		// Prop text is trimmed, dropping the newlines and spaces around Home.
		assertEquals("Home", config.getProps().get("tab1text"));

		Page a = config.getPages().get("a.html");
		// Percent escapes in attributes are decoded: %20 becomes a space, %21 an exclamation mark
		// and %2E a dot.
		assertEquals("Send it", a.getSubmitbutton());
		assertEquals("Thanks!", a.getConfirmmessage());
		assertEquals("b.html", a.getNextpage());
		assertEquals(1, a.getFields().size());
		assertEquals("Name", a.getFields().get(0).fieldLabel);
		// The required attribute reaches Field.setFieldRequired, so true here and false on page b.
		assertEquals(true, a.getFields().get(0).fieldRequired);
		Page b = config.getPages().get("b.html");
		assertEquals("f2", b.getFields().get(0).fieldId);
		assertEquals(false, b.getFields().get(0).fieldRequired);

		Page c = config.getPages().get("c.html");
		assertEquals(2, c.mosaicImages.size());
		assertEquals("One", c.mosaicImages.get(0).title);
		// File names are trimmed as well.
		assertEquals("one.png", c.mosaicImages.get(0).filename);
		assertEquals("First", c.mosaicImages.get(0).caption);
		// A picture with no caption element leaves caption null, not an empty string.
		assertNull(c.mosaicImages.get(1).caption);
	}
}
