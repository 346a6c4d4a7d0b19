/*
 * Checks Car's edge and polygon tests directly, then its collisions, surfaces, water, skid marks
 * and car-to-car hits on the shared game that GameHost starts once. Tiles reach collectHits
 * through WorldMap's draw queue. The private static wallSide is read by reflection to see which
 * side the last collectHits call chose. Steps that touch world state the game loop also uses, such
 * as the queue, the actors or the level flags, run inside GameHost.atomically so no frame runs
 * between them. Such blocks empty the queue again before they leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Car's collision geometry, its surfaces and water, skid marks and hits between cars. */
public class CarTest {
    /**
     * GameHost.start is synchronized and only starts the emulator when no canvas exists yet, so
     * each test class can call it; the first call blocks until the game reports ready.
     */
    @BeforeClass
    public static void host() {
        GameHost.start();
    }

    /**
     * World state is static and shared with the running game and with the other tests. Each test
     * therefore begins with no selected region, which the surface test sets itself, and an empty
     * draw queue.
     */
    @Before
    public void noSelection() {
        WorldMap.selectedRegion = null;
        WorldMap.drawQueueSize = 0;
    }

    /**
     * wallSide is private and static, so it is read with a null receiver once setAccessible lifts
     * the access check.
     */
    static int wallSide() throws Exception {
        Field f = Car.class.getDeclaredField("wallSide");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /**
     * The region type sits above the low 16 bits of packedTypeAndObject, so the shift drops the
     * lower half before the compare. The first match wins, and a missing type fails the test
     * rather than returning null.
     */
    static PackedRect regionOfType(int type) {
        for (PackedRect r : WorldMap.regions) {
            if (r.packedTypeAndObject >> 16 == type) {
                return r;
            }
        }
        throw new AssertionError("no region of type " + type);
    }

    /**
     * Each edge is given as x1, y1, x2, y2. The last two cases show the check is not symmetric:
     * the vertical edge from (5,-10) to (5,0) ending on the horizontal one counts, but with the
     * two edges swapped it does not.
     */
    @Test
    public void edgesCrossOnlyWhenTheFirstStrictlyStraddlesTheSecond() {
        assertTrue(Car.edgesCross(0, 0, 10, 10, 0, 10, 10, 0));
        assertFalse("parallel", Car.edgesCross(0, 0, 10, 0, 0, 5, 10, 5));
        assertFalse("apart", Car.edgesCross(0, 0, 10, 10, 20, 0, 30, 10));
        assertTrue("the second ends on the first from above", Car.edgesCross(0, 0, 10, 0, 5, -10, 5, 0));
        assertFalse("the first ends on the second", Car.edgesCross(5, -10, 5, 0, 0, 0, 10, 0));
    }

    /**
     * Polygons are flat x,y corner lists. Overlap here means crossing edges, so the square wholly
     * inside a reports none. Changing the tile's last argument from 4 to 4|1 turns the same
     * overlap off.
     */
    @Test
    public void polygonsOverlapByCrossingEdgesSkippingATilesClosedSides() {
        int[] a = {0, 0, 10, 0, 10, 10, 0, 10};
        int[] b = {5, 5, 15, 5, 15, 15, 5, 15};
        int[] inside = {2, 2, 4, 2, 4, 4, 2, 4};
        assertTrue(Car.polygonsOverlap(a, b, null));
        assertFalse("contained, no edge crosses", Car.polygonsOverlap(a, inside, null));
        assertTrue(Car.polygonsOverlap(a, b, new Tile(5, 5, 10, 10, 1, 1, 16, 1, 4)));
        assertFalse(Car.polygonsOverlap(a, b, new Tile(5, 5, 10, 10, 1, 1, 16, 1, 4 | 1)));
    }

    @Test
    public void collectHitsFindsTilesTheirCrossedSideAndTheBorder() throws Exception {
        // One tile gives both results: at (50,95) it blocks and at (50,60) it does not. The same
        // position logic then shows that a tile whose eighth argument is 19 lets the car through.
        Car car = new Car(WorldMap.playerModel, true, false);
        Tile wall = new Tile(0, 100, 100, 100, 100, 100, 16, 1, 0);
        WorldMap.drawQueue[0] = wall;
        WorldMap.drawQueueSize = 1;
        car.setPosition(50, 95);
        assertTrue(car.collectHits());
        assertEquals("the top side", 128, wallSide());
        car.setPosition(50, 60);
        assertFalse(car.collectHits());
        WorldMap.drawQueue[0] = new Tile(0, 100, 100, 100, 100, 100, 16, 19, 0);
        car.setPosition(50, 150);
        assertFalse("type 19 does not block", car.collectHits());
        // Five queue entries hold the same tile, so collectHits sees more candidates than the four
        // hits it keeps.
        for (int i = 0; i < 5; i++) {
            WorldMap.drawQueue[i] = wall;
        }
        WorldMap.drawQueueSize = 5;
        assertTrue("four hits at most, the centre inside each", car.collectHits());

        // With the queue empty only the map border can hit, and only while isComputer is false.
        // Positions (10,500) and (10,10) record different sides, 64 and 96.
        WorldMap.drawQueueSize = 0;
        car.isComputer = false;
        car.setPosition(10, 500);
        assertTrue("only the player's car meets the border", car.collectHits());
        assertEquals(64, wallSide());
        car.setPosition(10, 10);
        car.collectHits();
        assertEquals(96, wallSide());
        car.isComputer = true;
        assertFalse(car.collectHits());
    }

    @Test
    public void aCarInACornerIsPushedOutBetweenItsTwoWalls() {
        // The car is first moved once at (130,130), then set to (80,105), where it meets both
        // tiles of the corner. A single move must free it. Running everything under the lock keeps
        // the game loop from moving the car between the steps.
        Car car = new Car(WorldMap.playerModel, true, false);
        GameHost.atomically(() -> {
            WorldMap.drawQueue[0] = new Tile(0, 0, 400, 100, 100, 100, 16, 1, 0);
            WorldMap.drawQueue[1] = new Tile(0, 0, 100, 400, 100, 100, 16, 1, 0);
            WorldMap.drawQueueSize = 2;
            car.setPosition(130, 130);
            car.move(true);
            car.setPosition(80, 105);
            car.move(true);
            assertFalse("out within the push steps", car.collectHits());
            WorldMap.drawQueueSize = 0;
        });
        assertTrue("pushed right and down, never up", car.getX() > 100 && car.getY() > 105);
    }

    @Test
    public void surfacesChangeTheGripAndSpeed() {
        int[] types = {0, 1, 2, 3, 6};
        int[] velX = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            Car car = new Car(WorldMap.playerModel, false, false);
            car.setPosition(450, 560);
            car.setAngle(64);
            car.speed = 1800;
            WorldMap.selectedRegion = types[i] == 0 ? null : regionOfType(types[i]);
            car.update(false);
            velX[i] = car.velX;
        }
        for (int i = 1; i < types.length; i++) {
            assertNotEquals("type " + types[i], velX[0], velX[i]);
            assertTrue(velX[i] > 0 && velX[i] < velX[0]);
        }
    }

