package com.zalratec.areader;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own ViewAnimator shadow keeps a displayed index past the last child,
 * where the platform wraps it to 0 (ActivityFirstLaunch's flipper relies on that). This shadow
 * replaces it with nothing, so the platform's ViewAnimator code runs.
 */
@Implements(ViewAnimator.class)
public class PlatformViewAnimator extends ShadowViewGroup {
}
