/**
 * A single cell of the game map.
 */
public final class Tile {

    final int row;

    final int column;

    final int width;

    final int height;

    final int value;

    final int extraValue;

    final int offsetX;

    /**
     * Index of the building type.
     */
    final int typeIndex;

    /**
     * Bit array of blocked sides: bit n set means side n is blocked.
     */
    final int blockFlags;

    int state;

    int count;

    int timer;

    int phase;

    /**
     * The constructor. If {@code value} is 0 and the building type has side 4,
     * value and extraValue are taken from that side.
     */
    public Tile(int row, int column, int width, int height, int value, int extraValue, int offsetX, int typeIndex, int blockFlags) {
        this.row = row;
        this.column = column;
        this.width = width;
        this.height = height;

        BuildingType type = WorldMap.findBuildingType(typeIndex);
        // A value of 0 is replaced only when the type exists and has side 4. Otherwise 0 and
        // extraValue are kept as given.
        if (value == 0 && type != null && type.hasObject(4)) {
            this.value = type.getSideObject(4).getWidth();
            this.extraValue = type.getSideObject(4).getHeight();
        } else {
            this.value = value;
            this.extraValue = extraValue;
        }

        this.offsetX = offsetX;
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