    @Test
    public void waterDriftsTheCarToTheMiddleSinksItAndFailsTheMission() {
        Car car = new Car(WorldMap.playerModel, false, false);
        car.setPosition(920, 575);
        car.enterWater(950, 575);
        assertEquals("a tenth of the way, under 800", (30 << 8) / 10, car.velX);
        assertEquals(0, car.velY);
        assertEquals(2800, car.angularVel);
        GameHost.atomically(() -> {
            GameHost.game().levelEnded = false;
            for (int i = 0; i < 16; i++) {
                car.update(false);
            }
            assertFalse(GameHost.game().levelEnded);
            car.update(false);
        });
        assertTrue(GameHost.game().levelEnded);
        assertFalse(GameHost.game().levelWon);
    }

    @Test
    public void hardSteeringAtSpeedLeavesSkidMarksOnlyWhileAKeyIsHeld() {
        Car car = new Car(WorldMap.playerModel, false, false);
        car.setPosition(450, 560);
        GameScreen.clearTrail();
        car.speed = 2000;
        car.lateralSpeed = 2048;
        GameScreen.hasInput = false;
        car.update(false);
        assertEquals(-1, GameScreen.trailPoints[GameScreen.trailIndex]);
        car.lateralSpeed = 2048;
        GameScreen.hasInput = true;
        int before = GameScreen.trailIndex;
        car.update(false);
        GameScreen.hasInput = false;
        assertEquals(2, (GameScreen.trailIndex - before + 50) % 50);
        assertEquals(2048, car.lateralSpeed);
    }

    @Test
    public void aHardHitBetweenCarsBouncesThemApartPassesSpeedOnAndVibrates() {
        Car other = MonsterManager.actors[5];
        Car player = GameScreen.player;
        String out = GameHost.output(() -> GameHost.atomically(() -> {
            for (Car c : MonsterManager.actors) {
                c.isActive = false;
            }
            GameScreen.vibrationOn = true;
            Coppers.lastVibraTime = 0;
            player.reset();
            player.isActive = true;
            player.setPosition(450, 560);
            player.velY = -1500;
            other.reset();
            other.isActive = true;
            other.setPosition(454, 545);
            other.speed = 300;
            player.move(true);
            other.isActive = false;
        }));
        assertTrue(out.contains("vibra"));
        assertFalse(player.overlaps(other));
        assertEquals((-1500 * 170) >> 8, other.velY);
        assertEquals(-1500 * 128 >> 8, player.velY);
    }
}
