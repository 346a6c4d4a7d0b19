import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

/**
 * Maintains the actors moving along the map's path segments.
 */
public final class MonsterManager {

    static final int ACTOR_COUNT = 8;
    static final int TRANSPORT_ACTOR_COUNT = 5;          // slots 0..4 are used for heavy actors
    static final int CIVILIAN_START = TRANSPORT_ACTOR_COUNT; // first of the remaining 3 slots
    static PathSegment[] segments = new PathSegment[0];
    static int[] excludedSlots = null;
    static Car[] actors = new Car[ACTOR_COUNT];
    long nextSpawnTime = 0;
    /** Compared against the current time before a stuck actor picks a random target. */
    static long lastWanderTime;
    static Random random = new Random();

    /**
     * Slots 0..4 are built with the transport flag set, slots 5..7 without it.
     */
    public MonsterManager() {
        boolean isTransport = true;
        for (int loop = 0; loop < ACTOR_COUNT; loop++) {
            if (loop == CIVILIAN_START) {
                isTransport = false;
            }
            actors[loop] = new Car(WorldMap.carModels[0], true, isTransport);
        }
    }

    /**
     * Returns the angle between two points.
     *
     * @param p1x x-coordinate of point 1
     * @param p1y y-coordinate of point 1
     * @param p2x x-coordinate of point 2
     * @param p2y y-coordinate of point 2
     * @return angle in 256 units, 0 = up, 64 = right
     */
    public static int angleBetween(int p1x, int p1y, int p2x, int p2y) {
        int xSpaceBetween = p2x - p1x, ySpaceBetween = p2y - p1y, angle = 0, value;
    
        // This also keeps every division below from dividing by zero, since each divisor is the
        // larger non-zero side of its octant.
        if (xSpaceBetween == 0 && ySpaceBetween == 0) {
            return 0;
        }

        // Each branch picks an octant base. value is the ratio of the two sides scaled to 0..256,
        // rising toward the next octant, and >> 3 maps it to 0..32. E.g. (0,0) to (10,-5) gives 32
        // + ((256 - 128) >> 3) = 48.
        if (xSpaceBetween >= 0) {
            if (ySpaceBetween < 0) {
                if (xSpaceBetween > -ySpaceBetween) {
                    angle = 32;
                    value = 256 - (-ySpaceBetween << 8) / xSpaceBetween;
                } else {
                    value = (xSpaceBetween << 8) / -ySpaceBetween;
                }
            } else if (ySpaceBetween > xSpaceBetween) {
                angle = 96;
                value = 256 - (xSpaceBetween << 8) / ySpaceBetween;
            } else {
                angle = 64;
                value = (ySpaceBetween << 8) / xSpaceBetween;
            }
        } else {
            if (ySpaceBetween >= 0) {
                if (ySpaceBetween >= -xSpaceBetween) {
                    angle = 128;
                    value = (xSpaceBetween << 8) / -ySpaceBetween;
                } else {
                    angle = 160;
                    value = 256 - (-ySpaceBetween << 8) / xSpaceBetween;
                }
            } else {
                if (-xSpaceBetween < -ySpaceBetween) {
                    angle = 224;
                    value = 256 - (-xSpaceBetween << 8) / -ySpaceBetween;
                } else {
                    angle = 192;
                    value = (-ySpaceBetween << 8) / -xSpaceBetween;
                }
            }
        }
    
        // A value of 256 reaches the next octant's base, so an exact diagonal such as (10,-10)
        // gives 32.
        return angle + (value >> 3);
    }

    /**
     * Returns the signed difference from one 8.8 fixed-point angle to another,
     * taking the shorter way round (wrapping at {@code 256 << 8}).
     *
     * @param fromAngle the starting angle
     * @param toAngle the target angle
     * @return the signed turn from {@code fromAngle} to {@code toAngle}
     */
    public static int angleDelta(int fromAngle, int toAngle) {
        // 65536 is a full turn (256 << 8). E.g. from 250 << 8 to 10 << 8, delta is -61440 and
        // delta + 65536 is 4096, so a 16-unit forward turn is returned.
        int delta = toAngle - fromAngle,
                deltaPlus = delta + 65536,
                deltaMinus = delta - 65536;
        int deltaAbs = delta >= 0 ? delta : -delta,
                deltaPlusAbs = deltaPlus >= 0 ? deltaPlus : -deltaPlus,
                deltaMinusAbs = deltaMinus >= 0 ? deltaMinus : -deltaMinus;

        if (deltaPlusAbs < deltaAbs) {
            delta = deltaPlus;
            deltaAbs = deltaPlusAbs;
        }

        if (deltaMinusAbs < deltaAbs) {
            delta = deltaMinus;
            deltaAbs = deltaMinusAbs;
        }

        return delta;
    }

    /** Draws all active actors. */
    public void paint(DirectGraphics g, int mapStartX, int mapStartY) {
        for (int loop = 0; loop < ACTOR_COUNT; loop++) {
            if (actors[loop].isActive) {
                actors[loop].draw(g, mapStartX, mapStartY);
            }
        }
    }

