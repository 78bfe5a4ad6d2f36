/*
 * Checks the static rules that tills in a LAN group use to agree on shared orders: canonical JSON
 * text and its hex digest, location:group scope strings, the ordering of competing writes, and
 * which orders and record kinds may move between tills. No database or network is involved.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanGroupReplicaPolicyTest {
    private static final String LOCATION = "loc_0123456789abcdef";

    /**
     * Two objects with the same data, built in opposite key order, must give identical text
     * because that text is what gets hashed. Keys come out sorted at every depth, JSONObject.NULL
     * prints as null, and array order is kept, as the [1,2] versus [2,1] check shows.
     */
    @Test public void sameDocumentHashesTheSameOnEveryTill() throws Exception {
        JSONObject a = new JSONObject().put("total", 12.5).put("lines", new JSONArray().put(2).put("Cola"))
                .put("bill", new JSONObject().put("table", "T4").put("open", true).put("notes", JSONObject.NULL));
        JSONObject b = new JSONObject().put("bill", new JSONObject().put("notes", JSONObject.NULL).put("open", true)
                .put("table", "T4")).put("lines", new JSONArray().put(2).put("Cola")).put("total", 12.5);
        String canonical = "{\"bill\":{\"notes\":null,\"open\":true,\"table\":\"T4\"},\"lines\":[2,\"Cola\"],\"total\":12.5}";
        assertEquals(canonical, LanGroupReplicaPolicy.canonical(a));
        assertEquals(canonical, LanGroupReplicaPolicy.canonical(b));
        assertFalse(LanGroupReplicaPolicy.canonical(new JSONArray().put(1).put(2))
                .equals(LanGroupReplicaPolicy.canonical(new JSONArray().put(2).put(1))));
        // A fixed lowercase hex digest of "abc", so any change to the hash algorithm or its
        // encoding fails here.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", LanGroupReplicaPolicy.hash("abc"));
    }

    @Test public void scopesBindAVerifiedLocationToOneGroup() {
        String scope = LanGroupReplicaPolicy.scope(LOCATION, 3);
        assertEquals(LOCATION + ":3", scope);
        assertTrue(LanGroupReplicaPolicy.sameScope(scope, 3, LOCATION + ":3", 3));
        // Equal scope strings are not enough, because the group numbers passed with them must
        // match too; a null scope never matches.
        assertFalse(LanGroupReplicaPolicy.sameScope(scope, 3, scope, 4));
        assertFalse(LanGroupReplicaPolicy.sameScope(null, 3, scope, 3));
        // A too-short id, an id with a non-numeric suffix, group 0 and a null id must each throw
        // IllegalArgumentException. fail() is inside the try so that an accepted input escapes as
        // an AssertionError.
        for (Object[] bad : new Object[][]{{"short", 3}, {LOCATION + ":x", 3}, {LOCATION, 0}, {null, 3}}) {
            try {
                LanGroupReplicaPolicy.scope((String) bad[0], (Integer) bad[1]);
                fail();
            } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void writesOrderByTimeThenDeviceAndOnlyStoredOrdersTransfer() {
        // Time decides first and the device id only breaks ties, so 100/"B" sorts after 100/"A"
        // while 99/"B" sorts before 100/"A".
        assertTrue(LanGroupReplicaPolicy.compare(100, "B", 100, "A") > 0);
        assertTrue(LanGroupReplicaPolicy.compare(99, "B", 100, "A") < 0);
        assertEquals(0, LanGroupReplicaPolicy.compare(100, "A", 100, "A"));
        // Only a STORED order whose two device arguments match and whose last flag is false may
        // transfer; changing any one of the three refuses it.
        assertTrue(LanGroupReplicaPolicy.mayTransfer("STORED", "till-a", "till-a", false));
        assertFalse(LanGroupReplicaPolicy.mayTransfer("STORED", "till-a", "till-a", true));
        assertFalse(LanGroupReplicaPolicy.mayTransfer("OPEN", "till-a", "till-a", false));
        assertFalse(LanGroupReplicaPolicy.mayTransfer("STORED", "till-a", "till-b", false));
        assertTrue(LanGroupReplicaPolicy.validKind("TENDER") && LanGroupReplicaPolicy.validKind("COMMAND"));
        assertFalse(LanGroupReplicaPolicy.validKind("tender"));
        assertTrue(LanGroupReplicaPolicy.terminal("REFUND"));
        assertFalse(LanGroupReplicaPolicy.terminal("STORED"));
    }
}
