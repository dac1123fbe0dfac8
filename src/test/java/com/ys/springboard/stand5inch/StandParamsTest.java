/*
 * Sets stand-board parameters with request 2512 and reads them back with request 2511. Each query
 * key is answered by its own event 10, named in its first string.
 */
package com.ys.springboard.stand5inch;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.ys.springboard.control.MessageFromDrive;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandParamsTest {

    @AfterClass
    public static void stop() {
        StandRig.stop();
    }

    @Test
    public void parametersAreSetAndQueried() throws Exception {
        StandRig rig = StandRig.get();
        rig.clear();

        JsonObject set = StandRig.json("TARGET", 4);
        set.addProperty("LEDL", 2);
        // Both keys go in one request and are confirmed by a single event 11 with 0; an unknown
        // key gets 1.
        StandRig.request(2512, 0, -1, null, null, set);
        assertEquals(0, rig.awaitEvent(11, e -> true).getIntData1());
        StandRig.request(2512, 0, -1, null, null, StandRig.json("NOSUCH", 1));
        assertEquals(1, rig.awaitEvent(11, e -> true).getIntData1());

        JsonObject query = StandRig.json("CHTP", "");
        query.addProperty("CHLEDP", "");
        query.addProperty("CHMDBP", "");
        StandRig.request(2511, 0, -1, null, null, query);
        // The CHTP value comes in the second int, while CHLEDP's comes in the first.
        assertEquals(4, rig.awaitEvent(10, e -> "CHTP".equals(e.getStringData1())).getIntData2());
        assertEquals(2, rig.awaitEvent(10, e -> "CHLEDP".equals(e.getStringData1())).getIntData1());
        MessageFromDrive mdb = rig.awaitEvent(10, e -> "CHMDBP".equals(e.getStringData1()));
        // The cashless flag is read from the JSON field name exactly as the drive spells it.
        assertEquals(1, mdb.getJsonObject().get("chashlessEnanle").getAsInt());
    }
}
