package app.ui;

import android.view.View;
import android.widget.ListView;

/**
 * Callbacks for header and footer taps and for a picked item. The item callback carries a group
 * identifier and the sending ListView.
 */
public interface ListActionListener {
    void onHeaderClick(View header);
    void onFooterClick(View footer);
    void onItemPicked(int itemPosition, int groupIdentifier, ListView sender);
}
