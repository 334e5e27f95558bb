// Stand-in for the game: only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /**
     * Always null here; the game gives the renderer registered for the entity's type.
     */
    public EntityRenderer getRenderer(Entity entity) {
        return null;
    }
}
