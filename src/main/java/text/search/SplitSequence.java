/*
 * Holds text, start index, limit and a DelimiterSearch for splitting; each iterator() call builds
 * a new SplitIterator over this object.
 */
package text.search;

import java.util.Iterator;

import sequences.ItemSequence;

public final class SplitSequence implements ItemSequence {

    public final String text;
    public final int startIndex;
    public final int limit;
    public final DelimiterSearch searcher;

    public SplitSequence(String input, int startIndex, int limit, DelimiterSearch searcher) {
        this.text = input;
        this.startIndex = startIndex;
        this.limit = limit;
        this.searcher = searcher;
    }

    @Override
    public final Iterator iterator() {
        return new SplitIterator(this);
    }
}
