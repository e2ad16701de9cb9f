/*
 * A list entry marking the add-point tile, of view type item_add_point.
 */
package com.jalmetor.mstoorfacility.Pojos;

import com.jalmetor.mstoorfacility.Utils.ListItem;

public class TheAddPoint implements ListItem {

    @Override
    public int getViewType() {
        return item_add_point;
    }
}
