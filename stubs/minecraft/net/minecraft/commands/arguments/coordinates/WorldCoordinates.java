// Stand-in for the game: three coordinates, each absolute or relative to the source's position (~, ~2.5).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(double x, boolean relativeX, double y, boolean relativeY, double z, boolean relativeZ) {
    private static final SimpleCommandExceptionType INCOMPLETE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos3d.incomplete",
                    "Incomplete (expected 3 coordinates)"));
    private static final SimpleCommandExceptionType NOT_INTEGER =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.missing.int",
                    "Expected a block position"));

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 from = source.getPosition();
        return new Vec3(relativeX ? from.x + x : x, relativeY ? from.y + y : y, relativeZ ? from.z + z : z);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        return BlockPos.containing(getPosition(source));
    }

    /** Reads "x y z"; with wholeNumbers, absolute values must be integers. */
    static WorldCoordinates parse(StringReader reader, boolean wholeNumbers) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    throw INCOMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            if (!reader.canRead()) {
                throw INCOMPLETE.createWithContext(reader);
            }
            // Only ~ marks a coordinate; the game also accepts ^ local coordinates, which here
            // fail as a missing number.
            relative[i] = reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else {
                int start = reader.getCursor();
                values[i] = reader.readDouble();
                if (wholeNumbers && values[i] != Math.floor(values[i])) {
                    reader.setCursor(start);
                    throw NOT_INTEGER.createWithContext(reader);
                }
            }
        }
        return new WorldCoordinates(values[0], relative[0], values[1], relative[1], values[2], relative[2]);
    }
}
