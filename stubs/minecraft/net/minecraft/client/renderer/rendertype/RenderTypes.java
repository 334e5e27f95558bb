// Stand-in for the game: only what this mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderTypes {
    /**
     * Null here; the game builds a shadow render type for the texture.
     */
    public static RenderType entityShadow(Identifier texture) {
        return null;
    }
}
