/**
 * A building on the game map.
 */
public final class Tile {

    final int x;

    final int y;

    final int width;

    final int height;

    final int topWidth;

    final int topHeight;

    final int topScale;

    /**
     * Index of the building type.
     */
    final int typeIndex;

    /**
     * Bit array of blocked sides: bit n set means side n is blocked.
     */
    final int blockFlags;

    int topX1;

    int topY1;

    int topX2;

    int topY2;

    /**
     * The constructor. If {@code topWidth} is 0 and the building type has side 4,
     * topWidth and topHeight are taken from that side.
     */
    public Tile(int x, int y, int width, int height, int topWidth, int topHeight, int topScale, int typeIndex, int blockFlags) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        BuildingType type = WorldMap.findBuildingType(typeIndex);
        // A topWidth of 0 is replaced only when the type exists and has side 4. Otherwise 0 and
        // topHeight are kept as given.
        if (topWidth == 0 && type != null && type.hasObject(4)) {
            this.topWidth = type.getSideObject(4).getWidth();
            this.topHeight = type.getSideObject(4).getHeight();
        } else {
            this.topWidth = topWidth;
            this.topHeight = topHeight;
        }

        this.topScale = topScale;
        this.typeIndex = typeIndex;
        this.blockFlags = blockFlags;
    }

    /**
     * Returns the corresponding building type.
     *
     * @return buildingType.
     */
    public final BuildingType getType() {
        // The type is looked up again on every call.
        return WorldMap.findBuildingType(typeIndex);
    }

    /**
     * Determines if a particular side of this tile is accessible.
     *
     * @param side the id of the tile's side
     * @return <b>true</b> if the tile shouldn't block a given side
     */
    public final boolean isSideOpen(int side) {
        // Bit n of blockFlags blocks side n. Sides outside 0..3 are always open.
        if (side == 0 && (blockFlags & 1) == 1) {
            return false;
        } else if (side == 1 && (blockFlags & 2) == 2) {
            return false;
        } else if (side == 2 && (blockFlags & 4) == 4) {
            return false;
        } else if (side == 3 && (blockFlags & 8) == 8) {
            return false;
        }
        return true;
    }
}
