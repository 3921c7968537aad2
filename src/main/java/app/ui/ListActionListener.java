package app.ui;

import android.view.View;
import android.widget.ListView;

/**
 * Callbacks for dragging a row: its start and end, and each move of the finger with its x and y and
 * the ListView it moves over.
 */
public interface ListActionListener {
    void onDragEnd(View row);
    void onDragStart(View row);
    void onDragMove(int x, int y, ListView list);
}
