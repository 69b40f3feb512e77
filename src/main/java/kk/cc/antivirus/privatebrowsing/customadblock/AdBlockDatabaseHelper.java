/*
 * Stores custom ad-block rules in one SQLite table with one row per top domain, where each row
 * holds a comma-joined rule list and a running blocked count. A single process-wide instance is
 * created lazily from the engine's application context. Each data method reopens the database on
 * demand if an earlier open failed. addRule appends to or inserts a domain's row,
 * increaseBlockCount adds to its count, getRule and getAllRules read rows back, and deleteRules
 * removes them, while the three writing methods hold mDbLock.
 */
package kk.cc.antivirus.privatebrowsing.customadblock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvano.browser.EngineController;
import com.galvano.common.log.Logger;

import java.util.ArrayList;

public class AdBlockDatabaseHelper extends SQLiteOpenHelper {
	
    /**
     * Guards creation of the singleton; sInstance is volatile so a thread skipping the lock still
     * sees a fully constructed helper.
     */
    private static final Object sLock = new Object();
    private static volatile AdBlockDatabaseHelper sInstance;

    /**
     * Cached handle, null after a failed open; every data method retries the open before use.
     */
    private SQLiteDatabase mDatabase = null;

    /**
     * Held by addRule, increaseBlockCount and deleteRules so their read-then-write sequences on
     * the same row do not interleave.
     */
    private final Object mDbLock = new Object();
    
    /**
     * Opens the database eagerly; a failure is swallowed and leaves mDatabase null for later
     * retries.
     */
    private AdBlockDatabaseHelper(Context context) {
        super(context, "CustomAdBlock.db", null /* factory */, 1 /*version*/);
        try {
            mDatabase = getWritableDatabase();
        } catch (Exception e) {
            mDatabase = null;
        }
    }

    /**
     * Double-checked locking: the volatile field is read once into a local, and the lock is only
     * taken while it is still null.
     */
    public static AdBlockDatabaseHelper getInstance() {
    	AdBlockDatabaseHelper inst = sInstance;
        Context context = EngineController.getAppContext();
        if (inst == null) {
            synchronized (sLock) {
                // Re-read under the lock so two threads racing past the first check do not both
                // build a helper.
                inst = sInstance;
                if (inst == null) {
                	inst = new AdBlockDatabaseHelper(context);
                    sInstance = inst;
                }
            }
        }
        return inst;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	/*创建自定义过滤列表*/
        db.execSQL("CREATE TABLE IF NOT EXISTS"
                + " rules("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "top_domain TEXT"
                + ",rule TEXT"
                + ",blocked_count INTEGER)");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Rerunning onCreate keeps the existing table and its rows, because the statement uses IF
    	// NOT EXISTS.
    	onCreate(db);
    }
    
    /* 添加1条规则 */
    public void addRule(String topDomain, String rule) {
    	// Only the first matching row is read, so each domain is expected to have at most one row,
    	// which this method maintains by updating instead of inserting.
    	synchronized(mDbLock) {
	    	if (mDatabase == null) {
	            try {
	                mDatabase = getWritableDatabase();
	            } catch (Exception e) {
	                mDatabase = null;
	            }
	        }
	    	if (mDatabase != null) {
		    	Cursor cursor = mDatabase.query("rules",new String[] { "rule" }, 
						"top_domain = ?", new String[] { topDomain }, null, null, null);
		    	try {
		    		if (cursor.moveToFirst()) {
		    			int ruleColumn = cursor.getColumnIndex("rule");
			            if (ruleColumn == -1) {
			                Logger.log("CustomAdBlockDataBaseHelper", "update rule fail : topDomain " + topDomain + " rule " + rule);
			                return;
			            } else {
			            	String rules = cursor.getString(ruleColumn);
			            	// Padding both sides with commas matches whole entries only, so with
			            	// stored "a,bc", adding "b" gives "a,bc,b", while adding "bc" again
			            	// changes nothing.
			            	if (!("," + rules + ",").contains("," + rule + ",")) {//规则不存在
			            		rules = rules + "," + rule;
			            		ContentValues update = new ContentValues();
			    	            update.put("rule", rules);
			    	            int result = mDatabase.update("rules", update, "top_domain = ?", new String[] { topDomain });
			    	            if (result == 0) {
			    	                Logger.log("CustomAdBlockDataBaseHelper", "update rule fail : topDomain " + topDomain + " rule " + rule);
			    	            }
			            	}
			            }
		    		} else {
		    			ContentValues values = new ContentValues();
		                values.put("top_domain", topDomain);
		                values.put("rule", rule);
		                // A new domain starts counting from zero; increaseBlockCount only adds to
		                // rows that already exist.
		                values.put("blocked_count", 0);
		                long id = mDatabase.insert("rules", null, values);
			            if (id == -1) {
			                Logger.log("CustomAdBlockDataBaseHelper", "insert rule fail : topDomain " + topDomain + " rule " + rule);
			                return;
			            }
		    		}
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		Logger.log("CustomAdBlockDataBaseHelper", "insert rule fail : topDomain " + topDomain + " rule " + rule);
		    	} finally {
		    		if (cursor != null) {
		    			cursor.close();
		    		}
		    	}
	    	}
    	}
    }

