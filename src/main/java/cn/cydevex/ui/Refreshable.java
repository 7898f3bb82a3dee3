package cn.cydevex.ui;

/**
 * View refresh interface for ListView or GridView
 */
public interface Refreshable {
    /**
     * Called to make the view redraw with its current data.
     */
    void refresh();
}
