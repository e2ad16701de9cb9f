/*
 * A list entry with no data, of view type item_footer.
 */
package com.jalmetor.mstoorfacility.Pojos;

import com.jalmetor.mstoorfacility.Utils.ListItem;

public class TheFooter implements ListItem {

    @Override
    public int getViewType() {
        return item_footer;
    }
}
