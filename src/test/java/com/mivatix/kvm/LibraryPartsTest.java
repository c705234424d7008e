/*
 * Checks library helpers against worked cases: TextSearchKt's search and substring functions,
 * IndexRange stepping, SplitSequence cutting with DelimiterSearch, the shared executors and
 * asynchronous handlers, and DispatchedTask. A DispatchedTask resumes its continuation with a
 * plain state, with the exception in a CompletedExceptionally state, or with a
 * CancellationException. Its own failure goes to the context's CoroutineExceptionHandler.
 */
package com.mivatix.kvm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.concurrent.AppExecutors;
import app.concurrent.BackgroundExecutor;
import app.concurrent.NamedThreadFactory;
import app.dispatch.DispatchedTask;
import app.handler.HandlerFactory;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.internal.DispatchedContinuation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import ranges.IndexRange;
import text.search.DelimiterSearch;
import text.search.SplitSequence;
import text.search.TextSearchKt;
import tuples.ValuePair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    @Test
    public void textSearchFindsWhatItsNamesSay() {
        // The search starts at 1, so the "ab" at 0 is skipped and the one at 3 is found.
        assertEquals(3, TextSearchKt.indexOfString("abcabc", "ab", 1, false));
        // Ignoring case, "ca" matches the "CA" at 2, here inside a StringBuilder.
        assertEquals(2, TextSearchKt.indexOfString(new StringBuilder("abCAbc"), "ca", 0, true));
        // A negative start of -4 finds the same match as starting at 0.
        assertEquals(2, TextSearchKt.indexOfString("abCAbc", "ca", -4, true));
        // Case-sensitive, "ca" does not occur in "abCAbc".
        assertEquals(-1, TextSearchKt.indexOfString("abCAbc", "ca", 0, false));
        // A start of 9, past the end of "abc", finds nothing.
        assertEquals(-1, TextSearchKt.indexOfString("abc", "c", 9, true));
        assertEquals(0, TextSearchKt.indexOfWithDefaults(5, 2, "abab", "AB", true));
        assertEquals(-1, TextSearchKt.indexOfWithDefaults(0, 4, "abab", "AB", true));
        // contains is case-sensitive in these cases: "=" is found but "VAL" is not.
        assertTrue(TextSearchKt.contains("key=val", "="));
        assertFalse(TextSearchKt.contains("key=val", "VAL"));
        // The region of "key=val" from 4 is "val", which matches "VAL" only when case is ignored.
        assertTrue(TextSearchKt.regionMatches("VAL", "key=val", 4, 3, true));
        assertFalse(TextSearchKt.regionMatches("VAL", "key=val", 4, 3, false));
        // From 5 only "al" is left, too short for 3 characters, so there is no match.
        assertFalse(TextSearchKt.regionMatches("val", "key=val", 5, 3, false));
        // regionMatchesAt takes the offset and length first and answers the same way.
        assertTrue(TextSearchKt.regionMatchesAt(4, 3, "key=val", "VAL", true));
        assertFalse(TextSearchKt.regionMatchesAt(5, 3, "key=val", "val", false));
        // Everything after the first "=" comes back, or the whole text when there is no "=".
        assertEquals("val", TextSearchKt.substringAfter("key=val", "="));
        assertEquals("keyval", TextSearchKt.substringAfter("keyval", "="));
        // Cuts after the last dot in "a.b.c" and returns "abc" whole since it has none.
        assertEquals("c", TextSearchKt.substringAfterLast("a.b.c"));
        assertEquals("abc", TextSearchKt.substringAfterLast("abc"));
        // The empty string counts as blank, and so do tab and no-break space.
        assertTrue(TextSearchKt.isBlank(""));
        assertTrue(TextSearchKt.isBlank(" \t\u00a0"));
        assertFalse(TextSearchKt.isBlank(" a "));
        // Case-sensitive, 'A' is found at 3; ignoring case, the 'a' at 0 matches first.
        assertEquals(3, TextSearchKt.indexOfChar("abcA", 'A', false, 0));
        assertEquals(0, TextSearchKt.indexOfChar("abcA", 'A', true, 0));
        assertEquals(3, TextSearchKt.indexOfChar("abcA", 'A', true, 4));
        // Empty text gives -1.
        assertEquals(-1, TextSearchKt.indexOfChar("", 'A', true, 0));
        // (0, 5, 2) stops at 4, since last = 5 - floorMod(5 - 0, 2) = 4.
        assertEquals(List.of(0, 2, 4), listOf(new IndexRange(0, 5, 2)));
        // (3, 0, -2) stops at 1, since last = 0 + floorMod(3 - 0, 2) = 1.
        assertEquals(List.of(3, 1), listOf(new IndexRange(3, 0, -2)));
    }

    private static List<Object> listOf(Iterable<?> items) {
        List<Object> list = new ArrayList<>();
        items.forEach(list::add);
        return list;
    }

    /**
     * Collects every part the SplitSequence iterator yields for the given start, limit, case flag
     * and delimiters.
     */
    private static List<Object> split(String text, int start, int limit, boolean ignoreCase, String... delimiters) {
        List<Object> parts = new ArrayList<>();
        new SplitSequence(text, start, limit, new DelimiterSearch(List.of(delimiters), ignoreCase)).iterator().forEachRemaining(parts::add);
        return parts;
    }

    @Test
    public void splitCutsAtTheLeftmostDelimiters() {
        // Empty parts are kept: ",," yields "", and " b" keeps its leading space.
        assertEquals(List.of("a", " b", "", "c"), split("a, b,,c", 0, 0, false, ","));
        // At index 1 both delimiters match and the two-character ", " is taken, so "b" has no
        // leading space.
        assertEquals(List.of("a", "b", "", "c"), split("a, b,,c", 0, 0, false, ", ", ","));
        // Ignoring case, "x" also cuts at "X"; case-sensitive, the "X" stays inside "aXb".
        assertEquals(List.of("a", "b", "c"), split("aXbxc", 0, 0, true, "x"));
        assertEquals(List.of("aXb", "c"), split("aXbxc", 0, 0, false, "x"));
        // With limit 2 the second next call skips the search, so the last part runs to the end as
        // "b,c".
        assertEquals(List.of("a", "b,c"), split("a,b,c", 0, 2, false, ","));
        // Start 2 skips "a,"; after the comma at 3 the search from 4 finds nothing, so the last
        // part is "".
        assertEquals(List.of("b", ""), split("a,b,", 2, 0, false, ","));
        // DelimiterSearch answers index and matched length: ignoring case, "X" matches the 'x' at
        // 1 before "y" matches the 'Y' at 3.
        ValuePair match = (ValuePair) new DelimiterSearch(List.of("y", "X"), true).invoke(new StringBuilder("axbY"), 0);
        assertEquals(List.of(1, 1), List.of(match.first, match.second));
    }

    @Test
    public void executorsShareOneInstanceAndHandlersAreAsynchronous() throws Exception {
        // getInstance returns the same object on every call.
        assertSame(AppExecutors.getInstance(), AppExecutors.getInstance());
        // Both factories give handlers on the given looper whose sent messages are marked
        // asynchronous.
        for (Handler handler : new Handler[]{BackgroundExecutor.createHandler(Looper.getMainLooper()),
                HandlerFactory.createHandler(Looper.getMainLooper())}) {
            assertSame(Looper.getMainLooper(), handler.getLooper());
            Message message = Message.obtain(handler, () -> { });
            handler.sendMessage(message);
            assertTrue(message.isAsynchronous());
        }
        // A new NamedThreadFactory names its first thread background-1.
        assertEquals("background-1", new NamedThreadFactory().newThread(() -> { }).getName());
        // Work on the shared background executor runs on a thread whose name starts with
        // background-.
        assertTrue(AppExecutors.getInstance().backgroundExecutor.executor
                .submit(() -> Thread.currentThread().getName()).get().startsWith("background-"));
    }

    /** A task over a continuation that records how it was resumed. */
    private static final class Resumed implements Continuation<Object> {
        final CoroutineContext context;
        Object result;

        Resumed(CoroutineContext context) {
            this.context = context;
        }

        public CoroutineContext getContext() {
            return context;
        }

        /**
         * A failed Result is unwrapped to its exception so tests can compare that exception
         * directly; a success value is stored as is.
         */
        public void resumeWith(Object result) {
            this.result = result instanceof Result.Failure ? ((Result.Failure) result).exception : result;
        }
    }

    /**
     * A DispatchedTask over a fixed delegate and state that records each state handed to
     * cancelCompletion.
     */
    private static final class Task extends DispatchedTask<Object> {
        final Continuation<Object> delegate;
        final Object state;
        final List<Object> cancelled = new ArrayList<>();

        /**
         * mode goes to DispatchedTask; the tests use 1 and 0 and read their effect from the
         * results.
         */
        Task(int mode, Continuation<Object> delegate, Object state) {
            super(mode);
            this.delegate = delegate;
            this.state = state;
        }

        public Continuation<Object> getDelegate() {
            return delegate;
        }

        public Object takeState() {
            return state;
        }

        public void cancelCompletion(Object state, CancellationException cause) {
            cancelled.add(state);
        }
    }

    /**
     * Runs one task over an unconfined DispatchedContinuation wrapping Resumed and checks that the
     * taskContext callback ran exactly once. It copies any cancelled states out and returns what
     * the continuation was resumed with.
     */
    private static Object run(int mode, CoroutineContext context, Object state, List<Object> cancelled) {
        Resumed resumed = new Resumed(context);
        Task task = new Task(mode, new DispatchedContinuation<>(Dispatchers.getUnconfined(), resumed), state);
        List<String> after = new ArrayList<>();
        task.taskContext = () -> after.add("after");
        task.run();
        assertEquals(List.of("after"), after);
        cancelled.addAll(task.cancelled);
        return resumed.result;
    }

    @Test
    public void dispatchedTaskResumesWithStateExceptionOrCancellation() {
        List<Object> cancelled = new ArrayList<>();
        // A plain state resumes the continuation with that state.
        assertEquals("value", run(1, EmptyCoroutineContext.INSTANCE, "value", cancelled));
        IllegalStateException failure = new IllegalStateException("failed");
        // A CompletedExceptionally state resumes it with the same exception instance.
        assertSame(failure, run(1, EmptyCoroutineContext.INSTANCE, new CompletedExceptionally(failure, false), cancelled));
        Job job = JobKt.Job(null);
        job.cancel(null);
        // With mode 1 and a cancelled Job in the context, the continuation gets a
        // CancellationException and the state goes to cancelCompletion.
        assertTrue(run(1, job, "value", cancelled) instanceof CancellationException);
        assertEquals(List.of("value"), cancelled);
        // With mode 0 the same cancelled Job does not stop the task: the state arrives and nothing
        // more is cancelled.
        assertEquals("kept", run(0, job, "kept", cancelled));
        assertEquals(1, cancelled.size());
    }

    @Test
    public void machineryFailureIsReported() {
        List<Throwable> reported = new ArrayList<>();
        // The handler records each error it is given; Unit is what a Kotlin function with no
        // result returns.
        CoroutineExceptionHandler handler = CoroutineExceptionHandlerKt.CoroutineExceptionHandler((context, error) -> {
            reported.add(error);
            return kotlin.Unit.INSTANCE;
        });
        // Resumed is passed straight as the delegate, not inside a DispatchedContinuation. The
        // test expects the error reported to the handler to have a ClassCastException as its
        // cause.
        Task task = new Task(1, new Resumed(handler), "value");
        task.run();
        assertEquals(1, reported.size());
        assertTrue(reported.get(0).getCause() instanceof ClassCastException);
    }
}
