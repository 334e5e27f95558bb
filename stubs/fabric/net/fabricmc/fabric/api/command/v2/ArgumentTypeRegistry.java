// Stand-in for Fabric API: keeps every registered argument type by its class.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.arguments.ArgumentType;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.synchronization.ArgumentTypeInfo;
import net.minecraft.resources.Identifier;

public final class ArgumentTypeRegistry {
    /** What was registered, in order, by argument class. */
    public static final Map<Class<?>, Registered> REGISTERED = new LinkedHashMap<>();

    private ArgumentTypeRegistry() {
    }

    public static <A extends ArgumentType<?>> void registerArgumentType(Identifier id, Class<? extends A> type, ArgumentTypeInfo<A, ?> info) {
        if (REGISTERED.putIfAbsent(type, new Registered(id, info)) != null) {
            throw new IllegalArgumentException("Argument type " + type.getName() + " is already registered");
        }
    }

    public record Registered(Identifier id, ArgumentTypeInfo<?, ?> info) {
    }
}
