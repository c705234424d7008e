/*
 * Searches a character sequence for the earliest of several delimiter strings from a start index
 * and reports where it is and how long it is. A single case-sensitive delimiter goes straight to
 * indexOfWithDefaults; otherwise each position is tried against every delimiter, with
 * regionMatches for Strings and regionMatchesAt for other CharSequences. SplitSequence holds an
 * instance as its searcher.
 */
package text.search;

import functions.BinaryFunction;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import ranges.IndexProgression;
import ranges.IndexRange;
import runtime.LambdaBase;
import runtime.NullChecks;
import tuples.ValuePair;

public final class DelimiterSearch extends LambdaBase implements BinaryFunction {
    /**
     * Candidates in priority order: at one position the first listed delimiter that matches wins,
     * so with ["ab", "a"] the longer one is chosen where both fit.
     */
    public final List delimiters;
    public final boolean ignoreCase;

    public DelimiterSearch(List delimiters, boolean ignoreCase) {
        super(2);
        this.delimiters = delimiters;
        this.ignoreCase = ignoreCase;
    }

    /**
     * Finds the first delimiter occurring at or after the start index and returns
     * its position paired with its length, or null if none occurs.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        CharSequence text = (CharSequence) obj;
        int startIndex = ((Number) obj2).intValue();
        NullChecks.checkParameter(text, "$this$$receiver");
        ValuePair match = null;
        List list = this.delimiters;
        boolean ignoreCase = this.ignoreCase;
        String single = null;
        // The fast path applies only to exactly one delimiter with case-sensitive matching; mask 4
        // keeps ignoreCase off and leaves the start index as given.
        if (!ignoreCase && list.size() == 1) {
            int size = list.size();
            if (size == 0) {
                throw new NoSuchElementException("List is empty.");
            }
            if (size != 1) {
                throw new IllegalArgumentException("List has more than one element.");
            }
            String str = (String) list.get(0);
            int index = TextSearchKt.indexOfWithDefaults(startIndex, 4, text, str, false);
            if (index >= 0) {
                single = str;
                startIndex = index;
                match = new ValuePair(startIndex, single);
            }
        } else {
            // A negative start is clamped to 0 before the scan.
            IndexProgression indices = new IndexRange(startIndex < 0 ? 0 : startIndex, text.length(), 1);
            boolean isString = text instanceof String;
            int last = indices.last;
            int index = indices.first;
            if (!isString) {
                if (index <= last) {
                    // The outer loop advances one index at a time from first to last inclusive and
                    // stops at the first index where any delimiter matches.
                    while (true) {
                        Iterator iterator = list.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                break;
                            }
                            Object next = iterator.next();
                            String delimiter = (String) next;
                            // regionMatchesAt rejects a delimiter that would run past the end of
                            // the text, so positions near the end simply fail to match.
                            if (TextSearchKt.regionMatchesAt(index, delimiter.length(), text, delimiter, ignoreCase)) {
                                single = (String) next;
                                break;
                            }
                        }
                        if (single != null) {
                            startIndex = index;
                            match = new ValuePair(startIndex, single);
                            break;
                        }
                        if (index == last) {
                            break;
                        }
                        index++;
                    }
                }
            } else if (index <= last) {
                while (true) {
                    Iterator iterator2 = list.iterator();
                    while (true) {
                        if (!iterator2.hasNext()) {
                            break;
                        }
                        Object next2 = iterator2.next();
                        String delimiter = (String) next2;
                        if (TextSearchKt.regionMatches(delimiter, (String) text, index, delimiter.length(), ignoreCase)) {
                            single = (String) next2;
                            break;
                        }
                    }
                    if (single != null) {
                        startIndex = index;
                        match = new ValuePair(startIndex, single);
                        break;
                    }
                    if (index == last) {
                        break;
                    }
                    index++;
                }
            }
        }
        // The pair of index and delimiter becomes index and delimiter length; e.g. text "a--b"
        // with delimiters ["--"] from 0 gives (1, 2).
        return match == null ? null : new ValuePair(match.first, Integer.valueOf(((String) match.second).length()));
    }
}
