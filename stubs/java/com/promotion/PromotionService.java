package com.promotion;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the promotion service, which this machine does not serve: the placements it knows
 * (each with a title and a message), kept in memory with how often each was shown. Showing a
 * promotion opens a plain dialog.
 */
public class PromotionService {
    private static final Map<String, String[]> placements = new LinkedHashMap<String, String[]>();
    private static final Map<String, Integer> impressions = new HashMap<String, Integer>();

    public static synchronized void addPlacement(String placementId, String title, String message) {
        placements.put(placementId, new String[] { title, message });
        impressions.put(placementId, 0);
    }

    /** The placement's promotion, or null for a placement the service does not know. */
    public static synchronized Map<String, Object> getPromotion(String placementId) {
        String[] placement = placements.get(placementId);
        if (placement == null) {
            return null;
        }
        Map<String, Object> promotion = new HashMap<String, Object>();
        promotion.put("placementId", placementId);
        promotion.put("title", placement[0]);
        promotion.put("message", placement[1]);
        promotion.put("impressions", impressions.get(placementId));
        return promotion;
    }

    /** Shows the placement's promotion; false for a placement the service does not know. */
    public static synchronized boolean showPromotion(Activity activity, String placementId) {
        String[] placement = placements.get(placementId);
        if (placement == null) {
            return false;
        }
        impressions.put(placementId, impressions.get(placementId) + 1);
        new AlertDialog.Builder(activity).setTitle(placement[0]).setMessage(placement[1])
                .setPositiveButton(android.R.string.ok, null).show();
        return true;
    }
}
