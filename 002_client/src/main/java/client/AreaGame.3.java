package client;
import com.jme3.app.SimpleApplication;
import com.jme3.material.MatParam;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Cylinder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The playable 3D area: grid floor, pond, blocks, ramp, car and red-light doll.
 */
final class AreaGame extends SimpleApplication {
    private Node rlglDoll;
    private Node rlglDollHead;
    private final List<Geometry> rlglEyes = new ArrayList<>();
    private final Map<Node, Spatial> avatarModels = new HashMap<>();
    private Node localPlayer;
    private volatile float height;
    private float cameraYaw;
    private float cameraPitch = 0.20f;
    private float cameraDistance = 8.5f;
    private float cameraReachNow = 8.5f;
    private float avatarFade = 1f;
    private final List<float[]> obstacles = new ArrayList<>();
    private final Vehicle car = new Vehicle("CAR", -5f, 0.06f, 5f);
    private void createWorld() {
        int n = 200;
        float[] bedPositions = new float[(n + 1) * (n + 1) * 3];
        int[] triangles = new int[n * n * 6];
        int v = 0;
        int t = 0;
        for (int z = 0; z <= n; z++) {
            for (int x = 0; x <= n; x++) {
                float px = -50 + x * 0.5f;
                float pz = -50 + z * 0.5f;
                bedPositions[v++] = px;
                bedPositions[v++] = WaterRegions.pondBed(px, pz);
                bedPositions[v++] = pz;
            }
        }
        for (int z = 0; z < n; z++) {
            for (int x = 0; x < n; x++) {
                int b = z * (n + 1) + x;
                // The winding b, b+n+1, b+1 gives an upward (+y) face normal, so the floor faces
                // the sky.
                triangles[t++] = b; triangles[t++] = b + (n + 1); triangles[t++] = b + 1;
                triangles[t++] = b + 1; triangles[t++] = b + (n + 1); triangles[t++] = b + n + 2;
            }
        }
        float[] shadedNormals = new float[bedPositions.length];
        for (int i = 0; i < bedPositions.length; i += 3) {
            float ppx = bedPositions[i], ppz = bedPositions[i + 2];
            // The height differences are taken 0.25 either side, 0.5 apart, which matches the 0.5
            // y component, so this is the (-dh/dx, 1, -dh/dz) surface normal scaled by 0.5.
            Vector3f normal = new Vector3f(
                    WaterRegions.pondBed(ppx - 0.25f, ppz) - WaterRegions.pondBed(ppx + 0.25f, ppz),
                    0.5f,
                    WaterRegions.pondBed(ppx, ppz - 0.25f) - WaterRegions.pondBed(ppx, ppz + 0.25f)).normalizeLocal();
            shadedNormals[i] = normal.x;
            shadedNormals[i + 1] = normal.y;
            shadedNormals[i + 2] = normal.z;
        }
        Mesh ground = new Mesh();
        ground.setBuffer(VertexBuffer.Type.Normal, 3, shadedNormals);
        ground.setBuffer(VertexBuffer.Type.Position, 3, bedPositions);
        ground.setBuffer(VertexBuffer.Type.Index, 3, triangles);
        ground.updateBound();
        rootNode.attachChild(geometry("Ground", ground, new ColorRGBA(0.035f, 0.15f, 0.17f, 1)));

        // Sized for the worst case: 21 lines × 100 unit segments × 2 directions × 6 floats =
        // 25200. The copyOf below trims it to the segments kept outside the pond.
        float[] lines = new float[25200];
        int lineVertex = 0;
        for (int i = -50; i <= 50; i += 5) {
            for (int j = -50; j < 50; j++) {
                if (WaterRegions.pondRadius(i, j + 0.5f) > 6.5f) {
                    // The segments sit 0.01 above the flat floor height of 0.
                    lines[lineVertex++] = i; lines[lineVertex++] = 0.01f; lines[lineVertex++] = j;
                    lines[lineVertex++] = i; lines[lineVertex++] = 0.01f; lines[lineVertex++] = j + 1;
                }
                if (WaterRegions.pondRadius(j + 0.5f, i) > 6.5f) {
                    lines[lineVertex++] = j; lines[lineVertex++] = 0.01f; lines[lineVertex++] = i;
                    lines[lineVertex++] = j + 1; lines[lineVertex++] = 0.01f; lines[lineVertex++] = i;
                }
            }
        }
        Mesh grid = new Mesh();
        grid.setMode(Mesh.Mode.Lines);
        grid.setBuffer(VertexBuffer.Type.Position, 3, Arrays.copyOf(lines, lineVertex));
        grid.updateBound();
        rootNode.attachChild(geometry("Grid", grid, new ColorRGBA(0.08f, 0.34f, 0.36f, 1)));

        addBlock(-12, -10, 3, 3, 3, new ColorRGBA(0.07f, 0.58f, 0.72f, 1));
        addBlock(14, -6, 4, 2, 5, new ColorRGBA(0.66f, 0.16f, 0.77f, 1));
        addBlock(8, 16, 6, 1.5f, 3, new ColorRGBA(0.16f, 0.67f, 0.39f, 1));
        addBlock(-12, 24, 4, 5, 2, new ColorRGBA(0.75f, 0.23f, 0.30f, 1));
        // The half extents 12.5 by 13 put the water at x 12.5..37.5 and z 5..31, 4 deep from y 0.
        float waterHalfX = 25f - 12.5f, waterHalfZ = 31f - 18f;
        Geometry water = transparentGeometry("Water", new Box(waterHalfX, 2, waterHalfZ), new ColorRGBA(0.04f, 0.42f, 0.92f, 0.48f));
        water.setLocalTranslation(25, 2, 18);
        rootNode.attachChild(water);
        float rampRun = 10, rampFall = 2.6f;
        float rampAngle = FastMath.atan2(rampFall, rampRun);
        // The box's half-length is half the slope length: sqrt(10² + 2.6²) / 2 ≈ 5.17.
        Geometry ramp = geometry("Ramp", new Box(3.5f, 0.10f, FastMath.sqrt(rampRun * rampRun + rampFall * rampFall) / 2), new ColorRGBA(0.10f, 0.44f, 0.48f, 1));
        // A positive turn about X lowers the +z end, so the deck falls from 2.6 at z -29 to 0 at z
        // -19, matching rampHeightAt.
        ramp.setLocalRotation(new Quaternion().fromAngleAxis(rampAngle, Vector3f.UNIT_X));
        ramp.setLocalTranslation(-5, 1.3f, -24);
        rootNode.attachChild(ramp);
    }

