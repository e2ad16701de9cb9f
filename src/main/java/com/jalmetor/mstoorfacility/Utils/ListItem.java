/*
 * Holds integer view-type constants and declares getViewType, through which each implementing item
 * reports its type.
 */
package com.jalmetor.mstoorfacility.Utils;

public interface ListItem {

    int item_log = 0;
    int item_more = 1;
    int item_loading = 2;
    int item_footer = 3;
    int item_image = 4;
    int item_point = 5;
    int item_add_image = 6;
    int item_add_point =7;
    int getViewType();

}
