/*
 * Bakes map-tile meshes on the GPU at a bounded time cost per frame. Each submit packs a mesh into
 * native little-endian buffers and puts a Job on the foreground or background queue. Each frame()
 * call opens the GPU check once, polls the backend and checks pending jobs for stalls. It then
 * spends a time budget drawing jobs, taking background jobs only once the foreground queue is
 * empty. Every job ends once, through done, fail or cancel, and any Throwable in frame() marks
 * baking dead and fails every queued and pending job.
 */
package dev.selvevel.render.gpu;

import dev.selvevel.Selvevel;
import dev.selvevel.MapStyle;
import dev.selvevel.bake.GpuMesher;
import dev.selvevel.bake.TileBaker;
import dev.selvevel.render.SavedChunkImport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public final class GpuTileBaker {

	/**
	 * Clamped to [0.01, 1]; the fraction of elapsed wall time that becomes foreground budget. With
	 * the default 0.1, frames 16 ms apart add 1.6 ms.
	 */
	private static final double SHARE = Math.max(0.01, Math.min(1.0,
			Double.parseDouble(System.getProperty("selvevel.gpuBakeShare", "0.1"))));
	/**
	 * Clamped to [0.001, 1]; used for background jobs only while SavedChunkImport.playing() is
	 * true, otherwise background accrues at SHARE.
	 */
	private static final double BACKGROUND_SHARE = Math.max(0.001, Math.min(1.0,
			Double.parseDouble(System.getProperty("selvevel.gpuBackgroundShare", "0.03"))));
	private static final double TRACE_NANOS = 1.0e9;
	static final int SCENE = 1028;
	static final int SHADOW_SIZE = 2048;
	static final int SKY_WIDTH = 2048;
	static final int SKY_HEIGHT = 1024;
	static final int VOXEL_WIDTH = 4096;
	static final int VOXEL_HEIGHT = 512;
	/**
	 * Must match putFaces: four shorts, twelve colour/occlusion/light bytes and seven ints, 8 + 12
	 * + 28 = 48.
	 */
	static final int FACE_BYTES = 48;
	/**
	 * Four shorts plus two ints per caster, as written in the Job constructor.
	 */
	static final int CASTER_BYTES = 16;
	/**
	 * Must hold every vec4 that uniforms writes (sixteen fixed ones plus one per SUN_JITTER and
	 * SKY_RAYS entry), or the puts overflow the buffer.
	 */
	static final int UBO_SIZE = 528;
	/**
	 * A pending job counts as stuck only after both limits pass, so a long pause with few frames,
	 * or many fast frames, does not trigger it alone.
	 */
	private static final long STUCK_NANOS = 20_000_000_000L;
	private static final int STUCK_FRAMES = 240;

	/**
	 * Holder class, so the GL backend is built on first use inside frame() rather than when this
	 * class loads.
	 */
	private static final class Backend {
		static final BakeBackend INSTANCE = new GlBakeBackend();
	}
	/**
	 * frame() does nothing until some submit or use() has set this.
	 */
	private static volatile boolean used;
	/**
	 * Set by frame() on any failure; while set, submits fail at once and frame() returns false
	 * until retry().
	 */
	private static volatile boolean dead;
	private static volatile @Nullable String device;
	private static final ConcurrentLinkedQueue<Job> QUEUE = new ConcurrentLinkedQueue<>();
	private static final ConcurrentLinkedQueue<Job> BACKGROUND = new ConcurrentLinkedQueue<>();
	private static final Set<Job> PENDING = ConcurrentHashMap.newKeySet();
	/**
	 * lastFrame, budget and backgroundBudget are plain fields touched only from frame(); lastFrame
	 * 0 means no frame yet, so the first call adds no budget.
	 */
	private static long lastFrame;
	private static double budget;
	private static double backgroundBudget;

	private GpuTileBaker() {
	}

	/**
	 * The second dead check covers a frame() that fails and runs failAll between the first check
	 * and add. remove() returns false if failAll already took the job, so it is failed only once.
	 */
	public static void submit(GpuMesher.Mesh mesh, Consumer<Result> done) {
		Job job = new Job(mesh, done);
		if (dead) {
			job.fail();
			return;
		}
		QUEUE.add(job);
		used = true;
		if (dead && QUEUE.remove(job)) {
			job.fail();
		}
	}

	/**
	 * Deinterleaves pairs: {a0,b0,a1,b1} with first 1 gives {b0,b1}; an odd trailing byte is
	 * dropped.
	 */
	static byte[] channel(byte[] both, int first) {
		byte[] out = new byte[both.length / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = both[2 * i + first];
		}
		return out;
	}

	static void use() {
		used = true;
	}

	static void retry() {
		dead = false;
	}

	/**
	 * The returned Runnable cancels only while the job is still queued; once drawn, failed or
	 * cancelled it does nothing.
	 */
	public static Runnable submitBackground(GpuMesher.Mesh mesh, Consumer<Result> done) {
		Job job = new Job(mesh, done);
		if (dead) {
			job.fail();
			return () -> {};
		}
		BACKGROUND.add(job);
		used = true;
		if (dead && BACKGROUND.remove(job)) {
			job.fail();
		}
		return () -> {
			if (BACKGROUND.remove(job)) {
				job.cancel();
			}
		};
	}

	/**
	 * cost / share is the wall time needed to earn one background bake: 1 ms at 0.03 is about 33
	 * ms, under a second, so true; 40 ms gives about 1.33 s, so false.
	 */
	public static boolean keepsUpInBackground() {
		return cost() / BACKGROUND_SHARE < TRACE_NANOS;
	}

	/**
	 * Gives declined results; pending jobs are also removed from PENDING and their buffers freed.
	 */
	public static void cancelAll() {
		Job job;
		while ((job = QUEUE.poll()) != null) {
			job.cancel();
		}
		while ((job = BACKGROUND.poll()) != null) {
			job.cancel();
		}
		for (Job pending : PENDING) {
			pending.cancel();
		}
	}

	public static String device() {
		String name = device;
		return name == null ? "a GPU not set up yet" : name;
	}

	/**
	 * Returns whether any job was handed to the backend in this call. A failed check cancels jobs
	 * as declined, while a thrown error fails them.
	 */
	public static boolean frame() {
		if (!used || dead) {
			return false;
		}
		try {
			if (!GpuBakeCheck.opened()) {
				device = Backend.INSTANCE.device();
				GpuBakeCheck.open(device);
				if (GpuBakeCheck.failed()) {
					cancelAll();
					return false;
				}
			}
			Backend.INSTANCE.poll();
			long now = System.nanoTime();
			frames++;
			// A job that stays pending for both long enough and enough frames means the GPU lost it
			for (Job job : PENDING) {
				if (now - job.drawn > STUCK_NANOS && frames - job.drawnFrame > STUCK_FRAMES) {
					throw new IllegalStateException("the pixels of " + job.mesh.key + " never came back");
				}
			}
			return drawQueued(now);
		}
		catch (Throwable t) {
			Selvevel.LOGGER.error("GPU baking stopped", t);
			dead = true;
			GpuBakeCheck.broken(String.valueOf(t));
			failAll();
			return false;
		}
	}

	private static void failAll() {
		Job job;
		while ((job = QUEUE.poll()) != null) {
			job.fail();
		}
		while ((job = BACKGROUND.poll()) != null) {
			job.fail();
		}
		for (Job pending : PENDING) {
			pending.fail();
		}
	}

	/**
	 * Budgets grow by share times elapsed nanos. Foreground is capped at three bakes and
	 * background at one, so a long stall cannot release a burst. With SHARE 0.1, a 16 ms gap and
	 * cost 1 ms, one job draws and 0.6 ms carries over.
	 */
	private static boolean drawQueued(long now) {
		if (lastFrame != 0) {
			budget = Math.min(budget + SHARE * (now - lastFrame), 3 * cost());
			double backgroundShare = SavedChunkImport.playing() ? BACKGROUND_SHARE : SHARE;
			backgroundBudget = Math.min(backgroundBudget + backgroundShare * (now - lastFrame), cost());
		}
		lastFrame = now;
		boolean drew = false;
		// Budget is charged only when draw returns true, so empty, declined or failed jobs drain
		// without using it.
		while (budget >= cost()) {
			Job job = QUEUE.poll();
			if (job == null) {
				break;
			}
			if (draw(job)) {
				budget -= cost();
				drew = true;
			}
		}
		// Background waits whenever foreground jobs remain, even if its own budget is full.
		if (!QUEUE.isEmpty()) {
			return drew;
		}
		while (backgroundBudget >= cost()) {
			Job job = BACKGROUND.poll();
			if (job == null) {
				return drew;
			}
			if (draw(job)) {
				backgroundBudget -= cost();
				drew = true;
			}
		}
		return drew;
	}

	/**
	 * True only when the backend accepted the job.
	 */
	private static boolean draw(Job job) {
		try {
			// An empty mesh completes at once with zero-filled arrays and zero timings; done does
			// not free, so free() follows.
			if (job.mesh.empty) {
				job.done(new int[262144],
						job.mesh.overlays == null ? null : new byte[262144],
						job.mesh.lit ? null : new byte[262144],
						0, 0);
				job.free();
				return false;
			}
			// Declines with a cancel result rather than failing. The face bound is computed in
			// long so a large count cannot overflow int.
			if (GpuBakeCheck.failed()
					|| job.mesh.traceInstead
					|| (job.voxels != null
					&& (job.voxelRows > VOXEL_HEIGHT || (job.opaqueCount + job.waterCount) * 4L > 2_097_152))) {
				job.cancel();
				return false;
			}
			if (!Backend.INSTANCE.draw(job)) {
				job.fail();
				return false;
			}
			return true;
		}
		catch (Throwable t) {
			Selvevel.LOGGER.error("GPU bake of {} failed", job.mesh.key, t);
			job.fail();
			return false;
		}
	}

	/**
	 * The larger of the smoothed render-thread and GPU times; both start at 1 ms.
	 */
	private static double cost() {
		return Math.max(renderCost, gpuCost);
	}

	/**
	 * Exponential average with weight 0.1: 1 ms then a 2 ms sample gives 1.1 ms.
	 */
	static void recorded(long nanos) {
		renderCost = renderCost * 0.9 + nanos * 0.1;
	}

	private static volatile double renderCost = 1.0e6;
	private static volatile double gpuCost = 1.0e6;
	private static long frames;

	public record Timing(long meshNanos, long packNanos, long recordNanos, long gpuNanos, long latencyNanos,
						 int faces, int casters, int bytes) {
		public long frameNanos() {
			return Math.max(recordNanos, gpuNanos);
		}
	}

	/**
	 * pixels, info and blockLight are null when the job failed or was declined; declined is true
	 * only for cancel.
	 */
	public record Result(int @Nullable [] pixels, byte @Nullable [] info, byte @Nullable [] blockLight, Timing timing,
						 boolean declined, MapStyle look) {
	}

	/**
	 * The completed flag lets only the first of done, fail or cancel run the callback. Native
	 * buffers from memAlloc must go back through free().
	 */
	static final class Job {
		final GpuMesher.Mesh mesh;
		final Consumer<Result> callback;
		MapStyle look;
		final long submitted = System.nanoTime();
		long drawn;
		long drawnFrame;
		final AtomicBoolean completed = new AtomicBoolean();
		final long packNanos;
		final int opaqueCount;
		final int tintedCount;
		final int waterCount;
		final int casterCount;
		final int voxelRows;
		@Nullable ByteBuffer faces;
		@Nullable ByteBuffer casters;
		@Nullable ByteBuffer uniforms;
		@Nullable ByteBuffer voxels;

		/**
		 * Packs opaque, tinted and water faces in that order. Max(1, …) keeps an allocation valid
		 * when a count is zero. The mesh's face data is released at the end, so it cannot be
		 * packed twice.
		 */
		Job(GpuMesher.Mesh mesh, Consumer<Result> callback) {
			this.mesh = mesh;
			this.callback = callback;
			long start = System.nanoTime();
			this.opaqueCount = mesh.opaque.count;
			this.tintedCount = mesh.tinted.count;
			this.waterCount = mesh.water.count;
			this.casterCount = mesh.casters.count;
			int originX = mesh.originX;
			int originZ = mesh.originZ;
			boolean sky = mesh.voxels != null;
			ByteBuffer faces = MemoryUtil.memAlloc(Math.max(1, faceCount() * GpuTileBaker.FACE_BYTES)).order(ByteOrder.LITTLE_ENDIAN);
			// With voxels, opaque face q gets sky index q and water face q gets opaqueCount + q;
			// for example water face 2 after 10 opaque faces gets 12. Tinted faces always get -1.
			putFaces(faces, mesh.opaque, originX, originZ, sky ? 0 : -1);
			putFaces(faces, mesh.tinted, originX, originZ, -1);
			putFaces(faces, mesh.water, originX, originZ, sky ? opaqueCount : -1);
			faces.flip();
			this.faces = faces;
			ByteBuffer casters = MemoryUtil.memAlloc(Math.max(1, casterCount * GpuTileBaker.CASTER_BYTES)).order(ByteOrder.LITTLE_ENDIAN);
			GpuMesher.Quads casterQuads = mesh.casters;
			for (int q = 0; q < casterCount; q++) {
				// Casters share the 14-int quad stride but only fields 0–3, 8 and 9 are kept.
				// Coordinates are cast to short, so offsets from the origin must fit in 16 bits.
				int i = q * 14;
				casters.putShort((short) (casterQuads.get(i) - originX)).putShort((short) casterQuads.get(i + 1))
						.putShort((short) (casterQuads.get(i + 2) - originZ)).putShort((short) casterQuads.get(i + 3));
				casters.putInt(casterQuads.get(i + 8)).putInt(casterQuads.get(i + 9));
			}
			casters.flip();
			this.casters = casters;
			// The style is captured at submit so the result reports the look it was baked with.
			this.look = MapStyle.get();
			this.uniforms = uniforms(mesh, originX, originZ, this.look);
			if (sky) {
				// Rounds up to whole rows: 5000 voxels give 2 rows, 32768 bytes. calloc zero-fills
				// the tail past voxelCount.
				this.voxelRows = (mesh.voxelCount + GpuTileBaker.VOXEL_WIDTH - 1) / GpuTileBaker.VOXEL_WIDTH;
				ByteBuffer voxels = MemoryUtil.memCalloc(Math.max(1, this.voxelRows) * GpuTileBaker.VOXEL_WIDTH * 4)
						.order(ByteOrder.LITTLE_ENDIAN);
				voxels.asIntBuffer().put(mesh.voxels, 0, mesh.voxelCount);
				this.voxels = voxels;
			}
			else {
				this.voxelRows = 0;
			}
			mesh.freeFaces();
			this.packNanos = System.nanoTime() - start;
		}

		int faceCount() {
			return opaqueCount + tintedCount + waterCount;
		}

		/**
		 * Field 3 is OR-ed with field 7 shifted left 4, so 5 and 2 give 0x25. Colour goes out as
		 * bits 16–23, 8–15, 0–7 then 24–31. Occlusion and light go out high byte first whatever
		 * the buffer order.
		 */
		private static void putFaces(ByteBuffer out, GpuMesher.Quads quads, int originX, int originZ, int firstSky) {
			GpuMesher.Quads src = quads;
			for (int q = 0; q < quads.count; q++) {
				int i = q * 14;
				out.putShort((short) (src.get(i) - originX)).putShort((short) src.get(i + 1))
						.putShort((short) (src.get(i + 2) - originZ)).putShort((short) (src.get(i + 3) | src.get(i + 7) << 4));
				int color = src.get(i + 4);
				out.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
				int ao = src.get(i + 5);
				out.put((byte) (ao >>> 24)).put((byte) (ao >> 16)).put((byte) (ao >> 8)).put((byte) ao);
				int light = src.get(i + 6);
				out.put((byte) (light >>> 24)).put((byte) (light >> 16)).put((byte) (light >> 8)).put((byte) light);
				out.putInt(firstSky < 0 ? -1 : firstSky + q);
				out.putInt(src.get(i + 8)).putInt(src.get(i + 9));
				out.putInt(src.get(i + 10)).putInt(src.get(i + 11)).putInt(src.get(i + 12)).putInt(src.get(i + 13));
			}
		}

		/**
		 * Builds a light-space basis: l is the sun direction on a fixed heading at the style's
		 * elevation, u is horizontal and perpendicular to it, and v is u × l. Projecting the eight
		 * corners of the caster box onto the three axes gives the shadow projection bounds.
		 */
		private static ByteBuffer uniforms(GpuMesher.Mesh mesh, int originX, int originZ, MapStyle style) {
			double sin = mesh.sin;
			double cos = mesh.cos;
			double minV = mesh.key.minV();
			double maxV = minV + 128.0;
			int minY = mesh.minY;
			double tNear = -(mesh.topY + 2 + maxV * cos) / sin;
			double tFar = -(minY - 2 + minV * cos) / sin;
			double elevation = Math.toRadians(style.sunElevation());
			double lx = (Math.cos(elevation)) * -0.878;
			double ly = Math.sin(elevation);
			double lz = (Math.cos(elevation)) * 0.479;
			double ll = Math.sqrt(lx * lx + ly * ly + lz * lz);
			lx /= ll;
			ly /= ll;
			lz /= ll;
			double ux = -lz;
			double uz = lx;
			double ul = Math.sqrt(ux * ux + uz * uz);
			ux /= ul;
			uz /= ul;
			double vx = -uz * ly;
			double vy = uz * lx - ux * lz;
			double vz = ux * ly;
			double[] uRange = {Double.MAX_VALUE, -Double.MAX_VALUE};
			double[] vRange = {Double.MAX_VALUE, -Double.MAX_VALUE};
			double[] dRange = {Double.MAX_VALUE, -Double.MAX_VALUE};
			int x0 = mesh.casterX0 - originX;
			int x1 = mesh.casterX1 - originX;
			int z0 = mesh.casterZ0 - originZ;
			int z1 = mesh.casterZ1 - originZ;
			int y0 = mesh.casterY0 - 1;
			int y1 = Math.max(mesh.casterY1, mesh.topY) + 1;
			for (int c = 0; c < 8; c++) {
				double px = (c & 1) == 0 ? x0 : x1;
				double py = (c & 2) == 0 ? y0 : y1;
				double pz = (c & 4) == 0 ? z0 : z1;
				extend(uRange, px * ux + pz * uz);
				extend(vRange, px * vx + py * vy + pz * vz);
				extend(dRange, px * lx + py * ly + pz * lz);
			}
			double uExtent = uRange[1] - uRange[0];
			double vExtent = vRange[1] - vRange[0];
			// Extents of 512 give a texel of 0.25, so the bias written below is 1.5 × 0.25 + 0.02
			// = 0.395.
			double texel = Math.max(uExtent, vExtent) / SHADOW_SIZE;
			ByteBuffer out = MemoryUtil.memAlloc(UBO_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			// Order and count of the writes here are the buffer layout; each vec4 is four floats,
			// 16 bytes.
			vec4(out, sin, cos, originZ * sin - minV, -cos * originZ - tNear);
			vec4(out, 0, tFar - tNear, 0, 0);
			vec4(out, lx, ly, lz, 40.0);
			vec4(out, ux, 0, uz, -uRange[0]);
			vec4(out, vx, vy, vz, -vRange[0]);
			// Scales each of u and v so its extent spans two units; depth is padded by one on each
			// side.
			vec4(out, 2 / uExtent, 2 / vExtent, dRange[0] - 1, dRange[1] + 1);
			// Lifted meshes use fixed light strengths and lid tints in place of the style's.
			if (mesh.lifted) {
				vec4(out, 0.26, 0.52, style.skyOcclusion(), 0.0);
				vec4(out, TileBaker.LID_KEY_TINT[0], TileBaker.LID_KEY_TINT[1], TileBaker.LID_KEY_TINT[2], 0.0);
				vec4(out, TileBaker.LID_FILL_TINT[0], TileBaker.LID_FILL_TINT[1], TileBaker.LID_FILL_TINT[2], 0.0);
			}
			else {
				vec4(out, style.ambient(), style.sunStrength(), style.skyOcclusion(), style.heightShade());
				vec4(out, style.sunTint()[0], style.sunTint()[1], style.sunTint()[2], 0.0);
				vec4(out, style.shadowTint()[0], style.shadowTint()[1], style.shadowTint()[2], 0.0);
			}
			vec4(out, style.saturation(), style.exposure(), style.outline(), style.clearWater() ? 1.0 : 0.0);
			vec4(out, 1.5 * texel + 0.02, style.cornerOcclusion(), TileBaker.outlineDepth(mesh.depthLook), mesh.depthLook ? 1.0 : 0.0);
			for (double[] jitter : TileBaker.SUN_JITTER) {
				vec4(out, jitter[0], jitter[1], jitter[2], 0.0);
			}
			vec4(out, mesh.lit ? 1.0 : 0.0, mesh.cave ? 1.0 : 0.0, mesh.topY, mesh.lifted ? 1.0 : 0.0);
			// These two rows are raw ints, not floats.
			out.putInt(mesh.voxelOrigin[0]).putInt(mesh.voxelOrigin[1]).putInt(mesh.voxelOrigin[2]).putInt(mesh.rayTop);
			out.putInt(mesh.voxelSize[0]).putInt(mesh.voxelSize[1]).putInt(mesh.voxelSize[2]).putInt(0);
			for (int r = 0; r < TileBaker.SKY_RAYS.length; r++) {
				double[] ray = TileBaker.SKY_RAYS[r];
				vec4(out, ray[0], ray[1], ray[2], TileBaker.SKY_WEIGHTS[r]);
			}
			vec4(out, mesh.roof - 30, 55.0, 0.72, 0.70);
			vec4(out, 1.6, 0.025, 0.0, 0.0);
			out.flip();
			return out;
		}

		private static void vec4(ByteBuffer out, double x, double y, double z, double w) {
			out.putFloat((float) x).putFloat((float) y).putFloat((float) z).putFloat((float) w);
		}

		/**
		 * Ranges start at ±MAX_VALUE, so the first value sets both ends.
		 */
		private static void extend(double[] range, double value) {
			range[0] = Math.min(range[0], value);
			range[1] = Math.max(range[1], value);
		}

		/**
		 * Records time and frame count for the stuck check in frame() and enters PENDING.
		 */
		void pending() {
			drawn = System.nanoTime();
			drawnFrame = frames;
			PENDING.add(this);
		}

		/**
		 * Leaves PENDING even if another path already completed it. gpuCost updates only for
		 * positive times, so empty meshes (0) do not pull it down; 1 ms and a 3 ms sample give 1.2
		 * ms.
		 */
		void done(int[] pixels, byte @Nullable [] info, byte @Nullable [] blockLight, long recordNanos, long gpuNanos) {
			PENDING.remove(this);
			if (!completed.compareAndSet(false, true)) {
				return;
			}
			if (gpuNanos > 0) {
				gpuCost = gpuCost * 0.9 + gpuNanos * 0.1;
			}
			Timing timing = new Timing(mesh.buildNanos, packNanos, recordNanos, gpuNanos, System.nanoTime() - submitted,
					faceCount(), casterCount, faceCount() * GpuTileBaker.FACE_BYTES + casterCount * GpuTileBaker.CASTER_BYTES);
			log(timing);
			callback.accept(new Result(pixels, info, blockLight, timing, false, look));
		}

		void fail() {
			giveBack(false);
		}

		void cancel() {
			giveBack(true);
		}

		/**
		 * Frees the buffers and reports -1 timings and zero bytes, since nothing reached the GPU.
		 */
		private void giveBack(boolean declined) {
			PENDING.remove(this);
			if (!completed.compareAndSet(false, true)) {
				return;
			}
			free();
			callback.accept(new Result(null, null, null,
					new Timing(mesh.buildNanos, packNanos, -1, -1, -1, faceCount(), casterCount, 0), declined, look));
		}

		/**
		 * Nulling each buffer makes repeat calls harmless.
		 */
		void free() {
			if (faces != null) {
				MemoryUtil.memFree(faces);
				faces = null;
			}
			if (casters != null) {
				MemoryUtil.memFree(casters);
				casters = null;
			}
			if (uniforms != null) {
				MemoryUtil.memFree(uniforms);
				uniforms = null;
			}
			if (voxels != null) {
				MemoryUtil.memFree(voxels);
				voxels = null;
			}
		}
	}

	/**
	 * Running totals for the lifetime of the class, never reset.
	 */
	private static final AtomicLong STAT_COUNT = new AtomicLong();
	private static final AtomicLong STAT_MESH = new AtomicLong();
	private static final AtomicLong STAT_PACK = new AtomicLong();
	private static final AtomicLong STAT_RECORD = new AtomicLong();
	private static final AtomicLong STAT_GPU = new AtomicLong();
	private static final AtomicLong STAT_LATENCY = new AtomicLong();

	/**
	 * Logs averages on every 25th completed bake.
	 */
	private static void log(Timing timing) {
		long n = STAT_COUNT.incrementAndGet();
		STAT_MESH.addAndGet(timing.meshNanos());
		STAT_PACK.addAndGet(timing.packNanos());
		STAT_RECORD.addAndGet(timing.recordNanos());
		STAT_GPU.addAndGet(Math.max(0, timing.gpuNanos()));
		STAT_LATENCY.addAndGet(timing.latencyNanos());
		if (n % 25 == 0) {
			Selvevel.LOGGER.info("GPU baked {} tiles; average ms: mesh {}, pack {}, render thread {}, GPU {}, submit to pixels {}",
					n, ms(STAT_MESH, n), ms(STAT_PACK, n), ms(STAT_RECORD, n), ms(STAT_GPU, n), ms(STAT_LATENCY, n));
		}
	}

	/**
	 * Average in milliseconds; Locale.ROOT keeps a dot decimal. A 50 ms total over 25 bakes gives
	 * "2.00".
	 */
	private static String ms(AtomicLong total, long n) {
		return String.format(Locale.ROOT, "%.2f", (double) total.get() / n / 1.0e6);
	}
}
