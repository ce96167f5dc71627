/*
 * Breaks a skinned character into flying mesh fragments for a limited time. explode bakes the
 * current skinning pose into world-space vertices and gives each vertex the body part of its
 * strongest-weighted joint. It then groups triangles by part, attaches one static geometry per
 * part under root, and hides the player node while remembering its previous cull hint. update must
 * run every frame: it counts down each hide and restores the saved cull hint, then moves each
 * piece with gravity, terrain bounce and spin, and removes it after four seconds. The pieces list
 * and the hidden map are the state shared by these calls.
 */
package client;

import com.jme3.anim.SkinningControl;
import com.jme3.material.RenderState;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;

final class BoneBurst {
    /**
     * Seconds left before the player is shown again, plus the cull hint to put back at that
     * moment.
     */
    private record Hidden(float remaining, Spatial.CullHint previous) {}
    /**
     * Velocity is in units per second, spin in radians per second per axis, and radius is how far
     * the piece's centre is kept above the terrain.
     */
    private static final class Piece {
        Geometry mesh;
        Vector3f velocity, spin;
        float age, radius;
    }

    private final Node root;
    private final List<Piece> pieces = new ArrayList<>();
    private final Map<Node, Hidden> hidden = new HashMap<>();

    BoneBurst(Node root) { this.root = root; }

    int pieceCount() { return pieces.size(); }

    boolean hidden(Node player) { return hidden.containsKey(player); }

    /**
     * Does nothing for a null model, a player that is already hidden, or a model without a
     * SkinningControl; the player is hidden only if at least one fragment was built.
     */
    void explode(Node player, Spatial model, float hideSeconds) {
        if (model == null || hidden.containsKey(player)) return;
        SkinningControl skin = find(model);
        if (skin == null) return;
        // One matrix per joint index, so groups[i] and pose[i] describe the same joint.
        Matrix4f[] pose = skin.getArmature().computeSkinningMatrices();
        String[] groups = new String[pose.length];
        for (int i = 0; i < groups.length; i++) groups[i] = group(skin.getArmature().getJoint(i));
        // Fragments are pushed horizontally away from this point, 0.45 above the player's origin.
        Vector3f centre = player.getWorldTranslation().add(0, 0.45f, 0);
        int before = pieces.size();
        model.depthFirstTraversal(child -> {
            if (child instanceof Geometry g && g.getMesh().getBuffer(VertexBuffer.Type.BoneWeight) != null) split(g, pose, groups, centre);
        });
        if (pieces.size() > before) {
            hidden.put(player, new Hidden(hideSeconds, player.getLocalCullHint()));
            player.setCullHint(Spatial.CullHint.Always);
        }
    }

    /**
     * Depth-first search that checks a spatial's own controls before its children and returns the
     * first match.
     */
    private static SkinningControl find(Spatial s) {
        SkinningControl c = s.getControl(SkinningControl.class);
        if (c != null) return c;
        if (s instanceof Node n)
            for (Spatial child : n.getChildren()) {
                c = find(child);
                if (c != null) return c;
            }
        return null;
    }

    /**
     * Walks from the joint up through its parents and returns the first name that matches a part
     * prefix. The full joint name is returned, so joints with different names but the same prefix
     * form separate parts; anything else becomes torso.
     */
    private static String group(com.jme3.anim.Joint joint) {
        for (var j = joint; j != null; j = j.getParent()) {
            String n = j.getName();
            if (n.equals("head") || n.startsWith("upper_arm") || n.startsWith("forearm") || n.startsWith("hand.") ||
                    n.startsWith("thigh") || n.startsWith("shin") || n.startsWith("foot.")) return n;
        }
        return "torso";
    }

    /**
     * Bone indices can be stored as bytes, shorts or ints; the masks read them unsigned, so a byte
     * 0xC8 gives 200 rather than -56.
     */
    private static int bone(Buffer buffer, int i) {
        if (buffer instanceof ByteBuffer b) return b.get(i) & 0xff;
        if (buffer instanceof ShortBuffer b) return b.get(i) & 0xffff;
        return ((IntBuffer)buffer).get(i);
    }

