/*
 * A list entry of view type item_log that holds a log record's id, state, time and date as plain
 * strings, all set when it is built and never changed. It has getters only, so an entry must be
 * replaced to show other values.
 */
package com.jalmetor.mstoorfacility.Pojos;

import com.jalmetor.mstoorfacility.Utils.ListItem;

public class TheLog implements ListItem {

    private final String id;
    private final String state;
    private final String time;
    private final String date;

    public TheLog(String id, String state, String time, String date) {
        this.id = id;
        this.state = state;
        this.time = time;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    @Override
    public int getViewType() {
        return item_log;
    }
}
