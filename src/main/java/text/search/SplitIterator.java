package text.search;

import java.util.Iterator;
import java.util.NoSuchElementException;

import tuples.ValuePair;

/**
 * The parts of sequence.text from its start index, cut where the searcher finds a delimiter. With a
 * positive limit the last of limit parts runs to the end of the text. Empty parts are kept.
 */
public final class SplitIterator implements Iterator<String> {
    private final SplitSequence sequence;
    private int partStart;
    private int searchFrom;
    private int count;

    public SplitIterator(SplitSequence sequence) {
        this.sequence = sequence;
        this.partStart = Math.min(Math.max(sequence.startIndex, 0), sequence.text.length());
        this.searchFrom = partStart;
    }

    @Override
    public boolean hasNext() {
        return searchFrom >= 0;
    }

    @Override
    public String next() {
        if (searchFrom < 0) {
            throw new NoSuchElementException();
        }
        String text = sequence.text;
        ValuePair match = null;
        if ((sequence.limit <= 0 || ++count < sequence.limit) && searchFrom <= text.length()) {
            match = (ValuePair) sequence.searcher.invoke(text, searchFrom);
        }
        if (match == null) {
            searchFrom = -1;
            return text.substring(partStart);
        }
        int index = (Integer) match.first;
        int length = (Integer) match.second;
        String part = text.substring(partStart, index);
        partStart = index + length;
        // An empty delimiter would match at the same place again, so the search moves on by one.
        searchFrom = partStart + (length == 0 ? 1 : 0);
        return part;
    }
}
