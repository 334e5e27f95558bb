package dev.samp.sampphysics.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

/**
 * A named channel forces can be pushed down, registered once by id; each gets the next
 * slot in registration order.
 */
public final class ForceChannel {

  /**
   * BY_ID serves lookups and IN_ORDER gives slots. register() keeps the two in step.
   */
  private static final Map<Identifier, ForceChannel> BY_ID = new ConcurrentHashMap<>();
  private static final List<ForceChannel> IN_ORDER = new CopyOnWriteArrayList<>();

  private final Identifier id;
  private final int slot;

  private ForceChannel(Identifier id, int slot) {
    this.id = id;
    this.slot = slot;
  }

  /** Every registered channel, in the order they were registered. */
  public static List<ForceChannel> all() {
    // Returns a copy, so callers cannot change the registry through it.
    return List.copyOf(IN_ORDER);
  }

  /** The channel registered under this id; throws when there is none. */
  public static ForceChannel get(Identifier id) {
    ForceChannel channel = BY_ID.get(id);
    if (channel == null) {
      throw new IllegalArgumentException("No force channel " + id
          + " is registered; register it once at start with ForceChannel.register");
    }
    return channel;
  }

  /** Whether a channel is registered under this id. */
  public static boolean isRegistered(Identifier id) {
    return BY_ID.containsKey(id);
  }

  /** Registers a channel under its id; throws when the id is already registered. */
  public static synchronized ForceChannel register(Identifier id) {
    // Synchronized so the check and the add happen as one step. Two registrations cannot share an
    // id or a slot.
    if (BY_ID.containsKey(id)) {
      throw new IllegalStateException("The force channel " + id + " is already registered");
    }
    // The slot is the list size before adding, so slots run 0, 1, 2… with no gaps.
    ForceChannel channel = new ForceChannel(id, IN_ORDER.size());
    // Added to the list before the map, so any channel get() returns is already in all().
    IN_ORDER.add(channel);
    BY_ID.put(id, channel);
    return channel;
  }

  public Identifier id() {
    return id;
  }

  /** The channel's index in registration order, 0 first. */
  public int slot() {
    return slot;
  }

  @Override
  public String toString() {
    return id.toString();
  }
}
