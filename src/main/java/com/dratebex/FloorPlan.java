/*
 * Checks an uploaded table floorplan, rebuilds it from known fields only, and can drop tables that
 * are no longer active. validate copies each area and table into new JSON objects, enforces unique
 * ids, sizes and placement, and discards any other keys. retainActiveTables runs validate first
 * and filters that fresh copy, so the caller's object is not edited.
 */
package com.dratebex;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Portable floorplan validation. */
public final class FloorPlan {
    public static final int MAX_AREAS = 10;
    public static final int MAX_IMAGE_CHARS = 160_000;
    private FloorPlan() {}

    /** Retains only active live table identities without editing the uploaded room geometry. */
    public static JSONObject retainActiveTables(JSONObject floorplan, Set<Integer> activeTableIds) throws JSONException {
        JSONObject valid = validate(floorplan);
        JSONArray areas = valid.getJSONArray("areas");
        for (int a = 0; a < areas.length(); a++) {
            JSONObject area = areas.getJSONObject(a);
            JSONArray kept = new JSONArray();
            JSONArray tables = area.getJSONArray("tables");
            for (int t = 0; t < tables.length(); t++) {
                JSONObject table = tables.getJSONObject(t);
                // Tables not in activeTableIds are left out; an area may end up with no tables but
                // is still kept.
                if (activeTableIds.contains(table.getInt("id"))) kept.put(table);
            }
            area.put("tables", kept);
        }
        return valid;
    }

    public static JSONObject validate(JSONObject input) throws JSONException {
        // A missing version counts as 1.
        if (input.optInt("version", 1) != 1) throw new JSONException("This floorplan requires a newer till build.");
        JSONObject result = new JSONObject();
        JSONArray areasInput = input.optJSONArray("areas");
        if (areasInput == null || areasInput.length() < 1 || areasInput.length() > MAX_AREAS) {
            throw new JSONException("Choose between 1 and " + MAX_AREAS + " floorplan areas.");
        }
        Set<String> areaIds = new HashSet<>();
        Set<Integer> tableIds = new HashSet<>();
        JSONArray areas = new JSONArray();
        for (int a = 0; a < areasInput.length(); a++) {
            JSONObject area = areasInput.getJSONObject(a);
            JSONObject cleanArea = new JSONObject();
            String id = area.optString("id", "");
            String name = area.optString("name", "").trim();
            // Area ids must be unique within the plan; names are trimmed before the length check.
            if (!id.matches("[A-Za-z0-9_-]{1,64}") || !areaIds.add(id) || name.isEmpty() || name.length() > 80) {
                throw new JSONException("Each area needs a unique ID and a name up to 80 characters.");
            }
            String image = area.optString("background", "");
            // An empty background is allowed; otherwise it must be a base64 PNG, JPEG or BMP data
            // URI within MAX_IMAGE_CHARS characters.
            if (image.length() > MAX_IMAGE_CHARS || (!image.isEmpty() && !image.matches("data:image/(png|jpeg|bmp);base64,[A-Za-z0-9+/=]+"))) {
                throw new JSONException("Choose a smaller BMP, JPG or PNG background.");
            }
            cleanArea.put("id", id).put("name", name).put("background", image);
            JSONArray tablesInput = area.optJSONArray("tables");
            JSONArray tables = new JSONArray();
            // The tables array is required, even if empty, and holds at most 200 entries.
            if (tablesInput == null || tablesInput.length() > 200) throw new JSONException("An area can contain up to 200 tables.");
            for (int t = 0; t < tablesInput.length(); t++) {
                JSONObject table = tablesInput.getJSONObject(t);
                int tableId = table.optInt("id", 0);
                String shape = table.optString("shape", "square");
                // Table ids are unique across all areas, so one table cannot appear in two rooms;
                // a missing shape becomes square.
                if (tableId < 1 || !tableIds.add(tableId) || !shape.matches("square|circle|rectangle|hexagon|oval")) {
                    throw new JSONException("A table can be placed once, using a supported shape.");
                }
                double x = table.optDouble("x", Double.NaN), y = table.optDouble("y", Double.NaN);
                double w = table.optDouble("w", 0.12), h = table.optDouble("h", 0.12);
                // Positions and sizes are fractions of the room. x and y have no default, while w
                // and h default to 0.12, and each side must lie between 0.04 and 0.5. A table at x
                // 0.9 with w 0.12 reaches 1.02 and is rejected; only a tiny slack past 1 is
                // tolerated.
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(w) || !Double.isFinite(h)
                        || w < 0.04 || h < 0.04 || w > 0.5 || h > 0.5 || x < 0 || y < 0 || x + w > 1.00001 || y + h > 1.00001) {
                    throw new JSONException("Tables must stay inside the room.");
                }
                tables.put(new JSONObject().put("id", tableId).put("shape", shape).put("x", x).put("y", y).put("w", w).put("h", h));
            }
            cleanArea.put("tables", tables);
            areas.put(cleanArea);
        }
        String defaultArea = input.optString("default_area", "");
        // default_area must name one of the validated areas.
        if (!areaIds.contains(defaultArea)) throw new JSONException("Choose a default area.");
        // takeaway_count defaults to 20 when absent.
        int takeaway = input.optInt("takeaway_count", 20);
        if (takeaway < 0 || takeaway > 1000) {
            throw new JSONException("Choose between 0 and 1000 takeaway checks.");
        }
        return result.put("version", 1).put("default_area", defaultArea).put("takeaway_count", takeaway).put("areas", areas);
    }
}
