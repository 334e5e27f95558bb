// Stand-in for the game: who runs a command, where, facing which way, with which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_ENTITY =
            new SimpleCommandExceptionType(Component.translatableWithFallback("permissions.requires.entity",
                    "An entity is required to run this command here"));

    private final CommandSource output;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final Entity entity;
    private final MinecraftServer server;
    private final int permission;

    /** An entity's source at its spot; a player hears the replies. */
    public CommandSourceStack(Entity entity, int permission) {
        this(entity instanceof Player player ? player::sendSystemMessage : CommandSource.NULL,
                entity.level() instanceof ServerLevel at ? at : null, entity.position(),
                new Vec2(entity.getXRot(), entity.getYRot()), entity,
                entity.level() instanceof ServerLevel at ? at.getServer() : null, permission);
    }

    public CommandSourceStack(CommandSource output, ServerLevel level, Vec3 position, Vec2 rotation, Entity entity,
                              MinecraftServer server, int permission) {
        this.output = output;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.entity = entity;
        this.server = server;
        this.permission = permission;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) {
            throw NOT_ENTITY.create();
        }
        return entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    /** The message goes to this source's output; nothing is broadcast to operators here. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.sendSystemMessage(message.get());
    }

    /** Shown in red, which marks it as a failure. */
    public void sendFailure(Component message) {
        output.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public CommandSourceStack withLevel(ServerLevel to) {
        // Keeps the position unchanged; when the dimension changes, the game scales x and z by the
        // two dimensions' coordinate scale.
        return new CommandSourceStack(output, to, position, rotation, entity, server, permission);
    }

    public CommandSourceStack withPosition(Vec3 to) {
        return new CommandSourceStack(output, level, to, rotation, entity, server, permission);
    }

    public CommandSourceStack withRotation(Vec2 to) {
        return new CommandSourceStack(output, level, position, to, entity, server, permission);
    }
}
