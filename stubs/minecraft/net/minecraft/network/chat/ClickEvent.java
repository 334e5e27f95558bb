// Stand-in for the game: only what this mod calls.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }
}
