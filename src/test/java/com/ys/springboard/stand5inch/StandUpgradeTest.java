/*
 * Runs the drive firmware upgrade, started by request 170 or reqUpdataDrive, against the stand
 * board. It checks the app messages for a missing file (491), progress (492) and completion (493).
 */
package com.ys.springboard.stand5inch;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.ys.springboard.TcnUtility;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** In name order: c asks again once the firmware file that b sent is gone. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StandUpgradeTest {

    @AfterClass
    public static void stop() {
        StandRig.stop();
    }

    @Test
    public void a_missingFirmwareFileIsReported() throws Exception {
        StandRig rig = StandRig.get();
        rig.clear();

        // With no firmware file on storage, request 170 gives 491 with arg1 0.
        StandRig.request(170, 0, 0, null, null, null);
        assertEquals(0, rig.m_App.await(491).arg1);
    }

    @Test
    public void b_firmwareIsSentFrameByFrame() throws Exception {
        StandRig rig = StandRig.get();
        rig.clear();
        // The drive reads this exact name from TcnFolder on external storage.
        File firmware = new File(TcnUtility.getExternalStorageDirectory() + "/TcnFolder", "ys_updata_drive_5inch_v2.bin");
        // 600 bytes, where each byte is its index cut to 8 bits.
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), image);
        try {
            // Asked while the writer still waits for the board's answer to the time display.
            rig.m_Drive.sendShowTimeCmd();
            rig.m_Drive.reqUpdataDrive(0);
            // Progress messages come with arg1 1, and arg2 is 33 and then 66, before 493 with arg1
            // 1 reports completion.
            Message first = rig.m_App.await(492);
            assertEquals(1, first.arg1);
            assertEquals(33, first.arg2);
            assertEquals(66, rig.m_App.await(492).arg2);
            assertEquals(1, rig.m_App.await(493).arg1);
        } finally {
            // Removed even when an assertion fails, so the next test finds no file.
            firmware.delete();
        }
    }

    @Test
    public void c_firmwareRemovedAfterAnUpgradeIsReportedMissing() throws Exception {
        StandRig rig = StandRig.get();
        rig.clear();

        StandRig.request(170, 0, 0, null, null, null);
        assertEquals(0, rig.m_App.await(491).arg1);
    }
}
