/*
 * A list entry of view type item_image that holds an id and a picture reference; Item passes the
 * item id and the item_image value from the details reply.
 */
package com.jalmetor.mstoorfacility.Pojos;

import com.jalmetor.mstoorfacility.Utils.ListItem;

public class TheImage implements ListItem {

    private final String id;
    private final String image;

    public TheImage(String id, String image) {
        this.id = id;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int getViewType() {
        return item_image;
    }
}
