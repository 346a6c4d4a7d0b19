public class BuildingType {

	public int typeId;
	
	// each value represents a value for the side of the building.
	// if the top 8 bits are not all set, this is an object number instead of a colour.
	public int[] values;
	
	// each value represents a flag for the side of the building.
	public boolean[] sideFlags = new boolean[4];
	
	// if set to true, the object in values[4] is drawn centred as the top image.
	public boolean hasTopImage;
	
	public BuildingType(int type, int[] values, int[] sideFlags, int hasImg) {
		this.typeId = type;
		this.values = values;
		for (int i = 0; i < 4; i++) {
			// Any nonzero byte marks the side as set.
			if (sideFlags[i] == 0) {
				this.sideFlags[i] = false;
			} else {
				this.sideFlags[i] = true;
			}
		}
		this.hasTopImage = false;
		// Only the value 1 enables the top image.
		if (hasImg == 1) this.hasTopImage = true;
	}
	
	// sides:  0 = LEFT  1 = RIGHT  2 = TOP  3 = BOTTOM  4 = TOP IMAGE
	
	public int getValue(int side) {
		return this.values[side];
	}
	
	public SpriteFrame getSideObject(int side) {
		if (!hasObject(side)) {
			return null;
		}
		return WorldMap.findObject(this.values[side]);
	}
	
	/**
	 * Returns true when the value is an object id. It returns false for an opaque colour, meaning
	 * one whose top byte is 0xff.
	 */
	public boolean hasObject(int side) {
		return (this.values[side] & 0xff000000) == 0xff000000 ? false : true;
	}
}
