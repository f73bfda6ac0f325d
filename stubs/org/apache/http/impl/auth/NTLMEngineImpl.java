/*
 * STAND-IN, not the real class: StringHelper.hashInRange calls NTLMEngineImpl.h(int, int), which
 * no served package has public. This is the one static helper it needs: rotate left, the step
 * that the MD4 rounds apply to a + F(b, c, d) + x.
 */
package org.apache.http.impl.auth;

public final class NTLMEngineImpl {
    public static int h(int value, int bits) {
        return (value << bits) | (value >>> (32 - bits));
    }
}
