/*
 * Declares an empty final class with no fields or methods.
 */
package screen;

public final class ScreenPlayPuzzleHotSeat {
}
