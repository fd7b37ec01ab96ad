/*
 * Checks that YouTubeEmbedProcessor turns an embedded player into a linked thumbnail and gives
 * null for a page without one.
 */
package com.wellario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeEmbedProcessorTest {

	private static String process(String html) {
		// The processor reads a stream, so the HTML is handed over as its UTF-8 bytes.
		return YouTubeEmbedProcessor.process(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
	}

	private static String thumbnail(String id) {
		return "<a href=\"http://www.youtube.com/watch?v=" + id + "\"><img width=\"320\" height=\"265\" src=\"http://img.youtube.com/vi/"
				+ id + "/0.jpg\" alt=\"YouTube.com\"></a>";
	}

	@Test
	public void embedsBecomeThumbnailLinksAndOtherPagesGiveNull() {
		assertEquals("<p>" + thumbnail("one") + "</p>", process("<p><object><param value=\"http://www.youtube.com/v/one?fs=1\">"
				+ "<embed src=\"http://www.youtube.com/v/one?fs=1\"></embed></object></p>"));
		// Here the id ends at "&", and without an enclosing object only the opening embed tag is
		// replaced, leaving its closing tag behind.
		assertEquals(thumbnail("two") + "</embed>", process("<embed src=\"http://www.youtube.com/v/two&hl=en\"></embed>"));
		assertNull(process("<p>no video</p>"));
		// an id followed by neither "?" nor "&" is not matched
		assertNull(process("<embed src=\"http://www.youtube.com/v/three\">"));
	}
}
