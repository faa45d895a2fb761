package com.garmeto.weagle;

/**
 * CheckinDetails declares a field of this type and calls nothing on it.
 */
public class GPSTracker {
}
