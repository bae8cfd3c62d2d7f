package sk.bradetix.app;

/**
 * Turns Cycling Speed and Cadence measurements (0x2A5B) into pedal revolutions per minute. One
 * decoder per cadence link, because the cadence comes from the difference to the previous packet.
 */
final class CscDecoder {
    int revolutions = -1, eventTime;
    long changedAt;
    Integer rpm;

    /**
     * Returns the cadence after this packet, or null when the packet holds no crank data or is the
     * first one. Crank counters and event times (1/1024 s) are 16-bit and wrap around; a crank
     * that reports no new event for more than 3 s reads as 0.
     */
    Integer parse(byte[] value, long now) {
        if (value == null || value.length < 1) return null;
        int flags = value[0] & 0xFF;
        // Bit 0 adds 6 bytes of wheel data before the crank data, bit 1 marks the crank data.
        int offset = (flags & 0x01) != 0 ? 7 : 1;
        if ((flags & 0x02) == 0 || value.length < offset + 4) return null;
        int revs = uint16(value, offset), time = uint16(value, offset + 2);
        if (revolutions < 0) changedAt = now;
        else if (time != eventTime) {
            rpm = (int) Math.round(((revs - revolutions) & 0xFFFF) * 60 * 1024.0 / ((time - eventTime) & 0xFFFF));
            changedAt = now;
        } else if (now - changedAt > 3000) rpm = 0;
        revolutions = revs; eventTime = time;
        return rpm;
    }

    static int uint16(byte[] value, int offset) { return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8); }
}
