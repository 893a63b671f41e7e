/*
 * Runs fixed integer mixing loops over a 4244-byte buffer and a 251-int pad, then writes the
 * results to NoiseEntry.SCRATCH and NoiseEntry.ACCUM and logs them. SCRATCH depends only on the
 * loops and the app's ApplicationInfo flags, while ACCUM also folds in elapsedRealtimeNanos, so it
 * differs between calls. Integer overflow in every loop simply wraps.
 */
package com.elvavo.knoll.noise;

import android.content.Context;
import android.os.SystemClock;

import com.elvavo.knoll.utils.LogUtil;

import java.util.Arrays;

public final class _GNoise {

    public static void go(Context appContext) {
        if (appContext == null) {
            return;
        }
        byte[] scrap = new byte[4244];
        Arrays.fill(scrap, (byte) '1');
        int state = 4244;
        for (int pass = 0; pass < 14; pass++) {
            for (int idx = 0; idx < 4244; idx++) {
                int v = scrap[idx] & 0xFF;
                state = (state * 0x70EB + v) ^ (idx + pass * 17);
                scrap[idx] = (byte) (v ^ (state & 0xFF));
            }
        }
        int[] pad = new int[251];
        for (int i = 0; i < pad.length; i++) {
            pad[i] = (i ^ state) + 0x244E_A7B1;
        }
        long timeHook = SystemClock.elapsedRealtimeNanos();
        long acc = timeHook ^ 0xE1D6_0000L;
        for (int k = 0; k < pad.length; k++) {
            // Each pad entry is overwritten in place while feeding acc, so the later micro loop
            // reads the updated pad values.
            acc = (acc << 11) ^ (acc >>> 7) ^ (pad[k] ^= (int) (acc + k));
        }
        for (int round = 0; round < 114; round++) {
            // The stride is 1 + (round & 3), cycling 1, 2, 3, 4 across rounds.
            for (int j = 0; j < scrap.length; j += 1 + (round & 3)) {
                state += ((scrap[j] & 0xFF) ^ (j * round));
            }
        }
        for (int micro = 0; micro < 114; micro++) {
            long mix = (long) pad[micro % pad.length] << (micro & 15);
            acc = acc ^ mix;
            acc = ((acc << 5) ^ (acc >>> 3)) ^ micro;
        }
        // The mask clears the sign bit, so SCRATCH is never negative.
        NoiseEntry.SCRATCH = (state ^ Arrays.hashCode(scrap) ^ appContext.getApplicationInfo().flags) & 0x7FFF_FFFF;
        NoiseEntry.ACCUM = acc ^ timeHook ^ 0x244E_A7B1L ^ NoiseEntry.SCRATCH;
        LogUtil.d("launcher-noise _GNoise ACCUM=" + NoiseEntry.ACCUM + " SCRATCH=" + NoiseEntry.SCRATCH);
    }
}
