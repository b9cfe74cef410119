package ranges;

/** The progression from first towards last by step; last is its last element. */
public final class IntSteps {
    public final int last;

    public IntSteps(int first, int last, int step) {
        if (step > 0 && first < last) {
            last -= Math.floorMod((long) last - first, step);
        } else if (step < 0 && first > last) {
            last += Math.floorMod((long) first - last, -step);
        }
        this.last = last;
    }
}
