// Stand-in for the MobVista SDK: ads never fill, so the offer wall has nothing to show.
package com.mobvista.msdk.out;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MvWallHandler {
    public MvWallHandler(Map<String, Object> properties, Context context) {
    }

    /**
     * The properties of the wall of one unit; callers add their colours to it.
     */
    public static Map<String, Object> getWallProperties(String unitId) {
        return new HashMap<String, Object>();
    }

    /**
     * Opens the wall; with no offers there is nothing to open.
     */
    public void startWall() {
    }
}
