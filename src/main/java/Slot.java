/**
 * Per-slot state: an origin, two Vector3 ends, neighbouring Lander tiles and shared static Vector3
 * caches.
 */
public final class Slot {
    int originX;
    int originY;
    boolean fixed;
    int mode;
    int step;

    Vector3 top = new Vector3();
    Vector3 bottom = new Vector3();

    int index = -1;
    int count;
    Lander leftTile;
    Lander rightTile;

    static Vector3[] cacheA;
    static Vector3[] cacheB;
}
