/** The guard table: every guard field of GameCanvas holds the value at its index here. */
public final class Checksums {
    static final int[] guardValues = {65182, 14146, 309, 54460, 65182, 3641, 46020, 13916};

    private Checksums() {
    }
}
