/*
 * WorldMap keeps the loaded world in static arrays: regions, buildings, sprite frames and building
 * types. It also draws them. loadWorld reads one binary stream into those arrays and into statics
 * of GameScreen and MonsterManager. loadMission later decodes one mission from GameScreen.data
 * using the offsets that loadWorld stored, so it needs a successful load first. Each frame,
 * drawRegions paints ground regions and works out the selection. drawBuildings then draws building
 * sides in perspective and queues the buildings with their top rectangles, and drawQueued, called
 * afterwards, paints those tops. The find methods are linear scans.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMap {

	/**
	 * Defaults until loadWorld calls setMapSize; path segment clamping reads these values.
	 */
	public static int mapWidth = 256;
	public static int mapHeight = 256;
	
	/**
	 * Culling and clipping bounds for every draw method; they stay 0 until setViewSize is called.
	 */
	public static int viewWidth;
	public static int viewHeight;
	
	/**
	 * Empty arrays, not null, so the draw loops and lookups run zero times before a world is
	 * loaded.
	 */
	static PackedRect[] regions = new PackedRect[0];
	static Tile[] buildings = new Tile[0];
	
	static SpriteFrame[] objects = new SpriteFrame[0];
	static BuildingType[] types = new BuildingType[0];
	
	/**
	 * Holds at most 256 buildings that pass the culling test in one drawBuildings call.
	 */
	static final Tile[] drawQueue = new Tile[0x100];
	static int drawQueueSize;
	
	public static boolean compactFormat = false;
	public static int playerModel = 0;
	public static int[] carModels = new int[8];
	public static int carModelCount = 0;
	
	/**
	 * Rebuilt on each drawRegions call; null when the selection point lies in no region that is
	 * drawn.
	 */
	public static PackedRect selectedRegion;
	
	/**
	 * Sets the map size.
	 * 
	 * @param w  the map width
	 * @param h  the map height
	 */
	public static final void setMapSize(final int w, final int h) {
		mapWidth = w;
		mapHeight = h;
	}
	
	/**
	 * Sets the view size.
	 * 
	 * @param w  the view width
	 * @param h  the view height
	 */
	public static final void setViewSize(final int w, final int h) {
		viewWidth = w;
		viewHeight = h;
	}
	
	public int getMapWidth() {
		return mapWidth;
	}
	
	public int getMapHeight() {
		return mapHeight;
	}
	
	/**
	 * Reads one world file in a fixed field order: counts, flags, map size, car models, resources,
	 * objects, types, regions, buildings, path segments, then mission data. Returns 0 on success
	 * and 1 on any exception. Arrays already replaced before the exception stay in place.
	 */
	public final int loadWorld(InputStream ir) {
		
		// If reading fails before these are reassigned below, both stay null.
		regions = null;
		buildings = null;
		
		System.gc();
		
		try {
			// Every count is a signed 16-bit value, so a stored 0x8000 becomes -32768 and the
			// allocation throws, making the method return 1.
			objects = new SpriteFrame[readShort(ir)];
			types = new BuildingType[readShort(ir)];
			regions = new PackedRect[readShort(ir)];
			buildings = new Tile[readShort(ir)];
			MonsterManager.segments = new PathSegment[readShort(ir)];
			int numMissions = readShort(ir);
			
			if (ir.read() == 1) {
				compactFormat = true;
			} else {
				compactFormat = false;
			}
			
			// Java evaluates the arguments left to right, so width is read before height.
			setMapSize(readShort(ir), readShort(ir));
			playerModel = ir.read();
			carModelCount = ir.read();
			
			// More than 8 car models overrun the carModels array, and the load then returns 1.
			for (int i = 0; i < carModelCount; i++) {
				carModels[i] = ir.read();
			}
			
			// One count byte, then for each resource a 16-bit length and that many raw bytes,
			// stored as byte[].
			int numRes = ir.read();
			GameScreen.resources = new Object[numRes];
			byte[] res;
			
			for (int i = 0; i < numRes; i++) {
				res = new byte[readShort(ir)];
				readFully(ir, res, res.length);
				GameScreen.resources[i] = res;
			}
			
			for (int i = 0; i < objects.length; i++) {
				int ofs = readShort(ir);
				int rot = readShort(ir);
				int len = readShort(ir);
				
				// A zero byte length gives a frame with no image and no rotated sprite.
				if (len == 0) {
					objects[i] = new SpriteFrame(ofs, null, null);
					continue;
				}
				byte[] data = new byte[len];
				readFully(ir, data, len);
				
				Image img = Image.createImage(data, 0, data.length);
				RotatedSprite r = null;
				
				// rot 1 keeps only the RotatedSprite, rot 2 or more keeps both forms, and rot 0
				// keeps only the plain image.
				if (rot > 0) {
					r = new RotatedSprite(img);
				}
				
				if (rot == 1) {
					img = null;
				}
				
				objects[i] = new SpriteFrame(ofs, img, r);
			}
			
			// Per type: a 16-bit id, five 32-bit side values, four side flag bytes and one
			// top-image byte.
			for (int i = 0; i < types.length; i++) {
				int typeId = readShort(ir);
				int[] values = new int[5];
				int[] sides = new int[4];

				for (int j = 0; j < 5; j++) {
					values[j] = readInt(ir);
				}
				for (int j = 0; j < 4; j++) {
					sides[j] = ir.read();
				}
				
				int withImage = ir.read();
				types[i] = new BuildingType(typeId, values, sides, withImage);
			}
			
			for (int i = 0; i < regions.length; i++) {
				int x = readShort(ir);
				int y = readShort(ir);
				int w = readShort(ir);
				int h = readShort(ir);
				// Alpha is forced to 0xff and the three bytes are read as red, green, blue; for
				// example 0x12 0x34 0x56 give 0xff123456.
				int color = 0xff000000 + (ir.read() << 16) + (ir.read() << 8) + ir.read();
				int objectId = readShort(ir);
				int type = readShort(ir);
				regions[i] = new PackedRect(x, y, w, h, color, objectId, type);
			}

			// Field widths differ: six shorts, then a byte, a short and a byte, passed to Tile in
			// reading order.
			for (int i = 0; i < buildings.length; i++) {
				int bX = readShort(ir);
				int bY = readShort(ir);
				int bW = readShort(ir);
				int bH = readShort(ir);
				int bSW = readShort(ir);
				int bSH = readShort(ir);
				int bS = ir.read();
				int bT = readShort(ir);
				int bB = ir.read();
				buildings[i] = new Tile(bX, bY, bW, bH, bSW, bSH, bS, bT, bB);
			}
			
			int cX1,cY1,cX2,cY2;
			for (int i = 0; i < MonsterManager.segments.length; i++) {
				cX1 = readShort(ir);
				cY1 = readShort(ir);
				cX2 = readShort(ir);
				cY2 = readShort(ir);

				// Endpoints within 5 units of an edge are moved 25 units outside the map. With
				// mapWidth 256, x 252 becomes 281 and x 3 becomes -25. The map size must already
				// be set.
				if (cX1 < 5) cX1 = -25;
				if (cX2 < 5) cX2 = -25;
				if (cY1 < 5) cY1 = -25;
				if (cY2 < 5) cY2 = -25;
				if (cX1 > mapWidth - 5) cX1 = mapWidth + 25;
				if (cX2 > mapWidth - 5) cX2 = mapWidth + 25;
				if (cY1 > mapHeight - 5) cY1 = mapHeight + 25;
				if (cY2 > mapHeight - 5) cY2 = mapHeight + 25;
				
				MonsterManager.segments[i] = new PathSegment(cX1, cY1, cX2, cY2);
			}
			
			// Mission section layout: a 16-bit total size, one offset per mission, one
			// length-prefixed name per mission, then the raw data block.
			GameScreen.missionOffsets = new int[numMissions];
			GameScreen.missionNames = new String[numMissions];
			GameScreen.dataSize = readShort(ir);

			for (int i = 0; i < numMissions; i++) {
				GameScreen.missionOffsets[i] = readShort(ir);
			}
			for (int i = 0; i < numMissions; i++) {
				GameScreen.missionNames[i] = readString(ir);
			}
			
			GameScreen.data = new byte[GameScreen.dataSize];
			readFully(ir, GameScreen.data, GameScreen.dataSize);
			
			// Closing happens only after every section has been read.
			ir.close();
			return 0;

		} catch (Exception e) {
			System.out.println("loadWorld() error");
			e.printStackTrace();
		}

		return 1;
	}
	
	/**
	 * Layout at the offset: a size byte, a 16-bit time, then four count bytes, followed by
	 * strings, briefings, points and routes. The bytes are signed Java bytes, so a stored 200
	 * arrives as -56.
	 */
	public final int loadMission(int slot) {
		System.out.println("loadMission: " + slot);
		int ofs = 0;
		int size = 0;
		GameScreen sc = Coppers.getGame();
		byte[] data = GameScreen.data;

		ofs = GameScreen.missionOffsets[slot];
		size = data[ofs++];
		
		int otime = readUShortAt(data, ofs);
		ofs += 2;

		int points = data[ofs++];
		int routes = data[ofs++];
		int strings = data[ofs++];
		int briefings = data[ofs++];
		
		sc.allocateTables(size, otime, points, routes, strings, briefings);
		
		String str;

		// Steps past the two-byte length prefix plus the text, counting one byte per character.
		for (int i = 0; i < strings; i++) {
			str = readStringAt(data, ofs);
			ofs += str.length() + 2;
			sc.setLabel(i, str);
		}
		
		for (int i = 0; i < briefings; i++) {
			// Arguments are evaluated left to right, so the four bytes are consumed in order.
			sc.setBriefing(i, data[ofs++], data[ofs++], data[ofs++], data[ofs++]);
		}

		// Each point is three unsigned shorts, six bytes in all.
		for (int i = 0; i < points; i++) {
			sc.setPoint(i, readUShortAt(data, ofs), readUShortAt(data, ofs + 2), readUShortAt(data, ofs + 4));
			ofs += 6;
		}
		
		// Each route is a point count, that many x/y pairs, then one trailing value passed to
		// setSegment.
		for (int i = 0; i < routes; i++) {
			// size is reused here as this route's point count.
			size = readUShortAt(data, ofs);
			ofs += 2;
			PathSegment seg = new PathSegment(size);
			for (int j = 0; j < size; j++) {
				seg.setPoint(j, readUShortAt(data, ofs), readUShortAt(data, ofs + 2));
				ofs+=4;
			}
			sc.setSegment(i, seg, readUShortAt(data, ofs));
			ofs+=2;
		}

		return 0;
	}

	/**
	 * Big-endian and sign-extended: bytes 0xFF 0xFE give 65534, which becomes -2. At end of stream
	 * read() returns -1, which yields -257 rather than an exception.
	 */
	private int readShort(InputStream ir) throws IOException {
		int a = (ir.read() << 8) + ir.read();
		if (a > 32767) {
			a = -(65536 - a);
		}
		return a;
	}
	
	/**
	 * Big-endian; a first byte of 0xFF shifts into the sign bit, giving values such as 0xff000000
	 * that BuildingType tests for colours.
	 */
	private int readInt(InputStream ir) throws IOException {
		return (ir.read() << 24) + (ir.read() << 16) + (ir.read() << 8) + ir.read();
	}

	/**
	 * A 16-bit length, then bytes decoded with the platform default charset. A negative length
	 * throws NegativeArraySizeException.
	 */
	private String readString(InputStream ir) throws IOException {
		int sl = readShort(ir);
		byte[] b = new byte[sl];
		readFully(ir, b, sl);
		return new String(b);
	}
	
	/**
	 * read may return fewer bytes than asked, so it loops. A result of -1 before len bytes have
	 * arrived throws EOFException.
	 */
	private void readFully(InputStream ir, byte[] b, int len) throws IOException {
		int currentPos = 0;

		while (currentPos < len) {
			int n = ir.read(b, currentPos, len - currentPos);
			if (n < 0) {
				throw new EOFException();
			}
			currentPos += n;
		}
	}
	
	/**
	 * Masks each byte, so the result lies in 0..65535; for example 0x01 0x2C gives 300.
	 */
	private int readUShortAt(byte b[], int pos) {
		return ((b[pos++] & 0xff) << 8) + (b[pos] & 0xff);
	}
	
	private String readStringAt(byte[] b, int pos) {
		int sl = ((b[pos++] & 0xff) << 8) + (b[pos++] & 0xff);
		return new String(b, pos, sl);
	}
	
	/**
	 * Returns the first frame with a matching id, or null.
	 */
	public static SpriteFrame findObject(int id) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i].id == id) {
				return objects[i];
			}
		}
		return null;
	}
	
	public static BuildingType findBuildingType(int type) {
		for (int i = 0; i < types.length; i++) {
			if (types[i].typeId == type) {
				return types[i];
			}
		}
		return null;
	}
	
	public static int getSelectedType() {
		if (selectedRegion == null) {
			return 0;
		}
		// The region type sits in the high 16 bits of packedTypeAndObject. Returns 0 when nothing
		// is selected.
		return selectedRegion.packedTypeAndObject >> 0x10;
	}
	
	/**
	 * Bottom limit used by tileImage. It is set at the start of each drawRegions call, and
	 * drawQueued reuses the value from the last call.
	 */
	private static int clipHeight = 128;
	
	/**
	 * Origin and size are packed as x in the high 16 bits and y in the low 16. In
	 * packedTypeAndObject, the type is in the high half and the object id in the low half. A region
	 * later in the array that contains the point replaces an earlier selection.
	 */
	public final void drawRegions(Graphics g, int absX, int absY, int selectX, int selectY) {
		
		PackedRect r;
		int rtype, rx, ry, rx2, ry2, len;
		// selection point relative to the view
		int selX = selectX - absX;
		int selY = selectY - absY;
		
		selectedRegion = null;
		len = regions.length;
		
		// Tiled images stop at the banner's textY while the banner is active. Plain fills still
		// clip to the full view.
		if (GameScreen.bannerActive) {
			clipHeight = GameScreen.bannerPanel.textY;
		} else {
			clipHeight = viewHeight;
		}
		
		for (int i = 0; i < len; i++) {
			r = regions[i];
			rtype = r.packedTypeAndObject >> 16;
			
			// For example, a packedOrigin of 0x00640032 gives world x 100 and y 50 before the view
			// offset is subtracted.
			rx = (r.packedOrigin >> 16) - absX;
			ry = (r.packedOrigin & 0xffff) - absY;
			// Type 4 regions escape both culling tests so cars inside them are checked even
			// off-screen; they are culled only after the car loop.
			if ((rx >= viewWidth || ry >= viewHeight) && rtype != 4) {
				continue;
			}
			rx2 = rx + (r.packedSize >> 16);
			ry2 = ry + (r.packedSize & 0xffff);
			if ((rx2 <= 0 || ry2 <= 0) && rtype != 4) {
				continue;
			}
			if (selX >= rx && selX < rx2 && selY >= ry && selY < ry2) {
				selectedRegion = r;
			}
			if (rtype == 4) {

				Car car;
				int ax, ay;

				// Checks the first eight actors. enterWater receives the region centre in world
				// coordinates; for example origin x 100 and width 40 give 120.
				for (int j = 0; j < 8; j++) {
					car = MonsterManager.actors[j];
					if (car != null && car.posX != -1 && car.isActive) {
						ax = car.getX() - absX;
						ay = car.getY() - absY;
						if (ax >= rx && ax < rx2 && ay >= ry && ay < ry2 && !car.isInWater) {
							car.enterWater((r.packedOrigin >> 16) + (r.packedSize >> 16) / 2, (r.packedOrigin & 0xffff) + (r.packedSize & 0xffff) / 2);
						}
					}
				}
				if (rx >= viewWidth || ry >= viewHeight || rx2 <= 0 || ry2 <= 0) {
					continue;
				}
			}
			
			// Object id 0 means a plain fill in the region's colour instead of a tiled image.
			if ((r.packedTypeAndObject & 0xffff) < 1) {
				// Plain fills reset the clip to the whole view; the tiled path sets its own clip.
				g.setClip(0, 0, viewWidth, viewHeight);
				g.setColor(r.color);
				g.fillRect(rx, ry, rx2 - rx, ry2 - ry);
			} else {
				tileImage(g, rx, ry, rx2, ry2, findObject(r.packedTypeAndObject & 0xffff).image);
			}
		}
		// Restores the clip changed by the fills and tiling.
		Coppers.applyClip(g);
	}
	
	/**
	 * Tests only type 4 regions, in world coordinates, and returns the first match in array order.
	 */
	public static PackedRect findRegionAt(int x, int y) {
		int len = regions.length;
		PackedRect r;
		int rx, ry, rx2, ry2;
		
		for (int i = 0; i < len; i++) {
			r = regions[i];
			if (r.packedTypeAndObject >> 16 != 4) {
				continue;
			}
			rx = (r.packedOrigin >> 16);
			ry = (r.packedOrigin & 0xffff);
			rx2 = rx + (r.packedSize >> 16);
			ry2 = ry + (r.packedSize & 0xffff);
			if (x >= rx && y >= ry && x < rx2 && y < ry2) {
				return r;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first building whose half-open rectangle contains the world point, or null.
	 */
	public static Tile findBuildingAt(int x, int y) {
		int len = buildings.length;
		Tile b;
		for (int i = 0; i < len; i++) {
			b = buildings[i];
			if (x >= b.x && y >= b.y && x < b.x + b.width && y < b.y + b.height) {
				return b;
			}
		}
		
		return null;
	}
	
	/**
	 * Advances L and T by whole image sizes until less than one image lies left of or above 0,
	 * keeping the tile alignment. With imgW 16, L -50 becomes -2.
	 */
	private final static void tileImage(Graphics g, int L, int T, int R, int B, Image img) {
		final int imgW = img.getWidth();
		final int imgH = img.getHeight();
		
		while (L < -imgW) L += imgW;
		while (T < -imgH) T += imgH;
		
		// The clip starts at max(L, 0) and max(T, 0) and ends at the view width and clipHeight.
		if (R > viewWidth) R = viewWidth;
		if (B > clipHeight) B = clipHeight;
		
		int xx, yy;
		xx = L < 0 ? 0 : L;
		yy = T < 0 ? 0 : T;
		
		g.setClip(xx, yy, R - xx, B - yy);
		
		xx = L;
		yy = T;
		
		// Do-while loops draw at least one tile even for an empty area; the clip hides whatever
		// falls outside.
		do {
			do {
				g.drawImage(img, xx, yy, Graphics.TOP | Graphics.LEFT);
				xx += imgW;
			} while (xx < R);
			yy += imgH;
			xx = L;
		} while (yy < B);
	}

	/**
	 * Culls buildings with a 100-pixel margin and queues the rest. It places each top by scaling
	 * its offset from the view centre by topScale/16. Each open side is drawn as a textured
	 * perspective strip or a filled quad, and the visible top rectangle is recorded for
	 * drawQueued.
	 */
	public final void drawBuildings(Graphics g, int modX, int modY) {
		
		drawQueueSize = 0;
		
		final int xOffset = 100, yOffset = 100;
		final int xLeftC = 0 - xOffset, xRightC = viewWidth + xOffset;
		final int yTopC = 0 - yOffset, yBottomC = viewHeight + yOffset;
		
		int len = buildings.length;
		Tile building;
		int bX, bY, bW, bH, bSW, bSH, bS;
		int centredX, centredY;
		int px2, py2;
		BuildingType type;
		DirectGraphics dg;
		for (int i = 0; i < len; i++) {
			
			building = buildings[i];
			
			bX = building.x - modX;
			bY = building.y - modY;
			bW = building.width;
			bH = building.height;
			px2 = bX + bW;
			py2 = bY + bH;
			
			if (px2 < xLeftC || bX > xRightC || py2 < yTopC || bY > yBottomC) {
				continue;
			}
			
			// 0xffff marks a queued building whose top must not be drawn.
			building.topX1 = 0xffff;
			drawQueue[drawQueueSize++] = building;
			
			bS = building.topScale;
			
			bSW = building.topWidth;
			bSH = building.topHeight;
			
			centredX = (viewWidth - bSW) >> 1;
			centredY = (viewHeight - bSH) >> 1;
			
			// Offsets the top from the view centre by bS/16. E.g. viewWidth 176, bW 20, bX 100 and
			// bS 16 give 22 + centredX.
			int p1x = (((bX - ((viewWidth - bW) >> 1)) * bS) >> 4) + centredX;
			int p1y = (((bY - ((viewHeight - bH) >> 1)) * bS) >> 4) + centredY;
			int p2x = p1x + bSW;
			int p2y = p1y + bSH;
			
			// Skips only when both the base and the top lie fully past the same view edge.
			if (px2 < 0 && p2x < 0) {
				continue;
			}
			if (py2 < 0 && p2y < 0) {
				continue;
			}
			if (bX >= viewWidth && p1x >= viewWidth) {
				continue;
			}
			if (bY >= viewHeight && p1y >= viewHeight) {
				continue;
			}
			
			// Below scale 16, the top corners are clamped so they do not extend left of or above
			// the base, and the far corner does not pass its right or bottom edge.
			if (bS < 16) {
				if (p1x < bX) {
					p1x = bX;
				}
				if (p2x < bX) {
					p2x = bX;
				}
				if (p1y < bY) {
					p1y = bY;
				}
				if (p2y < bY) {
					p2y = bY;
				}
				if (p2x > px2) {
					p2x = px2;
				}
				if (p2y > py2) {
					p2y = py2;
				}
			}
			
			dg = DirectUtils.getDirectGraphics(g);
			type = building.getType();
			
			// Returning ends the whole pass, so later buildings are neither queued nor drawn this
			// frame.
			if (type == null) {
				System.err.println("Building type does not exist");
				return;
			}

			// Side indices follow BuildingType: 0 left, 1 right, 2 top, 3 bottom. A side appears
			// only when the top has shifted past that base edge and the side is open.
			if (p1x > bX && building.isSideOpen(0)) {
				if (type.hasObject(0)) {
					type.getSideObject(0).source.drawPerspectiveRight(dg, bX, p1x, bY, py2, p1y, p2y, true);
				} else {
					fillHorizontalEdge(dg, p1x, bX, p1y, p2y, bY, py2, type.getValue(0));
				}
			}
			
			if (p2x < px2 && building.isSideOpen(1)) {
				if (type.hasObject(1)) {
					type.getSideObject(1).source.drawPerspectiveRight(dg, p2x, px2, p1y, p2y, bY, py2, false);
				} else {
					fillHorizontalEdge(dg, p2x, px2, p1y, p2y, bY, py2, type.getValue(1));
				}
			}
			
			if (p1y > bY && building.isSideOpen(2)) {
				if (type.hasObject(2)) {
					type.getSideObject(2).source.drawPerspectiveLeft(dg, bY, p1y, bX, px2, p1x, p2x, true);
				} else {
					fillVerticalEdge(dg, p1y, bY, p1x, p2x, bX, px2, type.getValue(2));
				}
			}
			
			if (p2y < py2 && building.isSideOpen(3)) {
				if (type.hasObject(3)) {
					type.getSideObject(3).source.drawPerspectiveLeft(dg, p2y, py2, p1x, p2x, bX, px2, false);
				} else {
					fillVerticalEdge(dg, p2y, py2, p1x, p2x, bX, px2, type.getValue(3));
				}
			}
			
			// Replaces the top rectangle with one the size of the image, centred on it; for
			// example bSW 40 and image width 24 move p1x right by 8.
			if (type.hasTopImage) {
				Image img = type.getSideObject(4).image;
				p1x += (bSW / 2) - (img.getWidth() / 2);
				p1y += (bSH / 2) - (img.getHeight() / 2);
				p2x = p1x + img.getWidth();
				p2y = p1y + img.getHeight();
			}
			
			// A top that is entirely off-screen keeps the 0xffff marker, so drawQueued skips it.
			if (p1x >= viewWidth || p1y >= viewHeight || p2x <= 0 || p2y <= 0) {
				continue;
			}
			// record where the top of this building is drawn
			building.topX1 = p1x;
			building.topX2 = p2x;
			building.topY1 = p1y;
			building.topY2 = p2y;
		}
	}
	
	/**
	 * Paints the tops in queue order after all sides are drawn. A top is a centred image, a tiled
	 * object image, or a fill in value 4's colour. Types with id 19 get no top.
	 */
	public final void drawQueued(Graphics g) {
		int len = drawQueueSize;
		Tile building;
		int topType;
		for (int i = 0; i < len; i++) {
			building = drawQueue[i];
			if (building.topX1 == 0xffff) {
				continue;
			}
			BuildingType type = building.getType();
			topType = type.typeId;
			if (topType == 19) {
				continue;
			}

			if (type.hasTopImage) {
				g.drawImage(type.getSideObject(4).image, building.topX1, building.topY1, Graphics.TOP | Graphics.LEFT);
			} else if (type.hasObject(4)) {
				tileImage(g, building.topX1, building.topY1, building.topX2, building.topY2, type.getSideObject(4).image);
				Coppers.applyClip(g);
			} else {
				g.setColor(type.getValue(4));
				g.fillRect(building.topX1, building.topY1, building.topX2 - building.topX1, building.topY2 - building.topY1);
			}
		}
	}
	
	/**
	 * Fills the quad spanning from x1 to x2 as two triangles.
	 */
	public final void fillHorizontalEdge(DirectGraphics dg, int x1, int x2, int yL1, int yL2, int yR1, int yR2, int color) {
		// Corners (x1,yL1), (x2,yR1), (x2,yR2), (x1,yL2), split along the diagonal from (x1,yL1)
		// to (x2,yR2).
		dg.fillTriangle(x1, yL1, x2, yR1, x2, yR2, color);
		dg.fillTriangle(x1, yL1, x2, yR2, x1, yL2, color);
	}
	
	/**
	 * Fills the quad spanning from y1 to y2 as two triangles.
	 */
	public final void fillVerticalEdge(DirectGraphics dg, int y1, int y2, int xL1, int xL2, int xR1, int xR2, int color) {
		// Corners (xL1,y1), (xL2,y1), (xR2,y2), (xR1,y2), split along the diagonal from (xL1,y1)
		// to (xR2,y2).
		dg.fillTriangle(xL1, y1, xL2, y1, xR2, y2, color);
		dg.fillTriangle(xL1, y1, xR2, y2, xR1, y2, color);
	}
}
