package com.jalmetor.mstoorfacility.Utils;

/**
 * Made before each request; it holds no settings of its own. The server's host names are pointed
 * at a machine by the host's name resolution, not here.
 */
public class Config {
}
