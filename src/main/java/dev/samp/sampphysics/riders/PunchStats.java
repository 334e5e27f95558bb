/*
 * Registers two ranged, syncable player attributes, one for punch strength and one for punch
 * cooldown, adds them to the player's default attributes, and reads them for a puncher. register
 * must run before strength or waitTicks, since both read the holders it sets.
 */
package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.compat.EngineCompat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class PunchStats {
    private static Holder<Attribute> strength;
    private static Holder<Attribute> cooldown;

    private PunchStats() {}

    public static void register() {
        // Strength defaults to 1 within -100 to 100; the cooldown, in seconds, defaults to 0
        // within 0 to 10.
        strength = stat("punch_strength", 1, -100, 100);
        cooldown = stat("punch_cooldown", 0, 0, 10);

        AttributeSupplier players = DefaultAttributes.getSupplier(EngineCompat.playerType());

        // add the punch attributes to the player's default attributes
        Map<Holder<Attribute>, AttributeInstance> withPunches = new HashMap<>(players.instances);
        withPunches.putAll(AttributeSupplier.builder().add(strength).add(cooldown).build().instances);
        // The supplier's instance map is replaced by an unmodifiable copy that holds the old
        // entries plus the two new ones.
        players.instances = Map.copyOf(withPunches);
    }

    public static double strength(LivingEntity puncher) {
        return puncher.getAttributeValue(strength);
    }

    public static int waitTicks(LivingEntity puncher) {
        // Seconds are turned into ticks and rounded up: 0.26 gives 5.2, so 6 ticks; the 0 to 10
        // range gives 0 to 200 ticks.
        return Mth.ceil(puncher.getAttributeValue(cooldown) * 20);
    }

    private static Holder<Attribute> stat(String name, double normal, double lowest, double highest) {
        Attribute stat = new RangedAttribute(
            "attribute.sampphysics." + name,
            normal,
            lowest,
            highest
        ).setSyncable(true);
        
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, Engine.idOf(name), stat);
    }
}
