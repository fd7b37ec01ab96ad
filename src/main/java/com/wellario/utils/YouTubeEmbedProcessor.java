/*
 * Reads an HTML stream fully as UTF-8 text, then rewrites YouTube object blocks and embed tags
 * into a thumbnail image that links to the watch page. Object blocks are rewritten before embed
 * tags, and null means that neither pattern matched.
 */
package com.wellario.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeEmbedProcessor
{
	private static final String TAG = "YouTubeEmbedProcessor";
	/**
	 * 	Parse input article content and if a video hosted on youtube.com
	 * 	is found we replace embedded HTML code with thumbnail link to
	 * 	youtube.com. Returns null if no video was found.
	 */
	public static String process(InputStream answerStream)
	{
		String outString = null;
		String originalHtml = readStream(answerStream);
		outString = originalHtml;
		
		String objectYouTubeEmbedRegexp = "<object.*?http://www.youtube.com/v/(.*?)(\\?|\\&).*?</object>";
		String embedYouTubeEmbedRegexp = "<embed.*?http://www.youtube.com/v/(.*?)(\\?|\\&).*?>";
		// $1 puts the captured id into both the watch link and the thumbnail address.
		String replacement = "<a href=\"http://www.youtube.com/watch?v=$1\"><img width=\"320\" height=\"265\" src=\"http://img.youtube.com/vi/$1/0.jpg\" alt=\"YouTube.com\"></a>";
		
		Pattern objectYouTubePattern = Pattern.compile(objectYouTubeEmbedRegexp);		
		Pattern embedYouTubePattern = Pattern.compile(embedYouTubeEmbedRegexp);		

		Matcher matcher = objectYouTubePattern.matcher(originalHtml);
		boolean objectFound = false;
		if (matcher.find())
		{
			objectFound = true;
			outString = matcher.replaceAll(replacement);
		}
		// This pattern runs on the already rewritten text, so an embed tag nested inside a
		// replaced object is gone and does not become a second thumbnail.
		matcher = embedYouTubePattern.matcher(outString);
		boolean embedFound = false;
		if (matcher.find())
		{
			embedFound = true;
			outString = matcher.replaceAll(replacement);
		}

		Log.v(TAG, "process: objectFound = " + objectFound + ", embedFound = " + embedFound);
		
		return objectFound || embedFound ? outString : null;
	}
	
    /**
     * Decodes the whole stream as UTF-8 and closes the caller's stream in every case. On a read
     * error it returns the text gathered so far, which may be empty.
     */
    private static String readStream(InputStream answerStream)
    {
        String result;
        StringBuilder sb = new StringBuilder();
        try
        {
            Reader reader = new BufferedReader(new InputStreamReader(answerStream, "UTF-8"));
            char[] buffer = new char[8192];
            int nRead;
            while ((nRead = reader.read(buffer, 0, buffer.length)) > 0)
            {
                sb.append(buffer, 0, nRead);
            }
            result = sb.toString();
        }
        catch (UnsupportedEncodingException e)
        {
			Log.e(TAG, "readStream", e);
            result = sb.toString();
        } 
        catch (IOException e)
        {
			Log.e(TAG, "readStream", e);
            result = sb.toString();
        } finally
        {
            try
            {
                answerStream.close();
            }
            catch (IOException cannotclose)
            {
                // ignored
            }
        }
        
        return result;
    }
}
