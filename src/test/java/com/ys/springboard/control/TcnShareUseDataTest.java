/*
 * Writes a settings file into external storage, reads it through the TcnShareUseData singleton,
 * and checks that a setter writes back to the same file without losing the other keys.
 */
package com.ys.springboard.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ys.springboard.TcnUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class TcnShareUseDataTest {

    @Test
    public void readsTheFileGivesDefaultsAndWritesSettersBack() throws Exception {
        File file = new File(TcnUtility.getExternalStorageDirectory() + "/TcnFolder", "TcnShareUseData.properties");
        // mkdirs must create the folder here, so the test needs a storage directory where the
        // folder does not yet exist.
        assertTrue(file.getParentFile().mkdirs());
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("DEVICEMDB=/dev/ttyS3\nPAYTIME=45\nDROPSENSORCHECK=true\nPRICEPOINTCOUNT=x\n");
        }
        TcnShareUseData settings = TcnShareUseData.getInstance();
        assertEquals("/dev/ttyS3", settings.getBoardSerPortMDB());
        assertEquals(45, settings.getPayTime());
        assertTrue(settings.isDropSensorCheck());
        // The text x cannot be parsed, so the count falls back to -1; keys that are absent give ""
        // and 0 below.
        assertEquals(-1, settings.getPricePointCount());
        assertEquals("", settings.getBoardSerPortFirst());
        assertEquals(0, settings.getMdbBoardType());

        settings.setMdbBoardType(256);

        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            stored.load(in);
        }
        // The file is read again from disk to prove the setter saved it and kept DEVICEMDB.
        assertEquals("256", stored.getProperty("MDBBOARDTYPE"));
        assertEquals("/dev/ttyS3", stored.getProperty("DEVICEMDB"));
        assertEquals(256, settings.getMdbBoardType());
    }
}
