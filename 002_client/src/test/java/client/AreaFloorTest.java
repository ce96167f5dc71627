package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 11 (move: ramp, blocks, pond bed and dock, swimming), job 12 (boat) and job 19 (fishing spot). */
class AreaFloorTest {
    private static final float E = 1e-4f;

    @Test
    void groundIsPondBedDockDeckRampOrFlat() {
        // Willow Pond: -1.7 at the centre (-22, 19), about -0.96 half way out, 0 from the rim on.
        assertEquals(-1.7f, AreaGame.groundHeightAt(-22, 19), E);
        assertEquals(-0.95625f, AreaGame.groundHeightAt(-22 + 3.1f, 19), E);
        assertEquals(0f, AreaGame.groundHeightAt(-22 + 6.2f, 19), E);
        // The dock deck, also where its last planks reach over the water.
        assertEquals(0.195f, AreaGame.groundHeightAt(-22, 10), E);
        assertEquals(0.195f, AreaGame.baseHeightAt(-22, 13), E);
        // The ramp falls from 2.6 at z -29 to 0 at z -19 over x -8.5..-1.5.
        assertEquals(2.6f, AreaGame.groundHeightAt(-8.5f, -29), E);
        assertEquals(1.3f, AreaGame.groundHeightAt(-5, -24), E);
        assertEquals(0f, AreaGame.groundHeightAt(-5, -19), E);
        assertEquals(Float.NEGATIVE_INFINITY, AreaGame.rampHeightAt(-9, -24));
        assertEquals(0f, AreaGame.baseHeightAt(-5, -24), E);
        // Flat ground elsewhere, a building's spot included (buildings are obstacles, not floor).
        assertEquals(0f, AreaGame.groundHeightAt(0, 0), E);
        assertEquals(0f, AreaGame.groundHeightAt(-12, -10), E);
    }

    @Test
    void rampCarriesOnlyWhatCanStepOntoIt() {
        // A walker (step 0.62, 1.5 tall) steps onto the low end, is stopped by the deck's edge
        // further up, passes under the raised end and walks on along the deck once on it.
        assertFalse(AreaGame.rampBlocks(-5, -20, 0, 0.62f, 1.5f));
        assertTrue(AreaGame.rampBlocks(-5, -22, 0, 0.62f, 1.5f));
        assertFalse(AreaGame.rampBlocks(-5, -28, 0, 0.62f, 1.5f));
        assertFalse(AreaGame.rampBlocks(-5, -24.5f, 1.3f, 0.62f, 1.5f));
        assertFalse(AreaGame.rampBlocks(0, -24, 0, 0.62f, 1.5f));
        // Support: the deck counts only within a step of the feet, else the floor below it.
        assertEquals(0.26f, AreaGame.supportHeightAt(-5, -20, 0, 0.62f), E);
        assertEquals(0f, AreaGame.supportHeightAt(-5, -24, 0, 0.62f), E);
        assertEquals(1.43f, AreaGame.supportHeightAt(-5, -24.5f, 1.3f, 0.62f), E);
        // Under the pond a body sinks to the bed; on the dock it stands on the deck.
        assertEquals(-1.7f, AreaGame.supportHeightAt(-22, 19, 0, 0.62f), E);
        assertEquals(0.195f, AreaGame.supportHeightAt(-22, 12, 0, 0.62f), E);
    }

    @Test
    void deepWaterIsSwumAndTheSwimmerFloatsTowardTheSurface() {
        // The water box (surface 4 on a floor at 0) and the pond centre are deep enough to swim.
        assertTrue(WaterRegions.swimming(25, 18, 0));
        assertFalse(WaterRegions.swimming(25, 18, 3.5f), "feet too near the surface");
        assertTrue(WaterRegions.swimming(-22, 19, -1));
        // Shallow pond edge is waded, the dock is stood on, dry land has no water.
        assertFalse(WaterRegions.swimming(-22, 14, -0.2f));
        assertFalse(WaterRegions.swimming(-22, 13, 0.195f));
        assertFalse(WaterRegions.swimming(0, 0, -5));

        // Floating rises at most 1.8/s toward 1.1 under the surface and settles there.
        assertEquals(0.9f, WaterRegions.swimHeight(25, 18, 0, 0, 0.5f), E);
        assertEquals(2.9f, WaterRegions.swimHeight(25, 18, 0, 0, 10), E);
        assertEquals(-1.025f, WaterRegions.swimHeight(-22, 19, -1.7f, 0, 10), E);
        // Jump rises to 0.65 under the surface, Crouch dives to the floor, never above or below.
        assertEquals(3.35f, WaterRegions.swimHeight(25, 18, 0, 1, 10), E);
        assertEquals(0f, WaterRegions.swimHeight(25, 18, 3, -1, 10), E);
        assertEquals(3.35f, WaterRegions.swimHeight(25, 18, 3.9f, 0, 0.01f), E);
    }

    @Test
    void boatKeepsToOpenWaterAndFishingNeedsThePond() {
        // The boat's move test uses a 2.2 margin from every shore.
        assertTrue(WaterRegions.navigable(25, 18, 2.2f));
        assertFalse(WaterRegions.navigable(13, 18, 2.2f));
        assertFalse(WaterRegions.navigable(0, 0, 2.2f));
        // Fishing: on foot at the dock end (the fishing preview's spot) or the shore near the pond.
        assertTrue(WaterRegions.canFish(-22, 10, 0.195f, false, false));
        assertTrue(WaterRegions.canFish(-15, 19, 0, false, false));
        assertFalse(WaterRegions.canFish(-22, 10, 0.195f, true, false), "seated");
        assertFalse(WaterRegions.canFish(-22, 19, -1, false, true), "swimming");
        assertFalse(WaterRegions.canFish(-22, 10, 1.2f, false, false), "above pond level");
        assertFalse(WaterRegions.canFish(0, 0, 0, false, false), "far from the pond");
    }
}