    /** Performs per-frame update of all active actors. */
    public void update(int mapStartX, int mapStartY) {
        for (int loop = 0; loop < ACTOR_COUNT; loop++) {
            if (actors[loop].isActive) {
                Car actor = actors[loop];

                // recently hit: process this frame
                boolean doProcessActor = GameScreen.frameCount - actor.lastHitTime < 6;

                if (!doProcessActor) {
                    if (loop >= CIVILIAN_START) {
                        // every 2nd frame, offset by the actor's index
                        doProcessActor = (GameScreen.frameCount & 1) == (loop & 1);
                    } else if (actor.turnFrames != -1) {
                        // actors in a scripted turn: every frame
                        doProcessActor = true;
                    } else {
                        // every 4th frame, offset by the actor's index so the
                        // actors do not all update on the same frame
                        doProcessActor = (GameScreen.frameCount & 3) == (loop & 3);
                    }
                }

                if (!actor.isStuck) {
                    PathSegment actorRoute = actor.route;
                    int actorWaypoint = actor.waypoint, currentTargetX = actor.destX, currentTargetY = actor.destY;
                    int actorX = actor.getX(), actorY = actor.getY();

                    // Every grounded non-heavy actor writes the game's target, so the last such
                    // slot in the loop wins.
                    if (!actor.isHeavy && actor.isTarget) {
                        GameScreen game = Coppers.getGame();
                        game.targetX = actorX;
                        game.targetY = actorY;
                    }

                    if (actor.isInWater) {
                        actor.updateIdle(false);
                    } else {
                        // skip processing of the later slots when far outside the screen
                        if (loop >= TRANSPORT_ACTOR_COUNT &&
                                (actorX <= mapStartX - 130 || actorX >= mapStartX + Coppers.getScreenWidth() + 130 ||
                                actorY <= mapStartY - 130 || actorY >= mapStartY + Coppers.getScreenHeight() + 130)) {

                            // Beyond a 130-pixel margin the later slots skip the collision check
                            // and pass false to the idle update.
                            doProcessActor = false;
                        }

                        if ((loop < TRANSPORT_ACTOR_COUNT && doProcessActor) || actor.isBraking) {

                            // check for collision

                            // assume not blocked
                            actor.isFinished = false;
                            // Block state is recomputed from scratch on every checked frame.
                            actor.blocker = null;

                            int loop2 = -1;
                            boolean carCornerCalculated = false;

                            // Runs one step past the last slot; index ACTOR_COUNT stands for the
                            // player.
                            while (++loop2 < ACTOR_COUNT + 1) {

                                // don't check this actor again
                                if (loop == loop2) {
                                    continue;
                                }

                                Car otherActor;

                                if (loop2 < ACTOR_COUNT) {
                                    // get other actor - an actor
                                    otherActor = actors[loop2];
                                } else {

                                    // get other actor - the player
                                    if (actor.isBraking) {
                                        // Braking actors are never checked against the player.
                                        break;
                                    }
                                    otherActor = GameScreen.player;
                                }

                                // Braking actors also ignore others that are stuck.
                                if (!otherActor.isActive || actor.isBraking && otherActor.isStuck) {
                                    continue;
                                }

                                int otherActorX = otherActor.posX >> 8;
                                int otherActorY = otherActor.posY >> 8;

                                // check that the other actor is close to us
                                int xSpaceBetween = otherActorX - actorX;
                                // A cheap 50-pixel box test before the corner polygons are built.
                                if (xSpaceBetween > 50 || xSpaceBetween < -50) {
                                    continue;
                                }

                                int ySpaceBetween = otherActorY - actorY;
                                if (ySpaceBetween > 50 || ySpaceBetween < -50) {
                                    continue;
                                }

                                // Progress on a shared segment is measured as distance from its
                                // point 0 along its axis. The actor with the larger value is ahead
                                // and does not yield to the one behind.
                                if (actorRoute == otherActor.route && actorRoute != null) {
                                    int value1, value2;

                                    // both doing same route
                                    if (actorRoute.horizontal) {
                                        value1 = Math.abs(actorRoute.xs[0] - actorX);
                                        value2 = Math.abs(actorRoute.xs[0] - otherActorX);
                                    } else {
                                        value1 = Math.abs(actorRoute.ys[0] - actorY);
                                        value2 = Math.abs(actorRoute.ys[0] - otherActorY);
                                    }

                                    if (value1 > value2) {
                                        // they are behind us; ignore them
                                        continue;
                                    }
                                }

                                // otherActor.route is read without a null check, so active actors
                                // in slots 0..4 are expected to carry a segment.
                                if (loop2 < TRANSPORT_ACTOR_COUNT && actorRoute != null && actorRoute.horizontal != otherActor.route.horizontal) {

                                    // one actor moves horizontally and the other vertically:
                                    // if their segments cross, the one closer to the crossing
                                    // along the other axis gives way

                                    PathSegment r1, r2;
                                    Car c1, c2;

                                    if (actorRoute.horizontal) {
                                        r1 = actorRoute;
                                        r2 = otherActor.route;
                                        c1 = actor;
                                        c2 = otherActor;
                                    } else {
                                        r1 = otherActor.route;
                                        r2 = actorRoute;
                                        c1 = otherActor;
                                        c2 = actor;
                                    }

                                    // The crossing point takes x from the vertical segment and y
                                    // from the horizontal one.
                                    int x1 = r2.xs[0];
                                    int y1 = r1.ys[0];

                                    // The crossing counts only if it lies within both segments'
                                    // extents, whichever order their points are in.
                                    if ((y1 < r2.ys[0] && y1 < r2.ys[1]) || (y1 > r2.ys[0] && y1 > r2.ys[1]) ||
                                            (x1 < r1.xs[0] && x1 < r1.xs[1]) || (x1 > r1.xs[0] && x1 > r1.xs[1])) {

                                        // no intersection
                                    } else {
                                        int nextX, nextY;

                                        // Addition binds tighter than the shift, so this is the
                                        // next-frame position (pos + vel) converted from 8.8 fixed
                                        // point to pixels. c1 moves horizontally and c2
                                        // vertically, so only each one's travel axis is predicted.
                                        nextX = c1.posX + c1.velX >> 8;
                                        nextY = c2.posY + c2.velY >> 8;

                                        int dist1X = (c1.posX >> 8) - x1;
                                        if (dist1X < 0) {
                                            dist1X = -dist1X;
                                        }

                                        int dist1Y = (c2.posY >> 8) - y1;
                                        if (dist1Y < 0) {
                                            dist1Y = -dist1Y;
                                        }

                                        int dist2X = nextX - x1;
                                        if (dist2X < 0) {
                                            dist2X = -dist2X;
                                        }

                                        int dist2Y = nextY - y1;
                                        if (dist2Y < 0) {
                                            dist2Y = -dist2Y;
                                        }

                                        // Acts only when dist1X and dist1Y are under 40 and the
                                        // predicted distances are smaller, that is, while still
                                        // approaching the crossing.
                                        if (dist2X < dist1X && dist2Y < dist1Y && dist1X < 40 && dist1Y < 40) {
                                            // Equal distances are settled by slot order: the lower
                                            // slot gives way.
                                            if ((actorRoute.horizontal && dist1Y < dist1X) || (!actorRoute.horizontal && dist1X < dist1Y) || (dist1X == dist1Y && loop < loop2)) {
                                                // this actor gives way
                                                if (!otherActor.isFinished || otherActor.blocker != actor) // avoid mutual blocking
                                                {
                                                    actor.isFinished = true;
                                                    actor.blocker = otherActor;
                                                }
                                            } else {
                                                // the other actor gives way
                                                if (!actor.isFinished || actor.blocker != otherActor) // avoid mutual blocking
                                                {
                                                    otherActor.isFinished = true;
                                                    otherActor.blocker = actor;
                                                }
                                            }

                                            // The crossing rule has decided this pair, so the
                                            // polygon test is skipped for it.
                                            continue;
                                        }
                                    }
                                }

                                // perform polygon collision detection

                                if (!carCornerCalculated) {
                                    // This actor's corners go into the shared scratch array once
                                    // per scan and are reused against every other actor.
                                    carCornerCalculated = true;

                                    int currentActorWidth = actor.width;
                                    int currentActorHeight = actor.height;

                                    int actorBoxShift = 20;

                                    // During a scripted turn the actor's box is made shorter and
                                    // wider.
                                    if (actor.turnFrames != -1) {
                                        currentActorHeight = 12;
                                        currentActorWidth += 6;

                                        actorBoxShift = 16;
                                    }

                                    // calculate corners of actor's shadow
                                    Car.buildCorners(Car.cornersScratchA, currentActorWidth, currentActorHeight, 0, actorBoxShift, actorX, actorY, actor.getAngle());
                                }

                                int otherActorWidth = otherActor.width;
                                // The other actor's box is lengthened by 16 pixels, or 20 during
                                // its scripted turn.
                                int otherActorHeight = otherActor.height + 16;

                                int otherBoxShift = 12;

                                if (otherActor.turnFrames != -1) {
                                    otherActorHeight = otherActor.height + 16 + 4;
                                }
                                
                                // Overrides the lengthening above for non-heavy actors that steer
                                // by angle.
                                if (actor.isComputer && !actor.isHeavy) {
                                    otherBoxShift = 4;
                                    otherActorHeight = otherActor.height;
                                }
                                
                                // calculate corners of other actor's shadow
                                Car.buildCorners(Car.cornersScratchB, otherActorWidth, otherActorHeight, 0, otherBoxShift, otherActor.getX(), otherActor.getY(), otherActor.getAngle());
                                
                                otherActor.updateCorners(false);

                                // The first overlap blocks the actor and ends the scan, so
                                // blocker names only one car.
                                if (Car.polygonsOverlap(Car.cornersScratchA, Car.cornersScratchB, null)) {

                                    // this car is blocked
                                    if (!otherActor.isFinished || otherActor.blocker != actor) // avoid mutual blocking
                                    {
                                        actor.isFinished = true;
                                        actor.blocker = otherActor;
                                    }

                                    break;
                                }
                            }

                            // A braking actor's speed halves on each checked frame while blocked,
                            // e.g. 350, 175, 87, 43. Once it is free, its target speed is restored
                            // from maxSpeed.
                            if (actor.isBraking) {
                                if (actor.isFinished) {
                                    // blocked: halve the speed
                                    actor.speed = actor.speed / 2;
                                }
                                else if (actor.throttle != 0)
                                {
                                    // free again: restore the target speed
                                    actor.throttle = actor.maxSpeed;
                                }
                            }
                        }

                        // A blocked actor neither moves nor steers this frame.
                        if (actor.isFinished) {
                            // actor is blocked
                            continue;
                        }

                        // distance at which the current target counts as reached
                        int arriveRange;
                        if (actor.isHeavy) {
                            // Half-size of the arrival box: the target counts as reached within 12
                            // pixels (heavy) or 22 pixels on both axes, with exclusive bounds.
                            arriveRange = 12;
                        } else {
                            arriveRange = 22;
                        }

                        // Arrival is only tested outside a scripted turn.
                        if (actor.turnFrames == -1 && !actor.isInWater && actorX > currentTargetX - arriveRange && actorX < currentTargetX + arriveRange && actorY > currentTargetY - arriveRange && actorY < currentTargetY + arriveRange) {
                            if (actor.isHeavy) {

                                // disable the actor once it is out of the map's bounds
                                if (actorX < 0 || actorY < 0 || actorX > WorldMap.mapWidth || actorY > WorldMap.mapHeight) {
                                    // The actor is switched off, but the rest of this frame still
                                    // runs for it.
                                    actor.isActive = false;
                                }

                                if (actor.nextRoute == null) {
                                    // Without a planned next segment the actor stops for good.
                                    // Stuck actors only keep coasting while velX or velY is
                                    // non-zero.
                                    actor.isStuck = true;
                                    continue;
                                }

                                // turn onto the planned next segment over 6 frames
                                PathSegment nextRoute = actor.nextRoute;

                                // The turn target lies on the new segment's line and keeps the
                                // other coordinate from the current target.
                                if (nextRoute.horizontal) {
                                    currentTargetY = nextRoute.ys[0];
                                } else {
                                    currentTargetX = nextRoute.xs[0];
                                }

                                // offset 5 pixels along the segment's direction
                                if (nextRoute.direction == 0) {
                                    currentTargetY -= 5;
                                }
                                if (nextRoute.direction == 128) {
                                    currentTargetY += 5;
                                }
                                if (nextRoute.direction == 64) {
                                    currentTargetX += 5;
                                }
                                if (nextRoute.direction == 192) {
                                    currentTargetX -= 5;
                                }

                                actor.route = nextRoute;
                                // turnFrames counts the remaining frames of a scripted move; -1
                                // means none.
                                actor.turnFrames = 6;
                                // Angles are compared in 8.8 units, so direction is shifted up. A
                                // quarter turn is 16384, giving 2730 per frame, and the remainder
                                // of the integer division is not turned.
                                actor.angularVel = angleDelta(actor.angle, nextRoute.direction << 8) / 6;
                                // 8.8 velocity per frame that covers the gap in 6 frames, e.g. 30
                                // pixels gives 1280, which is 5 pixels a frame.
                                actor.velX = (((currentTargetX - actorX) << 8) / 6);
                                actor.velY = (((currentTargetY - actorY) << 8) / 6);

                            } else {
                                // advance to the next waypoint

                                actor.isWandering = false;
                                // Reaching a waypoint restarts the stuck timer.
                                actor.checkTime = System.currentTimeMillis();
                                if (actorRoute == null) {
                                    // no route
                                    if (!actor.followsPlayer) {
                                        // -1 marks no target, and steering is skipped for it. An
                                        // actor that follows the player keeps its target.
                                        actor.destX = currentTargetX = -1;
                                        actor.destY = currentTargetY = -1;
                                        
                                        // finished
                                        actor.throttle = 0;
                                    }
                                } else {
                                    // check for event:
                                    if (!actor.isHeavy) {
                                        // Reports the index of the waypoint just reached.
                                        Coppers.getGame().onWaypoint(actor, actorWaypoint);
                                    }

                                    // advance to next waypoint
                                    if (actor.destX == actorRoute.xs[actorWaypoint]
                                            && actor.destY == actorRoute.ys[actorWaypoint]) {
                                        // Runs only when the reached target is the planned
                                        // waypoint, so a detour to a wander target keeps the
                                        // index. Wrapping to 0 makes the route loop.
                                        actorWaypoint++;

                                        if (actorWaypoint >= actorRoute.xs.length) {
                                            actorWaypoint = 0;
                                        }

                                        actor.waypoint = actorWaypoint;
                                    }

                                    // turn towards the next waypoint over a fixed number of frames
                                    if (actor.turnsSmoothly) {
                                        int px, py;
                                        int psteps = 8;

                                        // angleBetween returns 256 units; it is shifted by 8 below
                                        // to compare with the actor's 8.8 angle.
                                        int newAngle = angleBetween(currentTargetX, currentTargetY, actorRoute.xs[actorWaypoint], actorRoute.ys[actorWaypoint]);

                                        // calculate corner positions
                                        px = currentTargetX + (MathUtil.cos(newAngle) >> 4);
                                        py = (currentTargetY) - (MathUtil.sin(newAngle) >> 4);

                                        // Velocity that reaches the offset point in psteps frames.
                                        actor.velX = (((px - actorX) << 8) / psteps);
                                        actor.velY = (((py - actorY) << 8) / psteps);

                                        // set number of frames over which the movement will occur
                                        actor.angularVel = angleDelta(actor.angle, newAngle << 8) / psteps;
                                        actor.turnFrames = psteps;
                                    }

                                    // set next target coordinates
                                    actor.destX = currentTargetX = actorRoute.xs[actorWaypoint];
                                    actor.destY = currentTargetY = actorRoute.ys[actorWaypoint];
                                }
                            }
                        }

                        if (actor.turnFrames != -1) {
                            // in a scripted turn

                            // move smoothly
                            actor.move(true);

                            // advance frame
                            actor.turnFrames--;
                            // When the countdown ends, a heavy actor is re-bound to the segment it
                            // turned onto and plans its next crossing.
                            if (actor.turnFrames == 0) {
                                if (actor.isHeavy) {
                                    // re-assign the actor to its segment, keeping its position
                                    int xx = actor.getX(), yy = actor.getY();
                                    // assignToSegment starts with reset(), so the position is read
                                    // before the call and written back after it. The current and
                                    // target speeds are passed through unchanged.
                                    assignToSegment(actor, actorRoute, true, false, actor.carIndex, actor.speed, actor.throttle);

                                    actor.setPosition(xx, yy);
                                    planPath(actor);
                                }

                                actor.turnFrames = -1;
                                actor.angularVel = 0;
                            }
                        } else {
                            // moving normally

                            if (!actor.isHeavy && actor.speed != 0 && !actor.isFinished) {
                                // check for stuck actor
                                boolean isStuck = false;

                                // Only moving, unblocked, non-heavy actors get here. Braking
                                // actors wait 10 s before the check, others 2.2 s.
                                if (actor.isBraking) {
                                    if (System.currentTimeMillis() - actor.checkTime > 10000) {
                                        isStuck = true;
                                    }
                                } else {
                                    if (System.currentTimeMillis() - actor.checkTime > 2200) {
                                        isStuck = true;
                                    }
                                }

                                if (isStuck) {
                                    // checkX and checkY hold the 8.8 position from the previous
                                    // check. Less than 25 pixels on both axes counts as not having
                                    // moved.
                                    int dx, dy;
                                    
                                    // distance moved since the last check
                                    dx = (actor.checkX - actor.posX) >> 8;
                                    dy = (actor.checkY - actor.posY) >> 8;

                                    // barely moved?
                                    if (Math.abs(dx) < 25 && Math.abs(dy) < 25) {
                                        // If the actor is still stuck while wandering, the
                                        // destination is reset to its position so that a fresh one
                                        // is picked below.
                                        if (actor.isWandering) // already wandering?
                                        {
                                            actor.isWandering = false;

                                            // reset our destination
                                            if (actor.route != null) {
                                                actor.destX = currentTargetX = actorX;
                                                actor.destY = currentTargetY = actorY;
                                            }
                                        }

                                        // Random targets are picked only when more than 1500 ms
                                        // have passed since lastWanderTime.
                                        if (System.currentTimeMillis() - lastWanderTime > 1500) {
                                            dx = currentTargetX - actorX;
                                            dy = currentTargetY - actorY;

                                            // compute the distance to our destination
                                            int distToDestination = MathUtil.sqrt(dx * dx + dy * dy);

                                            int count = 30;

                                            // pick a random nearby target that is not blocked
                                            while (count-- > 0) {
                                                // The % operator keeps the sign of nextInt(), so
                                                // angle ranges over -254..254 and dist over
                                                // -119..279. The overrides below give -39..79 and
                                                // -59..99.
                                                int angle = (random.nextInt() % 0xFF);// direction of the new target
                                                int dist = (random.nextInt() % 200) + 80;// distance of the new target

                                                if (distToDestination < 50) {
                                                    dist = (random.nextInt() % 60) + 20;
                                                }
                                                
                                                // This override runs after the near-destination one,
                                                // so it wins whenever both apply.
                                                if (actorY < 550) {
                                                    dist = (random.nextInt() % 80) + 20;
                                                }
                                                
                                                // posX is 8.8 fixed point, so the sum is shifted
                                                // back to pixels.
                                                currentTargetX = ((dist * MathUtil.cos(angle)) + actor.posX) >> 8;
                                                currentTargetY = ((dist * MathUtil.sin(angle)) + actor.posY) >> 8;

                                                // Keeps the target at least 5 pixels inside the
                                                // map's low edges.
                                                if (currentTargetX < 5) {
                                                    currentTargetX = 5;
                                                }
                                                if (currentTargetY < 5) {
                                                    currentTargetY = 5;
                                                }
                                                if (currentTargetX >= WorldMap.mapWidth) {
                                                    currentTargetX = WorldMap.mapWidth - 5;
                                                }
                                                if (currentTargetY >= WorldMap.mapHeight) {
                                                    currentTargetY = WorldMap.mapHeight - 5;
                                                }

                                                // is destination not a building?
                                                if (WorldMap.findRegionAt(currentTargetX, currentTargetY) == null && (WorldMap.findBuildingAt(currentTargetX, currentTargetY) == null)) {
                                                    break;
                                                }
                                            }

                                            // set new destination
                                            actor.destX = currentTargetX;
                                            actor.destY = currentTargetY;
                                            actor.isWandering = true;
                                        }

                                    }

                                    // remember the position for the next check
                                    actor.checkX = actor.posX;
                                    actor.checkY = actor.posY;
                                    actor.checkTime = System.currentTimeMillis();

                                }
                            }

                            // follow the player
                            if (actor.followsPlayer && !actor.isWandering) {
                                // While wandering, the actor keeps its random target instead.
                                actor.destX = currentTargetX = GameScreen.player.getX();
                                actor.destY = currentTargetY = GameScreen.player.getY();
                            }


                            if (actor.route == null && actor.throttle == 0) // no destination?
                            {
                                actor.destX = currentTargetX = -1; // finished
                            }

                            if (!actor.isHeavy) {
                                // steer towards current destination

                                if (currentTargetX != -1) {

                                    // Shifted to 8.8 to match actor.angle.
                                    int newAngle = angleBetween(actorX, actorY, currentTargetX, currentTargetY) << 8;
                                    int angleDelta = angleDelta(actor.angle, newAngle);

                                    // turn when off course, at most every 350 ms
                                    if (Math.abs(angleDelta) > 100 && System.currentTimeMillis() - actor.snapTime > 350) {
                                        // 100 in 8.8 is under half a 256-unit step. Steering runs
                                        // every frame while off course; snapTime is set only
                                        // when a turn overshoots and snaps to the target, which
                                        // starts the 350 ms pause.
                                        if (angleDelta >= 0) {
                                            actor.steerRight();
                                            if (angleDelta(actor.angle, newAngle) <= 0) {
                                                actor.angle = newAngle;
                                                actor.snapTime = System.currentTimeMillis();
                                            }
                                        } else {
                                            actor.steerLeft();
                                            if (angleDelta(actor.angle, newAngle) >= 0) {
                                                actor.angle = newAngle;
                                                actor.snapTime = System.currentTimeMillis();
                                            }
                                        }
                                    }
                                }
                            }

                            // accelerate/decelerate towards the target speed

                            if (actor.throttle > actor.speed) {
                                // The clamps keep accelerate() and brake() from overshooting the
                                // target speed.
                                actor.accelerate();
                                if (actor.speed > actor.throttle) {
                                    actor.speed = actor.throttle;
                                }
                            } else if (actor.throttle < actor.speed) {
                                actor.brake();
                                if (actor.speed < actor.throttle) {
                                    actor.speed = actor.throttle;
                                }
                            }

                            // move the actor
                            actor.updateIdle(doProcessActor);
                        }
                    }
                } else {
                    // stuck
                    if (actor.velX != 0 || actor.velY != 0) {
                        actor.updateIdle(doProcessActor);
                    }
                }
            }

        }

        boolean doCheckActors = (GameScreen.frameCount & 3) == 0;
        boolean doSpawnActors = System.currentTimeMillis() > nextSpawnTime;

        if (doCheckActors || doSpawnActors) {
            // Actors are disabled beyond an 80-pixel margin but spawned on the 40-pixel margin, so
            // a new actor starts inside the area where it stays active.
            int vx0 = mapStartX - 80,
                vy0 = mapStartY - 80,
                vx1 = mapStartX + WorldMap.viewWidth + 80,
                vy1 = mapStartY + WorldMap.viewHeight + 80,
                vx2 = mapStartX - 40,
                vy2 = mapStartY - 40,
                vx3 = mapStartX + WorldMap.viewWidth + 40,
                vy3 = mapStartY + WorldMap.viewHeight + 40;

            if (doCheckActors) {
                // disable actors far outside the view (slots 0..3)
                int loop = 4;
                // Only slots 0..3 are checked here; slot 4 and the civilian slots are not disabled
                // for leaving the view.
                while (--loop >= 0) {
                    Car actor = actors[loop];

                    if (!actor.isActive) {
                        continue;
                    }

                    int xx = actor.posX >> 8;
                    int yy = actor.posY >> 8;
                    if (xx < vx0 || xx > vx1 || yy < vy0 || yy > vy1) {
                        actor.isActive = false;
                    }
                }
            }

            if (doSpawnActors) {
                // look for a segment crossing the view's margin to place a new actor on
                int loop = segments.length;
                for (int loop2 = 0; loop2 < loop; loop2++) {
                    // skip excluded segments
                    if (excludedSlots != null) {
                        boolean skip = false;
                        for (int i2 = 0; i2 < excludedSlots.length; i2++) {
                            if (loop2 == excludedSlots[i2]) {
                                skip = true;
                            }
                        }
                        if (skip) {
                            continue;
                        }
                    }

                    int spawnX = -1,
                        spawnY = -1;

                    PathSegment r = segments[loop2];

                    if (r.horizontal) {
                        spawnY = r.ys[0];
                        if (spawnY > vy2 && spawnY < vy3) {
                            if ((vx2 > r.xs[0] + 27 && vx2 < r.xs[1] - 27)
                                    || (vx2 > r.xs[1] + 27 && vx2 < r.xs[0] - 27)) {
                                spawnX = vx2;
                            }

                            // The view edge must cross the segment at least 27 pixels from either
                            // end, in either point order. nextInt() & 32 is 0 or 32, so when both
                            // edges qualify each is taken about half the time.
                            if ((vx3 > r.xs[0] + 27 && vx3 < r.xs[1] - 27)
                                    || (vx3 > r.xs[1] + 27 && vx3 < r.xs[0] - 27)) {
                                // if both sides qualify then randomly select one
                                if (spawnX == -1 || (random.nextInt() & 32) <= 0) {
                                    spawnX = vx3;
                                }
                            }
                        }
                    } else {
                        spawnX = r.xs[0];
                        if (spawnX > vx2 && spawnX < vx3) {
                            if ((vy2 > r.ys[0] + 27 && vy2 < r.ys[1] - 27)
                                    || (vy2 > r.ys[1] + 27 && vy2 < r.ys[0] - 27)) {
                                spawnY = vy2;
                            }

                            if ((vy3 > r.ys[0] + 27 && vy3 < r.ys[1] - 27)
                                    || (vy3 > r.ys[1] + 27 && vy3 < r.ys[0] - 27)) {
                                // if both sides qualify then randomly select one
                                if (spawnY == -1 || (random.nextInt() & 32) <= 0) {
                                    spawnY = vy3;
                                }
                            }
                        }
                    }

                    if (spawnX != -1 && spawnY != -1) {
                        // only spawn if no other actor is close to this point
                        boolean canSpawn = true;

                        for (int i2 = 0; i2 < ACTOR_COUNT; i2++) {
                            Car actor = actors[i2];

                            // Civilian slots block a spawn from any direction, heavy slots only
                            // when on this segment or crossing it. actor.route is read without a
                            // null check for active heavy slots.
                            if (actor.isActive && (i2 >= TRANSPORT_ACTOR_COUNT || actor.route == r || actor.route.horizontal != r.horizontal)
                                    && Math.abs(spawnX - actor.getX()) < 40 && Math.abs(spawnY - actor.getY()) < 40) {
                                canSpawn = false;
                                break;
                            }
                        }

                        if (canSpawn) {
                            // Uses a heavy slot with a random model and speed 350, placed at the
                            // chosen edge point rather than at the segment's start.
                            Car actor = spawn(r, true, false, WorldMap.carModels[Math.abs(random.nextInt() % WorldMap.carModelCount)], 350, 350);

                            if (actor == null) {
                                // No heavy slot is free, so trying the other segments is
                                // pointless.
                                break;
                            }

                            actor.setPosition(spawnX, spawnY);

                            planPath(actor);
                            // At most one actor is spawned per interval.
                            break;
                        }
                    }
                }

                // nextInt() % 3000 lies in -2999..2999, so the next spawn comes -1999..3999 ms
                // from now. A negative result lets the very next frame spawn again.
                nextSpawnTime = System.currentTimeMillis() + 1000 + (random.nextInt() % 3000);
            }
        }
    }

