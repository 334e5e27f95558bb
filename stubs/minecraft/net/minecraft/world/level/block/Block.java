// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    public static final StateIds BLOCK_STATE_REGISTRY = new StateIds();

    static {
        // Loading Blocks numbers its states before any lookup (a no-op while Blocks is loading).
        try {
            Class.forName("net.minecraft.world.level.block.Blocks", true, Block.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final boolean solid;
    private final StateDefinition stateDefinition;
    private final BlockState defaultState;

    public Block() {
        this(true);
    }

    public Block(boolean solid, Property<?>... properties) {
        this.solid = solid;
        this.stateDefinition = new StateDefinition(this, properties);
        // The first possible state is always the default here; the game lets subclasses register
        // another.
        this.defaultState = stateDefinition.getPossibleStates().get(0);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }

    /** Whether the block's collision shape is a full cube (else empty). */
    public boolean solid() {
        return solid;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    /** Numbers every block state in the order they are made. */
    public static final class StateIds implements Iterable<BlockState> {
        private final List<BlockState> byId = new ArrayList<>();
        private final Map<BlockState, Integer> ids = new IdentityHashMap<>();

        public void add(BlockState state) {
            ids.put(state, byId.size());
            byId.add(state);
        }

        public int getId(BlockState state) {
            Integer id = ids.get(state);
            return id == null ? -1 : id;
        }

        public BlockState byId(int id) {
            return id >= 0 && id < byId.size() ? byId.get(id) : null;
        }

        public int size() {
            return byId.size();
        }

        @Override
        public Iterator<BlockState> iterator() {
            return byId.iterator();
        }
    }
}
