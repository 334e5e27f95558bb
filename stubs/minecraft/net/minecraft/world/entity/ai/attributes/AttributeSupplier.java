// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    // Private and final in the game; the mod replaces it (access widener).
    public Map<Holder<Attribute>, AttributeInstance> instances;

    public AttributeSupplier(Map<Holder<Attribute>, AttributeInstance> instances) {
        this.instances = instances;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Holder<Attribute>, AttributeInstance> built = new HashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            built.put(attribute, new AttributeInstance(attribute));
            return this;
        }

        public AttributeSupplier build() { return new AttributeSupplier(Map.copyOf(built)); }
    }
}
