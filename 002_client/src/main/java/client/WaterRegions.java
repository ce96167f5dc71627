package client;

import com.jme3.math.FastMath;

/**
 * The two bodies of water: Willow Pond, a round bowl of radius 6.2 around (-22, 19) with its
 * surface at 0.075 and a plank dock on its south side, and the big water box over x 12.5..37.5,
 * z 5..31, standing 4 deep on the flat floor.
 */
final class WaterRegions {
    private static final float POND_X = -22, POND_Z = 19, POND_RIM = 6.2f, POND_DEPTH = 1.7f, POND_SURFACE = .075f;
    private static final float DOCK_DECK = .195f, BOX_SURFACE = 4;
    /** Water deeper than this is swum, and a floating swimmer keeps its feet this far under. */
    private static final float SWIM_DEPTH = 1.1f;
    /** The highest a swimmer's feet may rise; above half the swim depth the body counts as out. */
    private static final float SWIM_TOP = .65f;

    private WaterRegions() {}

    static float pondRadius(float x, float z) { return FastMath.sqrt((x - POND_X) * (x - POND_X) + (z - POND_Z) * (z - POND_Z)); }

    /**
     * A smooth bowl, -1.7 at the centre and 0 from the rim outward, flat at both ends. Half way
     * out (radius 3.1) it is 1.7 × 0.75² ≈ 0.96 deep.
     */
    static float pondBed(float x, float z) {
        float r = pondRadius(x, z) / POND_RIM;
        if (r >= 1) return 0;
        float s = 1 - r * r;
        return -POND_DEPTH * s * s;
    }

    /** The 19 planks at x -23.5..-20.5 along z 8..13.4, the last ones reaching over the pond. */
    static boolean onDock(float x, float z) { return x >= -23.5f && x <= -20.5f && z >= 8 && z <= 13.4f; }

    /** Water surface height, or negative infinity where there is no water. */
    static float surface(float x, float z) {
        if (x >= 12.5f && x <= 37.5f && z >= 5 && z <= 31) return BOX_SURFACE;
        return pondRadius(x, z) < POND_RIM ? POND_SURFACE : Float.NEGATIVE_INFINITY;
    }

    /** The floor under the water: the dock deck, else the pond bed (0 outside the pond). */
    private static float floor(float x, float z) { return onDock(x, z) ? DOCK_DECK : pondBed(x, z); }

    /**
     * True where the water is more than 1.1 deep and the feet are at least 0.55 under the
     * surface, so a body dropping in from above starts swimming once it is in the water.
     */
    static boolean swimming(float x, float z, float height) {
        float top = surface(x, z);
        return top - floor(x, z) > SWIM_DEPTH && height < top - SWIM_DEPTH / 2;
    }

    /**
     * Moves at most 1.8 per second toward the target: just under the surface while rising, the
     * floor while diving, and 1.1 under the surface while floating. Floating feet 1.1 down meet
     * the floor exactly where swimming starts, so wading in and out has no step.
     */
    static float swimHeight(float x, float z, float height, float rise, float tpf) {
        float top = surface(x, z), bottom = floor(x, z);
        float target = rise > 0 ? top - SWIM_TOP : rise < 0 ? bottom : top - SWIM_DEPTH;
        float next = height + FastMath.clamp(target - height, -1.8f * tpf, 1.8f * tpf);
        return FastMath.clamp(next, bottom, Math.max(bottom, top - SWIM_TOP));
    }

    /** Open water at least margin from every shore: inside the box, or inside the pond rim. */
    static boolean navigable(float x, float z, float margin) {
        if (x >= 12.5f + margin && x <= 37.5f - margin && z >= 5 + margin && z <= 31 - margin) return true;
        return pondRadius(x, z) < POND_RIM - margin;
    }

    /**
     * On foot, not swimming, about pond level and on the dock or within radius 10: a 4.2 cast
     * toward the centre from there lands inside the 6.2 rim. The dock end the fishing preview
     * uses, (-22, 10), is at radius 9.
     */
    static boolean canFish(float x, float z, float height, boolean seated, boolean swimming) {
        return !seated && !swimming && height < POND_SURFACE + 1 && (onDock(x, z) || pondRadius(x, z) < 10);
    }
}
