/*
 * Callbacks that carry the FolderInfo of a group row, for a tap and for its more button.
 */
package app.adapter;

import model.FolderInfo;

public interface FolderActionListener {
    void onFolderClick(FolderInfo folderInfo);

    void onFolderMoreClick(FolderInfo folderInfo);
}
