/*
 * Parses a pods argument by walking the pieces QueryText cuts from the reader's cursor. Each piece
 * is handled by its part, and the start, filters, order and limit are collected into fields until
 * a ']' or a missing '[' closes the query. Text not starting with '@' is read as a UUID instead.
 * Before each piece, waiting and at record the expected part and its position, which suggest uses
 * after a failed read.
 */
package dev.samp.sampphysics.commands.pick;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the text of a {@code pods} argument into a {@link PodQuery}.
 *
 * <p>The text is cut first, by {@link QueryText}, and this class reads each piece once.
 */
public final class QueryReader {
	/** Raised for a query that may pick many pods where only one is allowed. */
	public static final SimpleCommandExceptionType ONE_ONLY = error("one_only");

	static final SimpleCommandExceptionType NO_SUCH_POD = error("not_found");
	private static final SimpleCommandExceptionType NOT_A_SELECTOR = error("not_a_selector");
	private static final SimpleCommandExceptionType NOT_AN_ID = error("not_an_id");
	private static final SimpleCommandExceptionType ENDS_EARLY = error("ends_early");
	private static final SimpleCommandExceptionType UNKNOWN_OPTION = error("unknown_option");
	private static final SimpleCommandExceptionType OPTION_TWICE = error("option_twice");
	private static final SimpleCommandExceptionType NO_VALUE = error("no_value");
	private static final SimpleCommandExceptionType WANTED_END = error("wanted_end");
	private static final SimpleCommandExceptionType WHOLE_NUMBER = error("whole_number");
	private static final SimpleCommandExceptionType ORDER = error("order");
	private static final SimpleCommandExceptionType BELOW_ZERO = error("range_below_zero");

	private final StringReader input;
	/**
	 * Whether the caller accepts several pods; when false, finish rejects a query that could pick
	 * more than one.
	 */
	private final boolean many;
	/**
	 * Keys already given, so a repeat raises OPTION_TWICE and suggest stops offering them.
	 */
	private final Set<Key> used = EnumSet.noneOf(Key.class);
	/**
	 * waiting and at tell suggest which part was expected and where; value moves them past a bad
	 * value to the NEXT spot.
	 */
	private QueryText.Part waiting = QueryText.Part.TARGET;
	private int at;
	@Nullable
	private Key key;

	@Nullable
	private Start start;
	private Range distance;
	private Range mass;
	private Range speed;
	private String name;
	private PodQuery.Order order = PodQuery.Order.AS_FOUND;
	private int limit = Integer.MAX_VALUE;

	public QueryReader(StringReader input, boolean many) {
		this.input = input;
		this.many = many;
	}

	public static List<String> examples() {
		List<String> examples = new ArrayList<>();
		for (Start each : Start.values())
			examples.add("@" + each.letter);
		return examples;
	}

	/** Reads one query from the reader. */
	public PodQuery read() throws CommandSyntaxException {
		QueryText cut = QueryText.cut(this.input.getString(), this.input.getCursor());
		this.at = this.input.getCursor();
		for (QueryText.Piece piece : cut.pieces()) {
			this.waiting = piece.part();
			this.at = piece.from();
			PodQuery done = switch (piece.part()) {
				case TARGET -> this.target(cut, piece);
				case OPEN -> piece.missing() ? this.finish(piece.from()) : null;
				case KEY -> this.key(cut, piece);
				case VALUE -> this.value(piece);
				case NEXT -> this.next(cut, piece);
			};
			if (done != null)
				return done;
		}
		throw ENDS_EARLY.createWithContext(this.input);
	}

	/** Suggests whatever fits where reading stopped. */
	public SuggestionsBuilder suggest(SuggestionsBuilder builder) {
		// Suggestions start where the stopping piece began, and each candidate must begin with
		// whatever was typed from there to the end of the input.
		SuggestionsBuilder here = builder.createOffset(this.at);
		String typed = builder.getInput().substring(this.at);
		switch (this.waiting) {
			case TARGET -> {
				for (Start each : Start.values())
					offer(here, typed, "@" + each.letter, each.hint);
			}
			case OPEN -> offer(here, typed, "[", null);
			case KEY -> {
				for (Key each : Key.values())
					if (!this.used.contains(each))
						offer(here, typed, each.word + "=", each.hint);
				// A closing ']' is offered only before any key, because a ']' right after a comma
				// is read as an empty, unknown option name.
				if (this.used.isEmpty())
					offer(here, typed, "]", null);
			}
			case VALUE -> {
				if (this.key == Key.SORT) {
					offer(here, typed, "nearest", null);
					offer(here, typed, "furthest", null);
				}
			}
			case NEXT -> {
				offer(here, typed, ",", null);
				offer(here, typed, "]", null);
			}
		}
		return here;
	}

	private static SimpleCommandExceptionType error(String what) {
		return new SimpleCommandExceptionType(Component.translatable("argument.sampphysics.pods.error." + what));
	}

	private PodQuery finish(int end) throws CommandSyntaxException {
		// Leaves the cursor just past the query so the command parser carries on from there.
		this.input.setCursor(end);
		// limit=1 makes even @e acceptable where one pod is required; every other Start returns at
		// most one pod.
		if (!this.many && this.start.picksMany() && this.limit > 1)
			throw ONE_ONLY.create();
		return new PodQuery(null, this.start, this.distance, this.mass, this.speed, this.name, this.order, this.limit);
	}

	private PodQuery id(int from) throws CommandSyntaxException {
		this.input.setCursor(from);
		String typed = this.input.readString();
		try {
			return PodQuery.byId(UUID.fromString(typed));
		} catch (IllegalArgumentException notAnId) {
			this.input.setCursor(from);
			throw NOT_AN_ID.createWithContext(this.input);
		}
	}

