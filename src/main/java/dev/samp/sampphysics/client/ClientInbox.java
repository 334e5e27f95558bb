/*
 * Registers a receiver for every server-to-client message kind and, when one arrives, hands the
 * message to the client's thread, where it is dispatched by type. Physics data, world values and
 * player holds go straight to their handlers. Every other message needs the current level's
 * ClientPodGrid and is applied to this client's copies of the pods in it. Pod messages name their
 * pod by zone cell or by id; when the grid lacks that pod, the message is logged and dropped
 * rather than thrown.
 */
package dev.samp.sampphysics.client;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.ClientPodGrid;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.net.ToClient;
import dev.samp.sampphysics.net.Wire;
import dev.samp.sampphysics.physics.blocks.BlockData;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.riders.Rider;

import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/// Takes the messages the server sends to clients and applies them on the client's thread,
/// mostly to this client's copy of the pods.
///
public final class ClientInbox {
    private ClientInbox() {}

    /**
     * Registers one receiver per kind in Wire.TO_CLIENT; the generic helper below keeps each
     * registration typed to its own message class.
     */
    public static void listen() {
        for (Wire.Kind<?> kind : Wire.TO_CLIENT) listen(kind);
    }

    /// This client's copy of the pod at `cell`, or `null` logging that it doesn't have it.
    private static @Nullable DrawnPod known(ClientPodGrid grid, long cell, String what) {
        DrawnPod pod = grid.drawnAt(cell);
        if (pod == null) {
            Engine.LOGGER.error(
                "Got pod {} at zone cell {}, {}, which this client does not have",
                what,
                ChunkPos.getX(cell),
                ChunkPos.getZ(cell)
            );
        }
        return pod;
    }

    //
    // Taking the messages.
    //

    private static <T extends ToClient> void listen(Wire.Kind<T> kind) {
        // Queuing take through context.client().execute means pod, grid and level state is only
        // read and changed on the client's thread.
        ClientPlayNetworking.registerGlobalReceiver(kind.type(), (message, context) -> context.client().execute(() -> take(message)));
    }

    private static void take(ToClient message) {
        switch (message) {
            case ToClient.PhysicsData data -> BlockData.takeFromServer(data.files());
            case ToClient.WorldValues values -> BlockData.takeWorldFromServer(values.world());
            case ToClient.HoldPlayer hold -> Rider.of(Minecraft.getInstance().player).waitFor(hold.pod(), hold.spot());
            default -> {
                // A grid that isn't a ClientPodGrid is treated the same as no grid, so one log
                // line covers both cases.
                ClientPodGrid grid = PodGrid.forLevel(Minecraft.getInstance().level) instanceof ClientPodGrid found
                    ? found
                    : null;
                if (grid == null) {
                    Engine.LOGGER.error("Got {} for a level without pods", message.type().id().getPath());
                    return;
                }
                takeForPods(grid, message);
            }
        }
    }

    private static void takeForPods(ClientPodGrid grid, ToClient message) {
        switch (message) {
            case ToClient.PodShown shown -> {
                // The pod is placed at the reported cell and starts at the `before` pose; arrive
                // then gets both poses and the tick so the replay can begin from them.
                DrawnPod pod = (DrawnPod) grid.addPodAt(shown.id(), ChunkPos.getX(shown.cell()), ChunkPos.getZ(shown.cell()), new Pose(shown.before()));
                pod.arrive(grid.clock(), shown.tick(), shown.before(), shown.now(), shown.blocks(), shown.name());
            }
            case ToClient.PodReady ready -> {
                DrawnPod pod = known(grid, ready.cell(), "ready");
                if (pod != null) pod.complete();
            }
            case ToClient.PodGone gone -> {
                DrawnPod pod = known(grid, gone.cell(), "gone");
                if (pod != null) grid.removePod(pod, RemovalKind.REMOVED);
            }
            case ToClient.PodStopped stopped -> {
                DrawnPod pod = known(grid, stopped.cell(), "stopped");
                if (pod != null) pod.stopFromServer();
            }
            case ToClient.PodResized resized -> {
                DrawnPod pod = known(grid, resized.cell(), "resized");
                if (pod != null) {
                    // The old bounds are captured before setBounds overwrites them, and
                    // zoneResized fires only when the new block bounds really differ.
                    BlockBounds before = new BlockBounds(pod.zone().getBoundingBox());
                    pod.zone().setBounds(resized.blocks());
                    if (!Objects.equals(before, resized.blocks())) pod.zoneResized();
                }
            }
            case ToClient.PodRenamed renamed -> {
                // Renames and splits find pods by id through owningPod, not by zone cell like the
                // other pod messages.
                Pod pod = grid.owningPod(renamed.id());
                if (pod == null) {
                    Engine.LOGGER.error("Got a name for pod {}, which this client does not have", renamed.id());
                    return;
                }
                pod.rename(renamed.name());
            }
            case ToClient.PodSplit split -> {
                Pod piece = grid.owningPod(split.piece()), parent = grid.owningPod(split.parent());
                // Both lookups must yield drawn pods; if either is missing or not drawn, the split
                // is logged and skipped.
                if (piece instanceof DrawnPod drawnPiece && parent instanceof DrawnPod drawnParent) {
                    drawnPiece.splitFrom(grid.clock(), drawnParent, split.inParent());
                } else {
                    Engine.LOGGER.error(
                        "Got a split of pod {} from {}, this client lacks one of them",
                        split.piece(),
                        split.parent()
                    );
                }
            }
            case ToClient.Poses poses -> {
                // The clock hears the tick even when no pod moved, so replay pacing keeps
                // following the server; only afterwards is each moved pod's report stored under
                // that tick.
                grid.clock().heard(poses.sinceLastMs(), poses.tick(), poses.still());
                for (ToClient.Moved moved : poses.moved()) {
                    DrawnPod pod = known(grid, moved.cell(), "moved");
                    if (pod != null) pod.takeReport(poses.tick(), moved.pose());
                }
            }
            // Only messages not matched by the first three cases in take reach here; any such kind
            // not handled above throws.
            default -> throw new IllegalStateException("not a pod message: " + message);
        }
    }
}
