/*
 * Parses a Bluetooth Heart Rate Measurement value into bpm, sensor-contact flags and RR intervals,
 * and flags packets whose median RR interval disagrees with the reported bpm.
 */
package sk.bradetix.app;

import java.util.Arrays;

final class HrPacket {
    final int bpm;
    final boolean contactSupported;
    final boolean contactDetected;
    final int[] rrTicks;
    final boolean rrWarning;

    private HrPacket(int bpm, boolean contactSupported, boolean contactDetected, int[] rrTicks) {
        this.bpm = bpm;
        this.contactSupported = contactSupported;
        this.contactDetected = contactDetected;
        this.rrTicks = rrTicks;
        int[] sorted = rrTicks.clone();
        Arrays.sort(sorted);
        // RR intervals are in 1/1024 s ticks
        double rrBpm = sorted.length == 0 || sorted[sorted.length / 2] == 0 ? 0 : 60.0 * 1024.0 / sorted[sorted.length / 2];
        // The tolerance is the larger of 12 bpm and 15 %: 120 bpm with a median of 512 ticks gives
        // 120 bpm, no warning. For even counts, the upper median is used.
        rrWarning = rrTicks.length > 0
                && (rrBpm == 0 || Math.abs(rrBpm - bpm) > Math.max(12, bpm * 0.15));
    }

    boolean usable() {
        // Contact matters only when the sensor reports contact support.
        return bpm >= 30 && bpm <= 240 && (!contactSupported || contactDetected);
    }

    static HrPacket parse(byte[] value) {
        if (value == null || value.length < 2) return null;
        int flags = value[0] & 0xFF;
        // Flag bit 0 selects a 16-bit bpm; bit 3 adds a 2-byte field that is skipped; with bit 4,
        // the remaining bytes must be a non-zero even count of RR values, otherwise the parse
        // returns null.
        int offset = (flags & 0x01) != 0 ? 3 : 2;
        if (value.length < offset) return null;
        int bpm = (flags & 0x01) != 0 ? readUint16(value, 1) : value[1] & 0xFF;
        if ((flags & 0x08) != 0) {
            offset += 2;
            if (value.length < offset) return null;
        }
        int[] rr = new int[0];
        if ((flags & 0x10) != 0) {
            if (value.length - offset < 2 || (value.length - offset) % 2 != 0) return null;
            rr = new int[(value.length - offset) / 2];
            for (int i = 0; i < rr.length; i++) rr[i] = readUint16(value, offset + i * 2);
        }
        return new HrPacket(bpm, (flags & 0x04) != 0, (flags & 0x02) != 0, rr);
    }

    private static int readUint16(byte[] value, int offset) {
        // Little-endian: low byte first.
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }
}
