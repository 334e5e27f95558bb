package dev.samp.sampphysics.world.sounds;

import com.mojang.blaze3d.audio.Channel;

import dev.samp.sampphysics.compat.EngineClientCompat;
import dev.samp.sampphysics.hooks.sounds.SoundChannelSource;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Seen;
import dev.samp.sampphysics.world.Where;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/// A wrapper around a sound that recalculates the sound's position based on the pod it is on.
///
/// Implemented as a forwarder for a sound instance, and then rewriting its position and tickable
/// methods to move appropriately with the pod, including its motion.
public class PodSound implements ForwardingSound, TickableSoundInstance {
    /// The pod we're tracking.
    /// Set to null if the pod is dead.
    private Pod pod;

    /// Last known good position of the sound, if the pod ever falls off the physics map!
    private double lastX,lastY, lastZ;

    public SoundInstance instance;

    /**
     * Returns the sound unchanged if there is no client level, if it is already a PodSound (so it
     * is never wrapped twice), or if no pod is found at its position.
     */
    public static SoundInstance followPod(SoundInstance sound) {
        // We determine the chunk our sound is in, and from that which pod we are in.
        // Then we rewrite the position of this sound to move relative to the pod.

        ClientLevel level = Minecraft.getInstance().level;
        if(level == null || sound instanceof PodSound) return sound;

        // The pod is found from x and z only. The sound's y plays no part in the lookup.
        Pod pod = Where.pod(level, sound.getX(), sound.getZ());
        if (pod == null) return sound; // Not near a pod.

        return new PodSound(sound, pod);
    }

    /**
     * If the sound has a PodSound registered through SoundWrapperExtra, that PodSound is returned;
     * otherwise the sound itself is returned.
     */
    public static SoundInstance followerOf(SoundInstance sound) {
        PodSound mine = sound instanceof SoundWrapperExtra sw ? sw.wrappingSound() : null;
        return mine != null ? mine : sound;
    }

    public PodSound(SoundInstance instance, Pod pod) {
        this.instance = instance;
        this.pod = pod;

        // Only sounds that implement SoundWrapperExtra get this back-link, so followerOf can find
        // the wrapper only for those.
        if(instance instanceof SoundWrapperExtra e)  e.setWrappingSound(this);
    }

    // Forwarded to the wrapped sound.
    @Override
    public CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary soundBuffers, Identifier id, boolean looping) {
        return instance.getAudioStream(soundBuffers, id, looping);
    }

    public WeighedSoundEvents getOrResolve(SoundManager mgr) {
        return EngineClientCompat.resolveSound(instance, mgr);
    }

    public WeighedSoundEvents getSoundEvent() {
        return EngineClientCompat.chosenSounds(instance);
    }

    @Override
    public double getX() {
        // While the pod is alive, every read recomputes and caches the world position. Once
        // updateChannel has cleared pod, the last cached value is returned and the sound stays
        // where it was.
        if (pod != null) lastX = worldSpot().x;
        return lastX;
    }

    @Override
    public double getY() {if (pod != null) lastY = worldSpot().y; return lastY;}

    @Override
    public double getZ() {
       if (pod != null) lastZ = worldSpot().z;
       return lastZ;
    }

    @Override
    public boolean isStopped() {
        // Sounds that cannot tick count as stopped once they can no longer play.
        return instance instanceof TickableSoundInstance st ? st.isStopped() : !instance.canPlaySound();
    }

    // Defer to the wrapped sound for engine compability.
    @Override
    public WeighedSoundEvents resolve(SoundManager soundManager) {
        return EngineClientCompat.resolveSound(instance, soundManager);
    }

    // We tick our wrapped tick-able sound. Its own position is overridden by ours.
    @Override
    public void tick() {
        // Only tickable wrapped sounds are ticked. Others have nothing to advance.
        if (instance instanceof TickableSoundInstance st) st.tick();
    }

    public void unload(Channel pChannel) {
        // Leaves the source with zero velocity when this sound lets go of the channel.
        stopMoving(((SoundChannelSource)pChannel).getSource());
    }

    // Sets the OpenAL velocity of the channel so doppler follows the pod's motion relative to the listener.
    public void updateChannel(Channel pChannel) {
        int src = ((SoundChannelSource)pChannel).getSource();

        // Clearing pod here freezes getX, getY and getZ at their last cached values from now on.
        if (pod == null || pod.isRemoved()) {
            pod = null;
            stopMoving(src);
            return;
        }
        // Set the velocity to match the pod. Which requires knowing the pods velocity.

        Minecraft mc = Minecraft.getInstance();

        // Motion of the pod at the sound's position, written back into the same vector.
        Vector3d sound = new Vector3d(instance.getX(), instance.getY(), instance.getZ());
        // The query uses the wrapped sound's own coordinates, not worldSpot(), and the result
        // overwrites the vector with a velocity.
        Seen.motionAt(mc.level, sound, sound);
        // If the listener is somehow missing, we can't apply effects that have any chance of being correct
        Entity cameraEntity = mc.getCameraEntity();
        if (cameraEntity == null) {
            stopMoving(src);
            return;
        }

        // Calculate the velocity of our listener on per second basis.
        Vec3 pVec = cameraEntity.position();
        // Movement over one tick times 20 ticks per second gives blocks per second. For example,
        // 0.25 blocks in one tick gives 5 blocks/s.
        double ex = (pVec.x - cameraEntity.xo)*20, // Displacement * 20 = (Displacement / 0.05) velocity
               ey = (pVec.y - cameraEntity.yo)*20,
               ez = (pVec.z - cameraEntity.zo)*20;

        // Both settings apply to the whole OpenAL context, not just this source, and they are
        // written again on every update.
        AL11.alSpeedOfSound(1800);
        // The velocity set below is the pod's motion minus the listener's. For example, a pod
        // moving at (8,0,0) with a listener at (5,0,0) gives (3,0,0).
        AL10.alDopplerFactor(0.4f);

        // The emitter's velocity is given relative to the listener, by subtracting the listener's velocity.
        AL10.alSource3f(src, AL10.AL_VELOCITY,(float)(sound.x - ex),(float)(sound.y -ey), (float)(sound.z-ez));
    }

    @Override
    public SoundInstance wrapped() {
        return instance;
    }

    /**
     * Writes zero to the same source parameter that updateChannel sets.
     */
    private static void stopMoving(int src) { AL10.alSource3f(src, AL10.AL_VELOCITY, 0,0,0); }

    /**
     * Treats the wrapped sound's coordinates as pod-local and maps them through the pod's current
     * pose. A new Vec3 is built on every call.
     */
    private Vec3 worldSpot() { return pod.pose().toWorld(new Vec3(instance.getX(), instance.getY(), instance.getZ())); }
}
