// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

public class LivingEntity extends Entity implements ItemOwner {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;

    protected LivingEntity() {}

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @SuppressWarnings("unchecked")
    public double getAttributeValue(Holder<Attribute> attribute) {
        if (getType() == null) return 0;
        // Only the type's default supplier is read here, so modifiers never count and a missing
        // attribute gives 0; the game reads the entity's own map and throws for a missing one.
        AttributeInstance instance = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) getType()).instances.get(attribute);
        return instance == null ? 0 : instance.getValue();
    }

    public ItemStack getMainHandItem() { return ItemStack.EMPTY; }
    public void swing(InteractionHand hand) { swing(hand, false); }
    public void swing(InteractionHand hand, boolean updateSelf) {}

    public boolean onClimbable() { return false; }
    public boolean canStandOnFluid(FluidState fluid) { return false; }
    public Optional<BlockPos> getSleepingPos() { return Optional.empty(); }
    public Direction getBedOrientation() { return null; }

    public Fallsounds getFallSounds() { return new Fallsounds(null, null); }
    public DamageSources damageSources() { return new DamageSources(); }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public record Fallsounds(SoundEvent small, SoundEvent big) {}
}
