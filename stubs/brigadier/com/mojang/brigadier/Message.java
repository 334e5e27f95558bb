// Stand-in for Brigadier: text shown to a user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