    /**
     * Initializes an actor based on a given segment.
     *
     * @param actor actor to initialize
     * @param segment segment to place actor on, or null
     * @param heavy stored as the actor's heavy flag
     * @param move indicates whether to move actor to start of the segment
     * @param driver the model to use
     * @param maxSpeed the initial speed of this actor
     * @param speed the target speed; for heavy actors also stored as maximum speed
     */
    public void assignToSegment(Car actor, PathSegment segment, boolean heavy, boolean move, int driver, int maxSpeed, int speed) {

        actor.reset();
        actor.setModel(driver);

        // Without move the actor keeps its position; callers set it afterwards.
        if (move && segment != null) {
            actor.setPosition(
                    segment.xs[0],
                    segment.ys[0]);
        }

        // The maxSpeed argument becomes the current speed, and speed becomes the target speed in
        // throttle.
        actor.speed = maxSpeed;
        actor.throttle = speed;

        if (heavy) {
            actor.maxSpeed = speed;
        }

        actor.route = segment;
        actor.nextRoute = null;

        if (segment != null) {

            actor.waypoint = 1; // index of the next coordinate to move to
            actor.destX = segment.xs[1];
            actor.destY = segment.ys[1];

        } else {
            // -1 marks no waypoint index.
            actor.waypoint = -1;
        }

        actor.isComputer = true;
        actor.isHeavy = heavy;

        actor.isActive = true;
        actor.isStuck = false;

        actor.isFinished = false;
        actor.blocker = null;

        actor.turnFrames = -1;
        actor.angularVel = 0;

        // face along the segment
        if (segment != null) {

            actor.setAngle(angleBetween(
                    segment.xs[0],
                    segment.ys[0],
                    segment.xs[1],
                    segment.ys[1]));

            actor.targetAngle = actor.angle;
        }
    }

