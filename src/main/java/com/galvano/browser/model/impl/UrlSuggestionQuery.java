/*
 * Builds address-bar suggestion lists from the browser's bookmarks and history provider and from
 * an entity store, plus one inline-completion string for the typed text. getSuggestions is the
 * public entry for typed input. An input that does not extend the previous one runs
 * queryDatabaseSuggestions, which queries the provider and refills eight static category lists. An
 * input that extends it runs filterCachedSuggestions, which only narrows those cached lists. Both
 * paths sort each category, merge them in a fixed priority order into at most 16 items, and store
 * the completion that getInlineCompletion returns; getMostVisited, getTopVisited and the
 * special-type path read grouped rows directly and leave the cached lists alone.
 */
package com.galvano.browser.model.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.android.provider.BrowserProvider2;
import com.galvano.browser.content.widget.url.UrlFormatter;
import com.galvano.browser.entity.EntityStore;
import com.galvano.browser.utils.BrowserLogger;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All state is static, so every caller shares one cache, one previous input and one completion
 * string, and each result depends on the order of earlier getSuggestions calls.
 */
public class UrlSuggestionQuery {
	/**
	 * Holds the completion from the latest search path; both search methods reset it to empty on
	 * entry and set it from computeInlineCompletion only when they reach the end, while the
	 * special-type and empty-input returns of getSuggestions do not touch it.
	 */
	private static String inlineCompletion = "";
	
	public static String getInlineCompletion() {
		return inlineCompletion;
	}
	
	/**
	 * Input from the previous getSuggestions call after scheme stripping but before lowercasing or
	 * trimming; it is null after a special-type call, so the next typed input always goes to the
	 * database.
	 */
	private static String lastInput = null;
	
	/**
	 * URL-or-domain prefix hits of the last search, one list per source; queryDatabaseSuggestions
	 * replaces them with fresh lists and filterCachedSuggestions replaces them with narrowed
	 * copies, so for each source the URL and title lists together can only shrink while the input
	 * keeps growing.
	 */
	private static Vector<GridItem> bookmarks = null;
	private static Vector<GridItem> history = null;
	private static Vector<GridItem> userEntered = null;
	private static Vector<GridItem> entityMatches = null;
	
	/**
	 * Title-only hits per source, holding items whose title contains the input but whose URL and
	 * domain do not start with it.
	 */
	private static Vector<GridItem> bookmarkTitleMatches = null;
	private static Vector<GridItem> historyTitleMatches= null;
	private static Vector<GridItem> userEnteredTitleMatches= null;
	private static Vector<GridItem> entityTitleMatches= null;	
	
	/**
	 * Every provider query in this class uses this one URI; the bookmark, visits and user_entered
	 * columns of its rows decide which category a row lands in.
	 */
	private final static Uri bookmarksUri = BrowserProvider2.BOOKMARKS_URI;
	// Summary projection 
	private static final String[] summaryProjection = new String[] {
			"url", "visits", "_id",
			"title",
			"max(favicon) as maxfavicon",
			"max(date) as maxdate", 
			"max(created) as maxcreatedate"            
	};	
    // suggestion projection
	private static final String[] suggestionProjection = new String[] {
			"_id", "title", "url", 
			"visits", "date", "created",
			"bookmark", "favicon",
			"thumbnail", "touch_icon", "user_entered",
            "sum(visits) as visitcount",
            "max(favicon) as maxfavicon",
            "max(user_entered) as maxuserenter"
    };
	
	/**
	 * Used by getMostVisited and getTopVisited; the aggregate aliases visitcount, maxfavicon,
	 * maxdate and maxcreatedate depend on the group-by text those methods splice into their
	 * selection.
	 */
	private static final String[] topSitesProjection = new String[] {
			"_id", "title", "url", 
			"visits", "date", "created",
			"bookmark", "favicon",
            "sum(visits) as visitcount",
            "max(favicon) as maxfavicon",
            "max(user_entered) as maxuserenter",
            "max(date) as maxdate",
            "max(created) as maxcreatedate"
	};
    /**
     * Only filterCachedSuggestions takes this lock, and only around its scan of the cached lists;
     * the reassignment, sorting and merge happen after release, and queryDatabaseSuggestions does
     * not take it.
     */
    private static Lock lock = new ReentrantLock();
    
