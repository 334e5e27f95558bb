/*
 * Gives a collision context that answers each query from the wrapped entity as it is at that
 * moment: standing on fluid, being above a shape, descending and the main-hand item are all read
 * from the entity.
 */
package dev.samp.sampphysics.riders.contexts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ReusedEntityCollisionContext extends EntityCollisionContext {
   private final Entity entity;

   public ReusedEntityCollisionContext(Entity entity) {
      // The parent gets fixed false, zero and empty values; the overrides below read the entity
      // instead.
      super(false, false, 0.0, ItemStack.EMPTY, false, entity);
      this.entity = entity;
   }

   @Override
   public boolean canStandOnFluid(FluidState above, FluidState fluid) {
      // Standing needs a living entity able to stand on this fluid, and a different fluid type
      // above, so only the top of a fluid column holds it up.
      return this.entity instanceof LivingEntity living
                  && (living.canStandOnFluid(fluid) && !above.getType().isSame(fluid.getType()));
   }
   
   @Override
   public boolean isAbove(VoxelShape box, BlockPos pos, boolean yDefault) {
      // Compares the entity's Y with the shape's top at pos; the subtracted offset lets a Y just
      // under the top still count as above.
      return entity.getY() > (double)pos.getY() + box.max(Direction.Axis.Y) - 9.999999747378752e-06;
   }

   @Override
   public boolean isDescending() {
      return entity.isDescending();
   }

   @Override
   public boolean isHoldingItem(Item item) {
      return entity instanceof LivingEntity living && living.getMainHandItem().is(item);
   }
}
