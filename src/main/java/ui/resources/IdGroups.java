/*
 * Holds two constant arrays of consecutive integer IDs: three in smallIds and thirteen in
 * largeIds.
 */
package ui.resources;

public abstract class IdGroups {
    public static final int[] smallIds = {2130903418, 2130903419, 2130903420};
    public static final int[] largeIds = {2130903421, 2130903422, 2130903423, 2130903424, 2130903425, 2130903426, 2130903427,
            2130903428, 2130903429, 2130903430, 2130903431, 2130903432, 2130903433};
}
