// Stand-in for Brigadier: a command line that can't be read or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        // Stack traces and suppression are always off here, while Brigadier keeps them on unless
        // ENABLE_COMMAND_STACK_TRACES is cleared.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return message.getString() + (context == null ? "" : " at position " + cursor + ": " + context);
    }

    public Message getRawMessage() {
        return message;
    }

    // Up to ten characters before the cursor, then a marker, e.g. "...ics run x<--[HERE]".
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int end = Math.min(input.length(), cursor);
        return (end > CONTEXT ? "..." : "") + input.substring(Math.max(0, end - CONTEXT), end) + "<--[HERE]";
    }

    public int getCursor() {
        return cursor;
    }
}
