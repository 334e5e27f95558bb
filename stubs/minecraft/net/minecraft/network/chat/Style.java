// Stand-in for the game: only what this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Four fields only; the game's Style also has bold, italic and font.
 */
public record Style(ChatFormatting color, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withColor(ChatFormatting to) {
        return new Style(to, underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean to) {
        return new Style(color, to, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent to) {
        return new Style(color, underlined, to, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent to) {
        return new Style(color, underlined, clickEvent, to);
    }
}
