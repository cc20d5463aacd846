/*
 * Formats a color int as an uppercase "#RRGGBB" string, dropping alpha. Each channel is converted
 * to hex and left-padded to two digits.
 */
package com.miretix.util;

import android.graphics.Color;

public class ColorUtil {
    public static String toHexEncode(int color) {
        StringBuilder builder = new StringBuilder("#");

        String tempR = Integer.toHexString(Color.red(color));
        String tempG = Integer.toHexString(Color.green(color));
        String tempB = Integer.toHexString(Color.blue(color));

        // For example, a red channel of 10 gives "a", which is padded to "0a" and later uppercased
        // to "0A".
        if (tempR.length() == 1) {
            tempR = "0" + tempR;
        }

        if (tempG.length() == 1) {
            tempG = "0" + tempG;
        }

        if (tempB.length() == 1) {
            tempB = "0" + tempB;
        }

        return builder.append(tempR.toUpperCase()).append(tempG.toUpperCase()).append(tempB.toUpperCase()).toString();
    }
}
