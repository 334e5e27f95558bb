/*
 * Checks that setting pod_tracking_range to NaN is refused and that the earlier 320 is still what
 * SYNC_RANGE reads.
 */
package dev.samp.sampphysics.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampphysics.EngineOptions;

import org.junit.jupiter.api.Test;

class SettingsFileTest {

    @Test
    void nanIsRefusedAndNotStored() {
        // A valid value is stored first, so the refused one has something to leave in place.
        assertTrue(EngineOptions.OPTIONS.set("pod_tracking_range", "320"));
        assertFalse(EngineOptions.OPTIONS.set("pod_tracking_range", "NaN"));
        assertEquals(320, EngineOptions.SYNC_RANGE.getAsDouble());
    }
}
