// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public class NoteBlock extends Block {
    public static final EnumProperty<NoteBlockInstrument> INSTRUMENT = EnumProperty.create("instrument", NoteBlockInstrument.class);

    /**
     * The game's note block also has note and powered properties.
     */
    public NoteBlock() {
        super(true, INSTRUMENT);
    }
}
