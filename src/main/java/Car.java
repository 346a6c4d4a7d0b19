/*
 * Simulates one car in a top-down driving game using fixed-point numbers. The input methods change
 * speed and lateralSpeed. Each frame, update or updateIdle turns these into velocity and spin,
 * then move applies them and resolves contacts. Wall contacts come from collectHits, which fills
 * static buffers shared by all cars, so collectHits and the push-out that reads its results must
 * run back to back for one car. Car-to-car contacts compare rotated corner quads, which
 * updateCorners caches per position and angle, through polygonsOverlap. draw renders the rotated
 * sprite and, while the car sinks, a tinted overlay.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class Car {

    // Position and angle are 8-bit fixed point
    int posX, posY, angle, targetAngle;
    /**
     * carIndex is the key for the sprite lookup in WorldMap.findObject; width and height are that
     * sprite's unrotated pixel size, set by setModel.
     */
    int carIndex, width, height;

    // Physics
    int velX, velY, angularVel, speed, lateralSpeed;
    int throttle, turnFrames;

    // Performance tuning
    int accel, brake, maxSpeed, maxReverse;
    /**
     * Shared by every car: it is the clamp on lateralSpeed in steerLeft and steerRight, and it
     * sets the skid-trail threshold in update (maxLateral / 2 + 100 = 1124).
     */
    static int maxLateral = 2048;

    // State flags
    boolean isComputer, isHeavy, isActive, isStuck, isFinished;
    boolean followsPlayer, isTarget, turnsSmoothly, isBraking, isWandering;
    /**
     * Takes GameScreen.frameCount whenever move finds a wall or car contact.
     */
    int lastHitTime;


    boolean isInWater;
    /**
     * Counts frames since enterWater: the overlay fades in after frame 8, and at 16 the car is
     * hidden and stops moving.
     */
    long sinkTimer;
    PathSegment route;
    int waypoint;
    Car blocker;
    int destX, destY;
    PathSegment nextRoute;

    // Cached state for optimization
    int lastAngle, lastX, lastY;
    /**
     * The four rotated corner points as x,y pairs in pixels, rebuilt by updateCorners only when
     * position or angle differs from lastX, lastY and lastAngle.
     */
    final int[] corners = new int[8];
    static final int[] cornersScratchA = new int[8];
    static final int[] cornersScratchB = new int[8];

    // -------------------------------------------------------------------------
    // COLLISION RESOLUTION TEMPS (reused to avoid allocation)
    // -------------------------------------------------------------------------
    private static int wallSide = 0;
    /**
     * Static, so shared by all cars: each collectHits call overwrites hitObjects, hitCount and
     * wallSide, and move reads them right after, so calls for different cars must not interleave.
     * hitObjects holds at most four entries, and a null entry stands for the map border.
     */
    private static Tile[] hitObjects = new Tile[4];
    private static int hitCount = 0;

    // Last position without a wall hit
    int lastSafeX, lastSafeY, lastSafeAngle;

    int checkX, checkY;
    long checkTime, snapTime;

    /**
     * setModel runs first so that width and height exist; reset then sets the tuning and clears
     * all state, leaving the car inactive at pixel (64, 64) facing angle 0.
     */
    public Car(int model, boolean computer, boolean heavy) {
        setModel(model);
        isComputer = computer;
        isHeavy = heavy;
        reset();
    }

    public void reset() {
        // 1 << 14 is 64 pixels in 8-bit fixed point.
        posX = 1 << 14;
        posY = 1 << 14;
        angle = 0;

        // accel and brake are the steps that accelerate and brake add to speed, which stays
        // clamped to [maxReverse, maxSpeed].
        accel = 200;
        maxSpeed = 2200;
        brake = 350;
        maxReverse = -1300;
        velX = 0;
        velY = 0;
        angularVel = 0;
        speed = 0;
        lateralSpeed = 0;
        isStuck = false;
        isFinished = false;
        turnFrames = -1;
        // The -1 values mark the corner cache as stale, so the next updateCorners rebuilds it.
        lastY = -1;
        lastX = -1;
        lastAngle = -1;
        followsPlayer = false;
        isActive = false;
        isInWater = false;
        sinkTimer = 0;
        lastHitTime = 0;
        isTarget = false;
        turnsSmoothly = false;
        isBraking = false;
        isWandering = false;
        checkY = -1;
        checkX = -1;
    }

    /**
     * Looks the sprite up twice; width and height feed the collision quad built by buildCorners,
     * not the rotated bounds used in draw.
     */
    public void setModel(int model) {
        this.carIndex = model;
        width = WorldMap.findObject(this.carIndex).source.getWidth();
        height = WorldMap.findObject(this.carIndex).source.getHeight();
    }

    public void draw(DirectGraphics g, int offsetX, int offsetY) {
        // Nothing is drawn once the car has been sinking for 16 frames.
        if (isInWater && sinkTimer >= 16) {
            return;
        }

        RotatedSprite sprite = WorldMap.findObject(carIndex).source;
        // Clearing the low 10 bits snaps the angle to steps of 4 units out of 256 per turn; for
        // example, angle 0x2F80 (47 units) draws as 44. update moves the car along the same
        // snapped heading.
        sprite.setAngle((angle & ~1023) >> 8);
        sprite.distance = 4;

        // The screen position is the pixel centre minus the camera offset; the rotated bounds give
        // the box used for culling, with a 5-pixel margin, and for the water overlay.
        int screenX = (posX >> 8) - offsetX;
        int screenY = (posY >> 8) - offsetY;
        int left = screenX - sprite.getRotatedWidth() / 2;
        int top = screenY - sprite.getRotatedHeight() / 2;
        int right = left + sprite.getRotatedWidth();
        int bottom = top + sprite.getRotatedHeight();

        if (!(right < -5) && !(bottom < -5) && !(left >= Coppers.getScreenWidth() + 5) && !(top >= Coppers.getScreenHeight() + 5)) {
            sprite.drawRotated(g, screenX, screenY);

            if (isInWater && sinkTimer > 8) {
                // Alpha rises from sinkTimer 9 to 15: (9-8)*255/7 = 36 and (15-8)*255/7 = 255.
                int alpha = (int) (sinkTimer - 8) * 255 / 7;
                if (alpha > 0xFF) {
                    alpha = 0xFF;
                }
                // Alpha goes in the top byte of the ARGB value; the rectangle covers the rotated
                // bounds plus 4 pixels on each side.
                g.setARGBColor(0x4d8cd7 + (alpha << 24));
                GameScreen.graphics.fillRect(left - 4, top - 4, right - left + 8, bottom - top + 8);
            }
        }
    }


    /**
     * When the car is stopped or reversing, the larger brake step is added, so it leaves reverse
     * faster: from -1300, four presses give -950, -600, -250 and 100, then accel steps give 300,
     * 500 and so on.
     */
    public void accelerate() {
        if (speed > 0) {
            speed += accel;
        } else {
            speed += brake;
        }
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
    }

    /**
     * Mirror of accelerate: forward speed drops by brake, while at zero or in reverse it drops by
     * accel, e.g. 0 → -200 → -400, until clamped at maxReverse -1300.
     */
    public void brake() {
        if (speed > 0) {
            speed -= brake;
        } else {
            speed -= accel;
        }
        if (speed < maxReverse) {
            speed = maxReverse;
        }
    }

    /**
     * A computer car turns the body directly by 2048, which is 1/32 of the 65536 turn. The
     * player's car builds lateralSpeed, and update turns that into spin.
     */
    public void steerLeft() {
        if (isComputer) {
            angle -= 2048;
            if (angle < 0) {
                angle += 65536;
            }
        } else {
            lateralSpeed -= 400;
            if (lateralSpeed < -maxLateral) {
                lateralSpeed = -maxLateral;
            }
        }
    }

    /**
     * Mirror of steerLeft; starting from zero, the player's lateralSpeed reaches the 2048 clamp on
     * the sixth call (5*400 = 2000, then 2400 is cut to 2048).
     */
    public void steerRight() {
        if (isComputer) {
            angle += 2048;
            if (angle >= 65536) {
                angle -= 65536;
            }
        } else {
            lateralSpeed += 400;
            if (lateralSpeed > maxLateral) {
                lateralSpeed = maxLateral;
            }
        }
    }

    // -------------------------------------------------------------------------
    // POSITION AND ANGLE ACCESSORS
    // -------------------------------------------------------------------------
    public void setAngle(int a) {
        // Takes whole angle units (256 per turn) and wraps them into [0, 65536), so setAngle(-64)
        // stores 192 << 8.
        angle = a << 8;
        while (angle < 0) {
            angle += 65536;
        }
        while (angle >= 65536) {
            angle -= 65536;
        }
    }

    public void setTargetAngle(int a) {
        // Unlike setAngle, no wrapping is applied.
        targetAngle = a << 8;
    }

    /**
     * Returns 0..255 whenever angle has been wrapped.
     */
    public final int getAngle() {
        return angle >> 8;
    }

    public final void setPosition(int x, int y) {
        // Takes pixels, so the fractional part is cleared.
        posX = x << 8;
        posY = y << 8;
    }

    public final int getX() {
        return posX >> 8;
    }

    public final int getY() {
        return posY >> 8;
    }


    /**
     * Starts the sink: each velocity axis aims at the target pixel at 800, or at a tenth of the
     * remaining fixed-point distance if that is smaller; a target 20 pixels away gives 20*256/10 =
     * 512. Spin becomes 2800 in the direction it already had, positive when it was zero.
     */
    public void enterWater(int targetX, int targetY) {
        System.out.println("car in the water");
        isInWater = true;
        sinkTimer = 0;
        if (posX >> 8 < targetX) {
            velX = 800;
        } else {
            velX = -800;
        }
        if (posY >> 8 < targetY) {
            velY = 800;
        } else {
            velY = -800;
        }
        int dx = ((targetX << 8) - posX) / 10;
        int dy = ((targetY << 8) - posY) / 10;
        if (Math.abs(dx) < Math.abs(velX)) {
            velX = dx;
        }
        if (Math.abs(dy) < Math.abs(velY)) {
            velY = dy;
        }
        if (angularVel < 0) {
            angularVel = -2800;
        } else {
            angularVel = 2800;
        }
    }

    /**
     * Per-frame step for the driven car: water handling first, then coasting at low speed,
     * otherwise steering and grip toward the heading, and finally move.
     */
    public void update(boolean detectCollisions) {
        int targetX;
        int targetY;
        if (isInWater || WorldMap.getSelectedType() == 4) {
            if (!isInWater) {
                // packedOrigin and packedSize hold x in the high 16 bits and y in the low 16; the
                // target is the centre of the selected region.
                targetX = ((WorldMap.selectedRegion.packedOrigin >> 16) + ((WorldMap.selectedRegion.packedSize >> 16)) / 2);
                targetY = ((WorldMap.selectedRegion.packedOrigin & 0xFFFF)
                        + ((WorldMap.selectedRegion.packedSize & 0xFFFF)) / 2);
                enterWater(targetX, targetY);
            }
            // During frames 8 to 15, motion is damped to 150/256 each frame. From 16 on, failLevel
            // is called every frame, speed is zeroed, and the rest of update runs as coasting.
            if (sinkTimer == 8) {
                Coppers.vibrate(10, 30);
            }
            if (sinkTimer >= 8) {
                if (sinkTimer < 16) {
                    velX = (velX * 150) >> 8;
                    velY = (velY * 150) >> 8;
                    angularVel = (angularVel * 150) >> 8;
                } else {
                    Coppers.getGame().failLevel();
                }
            }
            sinkTimer++;
            // Moves while sinking skip the collision checks.
            move(false);
            if (sinkTimer > 16) {
                speed = 0;
            } else {
                return;
            }
        }
        // Below |speed| 128 the car coasts: each frame keeps 150/256 of velocity and spin and
        // zeroes any part below 64, and lateralSpeed is not used.
        if (Math.abs(speed) < 128) {
            velX = (velX * 150) >> 8;
            velY = (velY * 150) >> 8;
            angularVel = (angularVel * 150) >> 8;
            if (Math.abs(velX) < 64) {
                velX = 0;
            }
            if (Math.abs(velY) < 64) {
                velY = 0;
            }
            if (Math.abs(angularVel) < 64) {
                angularVel = 0;
            }
            move(detectCollisions);
            return;
        }
        int base = 200;
        // Steering gain grows with speed, from 200 at rest to 320 at maxSpeed; with lateralSpeed
        // 2048 at full speed, spin is 2048*320 >> 8 = 2560, which is ten angle units per frame.
        int turn = base + (320 - base) * Math.abs(speed) / maxSpeed;
        angularVel = (lateralSpeed * turn) >> 8;
        // lateralSpeed is kept only while a key or a touch is held.
        if (!GameScreen.hasInput && !GameScreen.touchActive) {
            lateralSpeed = 0;
        }
        // Hard turns above speed 1200 with |lateralSpeed| of at least 1124 drop two skid points
        // behind the car, 32 units (an eighth of a turn) either side of the heading.
        if (speed > 1200 && Math.abs(lateralSpeed) >= maxLateral / 2 + 100) {
            int baseAngle = (angle >> 8);
            int rearMidX = posX + ((MathUtil.cos((baseAngle + 32)) * (-1024)) >> 8);
            int rearMidY = posY + ((-((MathUtil.sin((baseAngle + 32)) * (-1024)) >> 8)));
            GameScreen.addTrailPoint(rearMidX >> 8, rearMidY >> 8);
            rearMidX = posX + ((MathUtil.cos((baseAngle - 32)) * (-1024)) >> 8);
            rearMidY = posY + ((-((MathUtil.sin((baseAngle - 32)) * (-1024)) >> 8)));
            GameScreen.addTrailPoint(rearMidX >> 8, rearMidY >> 8);
        }
        int pullFactor = 50;
        int pullBase = 256;
        int turnBase = 256;
        int speedVal = speed;
        int maxVal = maxSpeed;
        // The surface type picks the grip: pullFactor applies at full speed and pullBase at rest.
        // Types 2 and 6 scale speed and its ceiling by the same factor, so the ratio at top speed
        // is unchanged; type 6 also bleeds velocity to 190/256 first.
        int surface = WorldMap.getSelectedType();
        if (surface == 1) {
            pullFactor = 25;
            pullBase = 150;
        }
        if (surface == 2) {
            pullFactor = 25;
            pullBase = 150;
            speedVal = speedVal * 2 / 3;
            maxVal = maxVal * 2 / 3;
        }
        if (surface == 3) {
            pullFactor = 15;
            pullBase = 80;
        }
        if (surface == 6) {
            pullFactor = 15;
            pullBase = 70;
            speedVal /= 2;
            maxVal /= 2;
            velX = (velX * 190) >> 8;
            velY = (velY * 190) >> 8;
        }
        // Default grip at half speed: 50 + (256-50)*(2200-1100)/2200 = 153, so velocity moves
        // 153/256 of the way toward the heading vector; lower values leave more sideways drift.
        int turnRatio = pullFactor + (pullBase - pullFactor) * (maxVal - Math.abs(speedVal)) / maxVal;
        int constrainedAngle = angle & ~1023;
        // The heading uses the same 4-unit snap as draw, and sin is negated because screen y grows
        // downward.
        targetX = (MathUtil.cos((constrainedAngle >> 8)) * speedVal) >> 8;
        targetY = (-((MathUtil.sin((constrainedAngle >> 8)) * speedVal) >> 8));
        velX = velX + (((targetX - velX) * turnRatio) >> 8);
        velY = velY + (((targetY - velY) * turnRatio) >> 8);
        move(detectCollisions);
        // move adds spin, so angle is wrapped back into [0, 65536) afterwards.
        while (angle < 0) {
            angle += 65536;
        }
        while (angle >= 65536) {
            angle -= 65536;
        }
    }

    /**
     * Per-frame step for cars not driven by steering: there is no surface grip or speed-based
     * turning, only a fixed blend toward the heading.
     */
    public void updateIdle(boolean detectCollisions) {
        int targetX;
        int targetY;
        if (isInWater) {
            if (sinkTimer >= 8) {
                // After 16 sinking frames the car is frozen; sinkTimer stops at 16, which keeps
                // draw hiding it.
                if (sinkTimer >= 16) {
                    return;
                }
                velX = (velX * 150) >> 8;
                velY = (velY * 150) >> 8;
                angularVel = (angularVel * 150) >> 8;
            }
            sinkTimer++;
            move(false);
            return;
        }

        // A heavy car marked isStuck by a car contact coasts down, like the low-speed case in
        // update, instead of driving.
        if (isStuck && isHeavy) {
            velX = (velX * 150) >> 8;
            velY = (velY * 150) >> 8;
            angularVel = (angularVel * 150) >> 8;
            if (velX > -64 && velX < 64) {
                velX = 0;
            }
            if (velY > -64 && velY < 64) {
                velY = 0;
            }
            if (angularVel > -64 && angularVel < 64) {
                angularVel = 0;
            }
        } else {
            // Uses the unsnapped heading: each frame velocity closes 200/256 of the gap to heading
            // times speed, and spin decays.
            targetX = (MathUtil.cos((angle >> 8)) * speed) >> 8;
            targetY = (-((MathUtil.sin((angle >> 8)) * speed) >> 8));
            int blend = 200;
            velX = velX + (((targetX - velX) * blend) >> 8);
            velY = velY + (((targetY - velY) * blend) >> 8);
            angularVel = (angularVel * 150) >> 8;
            if (Math.abs(angularVel) < 64) {
                angularVel = 0;
            }
        }
        // Skipping move when fully at rest also skips its collision checks.
        if (velX == 0 && velY == 0 && angularVel == 0) {
            return;
        }
        move(detectCollisions);
    }

    /**
     * Applies one frame of motion; then, when asked, resolves walls first and other cars second.
     * Wall push-out starts from the last position that had no wall hit, and a car contact can end
     * the call early.
     */
    public void move(boolean resolveCollisions) {
        posX += velX;
        posY += velY;
        angle += angularVel;
        if (!resolveCollisions) {
            return;
        }
        // A wall hit records the frame; for the player it also vibrates when either axis exceeds
        // 1024, and it notifies the game.
        if (collectHits()) {
            lastHitTime = GameScreen.frameCount;
            if (!isComputer) {
                if (Math.abs(velX) > 1024 || Math.abs(velY) > 1024) {
                    Coppers.vibrate(10, 30);
                }
                Coppers.getGame().onWallHit();
            }
            int dampOnHit = 30;
            int maxPushSteps = 40;
            if (!isComputer) {
                // For the player, a glancing hit (between 32 and 64 units from wallSide, either
                // way) turns the body 8 units against the sign of the difference and keeps 200/256
                // of velocity instead of 30/256.
                int targetA = wallSide << 8;
                int da = MonsterManager.angleDelta(angle, targetA) >> 8;
                if (da >= -64 && da <= 64 && (da <= -32 || da >= 32)) {
                    if (da > 0) {
                        angle -= 2048;
                    } else if (da < 0) {
                        angle += 2048;
                    }
                    if (angle < 0) {
                        angle += 65536;
                    }
                    if (angle >= 65536) {
                        angle -= 65536;
                    }
                    dampOnHit = 200;
                }
            }
            int closestDist = 0;
            int lastRx = 0;
            int lastRy = 0;
            // The push-out aims away from each hit point as seen from the last safe pixel, which
            // stays fixed for the whole loop.
            int px = lastSafeX >> 8;
            int py = lastSafeY >> 8;
            do {
                int avgAngle = 0;
                for (int i = 0; i < hitCount; i++) {
                    int targetA;
                    if (hitObjects[i] == null) {
                        targetA = wallSide;
                    } else {
                        // For a tile, the aim point is its centre, slid to the safe point's x or y
                        // when that lies inside the tile's span shrunk by half its other
                        // dimension, so long walls push straight out rather than away from their
                        // middle.
                        int cx = hitObjects[i].x + (hitObjects[i].width >> 1);
                        int cy = hitObjects[i].y + (hitObjects[i].height >> 1);
                        if (px > hitObjects[i].x + (hitObjects[i].height >> 1) && px < hitObjects[i].x + hitObjects[i].width - (hitObjects[i].height >> 1)) {
                            cx = px;
                        }
                        if (py > hitObjects[i].y + (hitObjects[i].width >> 1) && py < hitObjects[i].y + hitObjects[i].height - (hitObjects[i].width >> 1)) {
                            cy = py;
                        }
                        targetA = MonsterManager.angleBetween(cx, cy, px, py);
                    }
                    if (i > 0) {
                        // avgAngle sums the hits' angles, each taken the short way round from the
                        // mean of those before it.
                        int t = avgAngle / i;
                        avgAngle += t + (MonsterManager.angleDelta(t << 8, targetA << 8) >> 8);
                    } else {
                        avgAngle = targetA;
                    }
                }
                avgAngle /= hitCount;
                // Each pass moves the car one cos/sin step along the mean angle. The do-while runs
                // once, plus up to 40 more passes while collectHits still reports hits, and each
                // pass uses fresh hits.
                posX += MathUtil.cos(avgAngle);
                posY -= MathUtil.sin(avgAngle);
            } while (collectHits() && maxPushSteps-- > 0);
            // Only velocity, not spin, is damped after a wall hit.
            velX = (velX * dampOnHit) >> 8;
            velY = (velY * dampOnHit) >> 8;
        } else {
            // Only frames without a wall hit update the safe position.
            lastSafeX = posX;
            lastSafeY = posY;
            lastSafeAngle = angle;
        }
        // Checks the eight entries of MonsterManager.actors and then the player; each must be
        // non-null because isActive is read unguarded. The 40-pixel (10240) gap test skips far
        // cars before the quad test.
        for (int ci = 0; ci < 9; ci++) {
            Car other = null;
            if (ci < 8) {
                other = MonsterManager.actors[ci];
            } else {
                other = GameScreen.player;
            }
            int bounceAngle;
            if (!other.isActive || other == this || Math.abs(posX - other.posX) >= 10240 || Math.abs(posY - other.posY) >= 10240) {
                continue;
            }
            if (!overlaps(other)) {
                continue;
            }
            lastHitTime = GameScreen.frameCount;
            if (this == GameScreen.player || other == GameScreen.player) {
                // When the player touches a computer car that is not heavy, the wander timer
                // restarts.
                if (isComputer && !isHeavy || other.isComputer && !other.isHeavy) {
                    MonsterManager.lastWanderTime = System.currentTimeMillis();
                }
                Coppers.getGame().onHit(this, other);
                if (Math.abs(velX) > 1024 || Math.abs(velY) > 1024 || Math.abs(other.velX) > 1024 || Math.abs(other.velY) > 1024) {
                    Coppers.vibrate(10, 30);
                }
                // Hitting a light car with speed 0 backs this car off by twice its velocity and
                // halves it on level 7 stage 7, and otherwise by 1.5 times, keeping a third. Spin
                // is undone, and the remaining cars are not checked this frame.
                if (!other.isHeavy && other.speed == 0 && GameScreen.currentLevel == 7 && GameScreen.stage == 7) {
                    posX -= velX * 2;
                    posY -= velY * 2;
                    angle -= angularVel;
                    velX /= 2;
                    velY /= 2;
                    angularVel = 0;
                    return;
                }
                if (!other.isHeavy && other.speed == 0) {
                    posX -= velX * 3 / 2;
                    posY -= velY * 3 / 2;
                    angle -= angularVel;
                    velX /= 3;
                    velY /= 3;
                    angularVel = 0;
                    return;
                }
            }
            // Otherwise this car is pushed away from the other car's centre in steps of cos/sin
            // scaled by 400/256, with at most 31 pushes, until the quads no longer overlap.
            bounceAngle = MonsterManager.angleBetween(other.getX(), other.getY(), posX >> 8, posY >> 8);
            int bounceForce = 400;
            int bvx = (MathUtil.cos(bounceAngle) * bounceForce) >> 8;
            int bvy = -((MathUtil.sin(bounceAngle) * bounceForce) >> 8);
            int steps = 30;
            posX += bvx;
            posY += bvy;
            while (overlaps(other) && steps-- > 0) {
                posX += bvx;
                posY += bvy;
            }
            // rel is the other car's heading relative to the push direction, in angle units. It
            // gets -3072 spin for 8..56 or -120..-72, and +3072 for 72..120 or -56..-8; near 0,
            // ±64 and ±128 it keeps its spin.
            int rel = MonsterManager.angleDelta(other.angle, (bounceAngle << 8)) >> 8;
            if ((rel > 8 && rel < 56) || (rel < -72 && rel > -120)) {
                other.angularVel = -3072;
            }
            if ((rel > 72 && rel < 120) || (rel < -8 && rel > -56)) {
                other.angularVel = 3072;
            }
            // The other car gains 170/256 of this car's velocity, any heavy car involved becomes
            // stuck (see updateIdle), and this car keeps half its velocity and spin.
            other.velX += ((velX * 170) >> 8);
            other.velY += ((velY * 170) >> 8);
            if (isHeavy) {
                isStuck = true;
            }
            if (other.isHeavy) {
                other.isStuck = true;
            }
            int dampOnBounce = 128;
            velX = (velX * dampOnBounce) >> 8;
            velY = (velY * dampOnBounce) >> 8;
            angularVel = (angularVel * dampOnBounce) >> 8;
        }
    }

    // -------------------------------------------------------------------------
    // GEOMETRY HELPERS
    // -------------------------------------------------------------------------
    static boolean boxesOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Bounding-box test for segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4), with endpoints in
        // either order; shared edges count as overlapping because only strict gaps return false.
        if (x1 > x2) {
            if (x3 > x4) {
                if (x1 < x4 || x2 > x3) {
                    return false;
                }
            } else if (x1 < x3 || x2 > x4) {
                return false;
            }
        } else if (x3 > x4) {
            if (x2 < x4 || x1 > x3) {
                return false;
            }
        } else if (x2 < x3 || x1 > x4) {
            return false;
        }
        // Same test on the y axis.
        if (y1 > y2) {
            if (y3 > y4) {
                if (y1 < y4 || y2 > y3) {
                    return false;
                }
            } else if (y1 < y3 || y2 > y4) {
                return false;
            }
        } else if (y3 > y4) {
            if (y2 < y4 || y1 > y3) {
                return false;
            }
        } else if (y2 < y3 || y1 > y4) {
            return false;
        }
        return true;
    }

    /**
     * Segment intersection in 16.16 fixed point: each segment becomes a line y = slope*x +
     * intercept, and the segments cross when each one's endpoints lie on opposite sides of the
     * other's line.
     */
    static boolean edgesCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (!boxesOverlap(x1, y1, x2, y2, x3, y3, x4, y4)) {
            return false;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        // A vertical segment gets dx 1, which makes it a very steep line instead of dividing by
        // zero.
        if (dx == 0) {
            dx = 1;
        }
        int lineA = (dy << 16) / dx;
        int lineB = ((y1) << 16) - (x1) * lineA;
        int dx2 = x4 - x3;
        int dy2 = y4 - y3;
        if (dx2 == 0) {
            dx2 = 1;
        }
        int lineC = (dy2 << 16) / dx2;
        int lineD = ((y3) << 16) - (x3) * lineC;
        int cross1 = lineD + lineC * x1 >> 16;
        int cross2 = lineD + lineC * x2 >> 16;
        // The first segment needs both ends strictly off the other line; for the second, an
        // endpoint lying on the line counts on the non-negative side.
        if ((y1 - cross1 < 0 && y2 - cross2 > 0) || (y1 - cross1 > 0 && y2 - cross2 < 0)) {
            cross1 = (lineB + (lineA * x3) >> 16);
            cross2 = (lineB + (lineA * x4) >> 16);
            if ((y3 - cross1 < 0 && y4 - cross2 >= 0) || (y3 - cross1 >= 0 && y4 - cross2 < 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Car-versus-car test: a 40-pixel gap on either axis rejects early; otherwise both corner
     * caches are refreshed and the quads are compared with every edge counting.
     */
    boolean overlaps(Car other) {
        if (Math.abs(posX - other.posX) > 10240) {
            return false;
        }
        if (Math.abs(posY - other.posY) > 10240) {
            return false;
        }
        updateCorners(false);
        other.updateCorners(false);
        return polygonsOverlap(corners, other.corners, null);
    }

    // -------------------------------------------------------------------------
    // COLLISION DETECTION
    // -------------------------------------------------------------------------
    boolean collectHits() {
        // Gathers up to four contacts at the current position into the shared hitObjects, sets
        // wallSide from the last side it finds, and returns whether any contact was found.
        hitCount = 0;
        if (!isComputer) {
            // Only the player's car treats the 15-pixel map border as a wall. A null entry stands
            // for the border, and wallSide gives its direction, with diagonals at the corners.
            if (posX >> 8 < 15 || posX >> 8 > WorldMap.mapWidth - 15 || posY >> 8 < 15 || posY >> 8 > WorldMap.mapHeight - 15) {
                // Border codes: left 64, right 192, top 128, bottom 0; corners are top-left 96,
                // bottom-left 32, top-right 160 and bottom-right 224.
                if (posX >> 8 < 15) {
                    wallSide = 64;
                    if (posY >> 8 < 15) {
                        wallSide = 96;
                    } else if (posY >> 8 > WorldMap.mapHeight - 15) {
                        wallSide = 32;
                    }
                } else if (posX >> 8 > WorldMap.mapWidth - 15) {
                    wallSide = 192;
                    if (posY >> 8 < 15) {
                        wallSide = 160;
                    } else if (posY >> 8 > WorldMap.mapHeight - 15) {
                        wallSide = 224;
                    }
                } else if (posY >> 8 < 15) {
                    wallSide = 128;
                } else {
                    wallSide = 0;
                }
                hitObjects[hitCount++] = null;
            }
        }
        Tile[] list = WorldMap.drawQueue;
        // Candidates from WorldMap.drawQueue are the tiles whose rectangle meets a 30-pixel box
        // around the car's centre; tiles of type 19 are ignored.
        int sz = 15;
        int cx = (posX >> 8);
        int cy = (posY >> 8);
        int left = cx - sz;
        int top = cy - sz;
        int right = cx + sz;
        int bottom = cy + sz;
        int count = WorldMap.drawQueueSize;
        for (int i = 0; i < count; i++) {
            Tile obj = list[i];
            int objLeft = obj.x;
            int objTop = obj.y;
            int objRight = objLeft + obj.width;
            int objBottom = objTop + obj.height;
            if ((right >= objLeft) && (bottom >= objTop) && (left <= objRight) && (top <= objBottom)) {
                if (!(obj.getType().typeId == 19)) {
                    // A centre inside the tile counts without setting wallSide; otherwise each
                    // quad edge is tested against the tile's edges, and tiles narrower than 6
                    // pixels are grown by 4 on every side.
                    if (cx >= objLeft && cy >= objTop && cx < objRight && cy < objBottom) {
                        hitObjects[hitCount++] = obj;
                    } else {
                        updateCorners(false);
                        if (obj.width < 6) {
                            objLeft -= 4;
                            objTop -= 4;
                            objRight += 4;
                            objBottom += 4;
                        }
                        int px = corners[0];
                        int py = corners[1];
                        // j walks the closed quad, corner 0→1→2→3→0; the first tile edge crossed
                        // sets wallSide (top 128, right 192, bottom 0, left 64) and ends the
                        // checks for this tile.
                        for (int j = 0; j < 4; j++) {
                            int sx = px;
                            int sy = py;
                            int idx;
                            if (j == 3) {
                                px = corners[0];
                                py = corners[1];
                            } else {
                                idx = (j << 1) + 2;
                                px = corners[idx++];
                                py = corners[idx];
                            }
                            if (edgesCross(sx, sy, px, py, objLeft, objTop, objRight, objTop)) {
                                wallSide = 128;
                                hitObjects[hitCount++] = obj;
                                break;
                            }
                            if (edgesCross(sx, sy, px, py, objRight, objTop, objRight, objBottom)) {
                                wallSide = 192;
                                hitObjects[hitCount++] = obj;
                                break;
                            }
                            if (edgesCross(sx, sy, px, py, objRight, objBottom, objLeft, objBottom)) {
                                wallSide = 0;
                                hitObjects[hitCount++] = obj;
                                break;
                            }
                            if (edgesCross(sx, sy, px, py, objLeft, objBottom, objLeft, objTop)) {
                                wallSide = 64;
                                hitObjects[hitCount++] = obj;
                                break;
                            }
                        }
                    }
                    // Stops at four, the size of hitObjects, with any border entry counted.
                    if (hitCount >= 4) {
                        break;
                    }
                }
            }
        }
        return (hitCount != 0);
    }

    // -------------------------------------------------------------------------
    // CORNER GEOMETRY CALCULATION
    // -------------------------------------------------------------------------
    public void updateCorners(boolean force) {
        // Skips the rebuild when the fixed-point position and angle equal the cached ones, unless
        // forced; a move of less than one pixel still triggers a rebuild.
        if (!force && lastAngle == angle && lastX == posX && lastY == posY) {
            return;
        }
        lastAngle = angle;
        lastX = posX;
        lastY = posY;
        // The quad uses the sprite's width and height, shifted 4 pixels along its local y axis, at
        // the pixel centre and the angle in units.
        buildCorners(corners, width, height, 0, 4, getX(), getY(), getAngle());
    }

    /**
     * Fills out (at least 8 ints) with four corners in the order (-hw,-hh), (hw,-hh), (hw,hh),
     * (-hw,hh) around the offset (dx,dy), rotated by angle with cos and negated sin and moved to
     * (cx,cy), so consecutive pairs form the edges.
     */
    public static void buildCorners(int[] out, int w, int h, int dx, int dy, int cx, int cy, int angle) {
        int cosA = MathUtil.cos((angle));
        int sinA = -MathUtil.sin((angle));
        int hw = w >> 1;
        int hh = h >> 1;
        out[0] = -hw + dx;
        out[1] = -hh + dy;
        out[2] = hw + dx;
        out[3] = -hh + dy;
        out[4] = hw + dx;
        out[5] = hh + dy;
        out[6] = -hw + dx;
        out[7] = hh + dy;
        int vx, vy;
        for (int i = 0; i < 8; i += 2) {
            vx = cx + ((out[i] * sinA + out[i + 1] * cosA >> 8));
            vy = cy + ((out[i + 1] * sinA - out[i] * cosA >> 8));
            out[i] = vx;
            out[i + 1] = vy;
        }
    }

    /**
     * Returns true as soon as any edge of boxA crosses any edge of boxB, so a quad lying wholly
     * inside the other with no crossing gives false. A non-null reference tile drops the boxB
     * edges whose side is closed: edge 0 uses side 2, edge 1 side 1, edge 2 side 3 and edge 3 side
     * 0.
     */
    public static boolean polygonsOverlap(int[] boxA, int[] boxB, Tile reference) {
        for (int i = 0; i < 8; i += 2) {
            int ax1 = boxA[i];
            int ay1 = boxA[i + 1];
            int ax2, ay2, bx1, by1, bx2, by2;
            if (i < 6) {
                ax2 = boxA[i + 2];
                ay2 = boxA[i + 3];
            } else {
                ax2 = boxA[0];
                ay2 = boxA[1];
            }
            for (int j = 0; j < 8; j += 2) {
                if (reference != null) {
                    switch (j) {
                        case 0:
                            if (!reference.isSideOpen(2)) {
                                continue;
                            }
                            break;
                        case 2:
                            if (!reference.isSideOpen(1)) {
                                continue;
                            }
                            break;
                        case 4:
                            if (!reference.isSideOpen(3)) {
                                continue;
                            }
                            break;
                        case 6:
                            if (!reference.isSideOpen(0)) {
                                continue;
                            }
                            break;
                    }
                }
                bx1 = boxB[j];
                by1 = boxB[j + 1];
                if (j < 6) {
                    bx2 = boxB[j + 2];
                    by2 = boxB[j + 3];
                } else {
                    bx2 = boxB[0];
                    by2 = boxB[1];
                }
                // The inline box test matches boxesOverlap and runs before edgesCross, which
                // repeats it.
                if (((ax1 <= ax2) ? (bx1 <= bx2) ? ax2 >= bx1 && ax1 <= bx2 : ax2 >= bx2 && ax1 <= bx1 : (bx1 <= bx2) ? ax1 >= bx1 && ax2 <= bx2 : ax1 >= bx2 && ax2 <= bx1) && ((ay1 <= ay2) ? (by1 <= by2) ? ay2 >= by1 && ay1 <= by2 : ay2 >= by2 && ay1 <= by1 : (by1 <= by2) ? ay1 >= by1 && ay2 <= by2 : ay1 >= by2 && ay2 <= by1) && edgesCross(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
                    return true;
                }
            }
        }
        return false;
    }
}
