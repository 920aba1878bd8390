/**
 * Map point on the Canvas
 */
class MapPoint
{
    short posX;
    short posY;
    private final MapScreen owner;

    MapPoint(MapScreen owner,int x, int y)
    {
        this.owner = owner;
        // Coordinates are narrowed to 16 bits, so values outside -32768..32767 wrap.
        this.posX = (short)x;
        this.posY = (short)y;
    }
}