    /** Highest walkable floor at a point: the base floor or the ramp deck. */
    static float groundHeightAt(float px, float pz) {
        float ramp = rampHeightAt(px, pz);
        // rampHeightAt gives negative infinity off the ramp, which is tested first so the base
        // floor is returned there.
        return ramp == Float.NEGATIVE_INFINITY ? baseHeightAt(px, pz) : Math.max(baseHeightAt(px, pz), ramp);
    }

    /**
     * Floor height without the ramp: the dock deck, the pond bed inside the
     * pond, and flat ground everywhere else.
     */
    static float baseHeightAt(float px, float pz) {
        if (WaterRegions.onDock(px, pz)) {
            return 0.195f;
        }
        // Inside radius 6.2 the floor follows the pond bed, and outside it is flat at 0.
        if (WaterRegions.pondRadius(px, pz) < 6.2f) {
            return WaterRegions.pondBed(px, pz);
        }
        return 0f;
    }

    /** Ramp deck height inside its 7-by-10 footprint; negative infinity elsewhere. */
    static float rampHeightAt(float px, float pz) {
        // Inside the footprint x -8.5..-1.5, z -29..-19, for example z -24 gives 1.3.
        return Math.abs(px - -5) > 3.5f || pz > -19 || pz < -29 ? Float.NEGATIVE_INFINITY : 2.6f * (-19 - pz) / 10;
    }

