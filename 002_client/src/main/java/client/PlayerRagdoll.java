package client;

import com.jme3.anim.AnimComposer;
import com.jme3.anim.AnimLayer;
import com.jme3.anim.Joint;
import com.jme3.anim.SkinningControl;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A limp avatar without a physics engine. The body is one rigid piece that topples about a level
 * axis while it falls under gravity, and the limbs go slack toward the rest pose with some
 * flopping. The centre is the player node's origin, 0.5 above the feet when standing, so the
 * model keeps its usual offset from it.
 */
final class PlayerRagdoll {
    /** Support height under a point for a body whose centre is at currentY. */
    interface Ground { float at(float x, float z, float currentY); }
    private record Limb(Joint joint, Transform start, Quaternion slack, Vector3f axis, float phase) {}
    private record Playing(String action, boolean loop) {}
    private static final String[] LIMBS = {"head", "upper_arm.L", "upper_arm.R", "forearm.L", "forearm.R", "hand.L",
            "hand.R", "thigh.L", "thigh.R", "shin.L", "shin.R", "foot.L", "foot.R"};
    /** Gravity matches the player's jump. Lying flat, the centre rests 0.14 over the ground. */
    private static final float GRAVITY = 15, LYING = .14f;

    private final Spatial model;
    private final AnimComposer composer;
    private final Transform rest;
    private final Quaternion facing;
    private final Vector3f centre, velocity, axis;
    private final Map<String, Playing> playing = new LinkedHashMap<>();   // per composer layer
    private final List<Limb> limbs = new ArrayList<>();
    private float tilt, tiltSpeed, yaw, spin, flop = .6f, age, still;

    PlayerRagdoll(Spatial model, AnimComposer composer, Vector3f launch) {
        this.model = model; this.composer = composer; rest = model.getLocalTransform().clone();
        Spatial holder = model.getParent() == null ? model : model.getParent();
        centre = holder.getWorldTranslation().clone(); facing = holder.getWorldRotation().clone(); velocity = launch.clone();
        // Topples the way it was launched, or backwards (+Z of the node) when thrown straight up
        // or down. Faster launches start turning faster.
        Vector3f toward = new Vector3f(launch.x, 0, launch.z);
        if (toward.lengthSquared() < .09f) toward = facing.mult(Vector3f.UNIT_Z); toward.y = 0;
        if (toward.lengthSquared() < 1e-4f) toward.set(0, 0, 1);
        axis = Vector3f.UNIT_Y.cross(toward.normalizeLocal()).normalizeLocal();
        tiltSpeed = 1.2f + .35f * FastMath.sqrt(launch.x * launch.x + launch.z * launch.z);
        spin = (FastMath.nextRandomFloat() - .5f) * 3;
        // The composer is stopped so the joints keep the pose it left and take the slack below.
        if (composer != null) {
            for (String name : composer.getLayerNames()) {
                AnimLayer layer = composer.getLayer(name);
                if (layer.getCurrentActionName() != null) playing.put(name, new Playing(layer.getCurrentActionName(), layer.isLooping()));
            }
            composer.setEnabled(false);
        }
        SkinningControl skin = FishingGame.find(model, SkinningControl.class);
        if (skin != null) for (String name : LIMBS) {
            Joint joint = skin.getArmature().getJoint(name);
            if (joint == null) continue;
            // Slack is most of the way from the current pose to the rest pose, turned up to 0.3
            // rad about a random axis so the two sides never match.
            Transform start = joint.getLocalTransform().clone();
            Vector3f random = new Vector3f(FastMath.nextRandomFloat() - .5f, FastMath.nextRandomFloat() - .5f, FastMath.nextRandomFloat() - .5f);
            if (random.lengthSquared() < 1e-4f) random.set(1, 0, 0);
            random.normalizeLocal();
            Quaternion slack = new Quaternion().slerp(start.getRotation(), joint.getInitialTransform().getRotation(), .65f)
                    .multLocal(new Quaternion().fromAngleAxis(FastMath.nextRandomFloat() * .3f, random));
            limbs.add(new Limb(joint, start, slack, random, FastMath.nextRandomFloat() * FastMath.TWO_PI));
        }
    }

