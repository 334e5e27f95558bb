package dev.samp.sampphysics.hooks.gameevents;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.world.PodGameEvents;

import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventDispatcher;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Posts game events across pods and, when a zone window is shared, limits the
 * listener search to the sections of that window.
 */
@Mixin(GameEventDispatcher.class)
public abstract class GameEventsInZones {

    /** The level the dispatcher posts in. */
    @Shadow @Final
    private ServerLevel level;

    /**
     * Hands the post to the pod game events, which may set a zone window
     * shared with the listener search below.
     */
    @WrapMethod(method = "post")
    private void sampphysics$postToPodsToo(final Holder<GameEvent> gameEvent, final Vec3 position,
            final GameEvent.Context context, final Operation<Void> original,
            @Share("zoneWindow") final LocalRef<BlockBounds> zoneWindow) {
        // The wrapped post runs inside postAcrossPods through the operation. A window set in
        // zoneWindow here is the one the injector below reads during the same post call, because
        // both share the "zoneWindow" name.
        PodGameEvents.postAcrossPods(this.level, gameEvent, position, context, original, zoneWindow);
    }

    /**
     * Narrows the listener search to the sections of the shared zone window.
     * Without a window the search bounds are left alone.
     */
    @Inject(method = "post", at = @At(value = "NEW", target = "java/util/ArrayList"))
    private void sampphysics$searchOnlyTheZone(final Holder<GameEvent> gameEvent, final Vec3 position,
            final GameEvent.Context context, final CallbackInfo callback,
            @Share("zoneWindow") final LocalRef<BlockBounds> zoneWindow,
            @Local(ordinal = 1) final LocalIntRef minX,
            @Local(ordinal = 2) final LocalIntRef minY,
            @Local(ordinal = 3) final LocalIntRef minZ,
            @Local(ordinal = 4) final LocalIntRef maxX,
            @Local(ordinal = 5) final LocalIntRef maxY,
            @Local(ordinal = 6) final LocalIntRef maxZ) {
        // Without a window the bounds computed by the original post are kept.
        final BlockBounds window = zoneWindow.get();
        if (window == null) {
            return;
        }
        // The bounds are replaced where the list is created, so the search that follows covers
        // only the window's sections. Block coordinates become section coordinates by flooring
        // division by 16, so block 20 gives section 1, block 47 gives section 2 and block -1 gives
        // section -1.
        minX.set(SectionPos.blockToSectionCoord(window.minX));
        minY.set(SectionPos.blockToSectionCoord(window.minY));
        minZ.set(SectionPos.blockToSectionCoord(window.minZ));
        maxX.set(SectionPos.blockToSectionCoord(window.maxX));
        maxY.set(SectionPos.blockToSectionCoord(window.maxY));
        maxZ.set(SectionPos.blockToSectionCoord(window.maxZ));
    }
}
