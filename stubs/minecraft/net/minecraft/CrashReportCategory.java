// Stand-in for the game: only what this mod calls.
package net.minecraft;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// Plain: the details are not kept.
public class CrashReportCategory {
    public CrashReportCategory(String title) {
    }

    public static void populateBlockDetails(CrashReportCategory category, Level level, BlockPos pos, BlockState state) {
    }

    /**
     * Keeps neither the name nor the value and returns this, unlike the game, which records the
     * detail for the crash report.
     */
    public CrashReportCategory setDetail(String name, Object value) {
        return this;
    }
}
