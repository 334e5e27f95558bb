package dev.samp.sampphysics.commands.pick;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts some pod query text into the kind of piece each stretch of it is, and nothing
 * more. A piece may be missing, that is empty, where the text ends or holds something
 * other than what was expected.
 */
final class QueryText {
	private final String text;
	private final List<Piece> pieces = new ArrayList<>();

	private QueryText(String text) {
		this.text = text;
	}

	char at(int index) {
		return this.text.charAt(index);
	}

	/**
	 * Pieces follow the grammar TARGET, OPEN, KEY, VALUE, NEXT, with NEXT looping back to KEY
	 * after ','. Each stage adds its piece and goes on only if the text allows.
	 */
	static QueryText cut(String text, int from) {
		QueryText cut = new QueryText(text);
		cut.target(from);
		return cut;
	}

	boolean endsAt(int index) {
		return index >= this.text.length();
	}

	List<Piece> pieces() {
		return this.pieces;
	}

	String text(int from, int to) {
		return this.text.substring(from, to);
	}

	private void add(Part part, int from, int to) {
		this.pieces.add(new Piece(part, from, to));
	}

	private int afterQuote(int from) {
		boolean escaped = false;
		// The scan starts after the opening quote. A backslash makes the next character literal,
		// so \" does not close. An unclosed quote runs to the end of text.
		for (int i = from + 1; i < this.text.length(); i++) {
			char next = this.text.charAt(i);
			if (escaped) {
				escaped = false;
			} else if (next == '\\') {
				escaped = true;
			} else if (next == '"') {
				return i + 1;
			}
		}
		return this.text.length();
	}

	private void key(int from, boolean first) {
		// ']' right after '[' is an empty option list; only the first key may be that.
		if (first && !this.endsAt(from) && this.at(from) == ']') {
			this.add(Part.KEY, from, from + 1);
			return;
		}
		int end = this.upTo(from, "=,]");
		boolean valued = !this.endsAt(end) && this.at(end) == '=';
		// The '=' is kept inside the key piece, so the reader can tell a valued key from a bare
		// one.
		this.add(Part.KEY, from, valued ? end + 1 : end);
		if (valued)
			this.value(end + 1);
	}

	private void next(int from) {
		boolean more = !this.endsAt(from) && this.at(from) == ',';
		boolean closes = !this.endsAt(from) && this.at(from) == ']';
		// NEXT covers one ',' or ']', and is missing when anything else or nothing follows.
		this.add(Part.NEXT, from, more || closes ? from + 1 : from);
		if (more)
			this.key(from + 1, false);
	}

	private void open(int from) {
		boolean opens = !this.endsAt(from) && this.at(from) == '[';
		this.add(Part.OPEN, from, opens ? from + 1 : from);
		if (opens)
			this.key(from + 1, true);
	}

	private void target(int from) {
		if (this.endsAt(from) || this.at(from) != '@') {
			this.add(Part.TARGET, from, from);
			return;
		}
		// An '@' at the end of text gives a one-character piece, and cutting stops there.
		int to = Math.min(from + 2, this.text.length());
		this.add(Part.TARGET, from, to);
		if (to == from + 2)
			this.open(to);
	}

	private int upTo(int from, String stops) {
		int end = from;
		while (end < this.text.length() && stops.indexOf(this.text.charAt(end)) < 0)
			end++;
		return end;
	}

	private void value(int from) {
		// A quoted value may hold ',' or ']'. An unquoted one stops at either.
		int end = !this.endsAt(from) && this.at(from) == '"' ? this.afterQuote(from) : this.upTo(from, ",]");
		this.add(Part.VALUE, from, end);
		this.next(end);
	}

	/** What a piece is. */
	enum Part {
		TARGET, OPEN, KEY, VALUE, NEXT
	}

	/** One piece of the text. A missing piece starts where it ends. */
	record Piece(Part part, int from, int to) {
		boolean missing() {
			return this.from == this.to;
		}
	}
}
