package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Job 13 (another player's vehicle moves smoothly) and job 11 (camera occlusion fade). */
class MotionRulesTest {
    private static final float E = 1e-4f;

    @Test
    void sampleAgeMeasuresLatenessAgainstTheFastestTrip() {
        AreaGame.Vehicle v = new AreaGame.Vehicle("CAR", 0, 0, 0);
        long stamp = 5_000_000;
        // An unstamped sample counts as one frame old; the first stamped one sets the floor.
        assertEquals(0.033f, AreaGame.sampleAge(v, 0, 1), E);
        assertEquals(0.033f, AreaGame.sampleAge(v, stamp, (stamp + 20) * 1_000_000), E);
        // A sample 100 ms slower than the fastest trip is that much older; the age is capped at 0.3.
        assertEquals(0.133f, AreaGame.sampleAge(v, stamp + 16, (stamp + 16 + 120) * 1_000_000), 1e-3f);
        assertEquals(0.3f, AreaGame.sampleAge(v, stamp + 32, (stamp + 32 + 2_000) * 1_000_000), E);
        // A faster trip lowers the floor again.
        assertEquals(0.033f, AreaGame.sampleAge(v, stamp + 48, (stamp + 48 + 5) * 1_000_000), E);
        assertEquals(0.043f, AreaGame.sampleAge(v, stamp + 64, (stamp + 64 + 15) * 1_000_000), 1e-3f);
    }

    @Test
    void remoteVehicleDeadReckonsAndDecaysTheErrorOrSnaps() {
        AreaGame.Vehicle v = new AreaGame.Vehicle("CAR", 0, 0, 0);
        v.netVX = 10;
        // Fresh sample at x 1, 0.1 s old: the target is projected to 2. The car moves on by its
        // velocity and closes 1 - e^(-7 tpf) of the error, keeping the rest for later frames.
        float a = 1 - (float) Math.exp(-7 * 0.05f);
        AreaGame.advanceRemoteVehicle(v, true, 1, 0, 0, 0, 0.05f, 0.1f);
        assertEquals(0.5f + 2 * a, v.x, E);
        assertEquals(2 * (1 - a), v.errX, E);
        // Stale frame after a one-second stall: dead reckoning moves at most 0.1 s, the kept
        // error is almost all applied.
        float before = v.x, error = v.errX;
        AreaGame.advanceRemoteVehicle(v, false, 1, 0, 0, 0, 1f, 0.033f);
        assertEquals(before + 1 + error * (1 - (float) Math.exp(-7)), v.x, E);
        // More than 9 off: snap to the sample, no error left.
        v.netVX = 0;
        AreaGame.advanceRemoteVehicle(v, true, 40, 2, -3, 1, 0.016f, 0.033f);
        assertEquals(40, v.x, E);
        assertEquals(2, v.y, E);
        assertEquals(-3, v.z, E);
        assertEquals(1, v.yaw, E);
        assertEquals(0, v.errX + v.errY + v.errZ + v.errYaw, E);
        // Heading across ±π turns the short way (past π, not back through 0) and stays wrapped.
        v.yaw = 3.1f;
        AreaGame.advanceRemoteVehicle(v, true, 40, 2, -3, -3.1f, 0.1f, 0);
        assertTrue(Math.abs(v.yaw) > 3.1f && Math.abs(v.yaw) <= Math.PI, "yaw " + v.yaw);
    }

    @Test
    void cameraPullsInBeforeObstaclesAndFadesTheAvatar() {
        // The building at (14, -6), 4 wide, 5 deep and 2 tall, as {x, z, halfWidth, halfDepth, height}.
        List<float[]> obstacles = List.of(new float[] {14, -6, 2, 2.5f, 2});
        float r = 0.38f;
        assertTrue(AreaGame.cameraSolid(0, 0.2f, 0, r, obstacles), "too near the ground");
        assertFalse(AreaGame.cameraSolid(0, 1, 0, r, obstacles));
        assertFalse(AreaGame.cameraSolid(-22, 0.2f, 19, r, obstacles), "over the pond bed");
        assertTrue(AreaGame.cameraSolid(14, 1.5f, -6, r, obstacles));
        assertTrue(AreaGame.cameraSolid(16.3f, 1, -6, r, obstacles), "within the radius");
        assertFalse(AreaGame.cameraSolid(14, 2.5f, -6, r, obstacles), "above the roof");
        assertTrue(AreaGame.cameraSolid(-5, 1.3f, -24, r, obstacles), "in the ramp deck");
        assertFalse(AreaGame.cameraSolid(-5, 1, -28, r, obstacles), "under the raised end");

        // Pulling back toward the wall stops at the last clear 0.2 step; open space gives all of it;
        // into the ground it never comes nearer than 0.35.
        float reach = AreaGame.cameraReach(10, 1, -6, 1, 0, 0, 8.5f, r, obstacles);
        assertEquals(1.55f, reach, 1e-3f);
        assertEquals(8.5f, AreaGame.cameraReach(10, 1, -6, -1, 0, 0, 8.5f, r, obstacles), E);
        assertEquals(0.55f, AreaGame.cameraReach(10, 1, -6, 0, -1, 0, 8.5f, r, obstacles), 1e-3f);
        assertEquals(0.35f, AreaGame.cameraReach(10, 0.5f, -6, 0, -1, 0, 8.5f, r, obstacles), E);

        // The avatar fades out between 2.9 and 1.3.
        assertEquals(0.15625f, AreaGame.avatarFadeFor(reach), 1e-3f);
        assertEquals(0f, AreaGame.avatarFadeFor(0.35f), E);
        assertEquals(0.5f, AreaGame.avatarFadeFor(2.1f), E);
        assertEquals(1f, AreaGame.avatarFadeFor(8.5f), E);

        // Snap in at once, ease back out by 2.5 tpf of the gap.
        assertEquals(reach, AreaGame.easeReach(8.5f, reach, 0.016f), E);
        assertEquals(reach + (8.5f - reach) * 0.04f, AreaGame.easeReach(reach, 8.5f, 0.016f), E);
        assertEquals(8.5f, AreaGame.easeReach(reach, 8.5f, 0.5f), E);
    }
}