    private boolean walkBlocked(float px, float pz) {
        return blocked(px, pz, height, 0.42f) || rampBlocks(px, pz, height, 0.62f, 1.5f);
    }

    /**
     * Whether the car's body, at this position and heading, runs into the
     * ramp: each corner and the centre are tested against the deck.
     */
    private static boolean vehicleHitsRamp(float px, float pz, float yaw, float feet, float tall) {
        float fx = -FastMath.sin(yaw), fz = -FastMath.cos(yaw);
        float rx = -FastMath.cos(yaw), rz = FastMath.sin(yaw);
        // a car overhanging the ramp's side still counts as on the slope
        float centreTop = rampHeightAt(px, pz);
        // Half-width of the rotated car footprint along x. At yaw 0 it is 1.5; at a quarter turn
        // it is 2.35.
        float lateralExtent = Math.abs(rx) * 1.5f + Math.abs(fx) * 2.35f;
        if (centreTop == Float.NEGATIVE_INFINITY && Math.abs(px - -5) <= 3.5f + lateralExtent
                && pz <= -19 && pz >= -29) {
            centreTop = rampHeightAt(-5, pz);
        }
        // just past the ramp's low end the car sits at ground level on the slope
        if (centreTop == Float.NEGATIVE_INFINITY && Math.abs(px - -5) <= 3.5f
                && pz >= -19 && pz <= -16.65f) {
            centreTop = 0f;
        }
        boolean onSlope = centreTop != Float.NEGATIVE_INFINITY && centreTop <= feet + 0.55f;
        for (int i = 0; i < 4; i++) {
            float across = (i & 1) == 0 ? -1.5f : 1.5f;
            float along = (i & 2) == 0 ? -2.35f : 2.35f;
            float cx = px + fx * along + rx * across, cz = pz + fz * along + rz * across;
            // a car on the slope rides it up: corners further up the ramp are
            // lifted by the slope
            float slopeLift = onSlope ? Math.max(0, (pz - cz) * 2.6f / 10) : 0f;
            if (rampBlocks(cx, cz, feet + slopeLift, 0.55f, tall)) {
                return true;
            }
        }
        return rampBlocks(px, pz, feet, 0.55f, tall);
    }

    /** Third-person spring-arm test for one camera sample point. */
    static boolean cameraSolid(float sx, float sy, float sz, float radius, List<float[]> obstacles) {
        if (sy < baseHeightAt(sx, sz) + radius) {
            return true;
        }
        for (float[] o : obstacles) {
            // Obstacle layout is {x, z, halfWidth, halfDepth, height}. Blocks stand on the floor,
            // so only their top is tested in y.
            if (sy < o[4] + radius && Math.abs(sx - o[0]) < o[2] + radius && Math.abs(sz - o[1]) < o[3] + radius) {
                return true;
            }
        }
        float top = rampHeightAt(sx, sz);
        // The deck is treated as a slab 0.22 thick under its top, padded by the radius, so the
        // camera can still sit below the raised end.
        return top != Float.NEGATIVE_INFINITY && sy < top + radius && sy > top - 0.22f - radius;
    }

    /**
     * Distance the camera can pull back along a direction before hitting
     * terrain, a building or the ramp.
     */
    static float cameraReach(float px, float py, float pz, float dx, float dy, float dz,
            float wanted, float radius, List<float[]> obstacles) {
        float step = 0.20f, minimum = 0.35f, clear = minimum;
        // The camera is sampled every 0.20 from 0.35 on. The last clear sample is returned, and
        // never less than 0.35, even when the first sample is already solid.
        for (float distance = minimum; distance < wanted; distance += step) {
            if (cameraSolid(px + dx * distance, py + dy * distance, pz + dz * distance, radius, obstacles)) {
                return clear;
            }
            clear = distance;
        }
        // The exact wanted distance is tested too, because the step rarely lands on it.
        return cameraSolid(px + dx * wanted, py + dy * wanted, pz + dz * wanted, radius, obstacles) ? clear : wanted;
    }

