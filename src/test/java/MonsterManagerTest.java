/*
 * Checks MonsterManager's static angle helpers, and its update step one frame at a time, on small
 * hand-built lane maps. Tests replace MonsterManager.segments, so the map loaded at start is kept
 * once and put back after each test. Before each test every actor is reset and nextSpawnTime is
 * set to Long.MAX_VALUE, so traffic spawns only when a test asks for it. Each test that calls
 * update sets frameCount first and runs inside GameHost.atomically.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** MonsterManager's angles, spawning, path planning, giving way and turning. */
public class MonsterManagerTest {
    /**
     * Holds the segments loaded at start, so that restore can put them back.
     */
    static PathSegment[] map;

    @BeforeClass
    public static void host() {
        GameHost.start();
        map = MonsterManager.segments;
    }

    @Before
    public void quiet() {
        GameHost.atomically(() -> {
            for (Car c : MonsterManager.actors) {
                c.reset();
            }
            GameScreen.monsters.nextSpawnTime = Long.MAX_VALUE;
        });
    }

    @After
    public void restore() {
        MonsterManager.segments = map;
    }

    static MonsterManager monsters() {
        return GameScreen.monsters;
    }

    @Test
    public void angleBetweenIsAHeadingFromUpClockwise() {
        // Headings use 256 steps per turn, clockwise from up (negative y): right is 64, down 128
        // and left 192. The point 10,-5 gives 48 rather than 32, and equal points give 0.
        assertEquals(0, MonsterManager.angleBetween(0, 0, 0, -10));
        assertEquals(64, MonsterManager.angleBetween(0, 0, 10, 0));
        assertEquals(128, MonsterManager.angleBetween(0, 0, 0, 10));
        assertEquals(192, MonsterManager.angleBetween(0, 0, -10, 0));
        assertEquals(48, MonsterManager.angleBetween(0, 0, 10, -5));
        assertEquals(32, MonsterManager.angleBetween(0, 0, 10, -10));
        assertEquals(224, MonsterManager.angleBetween(0, 0, -10, -10));
        assertEquals(0, MonsterManager.angleBetween(5, 5, 5, 5));
    }

    @Test
    public void angleDeltaTakesTheShorterWayRound() {
        // Angles here are shifted left 8 bits, and the result is the signed shorter turn. 250 to
        // 10 wraps through 256 for +16 instead of -240, and 64 to 0 is -64.
        assertEquals(16 << 8, MonsterManager.angleDelta(250 << 8, 10 << 8));
        assertEquals(-(16 << 8), MonsterManager.angleDelta(10 << 8, 250 << 8));
        assertEquals(-(64 << 8), MonsterManager.angleDelta(64 << 8, 0));
    }

    @Test
    public void spawnTakesTheLowestFreeSlotOfItsKindUntilNoneIsLeft() {
        PathSegment lane = new PathSegment(0, 100, 400, 100);
        for (int i = 0; i < MonsterManager.TRANSPORT_ACTOR_COUNT; i++) {
            // Transport slots fill from 0 upward, and once all TRANSPORT_ACTOR_COUNT are taken a
            // further transport spawn returns null.
            assertSame(MonsterManager.actors[i], monsters().spawn(lane, true, true, 2, 350, 350));
        }
        assertNull(monsters().spawn(lane, true, true, 2, 350, 350));
        // A civilian takes slot CIVILIAN_START and starts at the lane's first end, x 0. It heads
        // 64, east, toward the other end at x 400, with throttle 1200, and it isn't heavy.
        Car civilian = monsters().spawn(lane, false, true, 28, 0, 1200);
        assertSame(MonsterManager.actors[MonsterManager.CIVILIAN_START], civilian);
        assertEquals(0, civilian.getX());
        assertEquals(64, civilian.getAngle());
        assertEquals(400, civilian.destX);
        assertEquals(1200, civilian.throttle);
        assertTrue(civilian.isComputer && civilian.isActive && !civilian.isHeavy);
    }

