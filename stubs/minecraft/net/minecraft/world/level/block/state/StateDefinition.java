// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition {
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final List<BlockState> states = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> byValues = new HashMap<>();

    /**
     * Builds every combination of property values at once and adds each state to
     * Block.BLOCK_STATE_REGISTRY right away; the game builds definitions through a builder and
     * fills that registry separately.
     */
    public StateDefinition(Block owner, Property<?>... properties) {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(Map.of());
        for (Property<?> property : properties) {
            this.properties.put(property.getName(), property);
            List<Map<Property<?>, Comparable<?>>> wider = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> one = new LinkedHashMap<>(combo);
                    one.put(property, value);
                    wider.add(one);
                }
            }
            combos = wider;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            BlockState state = new BlockState(owner, this, Map.copyOf(combo));
            states.add(state);
            byValues.put(state.values(), state);
            Block.BLOCK_STATE_REGISTRY.add(state);
        }
    }

    public List<BlockState> getPossibleStates() {
        return states;
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    BlockState with(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }
}
