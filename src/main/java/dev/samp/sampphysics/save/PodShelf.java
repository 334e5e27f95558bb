package dev.samp.sampphysics.save;

import dev.samp.sampphysics.parked.KeptReason;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public final class PodShelf {

    private static final String PODS = "pods";

    private static final String KEPT = "kept";

    // A pod file's whole resting place is "<pod id>.pod" under its first two id digits, so
    // a lookup by pod id is one path.
    private static final String ENDING = ".pod";

    /** The index as it is written now (format 4). */
    public static final String INDEX = "index.dat";

    /** The index from the write before, read when the current one cannot be. */
    public static final String INDEX_BEFORE = "index.dat_old";
    private static final Pattern SUB_FOLDER = Pattern.compile("[0-9a-f]{2}");

    /**
     * One pod's entry from an index: who it is, where it belongs and where it waits. The
     * reason details are kept as raw tags.
     */
    public record Entry(
            UUID id,
            long waitsIn,
            int cellX,
            int cellZ,
            double[] box,
            List<UUID> loadsWith,
            List<KeptReason> kept) {}

    private final Path folder;
    private final Consumer<String> note;
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private final Map<Long, List<UUID>> byChunk = new HashMap<>();

    /**
     * Set when a pod comes or goes, or when the index was read or rebuilt, so the index is
     * written on the next save.
     */
    private boolean indexWanted;
    private boolean closed;

    private PodShelf(Path folder, Consumer<String> note) {
        this.folder = folder;
        this.note = note;
    }

    /** The chunk key a pod waits in. */
    public static long chunkKey(int chunkX, int chunkZ) {
        // Each half is masked so a negative x does not sign-extend over z. For example,
        // chunkKey(-1, 2) is 0x00000002_FFFFFFFF.
        return (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
    }

    /** A shelf for a world that waits for the World Upgrader: nothing is read, nothing is written. */
    public static PodShelf closed(Path folder, Consumer<String> givenNote) {
        PodShelf shelf = new PodShelf(folder, givenNote);
        shelf.closed = true;
        return shelf;
    }

    /** Deletes the files of the given pods, returning how many files were deleted. */
    public int delete(Collection<UUID> ids) {
        if (closed) return 0;
        int gone = 0;
        List<Path> emptied = new ArrayList<>();
        for (UUID id : ids) {
            Path file = fileOf(id);
            try {
                if (Files.deleteIfExists(file)) {
                    gone++;
                    // Each parent is kept once, so the cleanup below lists every sub folder only
                    // once.
                    if (!emptied.contains(file.getParent())) emptied.add(file.getParent());
                }
            } catch (IOException problem) {
                note.accept("Could not delete the file of removed pod " + id + ": " + problem.getMessage());
            }
        }
        // Sub folders left empty by the deletes are removed too.
        for (Path sub : emptied) {
            try (DirectoryStream<Path> left = Files.newDirectoryStream(sub)) {
                // A sub folder is only deleted when nothing is left in it.
                if (!left.iterator().hasNext()) Files.delete(sub);
            } catch (IOException ignored) {
                // Could not be listed or removed: leave it be.
            }
        }
        return gone;
    }

    public Collection<Entry> entries() {
        // A copy is returned, so callers can loop while the shelf forgets or lists pods.
        return List.copyOf(entries.values());
    }

    @Nullable
    public Entry entry(UUID id) {
        return entries.get(id);
    }

    public Path fileOf(UUID id) {
        String name = id.toString();
        // UUID strings are lowercase hex, so the first two characters always match SUB_FOLDER. For
        // example, "3f2a…" becomes "3f/3f2a….pod".
        return folder.resolve(name.substring(0, 2)).resolve(name + ENDING);
    }

    /** The pod ids that have a file on disk, changing nothing. */
    public List<UUID> filesOnDisk() {
        List<UUID> found = new ArrayList<>();
        if (closed || !Files.isDirectory(folder)) return found;
        try (DirectoryStream<Path> subs = Files.newDirectoryStream(folder)) {
            for (Path sub : subs) {
                // Folders with other names are skipped without being opened.
                if (!Files.isDirectory(sub) || !SUB_FOLDER.matcher(sub.getFileName().toString()).matches()) continue;
                collect(sub, found);
            }
        } catch (IOException problem) {
            note.accept("Could not look through the saved pods in " + PODS + ": " + problem.getMessage());
        }
        return found;
    }

    /** Takes one pod out of the index. Its file stays on disk, its bytes unopened. */
    public void forget(UUID id) {
        Entry gone = entries.remove(id);
        if (gone != null) {
            unlist(gone);
            indexWanted = true;
        }
    }

    public boolean holds(UUID id) {
        return entries.containsKey(id);
    }

    public static PodShelf open(Path folder, Consumer<String> givenNote) {
        PodShelf shelf = new PodShelf(folder, givenNote);
        shelf.readIndex();
        return shelf;
    }

    /** A pod's file, as a place in the save, the way a broken file is reported. */
    public String placeOf(UUID id) {
        return folder.relativize(fileOf(id)).toString().replace('\\', '/');
    }

    /** A pod's file, read from disk without changing it. */
    public CompoundTag read(UUID id) throws IOException {
        // A closed shelf reads nothing, even for a known id.
        if (closed) throw new IOException("this world waits for the World Upgrader");
        return SaveFiles.read(fileOf(id));
    }

    /** The ids of the pods waiting in a chunk, for it to place when it loads. */
    public List<UUID> waitingIn(long chunk) {
        List<UUID> listed = byChunk.get(chunk);
        return listed == null ? List.of() : List.copyOf(listed);
    }

    /** Writes a pod's file and lists it, keeping whatever was recorded against it. */
    public void write(UUID id, CompoundTag pod, long waitsIn) throws IOException {
        if (closed) throw new IOException("this world waits for the World Upgrader");
        SaveFiles.write(fileOf(id), pod);
        Entry before = entries.get(id);
        // The kept reasons of an existing entry are carried over. A new pod starts with none.
        list(entryOf(pod, id, waitsIn, before == null ? List.of() : before.kept()));
        indexWanted = true;
    }

    /**
     * Writes the index, when something changed it or when it lists any pod.
     *
     * @param keptNow each pod's entries as they are now, asked only when the index is written
     */
    public void writeIndex(Function<UUID, List<KeptReason>> keptNow) throws IOException {
        if (closed) return;
        // An index is still rewritten whenever it lists any pod, even if nothing changed.
        if (!indexWanted && entries.isEmpty()) return;

        ListTag pods = new ListTag();
        for (Entry one : entries.values()) pods.add(written(one, keptNow.apply(one.id())));

        CompoundTag index = new CompoundTag();
        index.putInt("format", SaveFiles.FORMAT);
        index.put(PODS, pods);

        Path now = folder.resolve(INDEX);
        // Keep the one before, so a bad write can be undone and read.
        if (Files.isRegularFile(now)) SaveFiles.moveOver(now, folder.resolve(INDEX_BEFORE));
        SaveFiles.write(now, index);
        // This is cleared only after a successful write. A throw leaves it set for the next save.
        indexWanted = false;
    }

    private void collect(Path sub, List<UUID> found) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(sub, "*" + ENDING)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                try {
                    // The ".pod" ending is stripped before parsing. A name that is not a UUID
                    // throws IllegalArgumentException.
                    UUID id = UUID.fromString(name.substring(0, name.length() - ENDING.length()));
                    // Only a file in the sub folder of its own first two digits counts.
                    if (fileOf(id).getParent().equals(sub)) found.add(id);
                } catch (IllegalArgumentException notOurs) {
                    // Not a pod name, left alone.
                }
            }
        }
    }

    private static Entry entryOf(CompoundTag pod, UUID id, long waitsIn, List<KeptReason> kept) {
        int[] cell = PodTag.cellOf(pod);
        return new Entry(id, waitsIn, cell[0], cell[1], PodTag.numbers(pod, "box", 6),
                PodTag.ids(pod.getListOrEmpty("loads_with")), kept);
    }

    /** An index entry read as it was written, or null when it is incomplete. */
    @Nullable
    private static Entry fromIndex(CompoundTag one) {
        UUID id = PodTag.id(one, "id");
        int[] waits = one.getIntArray("waits_in").orElse(null);
        int[] cell = one.getIntArray("zone").orElse(null);
        // An entry missing its id, or with a wrong-length waits_in or zone, is dropped rather than
        // guessed at.
        if (id == null || waits == null || waits.length != 2 || cell == null || cell.length != 2) return null;

        List<KeptReason> kept = new ArrayList<>();
        ListTag reasons = one.getListOrEmpty(KEPT);
        for (int i = 0; i < reasons.size(); i++) {
            CompoundTag reason = reasons.getCompoundOrEmpty(i);
            Tag detail = reason.get("detail");
            // A reason without a why or a detail is skipped.
            String why = reason.getStringOr("why", "");
            if (!why.isEmpty() && detail != null) kept.add(new KeptReason(why, detail));
        }
        // waits_in holds the low int, then the high int, of the chunk key, as written by
        // written().
        return new Entry(id, chunkKey(waits[0], waits[1]), cell[0], cell[1], PodTag.numbers(one, "box", 6),
                PodTag.ids(one.getListOrEmpty("loads_with")), List.copyOf(kept));
    }

    private void list(Entry one) {
        // A re-listed pod is first taken out of its old chunk list, so it is never waiting in two
        // chunks.
        Entry before = entries.put(one.id(), one);
        if (before != null) unlist(before);
        byChunk.computeIfAbsent(one.waitsIn(), unused -> new ArrayList<>()).add(one.id());
    }

    /** Reads one index file of format 4, or null when it is missing, broken or of another format. */
    @Nullable
    private List<Entry> readFrom(Path file) {
        // A missing file returns null, so readIndex falls back to INDEX_BEFORE, then to a rebuild.
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag index = SaveFiles.read(file);
            if (index.getIntOr("format", 0) != SaveFiles.FORMAT) {
                note.accept("The pod index " + file.getFileName() + " is not in save format 4, it is left as it is");
                return null;
            }
            List<Entry> read = new ArrayList<>();
            ListTag pods = index.getListOrEmpty(PODS);
            for (int i = 0; i < pods.size(); i++) {
                Entry one = fromIndex(pods.getCompoundOrEmpty(i));
                if (one != null) read.add(one);
            }
            return read;
        } catch (IOException | RuntimeException broken) {
            note.accept("The pod index " + file.getFileName() + " cannot be read (" + broken.getMessage() + ")");
            return null;
        }
    }

    private void readIndex() {
        if (!Files.isDirectory(folder)) return; // no pods saved yet

        List<Entry> read = readFrom(folder.resolve(INDEX));
        if (read == null) {
            // A save interrupted while it was written leaves the one before it to read.
            read = readFrom(folder.resolve(INDEX_BEFORE));
            if (read != null) {
                note.accept("Using the pod index from the save before, " + INDEX_BEFORE
                        + ", with " + read.size() + " pods");
            }
        }

        // The index is reconciled with the folder: the folder wins where they disagree,
        // because the files are what actually waits.
        Set<UUID> files = new HashSet<>(filesOnDisk());
        if (read == null) {
            rebuild(files);
            return;
        }

        // An index that was read is always rewritten on the next save, carrying the reconciliation
        // below.
        indexWanted = true; // rewritten on the next save
        for (Entry one : read) list(one);

        // This iterates over a copy of the keys, because forget() removes from entries.
        for (UUID listed : List.copyOf(entries.keySet())) {
            if (!files.contains(listed)) {
                note.accept("Pod " + listed + " is in the index but its file is gone, it is taken out of the index");
                forget(listed);
            }
        }
        for (UUID found : files) {
            // takeIn notes its own failures, so this note is only given for pods actually added.
            if (entries.containsKey(found) || !takeIn(found)) continue;
            note.accept("Pod " + found + " has a file the index did not list, it is added to the index");
        }
    }

    /** Rebuilds the whole index from the pod files, when there is none to read. */
    private void rebuild(Set<UUID> files) {
        // If files are empty but an index file exists, the index is still rewritten, empty, so it
        // replaces the unreadable one.
        if (files.isEmpty() && !Files.isRegularFile(folder.resolve(INDEX))
                && !Files.isRegularFile(folder.resolve(INDEX_BEFORE))) {
            return; // no pod files and no index, nothing to write at all
        }
        int taken = 0;
        for (UUID found : files) taken += takeIn(found) ? 1 : 0;
        indexWanted = true;
        note.accept("The pod index was rebuilt from the pod files: " + taken + " pods found");
    }

    private boolean takeIn(UUID id) {
        try {
            CompoundTag pod = read(id);
            double[] at = PodTag.numbers(pod.getCompoundOrEmpty("pose"), "at", 3);
            list(entryOf(pod, id, chunkKey(
                    (int) Math.floor(at[0]) >> 4, (int) Math.floor(at[2]) >> 4), List.of()));
            return true;
        } catch (IOException | RuntimeException broken) {
            note.accept("The file of pod " + id + " cannot be read (" + broken.getMessage() + "), it is left where it is");
            return false;
        }
    }

    private void unlist(Entry one) {
        List<UUID> listed = byChunk.get(one.waitsIn());
        // An entry that was never listed under its chunk is ignored.
        if (listed == null) return;
        listed.remove(one.id());
        // Empty lists are dropped, so byChunk only holds chunks with waiting pods.
        if (listed.isEmpty()) byChunk.remove(one.waitsIn());
    }

    private static CompoundTag written(Entry one, List<KeptReason> kept) {
        CompoundTag tag = new CompoundTag();
        tag.put("id", PodTag.ints(one.id()));
        // The key is split as the low int (x), then the high int (z), which fromIndex joins back
        // with chunkKey.
        tag.put("waits_in", new IntArrayTag(new int[] {(int) one.waitsIn(), (int) (one.waitsIn() >> 32)}));
        tag.put("zone", new IntArrayTag(new int[] {one.cellX(), one.cellZ()}));
        tag.put("box", PodTag.numbers(one.box()));
        if (!one.loadsWith().isEmpty()) tag.put("loads_with", PodTag.ids(one.loadsWith()));
        if (!kept.isEmpty()) {
            ListTag reasons = new ListTag();
            for (KeptReason reason : kept) {
                CompoundTag reasonTag = new CompoundTag();
                reasonTag.put("why", StringTag.valueOf(reason.why()));
                // The detail is copied, so the written index shares no tag with the live reason.
                reasonTag.put("detail", reason.detail().copy());
                reasons.add(reasonTag);
            }
            tag.put(KEPT, reasons);
        }
        return tag;
    }

}
