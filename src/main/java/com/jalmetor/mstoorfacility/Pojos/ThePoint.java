/*
 * A list entry of view type item_point that holds one text fixed at construction.
 */
package com.jalmetor.mstoorfacility.Pojos;

import com.jalmetor.mstoorfacility.Utils.ListItem;

public class ThePoint implements ListItem {

    private final String text;

    public ThePoint(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getViewType() {
        return item_point;
    }
}
