/*
 * Turns a numeric icon choice into the drawable resource to show for it, through a fixed switch
 * that keeps no state.
 */
package com.evvovel.gatemate.view.icons;

import com.evvovel.gatemate.R;

/**
 * Maps icon IDs to their corresponding resource IDs.
 */
public class IconMapper {

    /**
     * Returns the resource ID for the given icon ID.
     *
     * @param iconId The icon ID (1-8)
     * @return The corresponding resource ID, or 0 if not found
     */
    public static int getIconResource(int iconId) {
        switch (iconId) {
            case 1:
                return R.drawable.building_icon1;
            case 2:
                return R.drawable.building_icon2;
            case 3:
                return R.drawable.company_icon;
            case 4:
                return R.drawable.home_icon;
            case 5:
                return R.drawable.key_icon;
            case 6:
                return R.drawable.pool_icon;
            case 7:
                return R.drawable.store_icon;
            case 8:
                return R.drawable.villa_icon;
            // Any value outside 1 to 8, including 0 and negatives, yields 0, which is not a usable
            // resource ID, so callers must check the result before using it.
            default:
                return 0;
        }
    }
}
