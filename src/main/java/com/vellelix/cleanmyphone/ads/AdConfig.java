/*
 * Loads the ad settings once from a JSON asset into an AdConfig object, which then answers two
 * kinds of question: which placements a slot type has, in order, and the value of each on/off
 * switch. The static switch getters read the instance the application holds, so they only answer
 * after MyApplication has loaded it. Parsing sets the switches before the slots, so a file whose
 * slots fail to parse still sets the switches, and the slots parsed before the failure stay.
 */
package com.vellelix.cleanmyphone.ads;

import android.content.Context;
import android.util.SparseArray;

import com.vellelix.cleanmyphone.application.MyApplication;
import com.vellelix.cleanmyphone.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The ad settings shipped in assets/ad_config.json: the placements of each slot type (10000-10009)
 * and the switches the screens read. A missing or unreadable file leaves every slot without
 * placements, so every load fails at once.
 */
public class AdConfig {
    private static final String TAG = "AdConfig";
    private static final String CONFIG_FILE = "ad_config.json";

    /**
     * The whole ad container is clickable, not just its parts.
     */
    private boolean ftEnabled;
    /**
     * A pop-up that shows an ad closes itself after 20 s; off, it stays until closed.
     */
    private boolean popEnabled = true;
    /**
     * Ad pop-ups (the APK pop-up, the interstitial after unlocking) may open.
     */
    private boolean insEnabled = true;
    /**
     * The app wall banner shows on the home screen.
     */
    private boolean showAw;
    /**
     * 0: the charging screen shows on screen-on only with the battery lock on; otherwise the
     * screen saver setting alone may show it.
     */
    private int slConfigState;
    /**
     * Slot type to its placements, in the order they are tried.
     */
    private final SparseArray<ArrayList<PlacementItem>> slots = new SparseArray<>();

    private AdConfig() {
    }

    /**
     * Reads the settings file from the assets.
     */
    public static AdConfig loadAdConfig(Context ctx) {
        AdConfig config = new AdConfig();
        try {
            // Any read or parse error is only logged; the returned object keeps whatever parse had
            // set before it failed.
            config.parse(new JSONObject(readAsset(ctx, CONFIG_FILE)));
        } catch (IOException | JSONException e) {
            Logger.log(TAG, "no ad settings: " + e);
        }
        return config;
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8; the stream is closed even when
     * reading fails.
     */
    private static String readAsset(Context ctx, String name) throws IOException {
        InputStream in = ctx.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void parse(JSONObject json) throws JSONException {
        // Each switch key is optional: when one is missing, the field keeps its initial value as
        // the default.
        ftEnabled = json.optBoolean("ft_enabled", ftEnabled);
        popEnabled = json.optBoolean("pop_enabled", popEnabled);
        insEnabled = json.optBoolean("ins_enabled", insEnabled);
        showAw = json.optBoolean("show_aw", showAw);
        slConfigState = json.optInt("sl_config_state", slConfigState);
        // Unlike the switches, "slots" is required; without it a JSONException ends parsing here.
        JSONObject slotsJson = json.getJSONObject("slots");
        Iterator<String> types = slotsJson.keys();
        while (types.hasNext()) {
            String type = types.next();
            JSONArray placements = slotsJson.getJSONArray(type);
            ArrayList<PlacementItem> items = new ArrayList<>();
            for (int i = 0; i < placements.length(); i++) {
                JSONObject placement = placements.getJSONObject(i);
                // The "priority" value is what becomes the placement's adType. A missing "id"
                // gives an empty placement id, and a missing "priority" throws. Example: "10001":
                // [{"id": "a", "priority": 1}] gives slot 10001 one placement "a" of type 1.
                items.add(new PlacementItem(placement.optString("id"), placement.getInt("priority")));
            }
            slots.put(Integer.parseInt(type), items);
        }
    }

    /**
     * The placements of a slot type in the order they are tried; empty when the type has none.
     */
    public ArrayList<PlacementItem> getPlacements(Context ctx, int type) {
        ArrayList<PlacementItem> items = slots.get(type);
        // A known type returns the stored list itself; an unknown type gets a fresh empty list.
        return items == null ? new ArrayList<PlacementItem>() : items;
    }

    /**
     * The settings the application holds.
     */
    private static AdConfig get() {
        // Shared by every static getter below, so all of them see the one application-wide config.
        return MyApplication.getInstance().getAdConfig();
    }

    public static boolean isFtEnabled(Context ctx) {
        return get().ftEnabled;
    }

    public static boolean isPopEnabled(Context ctx) {
        return get().popEnabled;
    }

    public static boolean isInsEnabled(Context ctx) {
        return get().insEnabled;
    }

    public static boolean shouldShowAw(Context ctx) {
        return get().showAw;
    }

    public static int getSlConfigState(Context ctx) {
        return get().slConfigState;
    }
}