    private void split(Geometry original, Matrix4f[] pose, String[] groups, Vector3f origin) {
        Mesh mesh = original.getMesh();
        // Uses the bind-pose copy when the mesh keeps one; otherwise it uses the current
        // positions.
        FloatBuffer bind = mesh.getFloatBuffer(VertexBuffer.Type.BindPosePosition); if (bind == null) bind = mesh.getFloatBuffer(VertexBuffer.Type.Position);
        FloatBuffer weights = mesh.getFloatBuffer(VertexBuffer.Type.BoneWeight); FloatBuffer uv = mesh.getFloatBuffer(VertexBuffer.Type.TexCoord);
        // slots is the number of weight components per vertex and is the stride for both the
        // weight and index buffers.
        Buffer indices = mesh.getBuffer(VertexBuffer.Type.BoneIndex).getData(); int count = mesh.getVertexCount(); int slots = mesh.getBuffer(VertexBuffer.Type.BoneWeight).getNumComponents();
        Vector3f[] world = new Vector3f[count]; String[] owner = new String[count];
        for (int v = 0; v < count; v++) {
            // Linear blend skinning: p is the weight-scaled sum of each influencing joint's
            // transform of the bind position, and chosen is the joint with the largest positive
            // weight, or joint 0 if none.
            Vector3f local = new Vector3f(bind.get(v * 3), bind.get(v * 3 + 1), bind.get(v * 3 + 2)), p = new Vector3f();
            float strongest = -1; int chosen = 0;
            for (int k = 0; k < slots; k++) {
                float w = weights.get(v * slots + k); int bone = bone(indices, v * slots + k);
                if (w > 0) {
                    p.addLocal(pose[bone].mult(local).multLocal(w));
                    if (w > strongest) { strongest = w; chosen = bone; }
                }
            }
            // Skinned positions are local to the original geometry, so they are moved into world
            // space before grouping.
            world[v] = original.localToWorld(p, null); owner[v] = groups[chosen];
        }
        // A triangle goes to the part owning two of its corners, otherwise to its first corner's part
        Map<String, List<Integer>> triangles = new LinkedHashMap<>(); int[] tri = new int[3];
        for (int t = 0; t < mesh.getTriangleCount(); t++) {
            mesh.getTriangle(t, tri); String key = owner[tri[0]];
            // Example: owners head, head, torso go to head; owners torso, head, shin go to torso.
            if (owner[tri[1]].equals(owner[tri[2]])) key = owner[tri[1]];
            // Each list holds three vertex indices per triangle, unshared, so every fragment is
            // built as a plain triangle list.
            List<Integer> values = triangles.computeIfAbsent(key, ignored -> new ArrayList<>()); for (int v : tri) values.add(v);
        }
        for (var part : triangles.entrySet()) {
            // The centre is the mean of the listed corners and becomes the fragment's translation;
            // positions are stored relative to it so rotation spins the piece in place.
            List<Integer> values = part.getValue(); Vector3f centre = new Vector3f(); for (int v : values) centre.addLocal(world[v]); centre.divideLocal(values.size());
            float[] vertices = new float[values.size() * 3], normals = new float[vertices.length], texCoords = new float[values.size() * 2]; float radius = 0;
            for (int i = 0; i < values.size(); i += 3) {
                // One flat normal per triangle from the cross product of two edges, written to all
                // three corners.
                Vector3f normal = world[values.get(i + 1)].subtract(world[values.get(i)]).cross(world[values.get(i + 2)].subtract(world[values.get(i)])).normalizeLocal();
                for (int k = 0; k < 3; k++) {
                    int j = i + k, v = values.get(j); Vector3f relative = world[v].subtract(centre); radius = Math.max(radius, relative.length());
                    vertices[j * 3] = relative.x; vertices[j * 3 + 1] = relative.y; vertices[j * 3 + 2] = relative.z; normals[j * 3] = normal.x; normals[j * 3 + 1] = normal.y; normals[j * 3 + 2] = normal.z;
                    // Texture coordinates are copied from the source vertex, so the fragment keeps
                    // the original texture mapping.
                    if (uv != null) { texCoords[j * 2] = uv.get(v * 2); texCoords[j * 2 + 1] = uv.get(v * 2 + 1); }
                }
            }
            Mesh fragment = new Mesh(); fragment.setBuffer(VertexBuffer.Type.Position, 3, vertices); fragment.setBuffer(VertexBuffer.Type.Normal, 3, normals);
            if (uv != null) fragment.setBuffer(VertexBuffer.Type.TexCoord, 2, texCoords); fragment.updateBound(); fragment.setStatic();
            // The material is cloned so that clearing the bone parameters leaves the original
            // untouched; the fragment has no bone buffers and its vertices are already posed.
            Geometry g = new Geometry("Body fragment " + part.getKey(), fragment); g.setMaterial(original.getMaterial().clone()); g.getMaterial().clearParam("NumberOfBones"); g.getMaterial().clearParam("BoneMatrices");
            // Culling is off so the inside of each open shell shows through its cut edges.
            g.getMaterial().getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off); g.setShadowMode(RenderQueue.ShadowMode.CastAndReceive); g.setLocalTranslation(centre);
            root.attachChild(g);
            // Example: a farthest corner at 0.6 gives 0.21; at 2.0 it is capped to 0.3; at 0.1 it
            // is raised to 0.08.
            Piece piece = new Piece(); piece.mesh = g; piece.radius = Math.min(0.3f, Math.max(0.08f, radius * 0.35f));
            // A centre within 0.1 horizontally of the origin gets a random direction, because
            // normalising a near-zero vector would give no usable heading.
            Vector3f away = centre.subtract(origin); away.y = 0; if (away.lengthSquared() < 0.01f) away.set(FastMath.nextRandomFloat() - 0.5f, 0, FastMath.nextRandomFloat() - 0.5f);
            // Horizontal speed is 3 to 7 and upward speed is 4 to 8.
            piece.velocity = away.normalizeLocal().mult(3 + FastMath.nextRandomFloat() * 4); piece.velocity.y = 4 + FastMath.nextRandomFloat() * 4;
            piece.spin = new Vector3f(3 + FastMath.nextRandomFloat() * 7, FastMath.nextRandomFloat() * 8 - 4, FastMath.nextRandomFloat() * 8 - 4); pieces.add(piece);
        }
    }

    /**
     * terrain maps an (x, z) position to ground height; hide timers are decremented first, then
     * any at zero or below restore their cull hint and are dropped.
     */
    void update(float dt, DoubleBinaryOperator terrain) {
        hidden.replaceAll((node, item) -> new Hidden(item.remaining - dt, item.previous));
        hidden.entrySet().removeIf(e -> { if (e.getValue().remaining > 0) return false; e.getKey().setCullHint(e.getValue().previous); return true; });
        Iterator<Piece> it = pieces.iterator();
        while (it.hasNext()) {
            Piece p = it.next(); p.age += dt;
            // Age uses the full frame time, so lifetime does not depend on the clamped physics
            // step.
            if (p.age > 4) { p.mesh.removeFromParent(); it.remove(); continue; }
            // The step is capped at 0.05 so a long frame cannot carry a piece far through the
            // ground; gravity is 17.
            float step = Math.min(dt, 0.05f); p.velocity.y -= 17 * step; p.mesh.move(p.velocity.mult(step));
            Vector3f at = p.mesh.getLocalTranslation(); float floor = (float)terrain.applyAsDouble(at.x, at.z) + p.radius;
            // A bounce reverses a falling speed at 32 percent (-5 becomes 1.6) and cuts horizontal
            // speed to 70 percent and spin to 65 percent.
            if (at.y < floor) { at.y = floor; if (p.velocity.y < 0) p.velocity.y = -p.velocity.y * 0.32f; p.velocity.x *= 0.7f; p.velocity.z *= 0.7f; p.spin.multLocal(0.65f);}
            p.mesh.rotate(p.spin.x * step, p.spin.y * step, p.spin.z * step);
            // The piece shrinks over its last second: at age 3.5 the scale is 0.5, never below
            // 0.01.
            if (p.age > 3) p.mesh.setLocalScale(Math.max(0.01f, 4 - p.age));
        }
    }
}
