package dev.samp.sampphysics.hooks.rays;

import dev.samp.sampphysics.world.ClipRules;
import dev.samp.sampphysics.world.ClipRulesHolder;

import net.minecraft.world.level.ClipContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries a ray's clipping rules on its clip context.
 */
@Mixin(ClipContext.class)
public abstract class ClipRulesOnContext implements ClipRulesHolder {

    /** The ray's clipping rules, plain unless set. */
    @Unique
    private ClipRules sampphysics$rules = ClipRules.PLAIN;

    /** {@inheritDoc} */
    @Override
    public ClipRules sampphysics$rules() {
        // This holds PLAIN until set, and is null only if null was passed to the setter.
        return this.sampphysics$rules;
    }

    /** {@inheritDoc} */
    @Override
    public void sampphysics$setRules(final ClipRules rules) {
        // The rules are stored as given, without a null check.
        this.sampphysics$rules = rules;
    }
}
