package com.melbera.camera.ui.gallery;

/**
 * FolderListAdapter always passes false as empty, so count is the value to rely on.
 */
public interface OnSelectionChangeListener {

    /**
     * 选择模式切换
     *
     * @param mode true -is select mode ,false -not select mode
     */
    void onSelectionModeChanged(boolean mode);

    void onSelectionModeChangedWithCount(boolean mode, int videoCount);

    /**
     * 选择模式下所有项都被选中
     *
     * @param selected true -all items are selected
     */
    void onAllSelectedChanged(boolean selected);

    /**
     * 选择模式下选中项的数量
     *
     * @param count selected items count
     */
    void onSelectedCountChanged(boolean empty, int count);
}
