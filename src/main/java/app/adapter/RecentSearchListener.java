/*
 * A callback that hands back the query string of the recent search that was tapped.
 */
package app.adapter;

public interface RecentSearchListener {
    void onRecentSearchClick(String query);
}