    Vector3f centre() { return centre.clone(); }

    void shift(Vector3f offset) { centre.addLocal(offset); }

    /** True once the body has lain flat and still on the ground for 0.35 s. */
    boolean canStand() { return still > .35f; }

    /**
     * Steps the fall, then places the model. With tpf 0 nothing moves; only the model is placed
     * again under its parent, which is what a caller needs after moving the player node.
     */
    void update(float tpf, Ground ground) {
        // Capping the step at 0.05 keeps a long frame from dropping the body through the floor.
        float step = Math.min(tpf, .05f);
        if (step > 0) simulate(step, ground);
        place();
    }

    private void simulate(float step, Ground ground) {
        age += step;
        velocity.y -= GRAVITY * step; centre.addLocal(velocity.x * step, velocity.y * step, velocity.z * step);
        // Standing, the feet are 0.5 under the centre; lying flat, the back is LYING under it.
        float floor = ground.at(centre.x, centre.z, centre.y), lowest = floor + Math.max(LYING, .5f * FastMath.cos(tilt));
        if (centre.y < lowest) {
            centre.y = lowest;
            // Hard landings bounce a little and shake the limbs.
            if (velocity.y < 0) { flop = Math.min(1, flop + -velocity.y * .12f); velocity.y = velocity.y < -3 ? -velocity.y * .2f : 0; }
        }
        boolean grounded = centre.y <= lowest + .02f;
        // On the ground gravity pulls the tipped body over; in the air it keeps its turn rate.
        if (grounded) tiltSpeed += (9 * FastMath.sin(tilt) + 1) * step;
        tilt += tiltSpeed * step;
        if (tilt >= FastMath.HALF_PI) {
            // Hitting the ground flat rebounds with a fifth of the turn rate, or stops when slow.
            tilt = FastMath.HALF_PI; flop = Math.min(1, flop + tiltSpeed * .1f);
            tiltSpeed = tiltSpeed > 1.5f ? -tiltSpeed * .2f : 0;
        }
        yaw += spin * step;
        if (grounded) {
            float friction = FastMath.exp(-5 * step);
            velocity.x *= friction; velocity.z *= friction; spin *= friction;
        }
        boolean calm = grounded && tilt >= FastMath.HALF_PI - .05f && velocity.lengthSquared() < .04f && Math.abs(tiltSpeed) < .3f;
        still = calm ? still + step : 0;
        // Limbs ease into the slack pose at rate 4 and flop around it, the flop dying at rate 2.5.
        flop *= FastMath.exp(-2.5f * step);
        float ease = 1 - FastMath.exp(-4 * age);
        Quaternion wobble = new Quaternion();
        for (Limb limb : limbs) {
            wobble.fromAngleAxis(.45f * flop * FastMath.sin(age * 13 + limb.phase), limb.axis);
            limb.joint.setLocalRotation(new Quaternion().slerp(limb.start.getRotation(), limb.slack, ease).multLocal(wobble));
        }
    }

    /** Sets the model's local transform so that its world pose is the body's, whatever the parent. */
    private void place() {
        Quaternion body = new Quaternion().fromAngleAxis(tilt, axis)
                .multLocal(new Quaternion().fromAngleAxis(yaw, Vector3f.UNIT_Y)).multLocal(facing);
        Transform world = rest.clone().combineWithParent(new Transform(centre, body));
        if (model.getParent() != null) world.combineWithParent(model.getParent().getWorldTransform().invert());
        model.setLocalTransform(world);
    }

    /** Puts the model, the limbs and the composer back as they were when the fall began. */
    void restore() {
        model.setLocalTransform(rest);
        for (Limb limb : limbs) limb.joint.setLocalTransform(limb.start);
        if (composer == null) return;
        composer.setEnabled(true);
        playing.forEach((layer, was) -> {
            if (composer.hasAction(was.action()) || composer.hasAnimClip(was.action())) composer.setCurrentAction(was.action(), layer, was.loop());
        });
    }
}
