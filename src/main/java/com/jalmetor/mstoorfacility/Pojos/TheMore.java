/*
 * A list entry with no data, of view type item_more.
 */
package com.jalmetor.mstoorfacility.Pojos;

import com.jalmetor.mstoorfacility.Utils.ListItem;

public class TheMore implements ListItem {

    @Override
    public int getViewType() {
        return item_more;
    }
}