    /* 根据top domain增加该规则的匹配数 */
    public void increaseBlockCount(String topDomain, int count) {
    	// Read-modify-write under the lock, so a stored 5 plus a count of 3 is written back as 8.
    	// A domain with no row is only logged, and no row is created.
    	synchronized(mDbLock) {
	    	if (mDatabase == null) {
	            try {
	                mDatabase = getWritableDatabase();
	            } catch (Exception e) {
	                mDatabase = null;
	            }
	        }
	    	if (mDatabase != null) {
		    	Cursor cursor = mDatabase.query("rules",new String[] { "blocked_count" }, 
						"top_domain = ?", new String[] { topDomain }, null, null, null);
		    	try {
		    		if (cursor.moveToFirst()) {
		    			int countColumn = cursor.getColumnIndex("blocked_count");
			            if (countColumn == -1) {
			                Logger.log("CustomAdBlockDataBaseHelper", "increaseBlockCount fail : topDomain " + topDomain + " count " + count);
			                return;
			            } else {
			            	int countNum = cursor.getInt(countColumn);
			            	ContentValues update = new ContentValues();
					        update.put("blocked_count", countNum + count);
					        int result = mDatabase.update("rules", update, "top_domain = ?", new String[] { topDomain });
					        if (result == 0) {
					            Logger.log("CustomAdBlockDataBaseHelper", "increaseBlockCount fail : topDomain " + topDomain + " count " + count);
					        }
			            }
			        } else {
			        	Logger.log("CustomAdBlockDataBaseHelper", "increaseBlockCount fail : topDomain " + topDomain + " count " + count);
			        }
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		Logger.log("CustomAdBlockDataBaseHelper", "increaseBlockCount fail : topDomain " + topDomain + " count " + count);
		    	} finally {
		    		if (cursor != null) {
		    			cursor.close();
		    		}
		    	}
	    	}
    	}
    }
    
    /**
     * Returns the comma-joined rule string for the domain, or null if there is no row, the
     * database cannot be opened, or the query throws.
     */
    public String getRule(String topDomain) {
    	if (mDatabase == null) {
            try {
                mDatabase = getReadableDatabase();
            } catch (Exception e) {
                mDatabase = null;
            }
        }
    	if (mDatabase != null) {
    		Cursor cursor = mDatabase.query("rules",new String[] { "rule" }, 
    				"top_domain = ?", new String[] { topDomain }, null, null, null);
    		try {
    			if (cursor.moveToFirst()) {
    				int ruleNum = cursor.getColumnIndex("rule");
    				if (ruleNum != -1) {
    					return cursor.getString(ruleNum);
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			if (cursor != null) {
			        cursor.close();
			    }
    		}
    	}
    	return null;
    }
    
    /**
     * Builds one AdBlockRule per row and returns an empty list for an empty table. It returns null
     * when the database is unavailable or reading fails, discarding any rows read so far.
     */
    public ArrayList<AdBlockRule> getAllRules() {
    	if (mDatabase == null) {
            try {
                mDatabase = getReadableDatabase();
            } catch (Exception e) {
                mDatabase = null;
            }
        }
    	if (mDatabase != null) {
    		String selectQuery = "SELECT  * FROM rules";
    		Cursor cursor = mDatabase.rawQuery(selectQuery, null);
	    	ArrayList<AdBlockRule> adBlockRules = new ArrayList<AdBlockRule>(10);
	    	try {
		    	if (cursor.moveToFirst()) {
		             do {
		            	 String topDomain = cursor.getString(cursor.getColumnIndex("top_domain"));
		            	 String rule = cursor.getString(cursor.getColumnIndex("rule"));
		            	 int blockedCount = cursor.getInt(cursor.getColumnIndex("blocked_count"));
		            	 adBlockRules.add(new AdBlockRule(topDomain, rule, blockedCount));
		             } while (cursor.moveToNext());
		         }
	     	} catch (Exception e) {
	    		e.printStackTrace();
	    		return null;
	    	} finally {
	    		if (cursor != null) {
	    			cursor.close();
	    		}
	    	}
	    	return adBlockRules;
    	}
    	return null;
    }
    
    /* 删除指定域名下的规则 */
    public void deleteRules(String topDomain) {
    	// Removes every row for the domain; nothing happens if none exists or the database cannot
    	// be opened.
    	synchronized(mDbLock) {
    		if (mDatabase == null) {
	            try {
	                mDatabase = getWritableDatabase();
	            } catch (Exception e) {
	                mDatabase = null;
	            }
	        }
    		if (mDatabase != null) {
    			mDatabase.delete("rules", "top_domain = ?",
    	                new String[] { topDomain });
    		}
    	}
    }
    
    /**
     * Closes the cached handle when the helper is garbage collected.
     */
    @Override
	protected void finalize() throws Throwable {
    	try {
			if (mDatabase != null) {
				mDatabase.close();
			}
    	} finally {
			super.finalize();
		}
	}
    
}
