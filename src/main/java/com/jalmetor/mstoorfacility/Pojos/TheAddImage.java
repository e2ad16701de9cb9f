/*
 * A list entry marking the add-picture tile, of view type item_add_image.
 */
package com.jalmetor.mstoorfacility.Pojos;

import com.jalmetor.mstoorfacility.Utils.ListItem;

public class TheAddImage implements ListItem {

    @Override
    public int getViewType() {
        return item_add_image;
    }
}
