/*
 * Finds every live pod that must load along with a given one. `of` walks a worklist from the seed:
 * each pod taken from it is added to the result, and so are all pods whose box overlaps it and all
 * pods its block actors name through `sampphysics$loadTogether`. For example, if A overlaps B and
 * a block on B links C, seeding A yields A, B and C. `PodExtensions` may then add more pods to the
 * finished set.
 */
package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.fabric.PodExtensions;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.world.Where;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Collection;
import java.util.Set;

/** The group of live pods that must load together: overlapping pods and pods tied by their block actors. */
public final class LoadGroup {
    private LoadGroup() {
    }

    public static Collection<LivePod> of(final LivePod seed) {
        final Set<LivePod> found = new ObjectOpenHashSet<>();
        final Set<LivePod> waiting = new ObjectOpenHashSet<>();

        waiting.add(seed);
        while (!waiting.isEmpty()) {
            // Any order is fine: the walk only gathers the set, and it ends because each pod
            // enters `found` at most once.
            final LivePod pending = waiting.iterator().next();
            waiting.remove(pending);
            found.add(pending);
            for (final Pod overlap : Where.overlapping(pending.getLevel(), new Bounds(pending.enclosingBox())))
                if (!found.contains((LivePod) overlap)) waiting.add((LivePod) overlap);
            for (final ActingBlockEntity acting : pending.zone().blockActors()) {
                final Iterable<Pod> linkPods = acting.sampphysics$loadTogether();
                // A null from a block actor means it links no pods.
                if (linkPods == null) continue;
                for (final Pod linkPod : linkPods)
                    if (!found.contains((LivePod) linkPod)) waiting.add((LivePod) linkPod);
            }
        }
        PodExtensions.extendLoadGroup(found);
        return found;
    }
}
