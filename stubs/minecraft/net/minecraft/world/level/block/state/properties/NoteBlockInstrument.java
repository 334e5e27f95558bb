// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    HARP;

    public boolean worksAboveNoteBlock() {
        return false;
    }
}
