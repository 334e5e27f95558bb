// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    /**
     * Modifiers never count here: the value is the sanitized default.
     */
    public double getValue() { return attribute.value().sanitizeValue(baseValue); }
}
