/*
 * Loads study-note HTML from a file URL and, when the URL has a #fragment, keeps only the element
 * carrying that id; also turns regex matches into zero-based Bible positions.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.data.bible.BiblePosition;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyNoteUtils {
    
    public static final Logger logger = LoggerFactory.getLogger(StudyNoteUtils.class);
    
    public enum NoteType {
        UNKNOWN, INLINE, POPUP
    }
    
    public static String loadNote(String url) {
	
		String r = null;
	
		try {
		    if (url == null) {
		        return r;
		    }
		    // load file
		    String id = null;
			int fragmentIndex = url.indexOf("#");
			
			if (fragmentIndex != -1) {
			    id = url.substring(fragmentIndex + 1);
			    url = url.substring(0, fragmentIndex);
			}
		    r = FileUtils.readFileText(url.replace("file://", ""));
			
			if (id != null) {
			
			    // find the tag that contains that id
			    String tagName = findTagName(id, r);
				
				// extract that single note
			    var fullPattern = "<" + tagName + " id=['\"]" + id + "['\"].+?</" + tagName + ">";
			
				var matcher = Pattern.compile(fullPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(r);
				if (matcher.find()) {
		        	r = matcher.group();
		        }
		    }
		} catch (final Exception e) {
		    // A MalformedURLException or IOException is logged and gives null; any other exception
		    // is rethrown.
		    if (e instanceof MalformedURLException) {
		        logger.error("Invalid note url.", e);
		    } else if (e instanceof IOException) {
		        logger.error("Unable to read note " + url + ".", e);
		    } else {
		        throw e;
		    }
		}
		return r;
    }
    
    /**
     * Returns the element name before id="…" or id='…', or null; the pattern is case-sensitive, so
     * it only matches lowercase names, digits and underscores.
     */
    public static String findTagName(final String id, final String input) {
		String r = null;
		var matcher = Pattern.compile("<([a-z0-9_]+?) id=['\"]" + id + "['\"]").matcher(input);
		if (matcher.find()) {
		    r = matcher.group(1);
		}
		return r;
    }
    
    /**
     * Reads groups 1 to 3 of the first match as one-based book, chapter and verse and stores them
     * zero-based, e.g. "1", "3", "16" gives 0, 2, 15. Returns null when nothing matches or the
     * pattern has fewer than three groups; non-numeric groups throw NumberFormatException.
     */
    public static BiblePosition parsePosition(final Pattern pattern, final String input) {
		
		var matcher = pattern.matcher(input);
		BiblePosition position = null;
		if (matcher.find() && matcher.groupCount() >= 3) {
			position = new BiblePosition();
		    position.book = Integer.parseInt(matcher.group(1)) - 1;
		    position.chapter = Integer.parseInt(matcher.group(2)) - 1;
		    position.verse = Integer.parseInt(matcher.group(3)) - 1;
		}
		return position;
    }
}
