// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final FluidState defaultState;

    Fluid(String name) {
        this.name = name;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSame(Fluid other) {
        return this == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        // Matches only a tag named like the fluid; the game uses real tags.
        return this != Fluids.EMPTY && tag.location().equals(Identifier.withDefaultNamespace(name));
    }
}
