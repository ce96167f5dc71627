/*
 * Runs a day/night cycle on a jME scene. It drives ambient, sun and fill lights, a vertex-coloured
 * sky dome that follows the camera, and a shadow renderer tied to the sun. Create one instance per
 * application and call update every frame. The cycle phase comes from the wall clock, or from a
 * system property in preview mode, and sets the sun's elevation; that elevation yields daylight
 * and dusk weights that blend every colour. The static helpers replace model materials with
 * Lighting.j3md so models respond to these lights and take part in shadows.
 */
package client;

import com.jme3.app.SimpleApplication;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Sphere;
import com.jme3.shadow.DirectionalLightShadowRenderer;
import com.jme3.shadow.EdgeFilteringMode;

import java.nio.FloatBuffer;
import java.util.concurrent.TimeUnit;

final class WorldLighting {
	/**
	 * Length of one full day. Elevation is sin(phase·2π), so phase 0 is sunrise, 0.25 is noon with
	 * elevation 1, and 0.75 is midnight with elevation -1.
	 */
	static final long CYCLE_MILLIS = TimeUnit.MINUTES.toMillis(20);
	/**
	 * The sky vertex colours are rebuilt only when the phase enters a new step: 20 minutes / 2000
	 * gives about 0.6 s per step.
	 */
	private static final int SKY_STEPS = 2_000;
	private static final ColorRGBA NIGHT_ZENITH = new ColorRGBA(0.025f, 0.04f, 0.10f, 1f);
	private static final ColorRGBA DAY_ZENITH = new ColorRGBA(0.16f, 0.43f, 0.78f, 1f);
	private static final ColorRGBA NIGHT_HORIZON = new ColorRGBA(0.09f, 0.12f, 0.22f, 1f);
	private static final ColorRGBA DAY_HORIZON = new ColorRGBA(0.64f, 0.80f, 0.92f, 1f);
	private static final ColorRGBA DUSK = new ColorRGBA(0.88f, 0.39f, 0.23f, 1f);

	private final SimpleApplication app;
	private final AmbientLight ambient = new AmbientLight();
	private final DirectionalLight sun = new DirectionalLight();
	private final DirectionalLight fill = new DirectionalLight();
	private final Geometry sky;
	private final DirectionalLightShadowRenderer shadows;
	private float refresh;
	private float[] skyColours;
	/**
	 * Starts at a value no computed step can equal, so the first update always fills the colour
	 * buffer.
	 */
	private long skyStep = Long.MIN_VALUE;
	private final ColorRGBA zenith = new ColorRGBA();
	private final ColorRGBA horizon = new ColorRGBA();
	private final ColorRGBA vertexColour = new ColorRGBA();

	WorldLighting(SimpleApplication app) {
		this.app = app;
		app.getRootNode().addLight(ambient);
		app.getRootNode().addLight(sun);
		app.getRootNode().addLight(fill);
		fill.setDirection(new Vector3f(0.5f, -0.6f, 0.7f).normalizeLocal());

		// The radius 350 is also the divisor in update that turns a vertex's y into a height
		// between -1 and 1.
		sky = new Geometry("Colour sky", new Sphere(24, 48, 350f));
		Material material = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
		material.setBoolean("VertexColor", true);
		// Front faces are culled so the inside is visible from the camera at the centre. With
		// depth writes off, the dome never hides scene geometry.
		material.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Front);
		material.getAdditionalRenderState().setDepthWrite(false);
		sky.setMaterial(material);
		sky.setQueueBucket(RenderQueue.Bucket.Sky);
		sky.setCullHint(Spatial.CullHint.Never);
		sky.setShadowMode(RenderQueue.ShadowMode.Off);
		app.getRootNode().attachChild(sky);

