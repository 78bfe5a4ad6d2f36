/*
 * Checks that FloorPlan.validate rebuilds an uploaded floor plan from the fields it knows, fills
 * in defaults and refuses plans with bad values, and that FloorPlan.retainActiveTables filters
 * tables without altering its input. Every test starts from a fresh copy of the two-area plan()
 * fixture and changes only the field it is probing.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {
    /**
     * Builds a table with only id and position, so the expected output shows the default shape and
     * size being filled in.
     */
    private static JSONObject table(int id, double x, double y) throws JSONException {
        return new JSONObject().put("id", id).put("x", x).put("y", y);
    }

    private static JSONObject plan() throws JSONException {
        // The fixture carries fields the rebuilt plan drops ("owner", "colour", "label") and a
        // padded area name, so the expected JSON proves both dropping and trimming; the patio area
        // has a PNG data URI background.
        return new JSONObject().put("default_area", "main").put("owner", "x").put("areas", new JSONArray()
                .put(new JSONObject().put("id", "main").put("name", " Restaurant ").put("colour", "red")
                        .put("tables", new JSONArray().put(table(1, 0.1, 0.1).put("shape", "circle").put("label", "T1"))
                                .put(table(2, 0.5, 0.5))))
                .put(new JSONObject().put("id", "patio").put("name", "Patio").put("background", "data:image/png;base64,iVBORw0=")
                        .put("tables", new JSONArray().put(table(10, 0.88, 0.0)))));
    }

    private static void refused(JSONObject plan) {
        // A JSONException is the only refusal signal these tests check.
        assertThrows(JSONException.class, () -> FloorPlan.validate(plan));
    }

    @Test public void validPlanIsRebuiltFromKnownFieldsWithDefaults() throws JSONException {
        JSONObject valid = FloorPlan.validate(plan());
        // Traced from the fixture: version 1 and takeaway_count 20 are added, " Restaurant "
        // becomes "Restaurant", the missing main background becomes "", tables without a shape get
        // "square", and w and h default to 0.12. The replace undoes any "\/" escaping by the JSON
        // writer, so the data URI compares literally.
        assertEquals("{\"version\":1,\"default_area\":\"main\",\"takeaway_count\":20,\"areas\":[{\"id\":\"main\","
                + "\"name\":\"Restaurant\",\"background\":\"\",\"tables\":[{\"id\":1,\"shape\":\"circle\",\"x\":0.1,"
                + "\"y\":0.1,\"w\":0.12,\"h\":0.12},{\"id\":2,\"shape\":\"square\",\"x\":0.5,\"y\":0.5,\"w\":0.12,\"h\":0.12}]},"
                + "{\"id\":\"patio\",\"name\":\"Patio\",\"background\":\"data:image/png;base64,iVBORw0=\",\"tables\":"
                + "[{\"id\":10,\"shape\":\"square\",\"x\":0.88,\"y\":0,\"w\":0.12,\"h\":0.12}]}]}", valid.toString().replace("\\/", "/"));
    }

    @Test public void retainActiveTablesKeepsRoomsAndLeavesTheUploadAlone() throws JSONException {
        JSONObject upload = plan();
        // Keeping only table 2 leaves one table in main and an empty list in patio, but both areas
        // survive. The upload still holds two tables afterwards, so the result is a separate
        // object.
        JSONObject live = FloorPlan.retainActiveTables(upload, Set.of(2));
        assertEquals("[{\"id\":2,\"shape\":\"square\",\"x\":0.5,\"y\":0.5,\"w\":0.12,\"h\":0.12}]",
                live.getJSONArray("areas").getJSONObject(0).getJSONArray("tables").toString());
        assertEquals(0, live.getJSONArray("areas").getJSONObject(1).getJSONArray("tables").length());
        assertEquals(2, upload.getJSONArray("areas").getJSONObject(0).getJSONArray("tables").length());
        assertFalse(live.has("owner"));
    }

    @Test public void refusesPlansTheTillCannotPlace() throws JSONException {
        // Refused in turn: a version other than 1, a default_area naming no area, a takeaway_count
        // of 1001 and an empty area list.
        refused(plan().put("version", 2));
        refused(plan().put("default_area", "bar"));
        refused(plan().put("takeaway_count", 1001));
        refused(plan().put("areas", new JSONArray()));
        JSONObject duplicate = plan();
        // Table id 1 already exists in main, so ids must be unique across the whole plan, not only
        // within one area.
        duplicate.getJSONArray("areas").getJSONObject(1).getJSONArray("tables").put(table(1, 0.3, 0.3));
        refused(duplicate);
        JSONObject outside = plan();
        // The fixture's x of 0.88 plus the default width of 0.12 ends exactly at 1.0 and is
        // accepted; 0.9 would end at 1.02 and is refused.
        outside.getJSONArray("areas").getJSONObject(1).getJSONArray("tables").getJSONObject(0).put("x", 0.9);
        refused(outside);
        JSONObject noY = plan();
        // A missing coordinate is refused rather than given a default.
        noY.getJSONArray("areas").getJSONObject(1).getJSONArray("tables").getJSONObject(0).remove("y");
        refused(noY);
        JSONObject gif = plan();
        // A GIF data URI is refused, while the fixture's PNG data URI is accepted.
        gif.getJSONArray("areas").getJSONObject(1).put("background", "data:image/gif;base64,R0lG");
        refused(gif);
        JSONObject sameArea = plan();
        // Two areas may not share an id.
        sameArea.getJSONArray("areas").getJSONObject(1).put("id", "main");
        refused(sameArea);
    }
}
