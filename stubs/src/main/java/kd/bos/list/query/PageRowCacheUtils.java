/*
 * Stand-in for the host platform: tells a list data provider the page id of the list whose rows it is fetching (set by the list around each fetch).
 */
package kd.bos.list.query;

public class PageRowCacheUtils {
    private static final ThreadLocal<String> PAGE_ID = new ThreadLocal<>();

    public static String getPageId() {
        return PAGE_ID.get();
    }

    public static void setPageId(String pageId) {
        if (pageId == null) {
            PAGE_ID.remove();
        } else {
            PAGE_ID.set(pageId);
        }
    }
}