    /**
     * Spawns an actor on a given route.
     *
     * @param segment - route that actor will use
     * @param heavy - picks a slot from the first 5 if true, else from the last 3
     * @param move - indicates whether to move actor to start of the segment
     * @param driver - the model to use
     * @param maxSpeed - the initial speed
     * @param speed - the target speed
     * @return the spawned actor, or null if no slot is free
     */
    public Car spawn(PathSegment segment, boolean heavy, boolean move, int driver, int maxSpeed, int speed) {
        Car actor = null;

        // choose a free actor slot
        if (heavy) {
            // The lowest free slot in the range is used.
            for (int loop = 0; loop < TRANSPORT_ACTOR_COUNT; loop++) {
                if (!actors[loop].isActive) {
                    actor = actors[loop];
                    break;
                }
            }
        } else {
            for (int loop = CIVILIAN_START; loop < ACTOR_COUNT; loop++) {
                if (!actors[loop].isActive) {
                    actor = actors[loop];
                    break;
                }
            }
        }

        if (actor == null) {
            return null;
        }

        assignToSegment(actor, segment, heavy, move, driver, maxSpeed, speed);

        return actor;
    }

    /**
     * Determines where the actor can continue from the current route.
     *
     * @param actor the actor to plan for
     */
    public void planPath(Car actor) {
        // remember where we started from so we can set this back later
        int previousPosX = actor.posX;
        // The position is moved along the route to probe successive crossings, and it is restored
        // before returning.
        int previousPosY = actor.posY;

        PathSegment oldRoute = actor.route;
        PathSegment r;
        int currentX, currentY, diff;
        int currentDiff;
        boolean firstRound = true;

        while (true) {
            // get the next crossing segment
            r = nextSegment(actor);

            // can't find next route
            if (r == null) {
                // With no crossing ahead, nextRoute stays null and the actor stops when it arrives.
                actor.nextRoute = null;
                break;
            }

            // oldRoute is read without a null check, so the actor must have a segment.
            if (oldRoute.horizontal) {
                currentX = r.xs[0];
                currentY = oldRoute.ys[0];

                // currentDiff is the distance from the probe to the crossing; diff is the distance
                // from the crossing to point 1 of the crossing segment.
                currentDiff = Math.abs(actor.getX() - currentX);
                diff = Math.abs(r.ys[1] - currentY);

            } else {
                currentX = oldRoute.xs[0];
                currentY = r.ys[0];

                currentDiff = Math.abs(actor.getY() - currentY);
                diff = Math.abs(r.xs[1] - currentX);
            }

            // take this crossing at random if it is far enough away, or when it is the route's end point
            if ((((random.nextInt() & 1) == 0) && ((firstRound == false || (firstRound == true && currentDiff > 30))) && diff > 30)
                    || (currentX == oldRoute.xs[1] && currentY == oldRoute.ys[1])) {
                // add new route
                actor.nextRoute = r;
                // Each crossing is taken with a one-in-two chance, the first only if it is over 30
                // pixels ahead, and only if the crossing segment reaches over 30 pixels past it.
                // The old route's end point is always taken. The crossing becomes the current
                // target, so arriving there starts the turn onto nextRoute.
                actor.destX = currentX;
                actor.destY = currentY;

                break;
            }

            // otherwise look beyond this crossing
            if (oldRoute.horizontal) {
                // Moving the probe onto this crossing makes nextSegment find the one after it,
                // since it only accepts distances above 0.
                actor.posX = (r.xs[0] << 8);
            } else {
                actor.posY = (r.ys[0] << 8);
            }

            firstRound = false;
        }

        // put our position back
        actor.posX = previousPosX;
        actor.posY = previousPosY;
    }