	@Nullable
	private PodQuery key(QueryText cut, QueryText.Piece piece) throws CommandSyntaxException {
		if (piece.to() - piece.from() == 1 && cut.at(piece.from()) == ']')
			return this.finish(piece.to());
		this.input.setCursor(piece.from());
		if (cut.endsAt(piece.from()))
			throw ENDS_EARLY.createWithContext(this.input);
		// QueryText ends a key piece just past '=' when one follows the name, for example "mass="
		// from "mass=5", and nameEnd drops that '='.
		boolean valued = !piece.missing() && cut.at(piece.to() - 1) == '=';
		int nameEnd = valued ? piece.to() - 1 : piece.to();
		Key found = Key.called(cut.text(piece.from(), nameEnd));
		if (found == null || this.used.contains(found)) {
			throw (found == null ? UNKNOWN_OPTION : OPTION_TWICE).createWithContext(this.input);
		}
		// The error points at the end of the name, where '=' was expected, as in "@e[mass]".
		if (!valued) {
			this.input.setCursor(nameEnd);
			throw NO_VALUE.createWithContext(this.input);
		}
		this.used.add(found);
		this.key = found;
		return null;
	}

	@Nullable
	private PodQuery next(QueryText cut, QueryText.Piece piece) throws CommandSyntaxException {
		this.input.setCursor(piece.from());
		// A missing NEXT piece means neither ',' nor ']' followed the value, so either the text
		// ended there or it holds something else.
		if (piece.missing()) {
			throw (cut.endsAt(piece.from()) ? ENDS_EARLY : WANTED_END).createWithContext(this.input);
		}
		return cut.at(piece.from()) == ']' ? this.finish(piece.to()) : null;
	}

	private static void offer(SuggestionsBuilder here, String typed, String text, @Nullable Component tip) {
		if (!text.startsWith(typed))
			return;
		if (tip == null) {
			here.suggest(text);
		} else {
			here.suggest(text, tip);
		}
	}

	private Range range() throws CommandSyntaxException {
		int from = this.input.getCursor();
		Range range = Range.read(this.input);
		// Any bound below zero is refused, such as "-1.." or "..-2", with the cursor put back at
		// the start of the range.
		if (range.belowZero()) {
			this.input.setCursor(from);
			throw BELOW_ZERO.createWithContext(this.input);
		}
		return range;
	}

	@Nullable
	private PodQuery target(QueryText cut, QueryText.Piece piece) throws CommandSyntaxException {
		if (cut.endsAt(piece.from())) {
			throw NOT_A_SELECTOR.create();
		}
		if (cut.at(piece.from()) != '@') {
			// Text not starting with '@' is taken as a pod UUID and closes the query at once.
			return this.id(piece.from());
		}
		this.input.setCursor(piece.to());
		// QueryText gives a one-character piece when '@' is the last character, so a lone "@"
		// fails here just like an unknown letter such as "@z".
		this.start = piece.to() - piece.from() == 2 ? Start.byLetter(cut.at(piece.from() + 1)) : null;
		if (this.start == null) {
			throw NOT_A_SELECTOR.createWithContext(this.input);
		}
		return null;
	}

	@Nullable
	private PodQuery value(QueryText.Piece piece) throws CommandSyntaxException {
		this.input.setCursor(piece.from());
		// this.key is set here, because QueryText adds a VALUE piece only after a KEY piece ending
		// in '=', and key stores the key for such a piece or throws.
		switch (this.key) {
			case DISTANCE -> this.distance = this.range();
			case MASS -> this.mass = this.range();
			case SPEED -> this.speed = this.range();
			case NAME -> this.name = this.word();
			case SORT -> {
				String typed = this.word();
				if (!typed.equals("nearest") && !typed.equals("furthest")) {
					this.input.setCursor(piece.from());
					throw ORDER.createWithContext(this.input);
				}
				this.order = typed.equals("nearest") ? PodQuery.Order.NEAREST : PodQuery.Order.FURTHEST;
			}
			case LIMIT -> {
				String typed = this.word();
				// Allowing at most nine digits keeps parseInt below Integer.MAX_VALUE. Anything
				// else becomes 0 and is rejected, as is "0" itself, so "limit=-3" and
				// "limit=1234567890" both fail.
				this.limit = typed.matches("[0-9]{1,9}") ? Integer.parseInt(typed) : 0;
				if (this.limit < 1) {
					this.input.setCursor(piece.from());
					throw WHOLE_NUMBER.createWithContext(this.input);
				}
			}
		}
		// A value that stops short of its piece is an error, for example "distance=5x" leaving
		// "x". waiting and at move to the leftover so suggest offers ',' and ']' there.
		if (this.input.getCursor() < piece.to()) {
			this.waiting = QueryText.Part.NEXT;
			this.at = this.input.getCursor();
			throw WANTED_END.createWithContext(this.input);
		}
		return null;
	}

	private String word() throws CommandSyntaxException {
		// A quoted word ends at its closing quote, matching the VALUE piece QueryText measures
		// with afterQuote. Otherwise the word runs to the next ',' or ']' or to the end.
		if (this.input.canRead() && this.input.peek() == '"')
			return this.input.readQuotedString();
		int from = this.input.getCursor();
		while (this.input.canRead() && this.input.peek() != ',' && this.input.peek() != ']')
			this.input.skip();
		return this.input.getString().substring(from, this.input.getCursor());
	}

	private enum Key {
		DISTANCE, MASS, SPEED, NAME, SORT, LIMIT;

		final String word = this.name().toLowerCase(Locale.ROOT);
		final Component hint = Component.translatable("argument.sampphysics.pods.option." + this.word);

		@Nullable static Key called(String typed) {
			for (Key each : values())
				if (each.word.equals(typed))
					return each;
			return null;
		}
	}
}
