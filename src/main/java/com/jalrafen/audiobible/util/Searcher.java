/*
 * Runs verse searches against a per-translation SQLite database on a background thread and streams
 * the results to a listener on the main thread. search cancels any running task, builds a
 * SearchParam and a new SearchTask, and queues a RunnableSearch, which opens or reuses the
 * database and runs the query while holding lock. Results are posted in batches of up to 25,
 * followed by one finish notice unless the search was cancelled. Cancelling only clears the task's
 * volatile active flag, which the query loop checks before each row. close cancels, then waits for
 * lock before closing the database.
 */
package com.jalrafen.audiobible.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Searcher {
    
    public static class SearchParam {
		public String query;
		public int startBook;
		public int endBook;
		public String translation;
		public OnSearchResultListener listener;
    }
    
    public static class SearchResult {
		public BiblePosition position;
		public String snippet;
    }
    
    public interface OnSearchResultListener {
		void onSearchStarted();
		void onResults(SearchResult result);
		void onSearchFinished();
    }
    
    public OnSearchResultListener resultListener;
    
    /**
     * Guards database and databasePath and is held for the whole query, so close and a later
     * search's query wait until a running query stops.
     */
    public final Object lock = new Object();
    public SQLiteDatabase database;
    public String databasePath;
    /**
     * Only the most recent task is kept, so cancelSearch can reach only that one.
     */
    public SearchTask searchTask;
    
    public final void close() {
        cancelSearch();
        synchronized(lock) {
	        if(database != null) {
				database.close();
				database = null;
				databasePath = null;
	        }
		}
    }
    
    /**
     * Reuses the open handle when path equals databasePath; a closed handle, or one for another
     * file, is closed and replaced. The database opens read-only, without localized collators.
     * lock is reentrant, so the call from RunnableSearch, which already holds it, doesn't block.
     */
    public final SQLiteDatabase openDatabase(String path) {
		synchronized(lock) {
			if(database != null) {
				if(!database.isOpen() || !path.equals(databasePath)) {
					database.close();
					database = null;
					databasePath = null;
				}
	        }
			if(database == null) {
				database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				databasePath = path;
	        }
			return database;
        }
    }

    /**
     * One search run: search sets active to true, and it is cleared by cancelSearch or when
     * executeQuery ends.
     */
    public class SearchTask {
	
		public final Logger log = LoggerFactory.getLogger(SearchTask.class);
	
	    public final Handler handler = new Handler(Looper.getMainLooper());
	    private final static int BATCH_SIZE = 25;
	    
	    public OnSearchResultListener listener;
	    public volatile boolean active;
		
		/**
		 * True when the current bible's language code is zh, ko or ja; this chooses the LIKE query
		 * on contents_ios over the MATCH query on contents.
		 */
		public static boolean isCjkLanguage() {
			var language = Library.getInstance().currentBible.language;
			return language != null && (language.equals("zh") || language.equals("ko") || language.equals("ja"));
        }
        
        public final void executeQuery(SQLiteDatabase db, SearchParam param) {
	
			Cursor cursor = null;
	        try {
				if(isCjkLanguage()) {
					// LIKE with '%' on both sides finds the query as a plain substring, with no
					// word splitting. The book range is formatted into the SQL as integers, while
					// the query text is a bound argument. This query returns no snippet column, so
					// the snippet is taken from the verse text below.
					cursor = db.rawQuery(String.format(Locale.US,
							"SELECT book, chapter, verse FROM contents_ios WHERE text LIKE ? AND book BETWEEN %d AND %d",
							param.startBook, param.endBook), new String[] { "%" + param.query + "%" });
				} else {
					// snippet() returns a fragment of the verse with the matched terms wrapped in
					// the given start and end markup, read below as column 3.
					cursor = db.rawQuery(String.format(Locale.US,
							"SELECT book, chapter, verse, snippet(contents, '<u><b><font color=\"#6496e8\">', '</font></b></u>') FROM contents WHERE text MATCH ? AND book BETWEEN %d AND %d",
							param.startBook, param.endBook), new String[] { escapeFtsQuery(param.query) });
				}
				log.info(cursor.getCount() + " matches for '" + param.query + "'.");
				var res = new ArrayList<SearchResult>(BATCH_SIZE);
	            // A cancel stops the loop at the next row; batches that were already posted are
	            // still delivered.
	            while(active && cursor.moveToNext()) {
	                int b = cursor.getInt(0);
	                int c = cursor.getInt(1);
	                int v = cursor.getInt(2);
	                var position = new BiblePosition(b, c, v);
	                String snippet;
					if(isCjkLanguage()) {
						snippet = Library.getInstance().currentBible.getVerse(position).getPlainText();
					}
					else {
						snippet = cursor.getString(3);
					}
	                var result = new SearchResult();
	                result.position = position;
	                result.snippet = snippet;
	                res.add(result);
	                // A new list is started because the posted relay keeps the old one; e.g. 60
	                // rows give posts of 25 and 25, then 10 after the loop.
	                if(res.size() >= BATCH_SIZE) {
	                    if(listener != null) {
	                        handler.post(new ResultsRelay(res));
	                    }
	                    res = new ArrayList<>(BATCH_SIZE);
	                }
	            }
		        if(!res.isEmpty() && listener != null) {
					handler.post(new ResultsRelay(res));
		        }
			} finally {
				if(cursor != null) {
					cursor.close();
				}
	        }
	        // The finish notice goes out only when the task was still active, so a cancelled
	        // search gets no onSearchFinished. Because it is posted on the same Handler, it
	        // arrives after every results batch.
	        var active = this.active;
	        this.active = false;
	        if(listener != null && active) {
				handler.post(new SearchFinishedRelay());
	        }
	    }
	    
	    /**
	     * Runs on the main thread and delivers each result in its batch through a separate
	     * onResults call, reading listener at run time.
	     */
	    private class ResultsRelay implements Runnable {
		
			private final ArrayList<SearchResult> results;
			
			ResultsRelay(ArrayList<SearchResult> results) {
				this.results = results;
	        }

			@Override
			public void run() {
				if(listener != null) {
					for(var result : results) {
						listener.onResults(result);
	                }
				}
			}
	    }
	    
        private class SearchFinishedRelay implements Runnable {
			
	        @Override
	        public void run() {
	            if(listener != null) {
	                listener.onSearchFinished();
	            }
	        }
        }
    }
    
    /**
     * param.listener takes resultListener as it is now, so changing resultListener later affects
     * only later searches. onSearchStarted runs on the caller's thread after the task has been
     * queued.
     */
    public final void search(String translation, int startBook, int endBook, String query) {
		cancelSearch();
		
		var param = new SearchParam();
		param.translation = translation;
		param.query = query;
		param.startBook = startBook;
		param.endBook = endBook;
		param.listener = this.resultListener;
		
		var task = new SearchTask();
		searchTask = task;
		task.active = true;
		ThreadUtils.executeInBackground(new RunnableSearch(task, param));
		if(resultListener != null) {
			resultListener.onSearchStarted();
		}
    }
    
    /**
     * Only marks the latest task as inactive, so it stops at its next row; it doesn't wait for the
     * task and doesn't clear searchTask.
     */
    public final void cancelSearch() {
        var task = searchTask;
        if(task != null) {
            task.active = false;
        }
    }
    
    // quotes every word for an FTS MATCH, dropping anything but letters, digits and whitespace
    private static String escapeFtsQuery(String query) {
        if(query == null) {
            return "";
        }
        var sb = new StringBuilder(query.length());
        for(var i = 0; i < query.length(); i++) {
            var c = query.charAt(i);
            if(!Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) {
                c = ' ';
            }
            sb.append(c);
        }
        var s = sb.toString().trim();
        if(s.isEmpty()) {
            return "";
        }
        // E.g. "love, God!" becomes "love  God" after cleanup and then "\"love\" \"God\"", with
        // each term quoted as a token; punctuation-only or null input gives "".
        var terms = s.split("\\s+");
        var output = new StringBuilder();
        for(var term : terms) {
            if(term.isEmpty()) {
                continue;
            }
			if(output.length() > 0) {
				output.append(' ');
            }
            output.append('\"').append(term).append('\"');
        }
        return output.toString();
    }
	
	/**
	 * Copies the listener onto the task, then runs the whole query under lock, using
	 * param.translation as the database file path.
	 */
	private class RunnableSearch implements Runnable {
	
		private final SearchTask task;
		private final SearchParam param;
		
		RunnableSearch(SearchTask task, SearchParam param) {
			this.task = task;
			this.param = param;
        }
		
		@Override
		public void run() {
			task.listener = param.listener;
			synchronized(lock) {
				task.executeQuery(openDatabase(param.translation), param);
			}
        }
    }
	
}
