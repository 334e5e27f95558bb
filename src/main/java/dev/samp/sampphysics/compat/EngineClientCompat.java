package dev.samp.sampphysics.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

import org.joml.Quaternionfc;
import org.lwjgl.glfw.GLFW;

/** Client-side seams over Minecraft's API. */
public final class EngineClientCompat {

    private EngineClientCompat() {}

    /** Whether either Alt key is held. */
    public static boolean altDown() {
        // GLFW reports left and right Alt as separate keys, so both are checked.
        return keyDown(GLFW.GLFW_KEY_LEFT_ALT) || keyDown(GLFW.GLFW_KEY_RIGHT_ALT);
    }

    /** The camera driving the current frame. */
    public static Camera cameraOf(Minecraft mc) {
        // Callers get the camera of the current frame, not one tied to any entity.
        return mc.gameRenderer.getMainCamera();
    }

    /** The sounds chosen for this instance; not available here, so always null. */
    public static net.minecraft.client.sounds.WeighedSoundEvents chosenSounds(SoundInstance sound) {
        // Callers must handle null, whatever sound is passed; resolveSound is the way to pick one.
        return null;
    }

    /** Chunk-packet column X coordinate. */
    public static int columnX(ClientboundLevelChunkWithLightPacket packet) {
        return packet.getX();
    }

    /** Chunk-packet column Z coordinate. */
    public static int columnZ(ClientboundLevelChunkWithLightPacket packet) {
        return packet.getZ();
    }

    /** The GPU's name, vendor and backend; empty when no device is available. */
    public static String gpuName() {
        // With no device this returns an empty string instead of failing, so callers can print the
        // result without a check. Example output: "R (V, B 1.0)".
        GpuDevice device = RenderSystem.tryGetDevice();
        return device == null
                ? ""
                : device.getRenderer() + " (" + device.getVendor()
                        + ", " + device.getBackendName() + " " + device.getVersion() + ")";
    }

    /** Whether the player has switched the GUI off. */
    public static boolean guiHidden(Minecraft mc) {
        return mc.options.hideGui;
    }

    /** Whether a physical key is held. */
    public static boolean keyDown(int key) {
        // Reads the key's state from the game window, so key bindings have no effect on the
        // result.
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), key);
    }

    /** Pick the sound for this instance. */
    public static WeighedSoundEvents resolveSound(SoundInstance sound, SoundManager manager) {
        return sound.resolve(manager);
    }

    /** The same material with its sprite and layer swapped. */
    public static BakedQuad.MaterialInfo retexture(BakedQuad.MaterialInfo base, TextureAtlasSprite sprite, ChunkSectionLayer layer) {
        // Item render type, shade and light emission come from base; the fourth argument is always
        // -1, whatever base holds.
        return new BakedQuad.MaterialInfo(sprite, layer, base.itemRenderType(), -1, base.shade(), base.lightEmission());
    }

    /** The light face if the quad is diffuse-shaded, or {@code null} otherwise. */
    public static Direction shadeFace(QuadView quad) {
        // Callers must null-check: a quad without diffuse shading has no face here.
        return quad.diffuseShade() ? quad.lightFace() : null;
    }

    /** Rotate the pose stack by a quaternion. */
    public static void rotate(PoseStack poseStack, Quaternionfc rotation) {
        poseStack.mulPose(rotation);
    }

    /** The screen currently in front, if any. */
    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    /** Swap the screen in front. */
    public static void setScreen(Minecraft mc, Screen screen) {
        mc.setScreen(screen);
    }
}
