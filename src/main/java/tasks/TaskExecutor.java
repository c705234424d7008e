/*
 * Declares an empty abstract class with no members or behavior of its own.
 */
package tasks;

public abstract class TaskExecutor {
}
