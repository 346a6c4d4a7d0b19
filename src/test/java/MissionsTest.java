/*
 * Plays each of the eight missions twice on the running game, once to a win and once to a loss,
 * using the GameHost helpers. Every direct write to game or car fields is wrapped in
 * GameHost.atomically, and progress is awaited with frames, await or awaitEnd. pastTheWait and
 * toTheBossesTail set up a mission's opening, then driveAlong, ram, timeOut or intoWater force the
 * outcome that awaitEnd checks. Missions start by a zero-based level, so level 0 shows
 * missionNumber 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: each mission's stage script runs to "Mission Accomplished", and to "Mission Failed" on a
 * failure, played on the shipped game.dat in the running MIDlet.
 */
public class MissionsTest {
    /**
     * One host is started for the whole class, and each test restarts its mission with
     * startMission instead of starting a new host.
     */
    @BeforeClass
    public static void host() {
        GameHost.start();
    }

    static GameScreen game() {
        return GameHost.game();
    }

    static Car enemy(int i) {
        return GameScreen.enemies[i];
    }

    /** Runs the scripted car on from waypoint to waypoint until done holds. */
    static void driveAlong(final Car car, GameHost.Condition done) {
        // A minute of wall-clock time bounds the loop, and the assertion below fails with the
        // car's full state if done never comes to hold.
        long end = System.currentTimeMillis() + 60000;
        while (!GameHost.holds(done)) {
            GameHost.atomically(() -> {
                // the traffic is cleared away, so that it blocks neither car
                for (int i = 0; i < MonsterManager.TRANSPORT_ACTOR_COUNT; i++) {
                    MonsterManager.actors[i].isActive = false;
                }
                // When turnFrames is -1, the car is moved straight to its destination, so it
                // doesn't have to cover that stretch itself.
                if (car.turnFrames == -1) {
                    car.setPosition(car.destX, car.destY);
                }
                // a stopped car restarts at once instead of after its wait
                game().stageDeadline = 0;
                // the player keeps 60 px behind it
                int a = car.getAngle();
                GameScreen.player.setPosition(car.getX() - (60 * MathUtil.cos(a) >> 8),
                        car.getY() + (60 * MathUtil.sin(a) >> 8));
            });
            // Three frames pass between adjustments, which gives the car and the stage script time
            // to act before done is checked again.
            GameHost.frames(3);
            assertTrue("the car kept on driving " + state(car), System.currentTimeMillis() < end);
        }
    }

    /**
     * Builds the failure message from the stage, the end flags, the car's position, destination,
     * waypoint, throttle, speed, turnFrames and flags, and the player's position. The labels are
     * only text.
     */
    static String state(Car c) {
        return "stage " + GameScreen.stage + " ended " + game().levelEnded + " won " + game().levelWon
                + " car " + c.getX() + "," + c.getY() + " destX " + c.destX + "," + c.destY + " wp "
                + c.waypoint + " thr " + c.throttle + " spd " + c.speed + " gear " + c.turnFrames
                + " fin " + c.isFinished + " stuck " + c.isStuck + " act " + c.isActive + " route "
                + c.route + " player " + GameScreen.player.getX() + "," + GameScreen.player.getY();
    }

    /** Starts the mission, reaches its first target and cuts the wait that follows short. */
    static void pastTheWait(int level) {
        // Reaching the first target must leave stage 1. Zeroing stageDeadline then lets stage 2
        // follow without the scripted delay.
        GameHost.startMission(level);
        GameHost.reachTarget();
        assertEquals(1, GameScreen.stage);
        GameHost.atomically(() -> game().stageDeadline = 0);
        GameHost.await("stage 2", () -> GameScreen.stage == 2);
    }

    /** Starts the last mission and plays it to the tail of the boss's car. */
    static void toTheBossesTail() {
        // Level 7 is the eighth mission. Three targets are reached and bannerUntil is zeroed
        // before the test waits for stage 4.
        GameHost.startMission(7);
        GameHost.reachTarget();
        GameHost.reachTarget();
        GameHost.reachTarget();
        GameHost.atomically(() -> game().bannerUntil = 0);
        GameHost.await("the tail", () -> GameScreen.stage == 4);
    }

