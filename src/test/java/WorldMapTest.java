/*
 * Loads the shipped game.dat through WorldMap and checks the loaded objects, lanes, regions,
 * missions and lookups. load runs loadWorld inside GameHost.atomically and passes its status out
 * through a one-element array, because a lambda can't assign a local variable. A status of 0 means
 * loaded and 1 means failed. The broken-file test reloads the real file afterwards, so later tests
 * still see the full map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** WorldMap's loading of game.dat and its missions, and its lookups. */
public class WorldMapTest {
    @BeforeClass
    public static void host() {
        GameHost.start();
    }

    static byte[] gameDat() throws IOException {
        InputStream in = WorldMap.class.getResourceAsStream("/game.dat");
        // The buffer is sized by available(), and read repeats until the buffer is full, since one
        // read may return fewer bytes.
        byte[] data = new byte[in.available()];
        int n = 0;
        while (n < data.length) {
            n += in.read(data, n, data.length - n);
        }
        return data;
    }

    static int load(byte[] data) {
        final int[] result = new int[1];
        GameHost.atomically(() -> result[0] = new WorldMap().loadWorld(new ByteArrayInputStream(data)));
        return result[0];
    }

    @Test
    public void loadsObjectsTypesRegionsAndPushesLaneEndsPastTheMapEdge() throws IOException {
        assertEquals(0, load(gameDat()));
        SpriteFrame car = WorldMap.findObject(WorldMap.playerModel);
        // An object keeps its image, its turned source or both, according to its flag. The
        // player's car keeps only the source, and its width is the source's width.
        assertNull("flag 1 keeps only the turned sprite", car.image);
        assertNotNull(car.source);
        assertEquals(car.source.getWidth(), car.getWidth());
        SpriteFrame both = WorldMap.findObject(51);
        assertTrue("flag 2 keeps both", both.image != null && both.source != null);
        assertNull("flag 0 keeps the image", WorldMap.findObject(40).source);
        assertNull(WorldMap.findObject(12345));
        assertNull(WorldMap.findBuildingType(12345));
        // The first region's colour has a fully opaque alpha byte.
        assertEquals(0xff000000, WorldMap.regions[0].color & 0xff000000);
        boolean pushed = false;
        // No lane end may sit within 5 px of the left or right edge unless it is exactly at
        // mapWidth + 25, and at least one end has been pushed to x -25 or to y mapHeight + 25.
        for (PathSegment s : MonsterManager.segments) {
            for (int i = 0; i < 2; i++) {
                assertFalse(s.xs[i] >= 0 && s.xs[i] < 5 || s.xs[i] > WorldMap.mapWidth - 5 && s.xs[i] != WorldMap.mapWidth + 25);
                pushed |= s.xs[i] == -25 || s.ys[i] == WorldMap.mapHeight + 25;
            }
        }
        assertTrue(pushed);
    }

    @Test
    public void aBrokenFileFailsToLoad() throws IOException {
        // A four-byte file makes loadWorld return 1 and print its error line, which
        // GameHost.output captures.
        String out = GameHost.output(() -> assertEquals(1, load(new byte[] {0, 3, 0, 1})));
        assertTrue(out.contains("loadWorld() error"));
        assertEquals(0, load(gameDat()));
    }

    @Test
    public void loadMissionReadsNumberTextsBriefingsPointsAndRoutes() {
        // Level 2 is mission 3. Its first route has at least 17 points with x and y arrays of
        // equal length, and the mission has at least three target points.
        GameHost.atomically(() -> new WorldMap().loadMission(2));
        assertEquals(3, GameScreen.missionNumber);
        assertEquals(GameScreen.messages.length, GameScreen.textCount);
        assertTrue(GameScreen.briefingFirstText[0] <= GameScreen.briefingLastText[0]);
        assertTrue(GameScreen.pathSegments[0].xs.length >= 17);
        PathSegment route = GameScreen.pathSegments[0];
        assertEquals(route.xs.length, route.ys.length);
        assertTrue(GameScreen.pointX.length >= 3);
    }

    @Test
    public void lookupsFindWaterBuildingsAndTypes() {
        // findRegionAt returns only water regions, here one of type 4, read from the top 16 bits
        // of packedTypeAndObject. getSelectedType gives 0 when no region is selected, so
        // selectedRegion is cleared again at the end.
        PackedRect lake = WorldMap.findRegionAt(950, 575);
        assertNotNull(lake);
        assertEquals(4, lake.packedTypeAndObject >> 16);
        assertNull("only water is found", WorldMap.findRegionAt(450, 560));
        Tile building = WorldMap.findBuildingAt(300, 250);
        assertNotNull(building);
        assertTrue(building.x <= 300 && building.y <= 250);
        assertNull(WorldMap.findBuildingAt(450, 560));
        WorldMap.selectedRegion = null;
        assertEquals(0, WorldMap.getSelectedType());
        WorldMap.selectedRegion = lake;
        assertEquals(4, WorldMap.getSelectedType());
        WorldMap.selectedRegion = null;
    }

    @Test
    public void tilesTakeTheirTopFromTheTypeObjectAndKeepClosedSides() {
        // A tile's top size comes from side object 4 of its building type, and with type 1 it is
        // 0. In the last argument, the bits 2 and 8 close sides 1 and 3, and sides 0 and 4 stay
        // open.
        Tile top = new Tile(0, 0, 100, 100, 0, 0, 20, 3, 0);
        SpriteFrame image = WorldMap.findBuildingType(3).getSideObject(4);
        assertEquals(image.getWidth(), top.topWidth);
        assertEquals(image.getHeight(), top.topHeight);
        Tile colour = new Tile(0, 0, 100, 100, 0, 0, 20, 1, 2 | 8);
        assertEquals(0, colour.topWidth);
        assertTrue(colour.isSideOpen(0));
        assertFalse(colour.isSideOpen(1));
        assertFalse(colour.isSideOpen(3));
        assertTrue(colour.isSideOpen(4));
        // Building type 2 has object 0, which is the same instance as object 18. Type 1 has no
        // object there, so getSideObject returns null.
        BuildingType type = WorldMap.findBuildingType(2);
        assertTrue(type.hasObject(0));
        assertSame(WorldMap.findObject(18), type.getSideObject(0));
        assertFalse(WorldMap.findBuildingType(1).hasObject(0));
        assertNull(WorldMap.findBuildingType(1).getSideObject(0));
    }
}