    /*
     *  filter cached suggestions
     */
    private static Vector<GridItem> filterCachedSuggestions(Context context, String urlStr){
    	// Only getSuggestions calls this, and only when the new input extends lastInput, so every
    	// cached item already matched a shorter prefix and needs only rechecking here.
    	inlineCompletion="";
        if (urlStr == null || urlStr.trim().length() == 0) {
            return null;
        }
        Vector<GridItem> gridItems = new Vector<GridItem>();
        
        // normalize the input text for the query
        urlStr = urlStr.toLowerCase(Locale.ENGLISH).trim();
        
        // see if the input is url-like 
        boolean isUrl = UrlFormatter.looksLikeUrl(urlStr); 
        
        //---------------------------------------------------------
        // sequential matching
        //---------------------------------------------------------
        Vector<GridItem> bookmarkItems = new Vector<GridItem>();
        Vector<GridItem> historyItems = new Vector<GridItem>();
        Vector<GridItem> userEnteredItems = new Vector<GridItem>();
        Vector<GridItem> entityMatchItems = new Vector<GridItem>();     
        
        // Each title list collects both items demoted from the matching URL list and cached title
        // hits that still match.
        Vector<GridItem> bookmarkTitleItems = new Vector<GridItem>();
        Vector<GridItem> historyTitleItems = new Vector<GridItem>();
        Vector<GridItem> userEnteredTitleItems = new Vector<GridItem>();
        Vector<GridItem> entityTitleMatchItems = new Vector<GridItem>();     
        
        try{
        	lock.lock();
            
            // bookmarks 
            for (int i = 0; bookmarks != null && i < bookmarks.size(); i++) {
                // In URL-like mode an item stays only while its full URL starts with the input;
                // otherwise a URL or domain prefix keeps it here, a title containing the input
                // moves it to the title list with rank 3, and anything else is dropped. Example:
                // cached for "goo", a bookmark with URL "google.com/maps" stays for "goog", while
                // one whose URL and domain lack that prefix survives only if its lowercased title
                // contains "goog".
                GridItem gi = bookmarks.get(i);
                String url = gi.getUrl();
                String title = gi.getTitle();
                String domain = UrlFormatter.getDomain(url);
                
                // Items missing a URL, a derived domain or a title are not copied into the new
                // list, so they leave the cache for good.
                if (url == null || domain == null || title == null) {
                    continue;
                }
                if (isUrl) {
                    if (url.startsWith(urlStr)) {
                        bookmarkItems.add(gi);
                    }
                } else {
                    // prefix matching
                    if (url.startsWith(urlStr) || domain.startsWith(urlStr)) {
                        bookmarkItems.add(gi);
                        continue;
                    }
                    if (title.toLowerCase(Locale.ENGLISH).indexOf(urlStr) >= 0) {
                        // setRank changes the cached object itself, so rank 3 persists into later
                        // filters and into computeInlineCompletion, which skips rank 3 items.
                        gi.setRank(3);                        
                        bookmarkTitleItems.add(gi);
                    }
                }
            }
            
            // history 
            for (int i = 0; history != null && i < history.size(); i++) {
                // Same keep, demote or drop rules as the bookmark scan.
                GridItem gi = history.get(i);
                String url = gi.getUrl();
                String domain = UrlFormatter.getDomain(url);
                String title = gi.getTitle();
                
                if (url == null || domain == null || title == null) {
                    continue;
                }
                if (isUrl) {
                    if (url.startsWith(urlStr)) {
                        historyItems.add(gi);
                    }
                } else {
                    // prefix match
                    if (url.startsWith(urlStr) || domain.startsWith(urlStr)) {
                        historyItems.add(gi);
                        continue;
                    }
                    if (title.toLowerCase(Locale.ENGLISH).indexOf(urlStr) >= 0) {
                        gi.setRank(3);
                        historyTitleItems.add(gi);
                    }
                }
            }
            
            // user-entered urls 
            for (int i = 0; userEntered != null && i < userEntered.size(); i++) {
                // Same rules again for URLs the user typed before.
                GridItem gi = userEntered.get(i);
                String url = gi.getUrl();
                String domain = UrlFormatter.getDomain(url);
                String title = gi.getTitle();
                
                if (url == null || domain == null || title == null) {
                    continue;
                }
                if (isUrl) {
                    if (url.startsWith(urlStr)) {
                        userEnteredItems.add(gi);
                    }
                } else {
                    // prefix match
                    if (url.startsWith(urlStr) || domain.startsWith(urlStr)) {
                        userEnteredItems.add(gi);
                        continue;
                    }
                    if (title.toLowerCase(Locale.ENGLISH).indexOf(urlStr) >= 0) {
                        gi.setRank(3);                        
                        userEnteredTitleItems.add(gi);
                    }
                }
            }
            
            // querying from entity list 
            for (int i = 0; entityMatches != null && i < entityMatches.size(); i++) {
            	// Entity items take their domain from the item instead of UrlFormatter and get a
            	// rank: 1 for a domain prefix, 2 for a URL prefix, 3 for a title hit. Domain is
            	// tested first, so an item matching both gets rank 1; in URL-like mode only a URL
            	// prefix counts, with rank 2.
            	GridItem gi = entityMatches.get(i);
                String url = gi.getUrl();
                String domain = gi.getDomain();
                String title = gi.getTitle();
                if (url == null || domain == null || title == null) {
                    continue;
                }
                if (isUrl) {
                    if (url.startsWith(urlStr)) {
                        gi.setRank(2);                        
                        entityMatchItems.add(gi);
                    }
                } else {
                    // prefix match
                    if (domain.startsWith(urlStr)) {
                        gi.setRank(1);                        
                        entityMatchItems.add(gi);
                        continue;
                    } 
                    if (url.startsWith(urlStr)) {
                        gi.setRank(2);                        
                        entityMatchItems.add(gi);
                        continue;
                    } 
                    // title match
                    if (title.toLowerCase(Locale.ENGLISH).indexOf(urlStr) >= 0) {
                        gi.setRank(3);                        
                        entityTitleMatchItems.add(gi);
                    }
                }
            }
            
            // title matches
            for (int i = 0; bookmarkTitleMatches != null && i < bookmarkTitleMatches.size(); i++) {	            
	            // Cached title hits are only checked again against the longer input and never move
	            // back to a URL list; these loops run in both modes, so URL-like input still keeps
	            // title hits from earlier keystrokes.
	            GridItem gi = bookmarkTitleMatches.get(i);
	            String title = gi.getTitle();
	            if (title.toLowerCase(Locale.ENGLISH).indexOf(urlStr) >= 0) {
	                bookmarkTitleItems.add(gi);
	            }
	        }
	        
	        for (int i = 0; historyTitleMatches != null && i < historyTitleMatches.size(); i++) {
	        	GridItem gi = historyTitleMatches.get(i);
	            String title = gi.getTitle();
	            if (title.toLowerCase(Locale.ENGLISH).indexOf(urlStr) >= 0) {
	                historyTitleItems.add(gi);
	            }
	        }
	
	        for (int i = 0; userEnteredTitleMatches != null && i < userEnteredTitleMatches.size(); i++) {
	        	GridItem gi = userEnteredTitleMatches.get(i);
	            String title = gi.getTitle();
	            if (title.toLowerCase(Locale.ENGLISH).indexOf(urlStr) >= 0) {
	                userEnteredTitleItems.add(gi);
	            }
	        }
	
	        for (int i = 0; entityTitleMatches != null && i < entityTitleMatches.size(); i++) {
	        	GridItem gi = entityTitleMatches.get(i);
	            String title = gi.getTitle();
	            if (title.toLowerCase(Locale.ENGLISH).indexOf(urlStr) >= 0) {
	                entityTitleMatchItems.add(gi);
	            }
	        }
        } finally{
        	lock.unlock();
        }
        
        // The narrowed lists replace the cache before sorting, so the next keystroke filters from
        // this smaller set; the old vectors are discarded, not edited.
        bookmarks = bookmarkItems;
        history = historyItems;
        userEntered = userEnteredItems;
        entityMatches = entityMatchItems;
        
        bookmarkTitleMatches = bookmarkTitleItems;
        historyTitleMatches = historyTitleItems;
        userEnteredTitleMatches = userEnteredTitleItems;
        entityTitleMatches = entityTitleMatchItems;
        
        //-----------------------------------------------------------
        // sorting according to certain criteria
        //-----------------------------------------------------------
        
        Collections.sort(userEntered, new GridItem.UrlKeywordComparator(urlStr));
        // Comparators are built from the current input; URL lists and title lists use different
        // comparators.
        Collections.sort(bookmarks, new GridItem.UrlKeywordComparator(urlStr));
        Collections.sort(history, new GridItem.UrlKeywordComparator(urlStr));
        Collections.sort(entityMatches, new GridItem.UrlKeywordComparator(urlStr));
        
        Collections.sort(userEnteredTitleMatches, new GridItem.KeywordComparator(urlStr));
        Collections.sort(bookmarkTitleMatches, new GridItem.KeywordComparator(urlStr));
        Collections.sort(historyTitleMatches, new GridItem.KeywordComparator(urlStr));
        Collections.sort(entityTitleMatches, new GridItem.KeywordComparator(urlStr));
                
        //-----------------------------------------------------------
        // add up all the suggestions to the result array in order
        //-----------------------------------------------------------

        // previously inputed urls in search-box
        int k = 0;
        // Up to 16 items are collected in priority order: user-entered URL hits, user-entered
        // title hits, entity URL then title hits, history URL then title hits, bookmark URL then
        // title hits. The two user-entered lists are added without a duplicate check; every later
        // list skips items whose URL containsUrl finds already present, and k counts only added
        // items. Example: 10 user-entered hits and 8 history hits with no overlap give 16 items,
        // leaving 2 history hits and all bookmarks out.
        for (GridItem gi : userEntered) {
            if (k >= 16) {
                break;
            }
            gridItems.add(gi);
            k++;
        }
        for (GridItem gi : userEnteredTitleMatches) {
            if (k >= 16) {
                break;
            }
            gridItems.add(gi);
            k++;
        }

        // entity matches
        for (GridItem gi : entityMatches) {
            if (k >= 16) {
                break;
            }
            // The result never exceeds 16 items, so each containsUrl call makes at most 16
            // comparisons.
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }
        for (GridItem gi : entityTitleMatches) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }

