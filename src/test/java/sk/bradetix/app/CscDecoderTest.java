package sk.bradetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import sk.bradetix.app.stubs.BleSensor;

/** The cadence a VIDEO tile and SOLO VIDEO show: CSC Measurement (0x2A5B) packets into rpm. */
public class CscDecoderTest {
    @Test public void rpmFromCrankRevolutionsAndTimeAcrossTheWrap() {
        CscDecoder decoder = new CscDecoder();
        assertNull("the first packet only sets the mark", decoder.parse(BleSensor.cscPacket(false, 0, 0, 10, 1000), 0));
        // 3 revolutions in 2048/1024 s = 90 rpm.
        assertEquals(Integer.valueOf(90), decoder.parse(BleSensor.cscPacket(false, 0, 0, 13, 3048), 1000));
        // Both 16-bit counters wrap: 65535 -> 1 is 2 revolutions, 65000 -> 829 is 1365/1024 s.
        decoder = new CscDecoder();
        decoder.parse(BleSensor.cscPacket(false, 0, 0, 65535, 65000), 0);
        assertEquals(Integer.valueOf(90), decoder.parse(BleSensor.cscPacket(false, 0, 0, 1, 829), 1000));
        // Wheel data ahead of the crank data is skipped.
        assertEquals(Integer.valueOf(60), decoder.parse(BleSensor.cscPacket(true, 5000, 777, 2, 1853), 2000));
    }

    @Test public void noCrankDataIsNullAndAStoppedCrankReadsZeroAfterThreeSeconds() {
        CscDecoder decoder = new CscDecoder();
        assertNull(decoder.parse(new byte[]{0x01, 1, 0, 0, 0, 10, 0}, 0));
        assertNull(decoder.parse(new byte[]{0x02, 1, 0}, 0));
        assertNull(decoder.parse(null, 0));
        decoder.parse(BleSensor.cscPacket(false, 0, 0, 100, 0), 0);
        assertEquals(Integer.valueOf(60), decoder.parse(BleSensor.cscPacket(false, 0, 0, 101, 1024), 1000));
        // The sensor repeats its last crank event while the pedals stand still.
        assertEquals(Integer.valueOf(60), decoder.parse(BleSensor.cscPacket(false, 0, 0, 101, 1024), 4000));
        assertEquals(Integer.valueOf(0), decoder.parse(BleSensor.cscPacket(false, 0, 0, 101, 1024), 4001));
        assertNull("a packet without crank data gives no cadence", decoder.parse(new byte[]{0x01, 1, 0, 0, 0, 10, 0}, 4002));
    }
}
