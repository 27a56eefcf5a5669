package helper;

import androidx.recyclerview.widget.LinearSnapHelper;

/**
 * Snaps a horizontal list so that the card nearest the centre settles there after a fling.
 */
public class SnapHelperUtils extends LinearSnapHelper {
}
