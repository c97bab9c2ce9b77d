/*
 * The same pair of FolderInfo callbacks as FolderActionListener, used by the album and artist
 * pages.
 */
package app.adapter;

import model.FolderInfo;

public interface MediaClickListener {
    void onFolderClick(FolderInfo folderInfo);

    void onFolderMoreClick(FolderInfo folderInfo);
}
