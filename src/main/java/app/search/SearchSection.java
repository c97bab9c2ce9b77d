/*
 * Wraps a title and a list of results of any type. It tells an adapter how many rows to draw
 * according to the public expanded flag, which callers toggle.
 */
package app.search;

import java.util.List;

/**
 * One titled block of search results. A collapsed block shows at most four rows.
 */
public class SearchSection {
    private static final int COLLAPSED_COUNT = 4;

    private String title;
    private List<?> items;
    public boolean expanded;

    public SearchSection(String title, List<?> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalCount() {
        return items.size();
    }

    public int getDisplayCount() {
        // Collapsed, 10 results show 4 rows and 2 results show 2; expanded, all of them show.
        return expanded ? items.size() : Math.min(items.size(), COLLAPSED_COUNT);
    }

    public Object getItem(int index) {
        return items.get(index);
    }
}
