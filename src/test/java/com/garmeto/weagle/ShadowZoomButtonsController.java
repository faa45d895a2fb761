package com.garmeto.weagle;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow skips ZoomButtonsController's constructor, which osmdroid's MapView
 * needs; this empty shadow lets the real class run.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
}