        // history items
        for (GridItem gi : history) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }
        for (GridItem gi : historyTitleMatches) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }

        // bookmark items
        for (GridItem gi : bookmarks) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }

        // bookmark title matches
        for (GridItem gi : bookmarkTitleMatches) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }

        // The completion comes from the merged and truncated list, so an item cut off by the 16
        // limit cannot supply it.
        inlineCompletion = computeInlineCompletion(gridItems,urlStr);
        return gridItems;
    }
    
    private static Vector<GridItem> queryDatabaseSuggestions(Context context, String urlStr){
    	// Resets the completion before the blank check, like the cache filter, but this path
    	// always rebuilds the cache from the provider and the entity store.
    	inlineCompletion="";
        if (urlStr == null || urlStr.trim().length() == 0)  {
            return null;
        }
        Vector<GridItem> gridItems = new Vector<GridItem>();
        
        // normalize the input text for query
        urlStr = urlStr.toLowerCase(Locale.ENGLISH).trim();

        ContentResolver cr = context.getContentResolver();
        
        // escape url for match
        String escaped = UrlFormatter.escapeForLike(urlStr);
        // Appending % makes this a LIKE pattern for URLs beginning with the input; if escaping
        // leaves "goo" unchanged the pattern is "goo%".
        escaped += "%";
        
        Cursor c = null;

        //---------------------------------------------------------
        // sequential matching, we should always clear the below before starting to query
        //---------------------------------------------------------
        bookmarks = new Vector<GridItem>();
        // The eight cache lists are replaced with empty ones before querying, so a failed query or
        // empty cursor leaves only entity matches in the cache and the result.
        history = new Vector<GridItem>();
        userEntered = new Vector<GridItem>();
        entityMatches = new Vector<GridItem>();
        
        bookmarkTitleMatches = new Vector<GridItem>();
        historyTitleMatches = new Vector<GridItem>();
        userEnteredTitleMatches = new Vector<GridItem>();
        entityTitleMatches = new Vector<GridItem>();
             
 
        // see if the input is url-like to narrow the query scope
        if (UrlFormatter.looksLikeUrl(urlStr)) {
        	// URL-like input is matched only as a URL prefix. The selection closes a parenthesis
        	// and opens a GROUP BY on LOWER(url), which balances only if the provider wraps the
        	// selection in parentheses; that grouping is what makes sum(visits), max(favicon) and
        	// max(user_entered) aggregate per case-insensitive URL.
        	try {
                String against = escaped;
                final String whereClause = "LOWER(url) LIKE ? "
                        + ") group by (LOWER(url)";	                   
                    
                // Groups are ordered by summed visits, then the row's visits, date and created
                // values, all descending; an exception from the query is ignored and leaves c
                // null.
                c = cr.query(bookmarksUri, suggestionProjection, 
                		whereClause,
                        new String[] { against }, "visitcount desc, visits desc, date desc,created desc");
                        
            } catch (Exception e) {
            }
            
        } else {
            // Other input is matched three ways: the escaped prefix against the URL, a dot
            // followed by the input anywhere in the URL, and the input anywhere in the title. If
            // escaping leaves "news" unchanged, the patterns are "news%", "%.news%" and "%news%".
            try {
                // test against domain+path as well as title 
                String against = escaped;
                String againstDomain = "%." + urlStr + "%";     // domain
                String againstTitle = '%' + urlStr + '%';       // title
                final String whereClause = "LOWER(url) LIKE ? or "
                        + "LOWER(url) LIKE ? or " 
                        + "LOWER(title) LIKE ? "
                        + ") group by (LOWER(url)";
                
                c = cr.query(bookmarksUri, suggestionProjection,
                		whereClause,
                        new String[] { against, againstDomain, againstTitle }, "visitcount desc, visits desc, date desc,created desc");
            } catch (Exception e) {
            }
        }
        
        // firstItem stays false when the cursor is null or empty or moveToFirst throws, and then
        // no rows are read.
        boolean firstItem = false;
        if (c != null) {

            try {
                firstItem = c.moveToFirst();
            } catch (IllegalStateException ex) {
                String errstr = ex.toString();
                BrowserLogger.error("UrlSuggestionQuery", "getUrlSuggestions_new " + errstr);
            }
            
            if (firstItem) {
                // Indices are looked up by name, including the aliases maxuserenter, maxfavicon
                // and visitcount, so renaming an alias in the projection breaks these lookups.
                int titleIndex = c.getColumnIndex("title");
                int urlIndex = c.getColumnIndex("url");
                int bookmarkIndex = c.getColumnIndex("bookmark");
                int visitIndex = c.getColumnIndex("visits");
                int dateIndex = c.getColumnIndex("date");
                int createdIndex = c.getColumnIndex("created");
                int userEnteredIndex = c.getColumnIndex("maxuserenter");
                int faviconIndex = c.getColumnIndex("maxfavicon");
                int visitCountIndex = c.getColumnIndex("visitcount");                
                try {
                	do {
                		
                		// retrieve the find 
                		String rawUrl = c.getString(urlIndex);
                		// The normalized URL is matched and stored, while the domain comes from
                		// the raw URL; a row where either is null is skipped, and continue inside
                		// a do-while still evaluates moveToNext, so the loop advances.
                		String url = UrlFormatter.normalizeUrl(rawUrl);
                		String domain = UrlFormatter.getDomain(rawUrl);
                		if (url == null || domain == null) {
                			continue;
                		}
                		String title = c.getString(titleIndex);
                		// bookmark, visits, date and created are bare columns in a grouped query,
                		// so SQLite takes them from one row of the group, while maxuserenter and
                		// visitcount cover the whole group.
                		boolean isBookmark = c.getInt(bookmarkIndex) > 0;
                		boolean isUserEntered = c.getInt(userEnteredIndex) > 0;
                		int numVisits = c.getInt(visitIndex);
                		int visitCount = c.getInt(visitCountIndex);
                		// numVisits keeps the larger of the row's visits and the group's summed
                		// visits; visits 3 and visitcount 7 give 7.
                		if(visitCount > numVisits)
                			numVisits = visitCount;
                                
                		long dateCreated = c.getLong(dateIndex);
                		long dateCreated2 = c.getLong(createdIndex);
                		byte[] currentFavIcon = c.getBlob(faviconIndex);
                                
                		// Each row goes to one source, checked in order user-entered, bookmark,
                		// then history with at least one visit; other rows are dropped. A URL or
                		// domain prefix gives a URL-list item with last argument 2, otherwise a
                		// non-null title containing the input gives a title-list item with 3, the
                		// values setRank uses for URL and title hits. A row the SQL matched only
                		// through the dot pattern survives only if its derived domain starts with
                		// the input or its title contains it.
                		if (isUserEntered) {
                			// USER_ENTERED 
                			if (url.startsWith(urlStr) || domain.startsWith(urlStr)) {
                				GridItem item = new GridItem(title, url, null, 0, numVisits, dateCreated, dateCreated2, 0, currentFavIcon, 2);
                				userEntered.add(item);
	                        } else if(title!=null&&title.toLowerCase(Locale.ENGLISH).indexOf(urlStr)>=0){
	                        	GridItem item = new GridItem(title, url, null, 0, numVisits, dateCreated, dateCreated2, 0, currentFavIcon, 3);
	                        	userEnteredTitleMatches.add(item);
	                        }
	                } else if (isBookmark) {
	                	// BOOKMARK
	                	if (url.startsWith(urlStr) || domain.startsWith(urlStr)) {
	                		// The fourth constructor argument is 3 for bookmarks, 2 for history
	                		// and 0 for user-entered items; getSpecialSuggestions passes its type
	                		// in the same position.
	                		bookmarks.add(new GridItem(title, url, null, 3, numVisits, dateCreated, dateCreated2, 0, currentFavIcon, 2));
	                	} else if(title!=null&&title.toLowerCase(Locale.ENGLISH).indexOf(urlStr)>=0){
	                		bookmarkTitleMatches.add(new GridItem(title, url, null, 3, numVisits, dateCreated, dateCreated2, 0, currentFavIcon, 3));
	                	}
	                } else if (numVisits > 0) {
	                	// HISTORY 
	                	if (url.startsWith(urlStr) || domain.startsWith(urlStr)) {
	                		history.add(new GridItem(title, url, null, 2, numVisits, dateCreated, dateCreated2, 0, currentFavIcon, 2));
	                	} else if(title!=null&&title.toLowerCase(Locale.ENGLISH).indexOf(urlStr)>=0){
	                		historyTitleMatches.add(new GridItem(title, url, null, 2, numVisits, dateCreated, dateCreated2, 0, currentFavIcon, 3));
	                	} 
	                }
                } while (c.moveToNext());
                } catch (IllegalStateException ex) {
                	// An IllegalStateException ends the row loop early but keeps the rows already
                	// read.
                	ex.printStackTrace();
                }
             
            }
            if(c!=null)
            c.close();
        }
        
        // Entity matches are added whether or not the provider query succeeded, split by their
        // current rank: rank 3 goes to the title list and any other rank to the URL list.
        Vector<GridItem> entityItems=EntityStore.findMatches(urlStr);
        for(int i=0;entityItems!=null&&i<entityItems.size();i++){
        	GridItem item=entityItems.get(i);
        	if(item.getRank()==3)
        		entityTitleMatches.add(item);
        	else
        		entityMatches.add(item);
        }
        //-----------------------------------------------------------
        // sorting according to certain criteria
        //-----------------------------------------------------------
        Collections.sort(userEntered, new GridItem.UrlKeywordComparator(urlStr));
        // Same sorting as the cached path, so both paths order equal lists the same way.
        Collections.sort(bookmarks, new GridItem.UrlKeywordComparator(urlStr));
        Collections.sort(history, new GridItem.UrlKeywordComparator(urlStr));
        Collections.sort(entityMatches, new GridItem.UrlKeywordComparator(urlStr));
        
        Collections.sort(userEnteredTitleMatches, new GridItem.KeywordComparator(urlStr));
        Collections.sort(bookmarkTitleMatches, new GridItem.KeywordComparator(urlStr));
        Collections.sort(historyTitleMatches, new GridItem.KeywordComparator(urlStr));
        Collections.sort(entityTitleMatches, new GridItem.KeywordComparator(urlStr));
        
        //debug begin
        BrowserLogger.verbose("userenter ",Integer.toString(userEntered.size()));
        // Sizes of the six provider lists are logged at verbose level; the entity lists are not
        // logged.
        BrowserLogger.verbose("bookmark ",Integer.toString(bookmarks.size()));
        BrowserLogger.verbose("history ",Integer.toString(history.size()));
        
        BrowserLogger.verbose("userenter_title ",Integer.toString(userEnteredTitleMatches.size()));
        BrowserLogger.verbose("bookmark_title ",Integer.toString(bookmarkTitleMatches.size()));
        BrowserLogger.verbose("history_title ",Integer.toString(historyTitleMatches.size()));
        //debug end
        //-----------------------------------------------------------
        // add up all the suggestions to the result array in order 
        //-----------------------------------------------------------
        int k = 0;
        // Same 16-item priority merge as in filterCachedSuggestions.
        for (GridItem gi : userEntered) {
            if (k >= 16) {
                break;
            }
            gridItems.add(gi);
            k++;
        }
        for (GridItem gi : userEnteredTitleMatches) {
            if (k >= 16) {
                break;
            }
            gridItems.add(gi);
            k++;
        }
        for (GridItem gi : entityMatches) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }
        for (GridItem gi : entityTitleMatches) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }
        for (GridItem gi : history) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }
        // A ConcurrentModificationException while walking the history title list is printed and
        // ends only that loop; the bookmark lists are still merged afterwards.
        try{
        for (GridItem gi : historyTitleMatches) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }
        } catch (ConcurrentModificationException ce) {
        	ce.printStackTrace(); 
        }
        for (GridItem gi : bookmarks) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }
        for (GridItem gi : bookmarkTitleMatches) {
            if (k >= 16) {
                break;
            }
            if (!containsUrl(gridItems, gi)) {
                gridItems.add(gi);
                k++;
            }
        }
        inlineCompletion = computeInlineCompletion(gridItems,urlStr);
        
        return gridItems;
    }
    
    //---------------------------------------------------------------------------
    // check if the current item list contains the URL of the designated grid item
    //---------------------------------------------------------------------------
    private static boolean containsUrl(Vector<GridItem> items, GridItem item) {
        for (GridItem gi : items) {
            
            String u1 = item.getUrl();
            String u2 = gi.getUrl();
            if (!u1.startsWith("http://") && !u1.startsWith("https://")) {
                u1 = "http://" + u1;
            }
            if (!u2.startsWith("http://") && !u2.startsWith("https://")) {
                u2 = "http://" + u2;
            }
            if (!u1.endsWith("/")) {
                u1 = u1 + "/";
            }
            if (!u2.endsWith("/")) {
                u2 = u2 + "/";
            }
            if (u1.equalsIgnoreCase(u2)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the completion of the first eligible item whose URL contains the input, with a
     * scheme ensured, or input plus "com" when the input ends with a dot, or an empty string.
     */
    private static String computeInlineCompletion(Vector<GridItem> gridItems, String urlStr) {
        if (urlStr == null) {
            return "";
        }
        // Input starting with a dot never completes.
        if(urlStr.length()>0 && urlStr.charAt(0)=='.'){
        	return "";
        }
        String standardStr;
        if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
            standardStr = "http://" + urlStr;
        } else {
            standardStr = urlStr;
        }
        
        for (GridItem gi : gridItems) {
            
            if (gi == null || gi.getUrl() == null || gi.getUrl().length() == 0) {
                continue;
            }
            // only complete from items ranked as domain or url prefix matches
            if (gi.getRank() != 1 && gi.getRank() != 2) {
                continue;
            }
            // Containment is a substring test, so "oog" matches "google.com", but items of type 0
            // or 2 must still pass the prefix test below.
            if (gi.getUrl().indexOf(urlStr) >= 0) {
                // Items without a completion are passed over so a later item can supply one.
                String completion = UrlFormatter.getCompletion(gi.getUrl());
                if (completion == null || completion.length() == 0) {
                    continue;
                }
                // The scheme is ensured before either return, and items of any type other than 0
                // and 2 return here without the prefix test.
                if (!completion.startsWith("http://") && !completion.startsWith("https://")) {
                    completion = "http://" + completion;
                }
                // validate 
                if (gi.getType() != 2 && gi.getType() != 0) {
                    // apply inline completion
                    return completion;
                }
                if (completion.toLowerCase(Locale.ENGLISH).startsWith(standardStr.toLowerCase(Locale.ENGLISH))) {
                    return completion;
                }
            }
        }
        if (urlStr.endsWith(".")) {
            return standardStr + "com";
        }
        return "";
    }

    /**
     * Returns up to limit history entries with at least one visit, grouped by exact URL and
     * ordered by summed visits, then latest date and latest created time, all descending. The
     * limit is checked after an item is added, so a limit of 0 or less still returns one item when
     * any usable row exists. Items keep the raw URL; normalization only decides whether a row is
     * skipped.
     */
    public static Vector<GridItem> getMostVisited(Context context, int limit) {
        ContentResolver cr = context.getContentResolver();
        Vector<GridItem> gridItems = new Vector<GridItem>();
        Cursor c = null;
        try {
            // Same parenthesis splice as the suggestion queries, but grouping by the exact URL
            // string rather than the lowercased one.
            final String whereClause = "visits>0"
                    + ") group by (url";
            
            c = cr.query(bookmarksUri, topSitesProjection, whereClause, null, "visitcount desc, maxdate desc,maxcreatedate desc");

        } catch (Exception ex) {
            // A failed query is logged and leaves c null, so an empty list is returned.
            BrowserLogger.debug("UrlSuggestionQuery","contentResolver.query BOOKMARKS_URI ERROR : "+ex);
        }
        try {
            if (c != null) {                     
                // Returning here still runs the finally block, which closes the cursor.
                if (!c.moveToFirst()) {
                    return gridItems;
                }
                int titleIndex = c.getColumnIndex("title");
                int urlIndex = c.getColumnIndex("url");
                int visitIndex = c.getColumnIndex("visits");
                int faviconIndex = c.getColumnIndex("maxfavicon");
                int visitCountIndex = c.getColumnIndex("visitcount");
                
                do {
                    String rawUrl = c.getString(urlIndex);
                    String url = UrlFormatter.normalizeUrl(rawUrl);
                    String domain = UrlFormatter.getDomain(rawUrl);
                    if (url == null || domain == null) {
                        continue;
                    }
                    String title = c.getString(titleIndex);
                    int numVisits = c.getInt(visitIndex);
                    int visitCount = c.getInt(visitCountIndex);
            		if(visitCount > numVisits)
            			numVisits = visitCount;
                    
                    byte[] currentFavIcon = c.getBlob(faviconIndex);
                    
                    // Dates are passed as 0, the fourth argument is 0 and the last is 3, whatever
                    // the row's bookmark state.
                    GridItem item = new GridItem(title, rawUrl, null, 0, numVisits, 0L, 0L, 0, currentFavIcon, 3);
                                                   
                    gridItems.add(item);
                    if (gridItems.size() >= limit) {
                        break;
                    }
                } while (c.moveToNext());
            }
        } catch (IllegalStateException ex) {
        	ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return gridItems;
    }
    
    /**
     * Like getMostVisited, but the count is enforced in SQL: "limit " plus topNum is appended to
     * the sort order, so it follows ORDER BY and every returned row is read. In SQLite a limit of
     * 0 returns no rows and a negative one means no limit; any exception while reading is logged
     * and the items read so far are returned.
     */
    public static Vector<GridItem> getTopVisited(Context context, long topNum) {
        ContentResolver cr = context.getContentResolver();
        Vector<GridItem> gridItems = new Vector<GridItem>();
        Cursor c = null;
        try {
            final String whereClause = "visits>0"
                    + ") group by (url";
            
            c = cr.query(bookmarksUri, topSitesProjection, whereClause, null, 
                    "visitcount desc, maxdate desc,maxcreatedate desc limit " + topNum);

        } catch (Exception ex) {
            BrowserLogger.debug("UrlSuggestionQuery","contentResolver.query BOOKMARKS_URI ERROR : "+ex);
        }
        try {
            if (c != null) {                     
                if (!c.moveToFirst()) {
                    return gridItems;
                }
                int titleIndex = c.getColumnIndex("title");
                int urlIndex = c.getColumnIndex("url");
                int visitIndex = c.getColumnIndex("visits");
                int faviconIndex = c.getColumnIndex("maxfavicon");
                int visitCountIndex = c.getColumnIndex("visitcount");
                
                do {
                    String rawUrl = c.getString(urlIndex);
                    String url = UrlFormatter.normalizeUrl(rawUrl);
                    String domain = UrlFormatter.getDomain(rawUrl);
                    if (url == null || domain == null) {
                        continue;
                    }
                    String title = c.getString(titleIndex);
                    int numVisits = c.getInt(visitIndex);
                    int visitCount = c.getInt(visitCountIndex);
                    if(visitCount > numVisits)
                        numVisits = visitCount;
                    
                    byte[] currentFavIcon = c.getBlob(faviconIndex);
                    
                    GridItem item = new GridItem(title, rawUrl, null, 0, numVisits, 0L, 0L, 0, currentFavIcon, 3);
                    
                    gridItems.add(item);
                } while (c.moveToNext());
            }
        } catch (IllegalStateException ex) {
        	DebugLog.log("UrlSuggestionQuery", ex.toString());
            ex.printStackTrace();
        } catch (Exception e) {
            DebugLog.log("UrlSuggestionQuery", e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return gridItems;
    }
    
    /*
     *  get the full list of items for display in various special situations
     *  @param type item type; 3 lists bookmarks, 1 yields null, any other lists history
     */
   private static Vector<GridItem> getSpecialSuggestions(Context context, int type) {
        // Only getSuggestions calls this, for any type other than -1.
        Vector<GridItem> gridItems = new Vector<GridItem>();

        // type 1 has no list
        if (type == 1) {
            return null;
        }
        
        // access the database provider
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        
        // Bookmarks are ordered by created then date ascending and history by date then created
        // descending, both grouped by exact URL with summaryProjection and capped at 25 rows
        // through the sort order string.
        try {
            if (type == 3) {
            	String whereClause = "bookmark=1) group by (url";
                c = cr.query(bookmarksUri, summaryProjection, whereClause, null,                        
                        "maxcreatedate,maxdate limit 25");
            } else {
            	String whereClause = "visits>0) group by (url";
                c = cr.query(bookmarksUri, summaryProjection, whereClause, null,
                        "maxdate desc,maxcreatedate desc limit 25");
            }
                       

        } catch (Exception ex) {
            // A failing query is logged and the cursor reset to null, so the method returns an
            // empty list instead of throwing.
            BrowserLogger.error("UrlSuggestionQuery", "getSpecialUrlSuggestions " + ex.toString());
            if (c != null) {
                c.close();
                c = null;
            }
        }

        try {
            if (c != null) {
                boolean firstItem = false;
                try{
                    firstItem = c.moveToFirst();
                } catch (IllegalStateException ex) {
                    String errstr = ex.toString();
                    BrowserLogger.error("UrlSuggestionQuery", "getSpecialUrlSuggestions " + errstr);
                }
      
                // An empty cursor or a failed moveToFirst returns an empty list; the finally block
                // still closes the cursor.
                if (!firstItem) {
                    return gridItems;
                }
                
                int titleIndex = c.getColumnIndex("title");
                int urlIndex = c.getColumnIndex("url");
                int visitIndex = c.getColumnIndex("visits");
                int dateIndex = c.getColumnIndex("maxdate");
                int createdIndex = c.getColumnIndex("maxcreatedate");
                int faviconIndex = c.getColumnIndex("maxfavicon");
                try {
                    do {
                        byte[] currentFavIcon = c.getBlob(faviconIndex);
                        String rawUrl = c.getString(urlIndex);
                        // Each item carries the requested type in the fourth position and 4 last
                        // and takes the row's bare visits value; unlike the other readers, no URL
                        // normalization or skipping happens here.
                        GridItem item = new GridItem(c.getString(titleIndex), rawUrl,
                                null, type,
                                c.getInt(visitIndex), 
                                c.getLong(dateIndex),c.getLong(createdIndex),
                                0,currentFavIcon,4);
                        gridItems.add(item);
                    } while (c.moveToNext());
                } catch (IllegalStateException ex) {
            	    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            BrowserLogger.error("UrlSuggestionQuery", "getSpecialUrlSuggestions " + ex.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return gridItems;
    }
   /**
    * Any type other than -1 bypasses text matching, clears lastInput so the next typed input
    * starts a fresh query, and returns the special list. A null or empty input returns null and is
    * recorded, which also sends the next input to the database.
    */
   public static Vector<GridItem> getSuggestions(Context context, String urlStr, int type) {
       if (type != -1) {
           lastInput = null;
           return getSpecialSuggestions(context, type);
       }
       if (urlStr == null || urlStr.length() == 0) {
           lastInput = urlStr;
           return null;
       }
       
       Vector<GridItem> gridItems = null;

       int pos = -1;
       if ((pos = urlStr.indexOf("://")) > 0) {
           if (urlStr.length() > pos + 3) {
               urlStr = urlStr.substring(pos + 3);
           }
       }

       boolean queryInWebKit = false;
       
       if (urlStr == null) {
           queryInWebKit = false;
       } else {
           // Filtering is chosen only when the input has at least 2 characters and starts with the
           // non-empty previous input, compared case-sensitively before any trim. Example: "go"
           // then "goo" filters the cache; "goo" then "go" after deleting a character, "goo" then
           // "gap", or "Go" then "go" all query the database again.
           queryInWebKit = (urlStr.length() >= 2 && lastInput != null && lastInput.length() >= 1 && urlStr.startsWith(lastInput));            
       }
       
       // Recorded before the search runs, so the next call compares against this input even if the
       // search returns null.
       lastInput = urlStr;
       
       if (queryInWebKit) {
           // use filtering for subsequent inputs
           gridItems = filterCachedSuggestions(context, urlStr);
       } else {
           // perform querying for new inputs
           gridItems = queryDatabaseSuggestions(context,urlStr);
       } 
       return gridItems;
   }
}
