// Stand-in for Brigadier: one offered text, replacing the input from start to end.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

public record Suggestion(int start, int end, String text, Message tooltip) {
    // The same suggestion made to start earlier, by taking in the input between.
    Suggestion expand(String input, int from) {
        // Only the start is extended; Brigadier also extends the end.
        return from == start ? this : new Suggestion(from, end, input.substring(from, start) + text, tooltip);
    }
}
