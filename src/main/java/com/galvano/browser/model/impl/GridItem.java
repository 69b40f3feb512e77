/*
 * Holds one searchable entry (title, URL, host, type, visit and time statistics, order, rank and
 * icon) and supplies two comparators that rank entries against a typed keyword. Items of different
 * type always sort by ascending type number, whatever the keyword; within one type, each
 * comparator applies a type-specific chain of tie-breakers. KeywordComparator matches the keyword
 * against titles for types 0, 2 and 3, while UrlKeywordComparator ignores it for type 0 and
 * matches URLs for types 2 and 3. Both share the same rank, host-prefix and subdomain-prefix rules
 * for type 1. The icon is kept as raw bytes until first requested, then decoded once into a
 * Bitmap.
 */
package com.galvano.browser.model.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvano.browser.content.widget.url.UrlFormatter;

import java.util.Comparator;

public class GridItem {
    private String title ;
    private String url ;
    private int type ;
    private int visitCount ;
    private long lastVisit ;
    private long createdTime ;
    /**
     * Final tie-breaker in the type-1 rules of both comparators, where the lower value sorts
     * first.
     */
    private int order ;
    /**
     * Encoded image data waiting for getIcon, which drops this reference after any decode call
     * that returns without throwing.
     */
    private byte[] iconBytes ;
    /**
     * Decoded icon, null until getIcon first decodes the bytes.
     */
    private Bitmap icon ;
    /**
     * Compared before anything else for type-1 items; the lower rank sorts first.
     */
    private int rank;
    /**
     * Read by the type-1 prefix rules, so it must be non-null when two type-1 items of equal rank
     * are compared against a keyword that is not a URL.
     */
    private String host;
    public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}

    /**
     * Stores the values as given and leaves the icon undecoded, so building many items decodes no
     * bitmap until getIcon is called.
     */
    public GridItem(String title, String url, String host,
                    int type,int visits, long lastVisit,
                    long createdTime, int order, byte[] iconBytes,int rank){
        this.title = title ;
        this.url = url ;
        this.type = type ;
        this.visitCount = visits ;
        this.lastVisit = lastVisit ;
        this.createdTime = createdTime ;
        this.order = order ;
        this.iconBytes = iconBytes ;
        this.icon = null ;
        this.rank = rank ;
        this.host = host;
    }

    /**
     * Decodes lazily on the first call that has bytes and caches the result. When decoding throws,
     * the bytes are kept so a later call tries again. When it returns, the bytes are released, so
     * if BitmapFactory could not decode them (it returns null) every later call returns null
     * without retrying.
     */
    public Bitmap getIcon() {
        if(icon == null && iconBytes != null) {
            try{
                icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                iconBytes = null ;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                System.gc();
            }
        }
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getHost(){
        return host;
    }

    /**
     * Returns the same host value as getHost; no separate domain is stored.
     */
    public String getDomain(){
        return host;
    }

    public int getType() {
        return type;
    }

    public int getVisitCount() {
        return visitCount;
    }

    public long getLastVisit() {
        return lastVisit;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Orders items for a keyword typed as free text, matching it against titles for types 0, 2 and
     * 3. As a raw Comparator, compare accepts any Object and casts it.
     */
    public static class KeywordComparator implements Comparator {
        private String keyword ;

        public KeywordComparator(String key){
            keyword = key ;
        }

        /**
         * Returns a negative value when item1 should appear first. Differing types decide on their
         * own; equal types run the chain for that type. Title, host and URL reads call indexOf on
         * them, so those fields and the keyword must be non-null for the branches that reach them.
         */
        public int compareItems(GridItem item1 , GridItem item2){
            if(item1.getType() == item2.getType()) {
                if(item1.getType() == 0) {
                    // The earlier match position sorts first. indexOf yields -1 when the keyword
                    // is absent, so for keyword "abc" a title without it (-1) sorts ahead of "abc"
                    // (0), which sorts ahead of "xabc" (1).
                    int index1 = item1.getTitle().indexOf(keyword);
                    int index2 = item2.getTitle().indexOf(keyword);
                    if(index2 < index1 )
                        return 1 ;
                    else if(index2 > index1)
                        return -1;
                    else {
                        // Equal match positions fall back to visit counts, higher count first; for
                        // example, 7 visits sort before 3.
                        int value1 = item1.getVisitCount();
                        int value2 = item2.getVisitCount();
                        if(value2 > value1)   //第二个的次数多，则第一个排在第二个之后
                            return 1 ;
                        else if(value2 < value1)
                            return -1;
                        else {
                            // Equal counts fall back to the last-visit value, larger first; equal
                            // values make the two items compare equal.
                            long time1 = item1.getLastVisit();
                            long time2= item2.getLastVisit();
                            if(time2 > time1){ // 先添加的排在后面
                                return 1;
                            }else if(time2 < time1){
                                return -1;
                            }else{
                                return 0;
                            }
                        }
                    }
                }else if(item1.getType() == 1) {
                    // For type 1 the rank decides first, lower rank ahead, before any keyword
                    // matching.
                    int rank1 = item1.getRank();
                    int rank2 = item2.getRank();
                    if (rank1 > rank2) {
                        return 1;
                    } else if (rank1 < rank2) {
                        return -1;
                    } else {
                        //如果不是URL
                        if(!UrlFormatter.isUrl(keyword)){
                            // With equal ranks and a keyword that UrlFormatter does not treat as a
                            // URL, a host that begins with the keyword wins. For keyword "news",
                            // host "news.example.com" (0) sorts before "sports.news.com" (7). The
                            // four index cases below cover every combination and each returns, so
                            // this block never falls through to the shared order comparison after
                            // it.
                            int index1 = item1.getHost().indexOf(keyword);
                            int index2 = item2.getHost().indexOf(keyword);
                            //从头开始匹配
                            if(index1 != 0 && index2 ==0){
                                return 1 ;
                            }else if (index1 == 0 && index2 != 0){
                                return -1 ;
                            }
                            //都与起头匹配
                            else if(index1 == 0 && index2 == 0){
                                // Both hosts start with the keyword, so the stored order breaks
                                // the tie, lower first.
                                int value1 = item1.getOrder();
                                int value2 = item2.getOrder();
                                if(value2 < value1) {
                                    return 1;
                                } else if(value2 > value1){
                                    return -1;
                                }else{
                                    return 0;
                                }
                            }
                            //都与任意处匹配/都不匹配直接进入下面的规则
                            else  if(index1 != 0 && index2 != 0) {
                                // Reached when neither host starts with the keyword, whether it
                                // appears past the start or not at all.
                                String www_keyword = "www." + keyword;
                                index1 = item1.getUrl().indexOf(www_keyword);
                                index2 = item2.getUrl().indexOf(www_keyword);
                                //都匹配www前缀
                                if(index1 == 0 && index2 == 0){
                                    int value1 = item1.getOrder();
                                    int value2 = item2.getOrder();
                                    if(value2 < value1) {
                                        return 1;
                                    } else if(value2 > value1){
                                        return -1;
                                    }else{
                                        return 0;
                                    }
                                }
                                //只有第一个匹配www前缀
                                else if(index1 == 0 && index2 != 0)
                                    return -1 ;
                                //只有第二个匹配www前缀
                                else if(index1 != 0 && index2 == 0)
                                    return 1 ;
                                //都不匹配www前缀
                                else {
                                    // Neither URL begins with the www form, so the same
                                    // both/one/neither test repeats with "3g." prepended.
                                    String _3g_keyword = "3g." + keyword;
                                    index1 = item1.getUrl().indexOf(_3g_keyword);
                                    index2 = item2.getUrl().indexOf(_3g_keyword);
                                    //都匹配3g前缀
                                    if(index1 == 0 && index2 == 0){
                                        int value1 = item1.getOrder();
                                        int value2 = item2.getOrder();
                                        if(value2 < value1) {
                                            return 1;
                                        } else if(value2 > value1){
                                            return -1;
                                        }else{
                                            return 0;
                                        }
                                    }
                                    //只有第一个匹配3g前缀
                                    else if(index1 == 0 && index2 != 0)
                                        return -1 ;
                                        //只有第二个匹配3g前缀
                                    else if(index1 != 0 && index2 == 0)
                                        return 1 ;
                                        //都不匹配3g前缀
                                    else {
                                        // Reached only when neither URL begins with the www or 3g
                                        // form; the same test runs once more with "m." prepended.
                                        String m_keyword = "m." + keyword;
                                        index1 = item1.getUrl().indexOf(m_keyword);
                                        index2 = item2.getUrl().indexOf(m_keyword);
                                        //都匹配m前缀
                                        if(index1 == 0 && index2 == 0){
                                            int value1 = item1.getOrder();
                                            int value2 = item2.getOrder();
                                            if(value2 < value1) {
                                                return 1;
                                            } else if(value2 > value1){
                                                return -1;
                                            }else{
                                                return 0;
                                            }
                                        }
                                        //只有第一个匹配m前缀
                                        else if(index1 == 0 && index2 != 0)
                                            return -1 ;
                                        //只有第二个匹配m前缀
                                        else if(index1 != 0 && index2 == 0)
                                            return 1 ;
                                        //都不匹配m前缀
                                        else {
                                            // No prefix form separated the items, so the stored
                                            // order decides, lower first.
                                            int value1 = item1.getOrder();
                                            int value2 = item2.getOrder();
                                            if(value2 < value1) {
                                                return 1;
                                            } else if(value2 > value1){
                                                return -1;
                                            }else{
                                                return 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }//不是URL
                        //恢复之前的顺序
                        int value1 = item1.getOrder();
                        // Lower order first. This covers URL-like keywords.
                        int value2 = item2.getOrder();
                        if(value2 < value1) {
                            return 1;
                        } else if(value2 > value1){
                            return -1;
                        }else{
                            return 0;
                        }
                    }
                } else if(item1.getType() == 2){
                    // Type 2 uses the same chain as type 0: title match position, then visit
                    // count, then last visit.
                    int index1 = item1.getTitle().indexOf(keyword);
                    int index2 = item2.getTitle().indexOf(keyword);
                    if(index2 < index1)
                        return 1 ;
                    else if(index2 > index1)
                        return -1;
                    else {
                        int value1 = item1.getVisitCount();
                        int value2 = item2.getVisitCount();
                        if(value2 > value1)   //第二个的次数多，则第一个排在第二个之后
                            return 1 ;
                        else if(value2 < value1)
                            return -1;
                        else {
                            long time1 = item1.getLastVisit();
                            long time2= item2.getLastVisit();
                            if(time2 > time1){ // 先添加的排在后面
                                return 1;
                            }else if(time2 < time1){
                                return -1;
                            }else{
                                return 0;
                            }                        //时间排序结束
                        }
                    }
                }else if(item1.getType() == 3){
                    int index1 = item1.getTitle().indexOf(keyword);
                    int index2 = item2.getTitle().indexOf(keyword);
                    if(index2 < index1)
                        return 1 ;
                    else if(index2 > index1)
                        return -1;
                    else {
                        // Type 3 breaks title-position ties by creation time instead of visits,
                        // larger value first.
                        long time1 = item1.getCreatedTime();
                        long time2= item2.getCreatedTime();
                        if(time2 > time1){ // 先添加的排在后面
                            return 1;
                        }else if(time2 < time1){
                            return -1;
                        }else{
                            return 0;
                        }                        //时间排序结束
                    }
                }else{
                    // Any type outside 0 to 3 makes two items of that type compare equal.
                    return 0 ;
                }
            } else {
                // Types differ, so the smaller type number sorts first: every type-0 item precedes
                // every type-1 item, and so on.
                if(item1.getType() > item2.getType())
                    return 1 ;
                else
                    return -1 ;
            }
        }

        @Override
        public int compare(Object item1, Object item2) {
            // The cast means a non-GridItem element makes the sort throw ClassCastException.
            return compareItems((GridItem)item1, (GridItem)item2);
        }
    }


    /**
     * Variant for a keyword typed as a URL. Type 0 ignores the keyword entirely, types 2 and 3
     * look for it in the URL rather than the title, and type 1 follows the same rules as
     * KeywordComparator.
     */
    public static class UrlKeywordComparator implements Comparator {
        private String keyword ;

        public UrlKeywordComparator(String key){
            keyword = key ;
        }

        public int compareItems(GridItem item1 , GridItem item2){
            if(item1.getType() == item2.getType()) {
                if(item1.getType() == 0) {
                    // Type 0 skips keyword matching and sorts by visit count, higher first, then
                    // by the larger last-visit value.
                    int value1 = item1.getVisitCount();
                    int value2 = item2.getVisitCount();
                    if(value2 > value1)   //第二个的次数多，则第一个排在第二个之后
                        return 1 ;
                    else if(value2 < value1)
                        return -1;
                    else {
                        long time1 = item1.getLastVisit();
                        long time2= item2.getLastVisit();
                        if(time2 > time1){ // 先添加的排在后面
                            return 1;
                        }else if(time2 < time1){
                            return -1;
                        }else{
                            return 0;
                        }
                    }
                }else if(item1.getType() == 1) {
                    int rank1 = item1.getRank();
                    int rank2 = item2.getRank();
                    if (rank1 > rank2) {
                        return 1;
                    } else if (rank1 < rank2) {
                        return -1;
                    } else {
                        //如果不是URL
                        if(!UrlFormatter.isUrl(keyword)){
                            int index1 = item1.getHost().indexOf(keyword);
                            int index2 = item2.getHost().indexOf(keyword);
                            //从头开始匹配
                            if(index1 != 0 && index2 ==0){
                                return 1 ;
                            }else if (index1 == 0 && index2 != 0){
                                return -1 ;
                            }
                            //都与起头匹配
                            else if(index1 == 0 && index2 == 0){
                                int value1 = item1.getOrder();
                                int value2 = item2.getOrder();
                                if(value2 < value1) {
                                    return 1;
                                } else if(value2 > value1){
                                    return -1;
                                }else{
                                    return 0;
                                }
                            }
                            //都与任意处匹配/都不匹配直接进入下面的规则
                            else  if(index1 != 0 && index2 != 0) {
                                String www_keyword = "www." + keyword;
                                index1 = item1.getUrl().indexOf(www_keyword);
                                index2 = item2.getUrl().indexOf(www_keyword);
                                //都匹配www前缀
                                if(index1 == 0 && index2 == 0){
                                    int value1 = item1.getOrder();
                                    int value2 = item2.getOrder();
                                    if(value2 < value1) {
                                        return 1;
                                    } else if(value2 > value1){
                                        return -1;
                                    }else{
                                        return 0;
                                    }
                                }
                                //只有第一个匹配www前缀
                                else if(index1 == 0 && index2 != 0)
                                    return -1 ;
                                //只有第二个匹配www前缀
                                else if(index1 != 0 && index2 == 0)
                                    return 1 ;
                                //都不匹配www前缀
                                else {
                                    String _3g_keyword = "3g." + keyword;
                                    index1 = item1.getUrl().indexOf(_3g_keyword);
                                    index2 = item2.getUrl().indexOf(_3g_keyword);
                                    //都匹配3g前缀
                                    if(index1 == 0 && index2 == 0){
                                        int value1 = item1.getOrder();
                                        int value2 = item2.getOrder();
                                        if(value2 < value1) {
                                            return 1;
                                        } else if(value2 > value1){
                                            return -1;
                                        }else{
                                            return 0;
                                        }
                                    }
                                    //只有第一个匹配3g前缀
                                    else if(index1 == 0 && index2 != 0)
                                        return -1 ;
                                        //只有第二个匹配3g前缀
                                    else if(index1 != 0 && index2 == 0)
                                        return 1 ;
                                        //都不匹配3g前缀
                                    else {
                                        String m_keyword = "m." + keyword;
                                        index1 = item1.getUrl().indexOf(m_keyword);
                                        index2 = item2.getUrl().indexOf(m_keyword);
                                        //都匹配m前缀
                                        if(index1 == 0 && index2 == 0){
                                            int value1 = item1.getOrder();
                                            int value2 = item2.getOrder();
                                            if(value2 < value1) {
                                                return 1;
                                            } else if(value2 > value1){
                                                return -1;
                                            }else{
                                                return 0;
                                            }
                                        }
                                        //只有第一个匹配m前缀
                                        else if(index1 == 0 && index2 != 0)
                                            return -1 ;
                                        //只有第二个匹配m前缀
                                        else if(index1 != 0 && index2 == 0)
                                            return 1 ;
                                        //都不匹配m前缀
                                        else {
                                            int value1 = item1.getOrder();
                                            int value2 = item2.getOrder();
                                            if(value2 < value1) {
                                                return 1;
                                            } else if(value2 > value1){
                                                return -1;
                                            }else{
                                                return 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }//不是URL
                        //恢复之前的顺序
                        int value1 = item1.getOrder();
                        // Reached only for a URL-like keyword with equal ranks, because every path
                        // of the non-URL block returns; the lower order sorts first.
                        int value2 = item2.getOrder();
                        if(value2 < value1) {
                            return 1;
                        } else if(value2 > value1){
                            return -1;
                        }else{
                            return 0;
                        }
                    }
                } else if(item1.getType() == 2){
                    // Type 2 compares where the keyword occurs in each URL, earliest first, so an
                    // absent keyword (-1) sorts ahead of any match. Ties then use visit count and
                    // last visit.
                    int index1 = item1.getUrl().indexOf(keyword);
                    int index2 = item2.getUrl().indexOf(keyword);
                    if(index2 < index1)
                        return 1 ;
                    else if(index2 > index1)
                        return -1;
                    else {
                        int value1 = item1.getVisitCount();
                        int value2 = item2.getVisitCount();
                        if(value2 > value1)   //第二个的次数多，则第一个排在第二个之后
                            return 1 ;
                        else if(value2 < value1)
                            return -1;
                        else {
                            long time1 = item1.getLastVisit();
                            long time2= item2.getLastVisit();
                            if(time2 > time1){ // 先添加的排在后面
                                return 1;
                            }else if(time2 < time1){
                                return -1;
                            }else{
                                return 0;
                            }                        //时间排序结束
                        }
                    }
                }else if(item1.getType() == 3){
                    // Type 3 compares the URL match position, then creation time, larger first.
                    int index1 = item1.getUrl().indexOf(keyword);
                    int index2 = item2.getUrl().indexOf(keyword);
                    if(index2 < index1)
                        return 1 ;
                    else if(index2 > index1)
                        return -1;
                    else {
                        long time1 = item1.getCreatedTime();
                        long time2= item2.getCreatedTime();
                        if(time2 > time1){ // 先添加的排在后面
                            return 1;
                        }else if(time2 < time1){
                            return -1;
                        }else{
                            return 0;
                        }                        //时间排序结束
                    }
                }else{
                    // Types outside 0 to 3 compare equal.
                    return 0 ;
                }
            } else {
                if(item1.getType() > item2.getType())
                    return 1 ;
                else
                    return -1 ;
            }
        }

        @Override
        public int compare(Object item1, Object item2) {
            // Unchecked cast, as in KeywordComparator.
            return compareItems((GridItem)item1, (GridItem)item2);
        }
    }
}
