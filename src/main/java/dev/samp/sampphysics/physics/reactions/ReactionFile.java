/*
 * Decodes a hit reaction file from data into a list of rule entries using Mojang codecs. Each
 * entry needs a kind id and may give blocks, a fragile flag, an unless map, a strength, a minimum
 * speed and a struck place. rule() turns an entry into a HitReactions.Rule with only kind,
 * strength, minSpeed and struck; ReactionTable uses the blocks, fragile and unless fields to
 * choose block states.
 */
package dev.samp.sampphysics.physics.reactions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.samp.sampphysics.api.HitReactions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** A file of hit reaction rules, as it is read from data. */
public record ReactionFile(List<Entry> rules) {
    /** Reads a Place by its word, reporting the known words when it is none of them. */
    private static final Codec<HitReactions.Place> PLACE = Codec.STRING.comapFlatMap(word -> {
        // Checks every Place in declaration order and takes the first whose word matches exactly,
        // so the match is case-sensitive.
        for (HitReactions.Place place : HitReactions.Place.values()) {
            if (place.word().equals(word)) return DataResult.success(place);
        }
        // The message is built only when the error is read, and it lists each known word.
        return DataResult.error(() -> "struck must be one of " + Arrays.stream(HitReactions.Place.values())
                .map(HitReactions.Place::word).toList() + ", not " + word);
    }, HitReactions.Place::word);

    /** One rule: a reaction kind, the blocks it applies to and when it goes off. */
    public record Entry(
            Identifier kind,
            List<String> blocks,
            boolean fragile,
            Map<String, String> unless,
            double strength,
            double minSpeed,
            HitReactions.Place struck) {
        /**
         * A missing field takes its default here: no blocks, not fragile, empty unless, strength
         * 0, min_speed 1.0 and struck ANY.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(entry -> entry.group(
                Identifier.CODEC.fieldOf("kind").forGetter(Entry::kind),
                Codec.STRING.listOf().optionalFieldOf("blocks", List.of()).forGetter(Entry::blocks),
                Codec.BOOL.optionalFieldOf("fragile", false).forGetter(Entry::fragile),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("unless", Map.of()).forGetter(Entry::unless),
                Codec.doubleRange(0, 1.0E9).optionalFieldOf("strength", 0.0).forGetter(Entry::strength),
                Codec.doubleRange(0.5, 1000).optionalFieldOf("min_speed", 1.0).forGetter(Entry::minSpeed),
                PLACE.optionalFieldOf("struck", HitReactions.Place.ANY).forGetter(Entry::struck)
        ).apply(entry, Entry::new));

        HitReactions.Rule rule() {
            return new HitReactions.Rule(kind, strength, minSpeed, struck);
        }
    }

    /**
     * The top-level object must have a rules list.
     */
    public static final Codec<ReactionFile> CODEC = RecordCodecBuilder.create(file -> file.group(
            Entry.CODEC.listOf().fieldOf("rules").forGetter(ReactionFile::rules)
    ).apply(file, ReactionFile::new));
}
