package runtime;

public final class Strings {
    private Strings() {
    }

    /** Concatenation where a null on either side reads "null". */
    public static String plus(String text, Object other) {
        return text + other;
    }
}
