/*
 * Holds one changed range as inclusive start and end indexes in the current and previous text, and
 * derives each side's length from them.
 */
package norterex;

/**
 * A changed range between two texts; ends are inclusive, an empty range has end = start - 1.
 */
final class Hunk {

    private final int currentStart;
    private final int currentEnd;
    private final int previousStart;
    private final int previousEnd;

    Hunk(int currentStart, int currentEnd, int previousStart, int previousEnd) {
        this.currentStart = currentStart;
        this.currentEnd = currentEnd;
        this.previousStart = previousStart;
        this.previousEnd = previousEnd;
    }

    int getCurrentStart() {
        return currentStart;
    }

    int getCurrentEnd() {
        return currentEnd;
    }

    int getPreviousStart() {
        return previousStart;
    }

    int getPreviousEnd() {
        return previousEnd;
    }

    int getCurrentLength() {
        // Example: start 3 and end 5 give length 3, and an empty range with start 4 and end 3
        // gives length 0.
        return currentEnd - currentStart + 1;
    }

    int getPreviousLength() {
        return previousEnd - previousStart + 1;
    }
}