    /**
     * Fade of the local avatar for a camera reach: gone at 1.3 or closer,
     * fully visible from about 2.9 on.
     */
    static float avatarFadeFor(float reach) {
        // 1.6 is the span from 1.3 to 2.9. A reach of 2.1 gives a fade of 0.5.
        return FastMath.clamp((reach - 1.30f) / 1.6000001f, 0f, 1f);
    }

    private void fadeLocalAvatar(float reach) {
        float fade = avatarFadeFor(reach);
        // Changes under 0.004 are skipped to spare restyling every frame, but reaching exactly 0
        // or 1 is always applied so the end states are never missed.
        if (Math.abs(fade - avatarFade) < 0.004f && fade != 0f && fade != 1f) {
            return;
        }
        avatarFade = fade;
        Spatial model = avatarModels.get(localPlayer);
        if (model == null) {
            return;
        }
        model.setCullHint(fade <= 0f ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
        if (fade <= 0f) {
            return; // fully vanished: the model is culled, nothing to restyle
        }
        // Partly faded: alpha blending in the transparent bucket; fully visible
        // restores opaque rendering. The colour alpha follows the fade.
        boolean clear = fade >= 1f;
        model.depthFirstTraversal(spatial -> {
            if (spatial instanceof Geometry g) {
                Material material = g.getMaterial();
                material.getAdditionalRenderState().setBlendMode(
                        clear ? RenderState.BlendMode.Off : RenderState.BlendMode.Alpha);
                g.setQueueBucket(clear ? RenderQueue.Bucket.Opaque : RenderQueue.Bucket.Transparent);
                for (String name : new String[] {"Diffuse", "Ambient", "Color", "BaseColor"}) {
                    MatParam param = material.getParam(name);
                    // Only colour parameters that exist and hold a ColorRGBA are touched. Their
                    // alpha becomes the fade, so at 1 they are fully opaque.
                    if (param != null && param.getValue() instanceof ColorRGBA was) {
                        material.setColor(name, new ColorRGBA(was.r, was.g, was.b, fade));
                    }
                }
            }
        });
    }

    /**
     * Snap in at once when the allowed reach shrinks; otherwise ease back out
     * towards it.
     */
    static float easeReach(float current, float allowed, float tpf) {
        // Snapping in keeps the camera out of geometry at once. Easing out moves tpf × 2.5 of the
        // gap per frame, for example 4% at tpf 0.016, and all of it once tpf reaches 0.4.
        return allowed < current ? allowed : current + (allowed - current) * Math.min(1f, tpf * 2.5f);
    }

    private float cameraPull(float pivotX, float pivotY, float pivotZ, float tpf) {
        float flat = FastMath.cos(cameraPitch);
        // This is a unit direction from pitch and yaw, so distances along it are world units.
        float allowed = cameraReach(pivotX, pivotY, pivotZ, FastMath.sin(cameraYaw) * flat,
                FastMath.sin(cameraPitch), FastMath.cos(cameraYaw) * flat, cameraDistance, 0.38f, obstacles);
        cameraReachNow = easeReach(cameraReachNow, allowed, tpf);
        // The eased value is held between the 0.35 minimum sample and the wanted distance.
        cameraReachNow = FastMath.clamp(cameraReachNow, 0.35f, cameraDistance);
        fadeLocalAvatar(cameraReachNow);
        return cameraReachNow;
    }

    /** Whether the ramp deck is too high to step onto yet low enough to hit a body of this height. */
    static boolean rampBlocks(float px, float pz, float feet, float step, float tall) {
        float top = rampHeightAt(px, pz);
        // The deck blocks only when it is above step height and its underside (0.22 below the top)
        // is below the head. A body lower than that passes under the ramp.
        return top != Float.NEGATIVE_INFINITY && !(top <= feet + step) && top - 0.22f < feet + tall;
    }

    /**
     * A car move into the ramp is blocked, except a sideways move away from it
     * that starts beside the ramp while already touching it, so the car is
     * never trapped.
     */
    private static boolean carRampMoveBlocked(float fromX, float fromZ, float toX, float toZ,
            float yaw, float feet, float tall) {
        if (!vehicleHitsRamp(toX, toZ, yaw, feet, tall)) {
            return false;
        }
        // A move is allowed while it increases the distance from the ramp's centre line at x -5
        // and starts beyond the 3.5 half-width already touching. Without this a car brushing the
        // side could never back away.
        if (Math.abs(toX - -5) > Math.abs(fromX - -5) && Math.abs(fromX - -5) >= 3.5f
                && vehicleHitsRamp(fromX, fromZ, yaw, feet, tall)) {
            return false;
        }
        return true;
    }

    /** Floor under a point for something at height from: the ramp counts only when it is within step. */
    static float supportHeightAt(float px, float pz, float from, float step) {
        float base = baseHeightAt(px, pz);
        float ramp = rampHeightAt(px, pz);
        // The ramp counts only if it is no more than step above from, so stepping up from below
        // the deck falls back to the base floor.
        return ramp != Float.NEGATIVE_INFINITY && from + step >= ramp ? Math.max(base, ramp) : base;
    }

    private void addBlock(float px, float pz, float width, float tall, float depth, ColorRGBA color) {
        Geometry block = geometry("Building", new Box(width / 2, tall / 2, depth / 2), color);
        block.setLocalTranslation(px, tall / 2, pz);
        rootNode.attachChild(block);
        // This layout is what cameraSolid reads as o[0] to o[4].
        obstacles.add(new float[] { px, pz, width / 2, depth / 2, tall });
    }

    // -- Block-Car and Red-Light Game ---------------------------------------

    /** Builds the drivable block car from boxes, glass panels and cylinder wheels. */
    private void createBlockCar() {
        Node blockCar = new Node("Block-Car");
        Geometry chassis = geometry("Car-Chassis", new Box(1.42f, 0.28f, 2.25f), hex(13180744));
        chassis.setLocalTranslation(0, 0.49f, 0);
        blockCar.attachChild(chassis);
        Geometry hood = geometry("Car-Hood", new Box(1.34f, 0.16f, 0.82f), hex(15739483));
        hood.setLocalTranslation(0, 0.82f, -1.36f);
        blockCar.attachChild(hood);
        Geometry cabin = geometry("Car-Cabin", new Box(1.16f, 0.46f, 0.92f), hex(1451323));
        cabin.setLocalTranslation(0, 1.1f, 0.2f);
        blockCar.attachChild(cabin);
        Geometry roof = geometry("Car-Roof", new Box(1.12f, 0.1f, 0.84f), hex(15084376));
        roof.setLocalTranslation(0, 1.62f, 0.23f);
        blockCar.attachChild(roof);
        Geometry windscreen = transparentGeometry("Car-Windscreen", new Box(1.08f, 0.34f, 0.035f),
                new ColorRGBA(0.12f, 0.66f, 0.92f, 0.72f));
        windscreen.setLocalTranslation(0, 1.18f, -0.74f);
        blockCar.attachChild(windscreen);
        for (float side : new float[] { -1.17f, 1.17f }) {
            Geometry window = transparentGeometry("Car-Side-Window", new Box(0.035f, 0.31f, 0.72f),
                    new ColorRGBA(0.12f, 0.66f, 0.92f, 0.65f));
            window.setLocalTranslation(side, 1.19f, 0.24f);
            blockCar.attachChild(window);
        }
        Geometry front = geometry("Car-Front", new Box(1.3f, 0.15f, 0.15f), hex(16727212));
        front.setLocalTranslation(0, 0.54f, -2.34f);
        blockCar.attachChild(front);
        for (float lx : new float[] { -0.92f, 0.92f }) {
            Geometry light = geometry("Car-Headlight", new Box(0.24f, 0.13f, 0.04f),
                    new ColorRGBA(1f, 0.92f, 0.55f, 1f));
            light.setLocalTranslation(lx, 0.72f, -2.51f);
            blockCar.attachChild(light);
        }
        for (float wx : new float[] { -1.46f, 1.46f }) {
            for (float wz : new float[] { -1.52f, 1.52f }) {
                Geometry wheel = geometry("Car-Wheel", new Cylinder(18, 24, 0.43f, 0.34f, true), hex(329483));
                // A jME Cylinder's axis runs along z, and a quarter turn about y points it across
                // the car as an axle.
                wheel.rotate(0, 1.5707964f, 0);
                wheel.setLocalTranslation(wx, 0.38f, wz);
                blockCar.attachChild(wheel);
            }
        }
        car.node = blockCar;
        car.apply();
        rootNode.attachChild(blockCar);
    }

    /** Builds the red-light doll: a block body on a plinth with a separate head node and lamp eyes. */
    private void createRedLightDoll() {
        Node doll = new Node("RLGL-Doll");
        Geometry plinth = geometry("Doll-Plinth", new Box(1.6f, 0.18f, 1.6f), hex(3878698));
        plinth.setLocalTranslation(0, 0.18f, 0);
        doll.attachChild(plinth);
        Node body = new Node("Doll-Body");
        Geometry dress = geometry("Doll-Dress", new Box(0.92f, 1.3f, 0.62f), hex(15246124));
        dress.setLocalTranslation(0, 1.66f, 0);
        body.attachChild(dress);
        Geometry collar = geometry("Doll-Collar", new Box(0.62f, 0.16f, 0.44f), hex(16184039));
        collar.setLocalTranslation(0, 3.06f, 0);
        body.attachChild(collar);
        for (float side : new float[] { -1.06f, 1.06f }) {
            Geometry arm = geometry("Doll-Arm", new Box(0.16f, 0.86f, 0.16f), hex(15845531));
            arm.setLocalTranslation(side, 2.1f, 0);
            body.attachChild(arm);
        }
        for (float side : new float[] { -0.36f, 0.36f }) {
            Geometry leg = geometry("Doll-Leg", new Box(0.24f, 0.2f, 0.24f), hex(15845531));
            leg.setLocalTranslation(side, 0.46f, 0);
            body.attachChild(leg);
        }
        // the head is its own node so it can turn on the body
        Node head = new Node("Doll-Head");
        Geometry skull = geometry("Doll-Head-Block", new Box(0.62f, 0.66f, 0.58f), hex(15845531));
        head.attachChild(skull);
        Geometry hair = geometry("Doll-Hair", new Box(0.66f, 0.24f, 0.62f), hex(2168079));
        hair.setLocalTranslation(0, 0.62f, 0);
        head.attachChild(hair);
        for (float side : new float[] { -0.86f, 0.86f }) {
            Geometry bunch = geometry("Doll-Bunch", new Box(0.22f, 0.34f, 0.22f), hex(2168079));
            bunch.setLocalTranslation(side, 0.18f, 0);
            head.attachChild(bunch);
        }
        for (float side : new float[] { -0.26f, 0.26f }) {
            Geometry eye = geometry("Doll-Eye", new Box(0.13f, 0.15f, 0.05f), ColorRGBA.White);
            eye.setLocalTranslation(side, 0.1f, -0.6f);
            head.attachChild(eye);
            rlglEyes.add(eye);
        }
        Geometry mouth = geometry("Doll-Mouth", new Box(0.16f, 0.06f, 0.04f), hex(9317163));
        mouth.setLocalTranslation(0, -0.3f, -0.6f);
        head.attachChild(mouth);
        head.setLocalTranslation(0, 3.74f, 0);
        body.attachChild(head);
        doll.attachChild(body);
        doll.setLocalTranslation(6, 0, -34);
        doll.setUserData("head", 0);
        rlglDoll = doll;
        rlglDollHead = head;
        WorldLighting.lightSurfaces(this, doll);
        // The eyes get an unshaded lamp material, dark for now, and cast no shadows.
        for (Geometry eye : rlglEyes) {
            Material glare = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            glare.setColor("Color", new ColorRGBA(0.14f, 0.14f, 0.16f, 1f));
            eye.setMaterial(glare);
            eye.setShadowMode(RenderQueue.ShadowMode.Off);
        }
        rootNode.attachChild(doll);
    }
}
