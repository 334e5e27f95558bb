// Stand-in for the game: only what this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.Identifier;

public interface SharedSuggestionProvider {
    /** The ids whose full text, or path alone, starts with what is typed. */
    static CompletableFuture<Suggestions> suggestResource(Iterable<Identifier> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        for (Identifier id : ids) {
            String text = id.toString();
            // Only the start of the whole id or of its path counts; the game also matches at the
            // start of a word after an underscore.
            if (text.startsWith(typed) || text.substring(text.indexOf(':') + 1).startsWith(typed)) {
                builder.suggest(text);
            }
        }
        return builder.buildFuture();
    }
}