    /**
     * Returns the nearest segment ahead of the actor that crosses its current one.
     */
    public PathSegment nextSegment(Car actor) {
        PathSegment current = actor.route;

        // None found yet
        int chosen = -1,
                bestDist = 999999;

        int currentX = actor.getX(),
                currentY = actor.getY(),
                currentAngle = actor.getAngle();

        // current route is horizontal?
        if (current.horizontal) {
            // assume right to left
            boolean rightToLeft = true;

            // getAngle() strictly between 0 and 128 counts as moving right; 0 and 128 count as
            // leftward.
            if (currentAngle > 0 && currentAngle < 128) {
                rightToLeft = false;
            }

            for (int loop = 0; loop < segments.length; ++loop) {
                // if candidate route is vertical
                if (segments[loop].horizontal == false) {
                    int distCandidateX;

                    if (rightToLeft == false) {
                        distCandidateX = segments[loop].xs[0] - currentX;
                    } else {
                        distCandidateX = currentX - segments[loop].xs[0];
                    }

                    // The distance must be above 0, so a crossing at the current position is
                    // skipped. The candidate's y range must include the current line (inclusive at
                    // point 0, exclusive at point 1), or start at the current segment's end y.
                    if (distCandidateX > 0
                            && distCandidateX < bestDist && ((segments[loop].ys[0] <= current.ys[0] && segments[loop].ys[1] > current.ys[0])
                            || (segments[loop].ys[0] >= current.ys[0] && segments[loop].ys[1] < current.ys[0])
                            || segments[loop].ys[0] == current.ys[1])) {

                        // closest so far
                        bestDist = distCandidateX;
                        chosen = loop;
                    }
                }
            }

        } else { // current route is vertical
            // assume bottom to top
            boolean bottomToTop = true;

            // Only angles strictly between 64 and 192 count as downward.
            if (currentAngle > 64 && currentAngle < 192) {
                bottomToTop = false;
            }

            for (int loop = 0; loop < segments.length; ++loop) {
                if (segments[loop].horizontal) {
                    int distCandidateY;

                    if (bottomToTop == false) {
                        distCandidateY = segments[loop].ys[0] - currentY;
                    } else {
                        distCandidateY = currentY - segments[loop].ys[0];
                    }

                    if (distCandidateY > 0
                            && distCandidateY < bestDist && ((segments[loop].xs[0] <= current.xs[0] && segments[loop].xs[1] > current.xs[0])
                            || (segments[loop].xs[0] >= current.xs[0] && segments[loop].xs[1] < current.xs[0])
                            || segments[loop].xs[0] == current.xs[1])) {

                        bestDist = distCandidateY;
                        chosen = loop;
                    }
                }
            }
        }

        // none found?
        if (chosen == -1) {
            return null;
        }

        return segments[chosen];
    }
}
