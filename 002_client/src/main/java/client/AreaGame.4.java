package client;
import com.jme3.app.SimpleApplication;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class AreaGame extends SimpleApplication {
    private final String account;
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    private volatile Map<String, Avatar> serverPlayers = Map.of();
    private Node localPlayer;
    private volatile float x;
    private volatile float groundZ;
    private volatile float height;
    private volatile float visualYaw;
    private float verticalSpeed;
    private float targetYaw;
    private boolean airborne;
    private String jumpPhase = "";
    private boolean crouching;
    private boolean prone;

    // Solid boxes: centre x, centre z, half-width x, half-width z, top.
    private final List<float[]> obstacles = new ArrayList<>();

    private final Vehicle car = new Vehicle("CAR", -5f, 0.06f, 5f);
    private final Vehicle helicopter = new Vehicle("HELI", 7f, 0f, -6f);
    private final Vehicle boat = new Vehicle("BOAT", 20f, 4.12f, 12f);
    /** Seat of the local player: "DRIVER", "PASSENGER" or blank when on foot. */
    private volatile String vehicleSeat = "";
    private volatile String vehicleType = "CAR";
    private final Vehicle[] vehicles = {car, helicopter, boat};
    private final Vector3f seatScratch = new Vector3f();

    /** A low arcade motor boat. */
    private void createBlockBoat() {
        Node hull = new Node("Block-Boat");
        Geometry belly = geometry("Boat-Hull", new Box(1.12f, 0.34f, 2.45f),
                hex(0xF2F5F9));
        belly.setLocalTranslation(0f, 0.16f, 0f);
        hull.attachChild(belly);
        Geometry waterline = geometry("Boat-Stripe", new Box(1.15f, 0.10f, 2.42f),
                hex(0x1D6FE0));
        waterline.setLocalTranslation(0f, -0.13f, 0f);
        hull.attachChild(waterline);
        Geometry keel = geometry("Boat-Keel", new Box(0.36f, 0.22f, 2.30f),
                hex(0x14213A));
        keel.setLocalTranslation(0f, -0.32f, 0.05f);
        hull.attachChild(keel);
        Geometry bow = geometry("Boat-Bow", new Box(0.66f, 0.30f, 0.72f),
                hex(0xF2F5F9));
        bow.setLocalTranslation(0f, 0.28f, -2.72f);
        hull.attachChild(bow);
        Geometry deck = geometry("Boat-Deck", new Box(1.02f, 0.07f, 1.55f),
                hex(0xC79A5B));
        deck.setLocalTranslation(0f, 0.50f, 0.32f);
        hull.attachChild(deck);
        Geometry foredeck = geometry("Boat-Foredeck", new Box(1.02f, 0.07f, 0.78f),
                hex(0xE7ECF3));
        foredeck.setLocalTranslation(0f, 0.52f, -1.66f);
        hull.attachChild(foredeck);
        for (float side : new float[]{-1.08f, 1.08f}) {
            Geometry gunwale = geometry("Boat-Gunwale", new Box(0.10f, 0.20f, 2.42f),
                    hex(0xE7ECF3));
            gunwale.setLocalTranslation(side, 0.62f, 0f);
            hull.attachChild(gunwale);
        }
        Geometry transom = geometry("Boat-Transom", new Box(1.10f, 0.26f, 0.10f),
                hex(0xE7ECF3));
        transom.setLocalTranslation(0f, 0.62f, 2.44f);
        hull.attachChild(transom);
        Geometry console = geometry("Boat-Console", new Box(0.52f, 0.38f, 0.30f),
                hex(0x16253B));
        console.setLocalTranslation(-0.46f, 0.76f, -0.62f);
        hull.attachChild(console);
        Geometry screen = transparentGeometry("Boat-Windscreen", new Box(0.60f, 0.30f, 0.035f),
                new ColorRGBA(0.12f, 0.66f, 0.92f, 0.62f));
        screen.setLocalTranslation(-0.46f, 1.18f, -0.78f);
        hull.attachChild(screen);
        Geometry bench = geometry("Boat-Bench", new Box(0.96f, 0.14f, 0.44f),
                hex(0x9C6B36));
        bench.setLocalTranslation(0f, 0.78f, 0.86f);
        hull.attachChild(bench);
        for (float side : new float[]{-0.46f, 0.46f}) {
            Geometry seat = geometry("Boat-Seat", new Box(0.30f, 0.09f, 0.30f),
                    hex(0x9C6B36));
            seat.setLocalTranslation(side, 0.74f, -0.30f);
            hull.attachChild(seat);
            Geometry back = geometry("Boat-Seat-Back", new Box(0.30f, 0.26f, 0.08f),
                    hex(0x7E5529));
            back.setLocalTranslation(side, 1.00f, -0.02f);
            hull.attachChild(back);
        }
        Geometry outboard = geometry("Boat-Outboard", new Box(0.26f, 0.46f, 0.30f),
                hex(0x14213A));
        outboard.setLocalTranslation(0f, 0.60f, 2.72f);
        hull.attachChild(outboard);
        Geometry leg = geometry("Boat-Outboard-Leg", new Box(0.12f, 0.42f, 0.12f),
                hex(0x0B1220));
        leg.setLocalTranslation(0f, 0.05f, 2.74f);
        hull.attachChild(leg);
        boat.node = hull;
        boat.apply();
        rootNode.attachChild(hull);
    }

    /** A block helicopter with separate main rotor and tail rotor nodes. */
    private void createBlockHelicopter() {
        Node body = new Node("Block-Helicopter");
        // Two skids, each held by two struts.
        for (float sx : new float[]{-0.95f, 0.95f}) {
            Geometry skid = geometry("Heli-Skid", new Box(0.09f, 0.09f, 1.85f),
                    hex(0x0B1220));
            skid.setLocalTranslation(sx, 0.09f, 0.15f);
            body.attachChild(skid);
            for (float sz : new float[]{-1.05f, 0.95f}) {
                Geometry strut = geometry("Heli-Strut", new Box(0.07f, 0.34f, 0.09f),
                        hex(0x0B1220));
                strut.setLocalTranslation(sx, 0.48f, sz);
                body.attachChild(strut);
            }
        }
        Geometry hull = geometry("Heli-Hull", new Box(1.02f, 0.74f, 1.90f),
                hex(0x1B8FE0));
        hull.setLocalTranslation(0f, 1.24f, 0.20f);
        body.attachChild(hull);
        Geometry nose = geometry("Heli-Nose", new Box(0.80f, 0.52f, 0.60f),
                hex(0x1B8FE0));
        nose.setLocalTranslation(0f, 1.02f, -2.28f);
        body.attachChild(nose);
        Geometry canopy = transparentGeometry("Heli-Canopy", new Box(0.86f, 0.60f, 0.86f),
                new ColorRGBA(0.12f, 0.66f, 0.92f, 0.70f));
        canopy.setLocalTranslation(0f, 1.40f, -1.62f);
        body.attachChild(canopy);
        for (float side : new float[]{-1.04f, 1.04f}) {
            Geometry glass = transparentGeometry("Heli-Window", new Box(0.035f, 0.40f, 0.80f),
                    new ColorRGBA(0.12f, 0.66f, 0.92f, 0.62f));
            glass.setLocalTranslation(side, 1.40f, -0.40f);
            body.attachChild(glass);
        }
        Geometry stripe = geometry("Heli-Stripe", new Box(1.04f, 0.10f, 1.88f),
                hex(0xDE36E0));
        stripe.setLocalTranslation(0f, 1.86f, 0.20f);
        body.attachChild(stripe);
        Geometry boom = geometry("Heli-Boom", new Box(0.16f, 0.16f, 1.55f),
                hex(0x156FB4));
        boom.setLocalTranslation(0f, 1.62f, 3.60f);
        body.attachChild(boom);
        Geometry stabiliser = geometry("Heli-Stabiliser", new Box(0.72f, 0.05f, 0.24f),
                hex(0x156FB4));
        stabiliser.setLocalTranslation(0f, 1.62f, 4.35f);
        body.attachChild(stabiliser);
        Geometry fin = geometry("Heli-Fin", new Box(0.07f, 0.60f, 0.34f),
                hex(0xDE36E0));
        fin.setLocalTranslation(0f, 2.16f, 4.92f);
        body.attachChild(fin);
        Geometry mast = geometry("Heli-Mast", new Box(0.13f, 0.42f, 0.13f),
                hex(0x0B1220));
        mast.setLocalTranslation(0f, 2.32f, 0f);
        body.attachChild(mast);
        Node rotor = new Node("Heli-Rotor");
        // Two blades at 0 and 90 degrees form a cross under one node, so turning the node turns
        // both.
        for (float angle : new float[]{0f, FastMath.HALF_PI}) {
            Geometry blade = geometry("Heli-Blade", new Box(3.60f, 0.035f, 0.17f),
                    hex(0x05070B));
            blade.setLocalRotation(new Quaternion().fromAngleAxis(angle, Vector3f.UNIT_Y));
            rotor.attachChild(blade);
        }
        rotor.setLocalTranslation(0f, 2.74f, 0f);
        body.attachChild(rotor);
        Node tailRotor = new Node("Heli-Tail-Rotor");
        for (float angle : new float[]{0f, FastMath.HALF_PI}) {
            Geometry blade = geometry("Heli-Tail-Blade", new Box(0.04f, 0.62f, 0.12f),
                    hex(0x05070B));
            blade.setLocalRotation(new Quaternion().fromAngleAxis(angle, Vector3f.UNIT_X));
            tailRotor.attachChild(blade);
        }
        tailRotor.setLocalTranslation(0.24f, 1.98f, 4.92f);
        body.attachChild(tailRotor);
        helicopter.node = body;
        helicopter.rotor = rotor;
        helicopter.tailRotor = tailRotor;
        helicopter.apply();
        rootNode.attachChild(body);
    }

    private Vehicle vehicle(String type) {
        // Any type other than HELI or BOAT maps to the car.
        return "HELI".equals(type) ? helicopter : "BOAT".equals(type) ? boat : car;
    }

    /** The vehicle this player occupies, or null when on foot. */
    private Vehicle occupied() {
        // A blank seat means on foot. vehicleType keeps its last value and only matters while
        // seated.
        if (vehicleSeat.isBlank()) {
            return null;
        }
        return vehicle(vehicleType);
    }

    private boolean seatTaken(Vehicle v, String seat) {
        // The local account is skipped, compared without case, so only other players can block a
        // seat.
        return serverPlayers.values().stream().anyMatch(a -> !a.user().equalsIgnoreCase(account)
                && seat.equals(a.vehicleSeat()) && v.type.equals(a.vehicleType()));
    }

    private boolean remotelyDriven(Vehicle v) {
        return seatTaken(v, "DRIVER");
    }

    /** Axis-aligned solid test against the obstacles (centre, half-widths, top). */
    private boolean blocked(float px, float pz, float py, float radius) {
        for (float[] o : obstacles) {
            // A point is solid only below an obstacle's top and strictly inside its footprint
            // grown by radius on each axis. Touching the edge does not count.
            if (py < o[4] && Math.abs(px - o[0]) < o[2] + radius && Math.abs(pz - o[1]) < o[3] + radius) {
                return true;
            }
        }
        return false;
    }

    private void toggleVehicle() {
        Vehicle riding = occupied();
        if (riding != null) {
            leaveVehicle(riding);
            return;
        }
        Vehicle target = null;
        float best = Float.MAX_VALUE;
        for (Vehicle candidate : vehicles) {
            float dx = x - candidate.x;
            float dz = groundZ - candidate.z;
            float distance = dx * dx + dz * dz;
            // boardRange is compared with the squared distance. The nearest vehicle within its own
            // range wins.
            if (distance <= candidate.boardRange() && distance < best) {
                best = distance;
                target = candidate;
            }
        }
        if (target == null) {
            return;
        }
        // Vehicles that do not float can only be boarded close to the ground.
        if (!target.floats() && target.y > target.groundY() + 1.6f) {
            return;
        }
        // The driver seat is taken first, then the passenger seat. If both are held by other
        // players, nothing changes.
        if (!seatTaken(target, "DRIVER")) {
            vehicleSeat = "DRIVER";
        } else if (!seatTaken(target, "PASSENGER")) {
            vehicleSeat = "PASSENGER";
        } else {
            return;
        }
        vehicleType = target.type;
        prone = false;
        crouching = false;
        height = 0f;
        // Keys held while on foot are dropped so they do not carry into steering.
        held.clear();
        setAnimation(localPlayer, "DRIVER".equals(vehicleSeat) ? "Driving" : "Sit", true);
    }

    private void leaveVehicle(Vehicle v) {
        boolean wasDriver = "DRIVER".equals(vehicleSeat);
        // The seat height is read before the seat is cleared. It uses the same 0.5 offset that
        // updateOccupiedVehicle applies.
        float seatHeight = v.node == null ? height : v.seatWorld(wasDriver, seatScratch).y - 0.5f;
        vehicleSeat = "";
        held.clear();
        // Step out to the vehicle's left; if that is blocked, try the right side,
        // then fall back to the vehicle's own position.
        float leftX = -FastMath.cos(v.yaw);
        float leftZ = FastMath.sin(v.yaw);
        float reach = v.exitReach();
        float ex = v.x + leftX * reach;
        float ez = v.z + leftZ * reach;
        if (blocked(ex, ez, seatHeight, 0.5f)) {
            ex = v.x - leftX * reach;
            ez = v.z - leftZ * reach;
        }
        if (blocked(ex, ez, seatHeight, 0.5f)) {
            ex = v.x;
            ez = v.z;
        }
        // On foot the player is clamped to ±48, which is wider than the ±46 limit on cars.
        x = FastMath.clamp(ex, -48f, 48f);
        groundZ = FastMath.clamp(ez, -48f, 48f);
        float terrain = groundHeightAt(x, groundZ);
        // Exiting more than 0.35 above the terrain starts a fall from the seat height. Otherwise
        // the player is placed on the terrain.
        if (seatHeight > terrain + 0.35f) {
            height = seatHeight;
            verticalSpeed = 0f;
            airborne = true;
            jumpPhase = "fall";
            setAnimation(localPlayer, "Fall", true);
        } else {
            height = terrain;
            verticalSpeed = 0f;
            airborne = false;
            jumpPhase = "";
            setAnimation(localPlayer, "Idle", true);
        }
    }

    private void updateOccupiedVehicle(float tpf) {
        Vehicle v = occupied();
        if (v == null) {
            return;
        }
        // Only the driver integrates the vehicle. A passenger just follows the seat of the vehicle
        // as it is.
        if ("DRIVER".equals(vehicleSeat)) {
            if ("HELI".equals(v.type)) {
                driveHelicopter(v, tpf);
            } else if ("BOAT".equals(v.type)) {
                driveBoat(v, tpf);
            } else {
                driveCar(v, tpf);
            }
        }
        v.apply();
        Vector3f seatWorld = v.seatWorld("DRIVER".equals(vehicleSeat), seatScratch);
        // The local player's state follows the occupied seat.
        x = seatWorld.x;
        groundZ = seatWorld.z;
        // Height is kept 0.5 below the seat point. leaveVehicle relies on the same offset.
        height = seatWorld.y - 0.5f;
        visualYaw = v.yaw;
        targetYaw = v.yaw;
        localPlayer.setLocalTranslation(seatWorld);
        localPlayer.setLocalRotation(new Quaternion().fromAngles(v.pitch, v.yaw, v.roll));
        setAnimation(localPlayer, "DRIVER".equals(vehicleSeat) ? "Driving" : "Sit");
    }

    /** A simple surface craft with speed-scaled steering, inertia and water drag. */
    private void driveBoat(Vehicle v, float tpf) {
        float rudderInput = (held.contains("Left") ? 1 : 0) - (held.contains("Right") ? 1 : 0);
        boolean ahead = held.contains("Forward");
        boolean astern = held.contains("Back");
        // Pressing Forward and Back together gives no thrust, and full drag applies.
        if (ahead && !astern) v.speed += 5.2f * tpf;
        else if (astern && !ahead) v.speed -= 3.6399999f * tpf;
        float drag = (0.62f + Math.abs(v.speed) * 0.11f) * tpf;
        // Drag only works against the current sign of speed and is capped at its magnitude, so it
        // can stop the boat but never reverse it. While a throttle key is held, only 35% of the
        // drag applies. Example: at speed 10 and tpf 0.1, drag is (0.62 + 1.1) * 0.1 = 0.172, or
        // 0.060 under throttle.
        v.speed -= Math.signum(v.speed) * Math.min(Math.abs(v.speed), drag * ((ahead || astern) ? 0.35f : 1f));
        v.speed = FastMath.clamp(v.speed, -4.5f, 13f);
        // Rudder authority scales with speed and is full at 7.15. Going astern makes way negative,
        // which flips the turn direction, and a stopped boat cannot turn.
        float way = FastMath.clamp(v.speed / 7.15f, -1f, 1f);
        float yawRate = rudderInput * 1.25f * way;
        v.yaw = wrapAngle(v.yaw + yawRate * tpf);
        float headX = -FastMath.sin(v.yaw);
        float headZ = -FastMath.cos(v.yaw);
        // This is an exponential blend, so the drift settles at the same rate whatever the frame
        // time. At tpf 1/60 about 3.1% of the gap to the heading velocity closes each frame.
        float driftDecay = 1f - (float) Math.exp(-1.9f * tpf);
        v.velX = FastMath.interpolateLinear(driftDecay, v.velX, headX * v.speed);
        v.velZ = FastMath.interpolateLinear(driftDecay, v.velZ, headZ * v.speed);
        float nextX = v.x + v.velX * tpf;
        float nextZ = v.z + v.velZ * tpf;
        if (WaterRegions.navigable(nextX, nextZ, 2.2f) && !blocked(nextX, nextZ, v.y, 1.4f)) {
            v.x = nextX;
            v.z = nextZ;
        } else {
            // A rejected move leaves the position unchanged and cuts speed and both velocity
            // components to a quarter.
            v.speed *= 0.25f;
            v.velX *= 0.25f;
            v.velZ *= 0.25f;
        }
        v.y = floatHeight(v, tpf);
        v.velY = 0f;
        v.yawRate = yawRate;
        float heelTarget = -rudderInput * 0.20f * Math.abs(way);
        float trimTarget = -FastMath.clamp(v.speed / 13f, 0f, 1f) * 0.10f;
        v.roll = FastMath.interpolateLinear(Math.min(1f, tpf * 2.6f), v.roll, heelTarget);
        v.pitch = FastMath.interpolateLinear(Math.min(1f, tpf * 2.2f), v.pitch, trimTarget);
    }

    private float floatHeight(Vehicle v, float tpf) {
        float surface = WaterRegions.surface(v.x, v.z);
        // Off the water the craft falls at 24 per second squared, but it is never placed below the
        // terrain height.
        if (!Float.isFinite(surface)) {
            v.verticalSpeed -= 24f * tpf;
            return Math.max(groundHeightAt(v.x, v.z), v.y + v.verticalSpeed * tpf);
        }
        // On water there is no vertical speed. The hull eases toward the surface plus 0.12 plus a
        // bob. The bob amplitude is 0.06 at rest and 0.021 at the top speed of 13.
        v.verticalSpeed = 0f;
        v.bobPhase += tpf * 1.7f;
        float calm = 1f - FastMath.clamp(Math.abs(v.speed) / 13f, 0f, 1f);
        float bob = FastMath.sin(v.bobPhase) * 0.06f * (0.35f + 0.65f * calm);
        return FastMath.interpolateLinear(
                Math.min(1f, tpf * 6.0f), v.y, surface + 0.120000005f + bob);
    }

    private void driveCar(Vehicle v, float tpf) {
        float steerInput = ((held.contains("Left") ? 1 : 0) - (held.contains("Right") ? 1 : 0));
        boolean forwardKey = held.contains("Forward");
        boolean backKey = held.contains("Back");
        float groundBefore = supportHeightAt(v.x, v.z, v.y - v.groundY(), 0.55f);
        // Steering lock shrinks with speed. At 17, grip is 0.45, so the steering angle is capped
        // at 0.62 * 0.45 ≈ 0.28 rad.
        float grip = 1f - 0.55f * Math.min(1f, Math.abs(v.speed) / 17f);
        v.steerAngle = FastMath.interpolateLinear(Math.min(1f, tpf * 7f), v.steerAngle,
                steerInput * 0.62f * grip);
        if (forwardKey && !backKey) {
            // Pressing against the current direction of travel brakes at 26, which is twice the
            // forward acceleration.
            v.speed += (v.speed < -0.1f ? 26f : 13f) * tpf;
        } else if (backKey && !forwardKey) {
            v.speed -= (v.speed > 0.1f ? 26f : 8.06f) * tpf;
        } else {
            float coast = Math.min(Math.abs(v.speed), (2.4f + Math.abs(v.speed) * 0.65f) * tpf);
            v.speed -= Math.signum(v.speed) * coast;
        }
        v.speed = FastMath.clamp(v.speed, -6.5f, 17f);
        // Yaw rate is speed * tan(steer) / 3.4. Example: speed 10 and steer 0.3 give 10 * 0.309 /
        // 3.4 ≈ 0.91 rad/s. At zero speed the car does not turn.
        float yawRate = v.speed * FastMath.tan(v.steerAngle) / 3.4f;
        v.yaw = wrapAngle(v.yaw + yawRate * tpf);
        float nextX = v.x - FastMath.sin(v.yaw) * v.speed * tpf;
        float nextZ = v.z - FastMath.cos(v.yaw) * v.speed * tpf;
        if (!blocked(nextX, nextZ, v.y, 1.55f)
                && !carRampMoveBlocked(v.x, v.z, nextX, nextZ, v.yaw,
                v.y - v.groundY(), 1.62f)) {
            v.x = nextX;
            v.z = nextZ;
        } else {
            // Hitting something reverses the car at 22% of its speed, which gives a small bounce
            // back.
            v.speed *= -0.22f;
        }
        v.x = FastMath.clamp(v.x, -46f, 46f);
        v.z = FastMath.clamp(v.z, -46f, 46f);

        v.verticalSpeed -= 24f * tpf;
        v.y += v.verticalSpeed * tpf;
        // supportHeightAt takes the car's height above its ground offset. groundY is added back so
        // the result compares with v.y.
        float groundHere = supportHeightAt(v.x, v.z, v.y - v.groundY(), 0.55f)
                + v.groundY();
        if (v.y <= groundHere) {
            v.y = groundHere;
            // The rise in support height since the start of the frame becomes an upward speed,
            // clamped to 0..9, so a ramp can launch the car. The max with 0.0001 keeps a zero tpf
            // from dividing by zero.
            float climb = (supportHeightAt(v.x, v.z, v.y - v.groundY(), 0.55f)
                    - groundBefore) / Math.max(tpf, 0.0001f);
            v.verticalSpeed = FastMath.clamp(climb, 0f, 9f);
        }
        v.velX = -FastMath.sin(v.yaw) * v.speed;
        v.velZ = -FastMath.cos(v.yaw) * v.speed;
        v.velY = v.verticalSpeed;
        v.yawRate = yawRate;
        v.roll = 0f;
        // Pitch follows the climb angle of vertical over horizontal speed. The horizontal term
        // never goes below 6, which stops slow cars from pitching steeply, and the result is
        // clamped to ±0.45 rad.
        v.pitch = FastMath.interpolateLinear(Math.min(1f, tpf * 6f), v.pitch,
                FastMath.clamp(FastMath.atan2(v.verticalSpeed, Math.max(6f, Math.abs(v.speed))), -0.45f, 0.45f));
    }
}
