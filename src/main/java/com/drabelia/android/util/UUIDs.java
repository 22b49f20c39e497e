package com.drabelia.android.util;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Makers of the ids that the app gives to records it creates before the server knows them.
 */
public class UUIDs {

    /**
     * 100-ns intervals between the start of the Gregorian calendar (1582-10-15) and the Unix
     * epoch, the offset of a version 1 timestamp.
     */
    private static final long GREGORIAN_TO_UNIX_OFFSET = 0x01B21DD213814000L;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Variant bits, a random clock sequence and a random node id (with the multicast bit set, as
     * RFC 4122 asks for a node that is not a MAC address). Fixed for the life of the process.
     */
    private static final long CLOCK_SEQ_AND_NODE = makeClockSeqAndNode();

    private static long lastTimestamp = 0;

    /**
     * A random (version 4) UUID.
     */
    public static UUID random() {
        return UUID.randomUUID();
    }

    /**
     * A time-based (version 1) UUID from the current time. Two calls in the same 100 ns interval
     * still get different timestamps, so the ids are unique within the process.
     */
    public static synchronized UUID timeBased() {
        long timestamp = System.currentTimeMillis() * 10000 + GREGORIAN_TO_UNIX_OFFSET;
        if (timestamp <= lastTimestamp) {
            timestamp = lastTimestamp + 1;
        }
        lastTimestamp = timestamp;

        long mostSigBits = (timestamp & 0xFFFFFFFFL) << 32     // time_low
                | ((timestamp >>> 32) & 0xFFFFL) << 16          // time_mid
                | 0x1000L                                        // version 1
                | ((timestamp >>> 48) & 0x0FFFL);                // time_hi
        return new UUID(mostSigBits, CLOCK_SEQ_AND_NODE);
    }

    private static long makeClockSeqAndNode() {
        long clockSeq = RANDOM.nextInt(0x4000);
        long node = (RANDOM.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;
        return 0x8000000000000000L | (clockSeq << 48) | node;
    }
}
