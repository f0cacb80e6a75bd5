/**
 * The lane, in Lander's units (16.16 metres, y down the lane from the foul line, x across it).
 */
final class Track {
    /** The edge of the pit, past the pin deck. */
    static int baseY = 1303511;
    /** From the head pin to the edge of the pit. */
    static int offsetY = 104858;
    /** Four thirds of the spacing between rows of pins. */
    static int fourThirdsRowSpacing = 21130;
}
