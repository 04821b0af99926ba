/*
 * Hashes a string to 64 bits by mixing each character in with xor, multiply and shift, then a
 * final multiply and shift; an instance keeps the last result for getHash, while hashOf returns
 * the same value without state.
 */
package com.pelmerex.smc.analysis;

/** Stable 64-bit string hash; keeps the hash of the last value passed to {@link #update}. */
public final class StringHasher {

    private static final long HASH_SEED = -7046029254386353131L;
    private static final long HASH_MULTIPLIER = -4417276706812531889L;

    private long hash;

    public void update(String value) {
        hash = computeHash(value);
    }

    public void reset() {
        hash = 0L;
    }

    public static long hashOf(String value) {
        return computeHash(value);
    }

    public long getHash() {
        return hash;
    }

    private static long computeHash(String value) {
        long h = HASH_SEED;
        for (int i = 0; i < value.length(); i++) {
            h = (h ^ value.charAt(i)) * HASH_MULTIPLIER;
            h ^= h >>> 29;
        }
        h *= HASH_SEED;
        h ^= h >>> 32;
        // A computed hash is never 0, so getHash returns 0 only before any update or after reset.
        return h == 0L ? HASH_MULTIPLIER : h;
    }
}