    @Test
    public void trafficSpawnsWhereALaneCrossesTheViewsEdgeAndIsDroppedFarOutOfView() {
        // With the view at 0,0, the first update spawns the car at viewWidth + 40 on the lane's y
        // of 100, in slot 0.
        PathSegment lane = new PathSegment(-25, 100, 1625, 100);
        MonsterManager.segments = new PathSegment[] {lane};
        GameHost.atomically(() -> {
            monsters().nextSpawnTime = 0;
            GameScreen.frameCount = 1;
            monsters().update(0, 0);
        });
        Car car = MonsterManager.actors[0];
        assertTrue(car.isActive);
        assertSame(lane, car.route);
        assertEquals(WorldMap.viewWidth + 40, car.getX());
        assertEquals(100, car.getY());
        // With spawning held off and the view moved to 1000,1000, the same car is deactivated.
        GameHost.atomically(() -> {
            monsters().nextSpawnTime = Long.MAX_VALUE;
            GameScreen.frameCount = 4;
            monsters().update(1000, 1000);
        });
        assertFalse(car.isActive);
    }

    @Test
    public void planningPicksCrossingsAheadAndAlwaysTheOneAtTheLanesEnd() {
        // nextSegment returns the crossing lane ahead of the car: near at x 100 from x 20, far at
        // x 300 from x 150, and none from x 350. With nothing ahead, planPath leaves nextRoute
        // null and doesn't move the car.
        PathSegment lane = new PathSegment(0, 100, 400, 100);
        PathSegment near = new PathSegment(100, 0, 100, 300);
        PathSegment far = new PathSegment(300, 300, 300, 0);
        MonsterManager.segments = new PathSegment[] {lane, near, far};
        Car car = monsters().spawn(lane, true, true, 2, 350, 350);
        car.setPosition(20, 100);
        assertSame(near, monsters().nextSegment(car));
        car.setPosition(150, 100);
        assertSame(far, monsters().nextSegment(car));
        car.setPosition(350, 100);
        assertNull(monsters().nextSegment(car));
        monsters().planPath(car);
        assertNull(car.nextRoute);
        assertEquals(350, car.getX());

        // This lane ends at x 300 on another lane, and planPath picks that lane and aims at the
        // crossing point 300,200 at the lane's end.
        PathSegment shortLane = new PathSegment(0, 200, 300, 200);
        PathSegment end = new PathSegment(300, 0, 300, 400);
        MonsterManager.segments = new PathSegment[] {shortLane, end};
        monsters().assignToSegment(car, shortLane, true, true, 2, 350, 350);
        car.setPosition(20, 200);
        monsters().planPath(car);
        assertSame(end, car.nextRoute);
        assertEquals(300, car.destX);
        assertEquals(200, car.destY);
    }

    @Test
    public void atACrossingTheCarFartherAwayGivesWay() {
        // Car a is 20 px from the crossing at 200,100 and car b is 30 px from it, so b, the
        // farther one, stops with a as its blocker while a keeps going.
        PathSegment across = new PathSegment(0, 100, 400, 100);
        PathSegment down = new PathSegment(200, 0, 200, 300);
        MonsterManager.segments = new PathSegment[] {across, down};
        GameHost.atomically(() -> {
            Car a = monsters().spawn(across, true, false, 2, 350, 350);
            a.setPosition(180, 100);
            a.velX = 1280;
            Car b = monsters().spawn(down, true, false, 2, 350, 350);
            b.setPosition(200, 70);
            b.velY = 1280;
            GameScreen.frameCount = 0;
            monsters().update(100, 0);
        });
        assertTrue(MonsterManager.actors[1].isFinished);
        assertSame(MonsterManager.actors[0], MonsterManager.actors[1].blocker);
        assertFalse(MonsterManager.actors[0].isFinished);
    }

    @Test
    public void arrivingAtThePlannedCrossingTurnsOntoTheNextLane() {
        // Starting 4 px short of its destination with down planned next, one update puts the car
        // on down with 5 turn frames left. angularVel is the 64-step turn from east to south split
        // by 6, which is 16384 / 6 = 2730.
        PathSegment across = new PathSegment(0, 100, 400, 100);
        PathSegment down = new PathSegment(200, 0, 200, 300);
        MonsterManager.segments = new PathSegment[] {across, down};
        GameHost.atomically(() -> {
            Car a = monsters().spawn(across, true, false, 2, 350, 350);
            a.setPosition(196, 100);
            a.destX = 200;
            a.destY = 100;
            a.nextRoute = down;
            GameScreen.frameCount = 0;
            monsters().update(100, 0);
        });
        Car a = MonsterManager.actors[0];
        assertSame(down, a.route);
        assertEquals(5, a.turnFrames);
        assertEquals(MonsterManager.angleDelta(64 << 8, 128 << 8) / 6, a.angularVel);
    }
}