    /**
     * Once the timer runs, timerStart moves back by the limit plus 1000, so the elapsed time is
     * already past the limit. For example, with a limit of 60000 the start moves 61000 earlier.
     */
    static void timeOut() {
        GameHost.atomically(() -> game().bannerUntil = 0);
        GameHost.await("the timer", () -> game().timerRunning);
        GameHost.atomically(() -> game().timerStart -= game().timeLimit + 1000);
    }

    /**
     * The point 950,575 lies in the water region that WorldMapTest finds with findRegionAt, and
     * mission 2 checks isInWater after this call.
     */
    static void intoWater() {
        GameHost.atomically(() -> GameScreen.player.setPosition(950, 575));
    }

    /** Lets the player's car touch car, until the gauge is down to its end. */
    static void ram(final Car car, GameHost.Condition done) {
        long end = System.currentTimeMillis() + 60000;
        while (!GameHost.holds(done)) {
            GameHost.atomically(() -> {
                // gaugeLastDrain is zeroed on each pass, and the player is placed 8 px right of
                // and 10 px below the car so that the two touch.
                game().gaugeLastDrain = 0;
                GameScreen.player.setPosition(car.getX() + 8, car.getY() + 10);
            });
            GameHost.frames(3);
            assertTrue("no hit counted", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void mission1ReachesTheCrossingsAndReturnsOrTimesOut() {
        // Mission 1 is won by reaching three targets, and the second of them leaves a timer
        // pending. The replay stops after two targets and lets that timer run out.
        GameHost.startMission(0);
        assertEquals(1, GameScreen.missionNumber);
        GameHost.reachTarget();
        GameHost.reachTarget();
        assertTrue(game().timerPending);
        GameHost.reachTarget();
        GameHost.awaitEnd(true);

        GameHost.startMission(0);
        GameHost.reachTarget();
        GameHost.reachTarget();
        timeOut();
        GameHost.awaitEnd(false);
    }

    @Test
    public void mission2RamsTheGetawayCarOrSinks() {
        // The getaway car is enemy 0 and is active after the third target. It is rammed once the
        // timer runs, until the level ends in a win.
        GameHost.startMission(1);
        GameHost.reachTarget();
        GameHost.reachTarget();
        GameHost.reachTarget();
        assertTrue(enemy(0).isActive);
        GameHost.atomically(() -> game().bannerUntil = 0);
        GameHost.await("the timer", () -> game().timerRunning);
        ram(enemy(0), () -> game().levelEnded);
        GameHost.awaitEnd(true);

        GameHost.startMission(1);
        // The loss comes before any target is reached.
        intoWater();
        GameHost.awaitEnd(false);
        assertTrue(GameScreen.player.isInWater);
    }

    @Test
    public void mission3TailsTheCarThenRamsTheRacerOrIsCaught() {
        // enemy 0 is escorted until the stage passes 2, after which the stage may be 3 or already
        // 4.
        pastTheWait(2);
        driveAlong(enemy(0), () -> GameScreen.stage >= 3);
        assertFalse(game().levelEnded);
        // the player, close behind the car, may already be near enough the hideout
        if (GameScreen.stage == 3) {
            GameHost.reachTarget();
        }
        assertEquals(4, GameScreen.stage);
        ram(enemy(1), () -> game().levelEnded);
        GameHost.awaitEnd(true);

        // Ramming the tailed car instead of following it ends in failure.
        pastTheWait(2);
        ram(enemy(0), () -> game().levelEnded);
        GameHost.awaitEnd(false);
    }

    @Test
    public void mission4VisitsEachPlaceInTurnOrSinks() {
        GameHost.startMission(3);
        // Targets are reached one by one until the level ends, so the final stage equals the index
        // of the last point.
        while (!game().levelEnded) {
            GameHost.reachTarget();
        }
        assertEquals(GameScreen.pointX.length - 1, GameScreen.stage);
        GameHost.awaitEnd(true);

        GameHost.startMission(3);
        GameHost.reachTarget();
        intoWater();
        GameHost.awaitEnd(false);
    }

    @Test
    public void mission5FollowsTheCarToItsGarageOrFallsBehind() {
        pastTheWait(4);
        // After the car reaches its garage, zeroing stageDeadline lets the ending follow at once.
        driveAlong(enemy(0), () -> GameScreen.stage >= 3);
        GameHost.atomically(() -> game().stageDeadline = 0);
        GameHost.awaitEnd(true);

        pastTheWait(4);
        // Moving the player to 100,1200, away from the car, is enough for the loss.
        GameHost.atomically(() -> GameScreen.player.setPosition(100, 1200));
        GameHost.awaitEnd(false);
    }

    @Test
    public void mission6BringsTheWitnessBackOrIsWreckedOnTheWay() {
        pastTheWait(5);
        // After the wait both enemies follow the player, so reaching the one remaining target
        // wins.
        assertTrue(enemy(0).followsPlayer && enemy(1).followsPlayer);
        GameHost.reachTarget();
        GameHost.awaitEnd(true);

        pastTheWait(5);
        ram(enemy(0), () -> game().levelEnded);
        GameHost.awaitEnd(false);
        // The loss is a wreck, shown by the gauge reading zero.
        assertEquals(0, game().gaugeValue);
    }

    @Test
    public void mission7LeadsTheConvoyThroughItsStagesOrIsWrecked() {
        GameHost.startMission(6);
        GameHost.reachTarget();
        GameHost.reachTarget();
        GameHost.reachTarget();
        assertEquals(3, GameScreen.stage);
        // the first arrival at the fourth target sends the gangsters away to regroup
        GameHost.atomically(() -> GameScreen.player.setPosition(game().targetX, game().targetY));
        GameHost.await("the gangsters to leave", () -> !enemy(0).followsPlayer);
        assertEquals(3, GameScreen.stage);
        // The player leaves the target for two frames and then reaches it again, and this second
        // arrival moves the stage to 4.
        GameHost.atomically(() -> GameScreen.player.setPosition(0, 0));
        GameHost.frames(2);
        GameHost.reachTarget();
        assertEquals(4, GameScreen.stage);
        while (!game().levelEnded) {
            GameHost.reachTarget();
        }
        GameHost.awaitEnd(true);

        GameHost.startMission(6);
        GameHost.reachTarget();
        ram(enemy(0), () -> game().levelEnded);
        GameHost.awaitEnd(false);
    }

    @Test
    public void mission8TailsTheBossEscapesAndReturnsOrIsCaught() {
        toTheBossesTail();
        // The boss's car is escorted until it stops with zero throttle and speed. The player is
        // then placed at 1300,1125, and the banner is matched against messages[28] by reference.
        driveAlong(enemy(0), () -> enemy(0).throttle == 0 && enemy(0).speed == 0);
        GameHost.atomically(() -> GameScreen.player.setPosition(1300, 1125));
        GameHost.await("the den", () -> GameScreen.bannerText == GameScreen.messages[28]);
        GameHost.atomically(() -> game().bannerUntil = 0);
        // The second briefing is reached when the current screen is again the one GameHost.start
        // returns and the stage is 5. The right soft key leaves it, and the escape is stage 6.
        GameHost.await("the second briefing", () -> GameHost.current() == GameHost.start()
                && GameScreen.stage == 5);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.await("the escape", () -> GameScreen.stage == 6);
        GameHost.reachTarget();
        assertEquals(7, GameScreen.stage);
        GameHost.reachTarget();
        GameHost.awaitEnd(true);

        toTheBossesTail();
        // Ramming the boss's car while tailing it gets the player caught.
        ram(enemy(0), () -> game().levelEnded);
        GameHost.awaitEnd(false);
    }
}
