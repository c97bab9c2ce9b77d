/*
 * A single public list of strings that starts empty and that callers read and fill directly.
 */
package app.data;

import java.util.ArrayList;

/**
 * The recent search strings, stored as JSON in files/searchRecent.txt. A new instance is the
 * cleared state.
 */
public class SearchRecents {
    public ArrayList<String> recents = new ArrayList<>();
}