		shadows = new DirectionalLightShadowRenderer(app.getAssetManager(), 2048, 3);
		shadows.setLight(sun);
		shadows.setEdgeFilteringMode(EdgeFilteringMode.PCFPOISSON);
		shadows.setRenderBackFacesShadows(true);
		shadows.setShadowIntensity(0.45f);
		shadows.setShadowZExtend(100f);
		shadows.setShadowZFadeLength(25f);
		app.getViewPort().addProcessor(shadows);
		// A tpf of 1 passes the 0.05 throttle, so lights, sky and shadows are set before the first
		// frame.
		update(1f);
	}

	void update(float tpf) {
		// The sky is moved before the throttle check so it never lags behind the camera.
		sky.setLocalTranslation(app.getCamera().getLocation());
		refresh += tpf;
		// Everything below runs at most about 20 times a second.
		if (refresh < 0.05f) {
			return;
		}
		refresh = 0f;

		// Phase is in [0, 1) and is shared by every client reading the same clock.
		double phase = (System.currentTimeMillis() % CYCLE_MILLIS) / (double) CYCLE_MILLIS;
		// Preview mode pins the phase to a property, with 0.25 (noon) as the default.
		if (Boolean.getBoolean("uuo.fishing.preview")) {
			phase = Double.parseDouble(System.getProperty("uuo.preview.dayPhase", "0.25"));
		}
		float angle = (float) (phase * Math.PI * 2.0);
		float elevation = FastMath.sin(angle);
		// Daylight rises from 0 at elevation -0.15 to 1 at 0.30. For example, elevation 0.075
		// gives t=0.5 and a smoothstep value of 0.5.
		float daylight = smooth(-0.15f, 0.30f, elevation);
		// Dusk is 1 with the sun on the horizon and falls to 0 once |elevation| reaches 0.4.
		float dusk = 1f - smooth(0f, 0.40f, Math.abs(elevation));

		zenith.interpolateLocal(NIGHT_ZENITH, DAY_ZENITH, daylight);
		horizon.interpolateLocal(NIGHT_HORIZON, DAY_HORIZON, daylight);
		// Pulls the horizon towards the dusk colour, at most 80%.
		horizon.interpolateLocal(DUSK, dusk * 0.80f);
		long step = (long) (phase * SKY_STEPS);
		if (step != skyStep) {
			skyStep = step;
			Mesh mesh = sky.getMesh();
			FloatBuffer vertices = mesh.getFloatBuffer(VertexBuffer.Type.Position);
			if (skyColours == null) {
				skyColours = new float[mesh.getVertexCount() * 4];
			}
			for (int i = 0; i < skyColours.length / 4; i++) {
				// Vertices below the equator clamp to 0 and take the horizon colour. The 0.55
				// exponent favours the zenith: height 0.5 becomes about 0.68.
				float height = Math.max(0f, vertices.get(i * 3 + 1) / 350f);
				vertexColour.interpolateLocal(horizon, zenith, (float) Math.pow(height, 0.55));
				skyColours[i * 4] = vertexColour.r;
				skyColours[i * 4 + 1] = vertexColour.g;
				skyColours[i * 4 + 2] = vertexColour.b;
				skyColours[i * 4 + 3] = 1f;
			}
			VertexBuffer existing = mesh.getBuffer(VertexBuffer.Type.Color);
			if (existing == null) {
				mesh.setBuffer(VertexBuffer.Type.Color, 4, skyColours);
			} else {
				// Reuses the existing buffer: clear, refill, flip, then mark it updated for
				// upload.
				FloatBuffer data = (FloatBuffer) existing.getData();
				data.clear();
				data.put(skyColours);
				data.flip();
				existing.updateData(data);
			}
		}
		app.getViewPort().setBackgroundColor(zenith);

		ambient.setColor(blend(new ColorRGBA(0.30f, 0.34f, 0.46f, 1f), new ColorRGBA(0.58f, 0.61f, 0.67f, 1f), daylight));
		fill.setColor(blend(new ColorRGBA(0.12f, 0.16f, 0.25f, 1f), new ColorRGBA(0.22f, 0.24f, 0.28f, 1f), daylight));
		// The y component is at least 0.12 downward, so the sun never points up even at night.
		sun.setDirection(new Vector3f(-FastMath.cos(angle), -Math.max(0.12f, Math.abs(elevation)), -0.35f).normalizeLocal());
		ColorRGBA sunlight = blend(new ColorRGBA(1f, 0.63f, 0.38f, 1f), new ColorRGBA(1f, 0.96f, 0.86f, 1f), smooth(0f, 0.50f, elevation));
		sun.setColor(blend(new ColorRGBA(0.22f, 0.29f, 0.46f, 1f), sunlight, daylight));
		// Shadows fade to 0 as the sun nears the horizon. At noon the intensity is 0.32+0.16 =
		// 0.48.
		shadows.setShadowIntensity((0.32f + 0.16f * daylight) * smooth(0f, 0.20f, Math.abs(elevation)));
	}

	/**
	 * Smoothstep: clamps the position between the edges to [0,1], then applies 3t²−2t³.
	 */
	private static float smooth(float edge0, float edge1, float value) {
		float t = FastMath.clamp((value - edge0) / (edge1 - edge0), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	private static ColorRGBA blend(ColorRGBA from, ColorRGBA to, float amount) {
		return new ColorRGBA().interpolateLocal(from, to, amount);
	}

	static void lightSurfaces(SimpleApplication app, Spatial spatial) {
		lightSurfaces(app, spatial, false);
	}

	static void lightAvatar(SimpleApplication app, Spatial spatial) {
		lightSurfaces(app, spatial, true);
	}

	private static void lightSurfaces(SimpleApplication app, Spatial spatial, boolean avatar) {
		if (spatial instanceof Node node) {
			for (Spatial child : node.getChildren()) {
				lightSurfaces(app, child, avatar);
			}
			return;
		}
		// Only geometries with normals are converted, because the Lighting material shades with
		// them.
		if (!(spatial instanceof Geometry geometry) || geometry.getMesh().getBuffer(VertexBuffer.Type.Normal) == null) {
			return;
		}
		Material old = geometry.getMaterial();
		// Blended (transparent) surfaces keep their material unless they belong to an avatar.
		if (!avatar && old.getAdditionalRenderState().getBlendMode() != RenderState.BlendMode.Off) {
			return;
		}
		Material m = new Material(app.getAssetManager(), "Common/MatDefs/Light/Lighting.j3md");
		m.setBoolean("UseMaterialColors", true);
		m.setColor("Ambient", ColorRGBA.White);
		m.setColor("Diffuse", ColorRGBA.White);
		m.setColor("Specular", new ColorRGBA(0.05f, 0.05f, 0.05f, 1f));
		m.setFloat("Shininess", 12f);
		// The first colour parameter found becomes both Diffuse and Ambient, so the old tint
		// survives the new lighting.
		for (String key : new String[] { "BaseColor", "Color", "Diffuse" }) {
			if (old.getParam(key) != null) {
				m.setColor("Diffuse", (ColorRGBA) old.getParam(key).getValue());
				m.setColor("Ambient", (ColorRGBA) old.getParam(key).getValue());
				break;
			}
		}
		for (String key : new String[] { "BaseColorMap", "ColorMap", "DiffuseMap" }) {
			if (old.getTextureParam(key) != null) {
				m.setTexture("DiffuseMap", old.getTextureParam(key).getTextureValue());
				break;
			}
		}
		// Avatars render both faces and move to the opaque bucket, even if the old material was
		// blended.
		if (avatar) {
			m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
			geometry.setQueueBucket(RenderQueue.Bucket.Opaque);
		}
		geometry.setMaterial(m);
		geometry.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
	}
}
