/**
 * Simulates and draws a particle effect whose particles live in a 100-slot ring of spawn offsets,
 * per-particle values and packed colors. One of configure, configureBasic or configureRing sets
 * active, allocates the arrays and resets the ring, and updateParticles and renderParticles only
 * act while active is set. On each tick updateParticles spawns up to spawnCount particles once the
 * spawn interval has passed, and retires expired particles from the read end. renderParticles
 * recomputes each position from the particle's age instead of storing motion. stop() halts
 * spawning, and the emitter turns itself off once the last particle expires.
 */
final class ParticleEmitter {
	boolean active;
	boolean stopped;
	int originX;
	int originY;
	int spanX;
	int spawnRate;
	int minSpeed;
	int maxSpeed;
	int writeIndex; // write index into ring
	int readIndex; // read (oldest) index into ring
	int lastSpawnTime;
	int lifetime;
	int scaleX;
	int gravity;
	int color1Low;
	int color2Low;
	int color3Low;
	int color1High;
	int color2High;
	int color3High;
	/**
	 * Cap on liveCount, checked before each spawn: 90 for the projectile setups, and chosen by the
	 * caller for the ring setup.
	 */
	int maxLive;
	int liveCount; // current number of live particles
	int spawnCount; // number of particles spawned each tick
	/**
	 * Slot 2 holds the value drawn between minSpeed and maxSpeed, and rendering uses it as the
	 * sin/cos argument. Slot 3 holds the low color in its low byte and the high color in its high
	 * byte.
	 */
	short[][] particleState; // per particle [x, y, direction, packed colors]
	int[] spawnTimes; // per particle spawn time
	int colorStageCount; // number of distinct color phases
	int motionMode; // 0: projectile, 1: rising ring
	int ringRadius;
	int ringRise; // upward rise rate (for ring mode)
	int ringScaleX;
	int ringScaleY;
	boolean useRandomColors;
	int colorStage1End; // end of stage-1 color phase
	int colorStage2End; // end of stage-2 color phase
	int spawnedTotal; // total particles spawned
	boolean boxSpawn; // spawn within a box instead of a disc
	int boxWidth;
	int boxHeight;

	ParticleEmitter(int i) {
	}

	final void configure(int x, int y, int boxW, int boxH, int minSpd, int maxSpd, int rate, int count, int life,
			int scale, int grav, int c1Lo, int c1Hi, int c2Lo, int c2Hi, int c3Lo, int c3Hi, boolean randColor) {
		// Box spawning with zero spread.
		initParticles(x, y, 0, minSpd, maxSpd, rate, count, life, scale, grav, c1Lo, c1Hi, c2Lo, c2Hi, c3Lo, c3Hi,
				randColor, true, boxW, boxH);
	}

	final void configureBasic(int x, int y, int spread, int minSpd, int maxSpd, int rate, int count, int life, int scale,
			int grav, int c1Lo, int c1Hi, int c2Lo, int c2Hi, int c3Lo, int c3Hi, boolean randColor) {
		// Disc spawning with radius spread and no box.
		initParticles(x, y, spread, minSpd, maxSpd, rate, count, life, scale, grav, c1Lo, c1Hi, c2Lo, c2Hi, c3Lo, c3Hi,
				randColor, false, 0, 0);
	}

	final void initParticles(int x, int y, int spread, int minSpd, int maxSpd, int rate, int count, int life, int scale,
			int grav, int c1Lo, int c1Hi, int c2Lo, int c2Hi, int c3Lo, int c3Hi, boolean randColor, boolean boxSpawn,
			int boxW, int boxH) {
		this.boxSpawn = boxSpawn;
		boxWidth = boxW;
		boxHeight = boxH;
		useRandomColors = randColor;
		motionMode = 0;
		stopped = false;
		active = true;
		originX = x;
		originY = y;
		spanX = spread;
		minSpeed = minSpd;
		maxSpeed = maxSpd;
		spawnRate = rate;
		maxLive = 90;
		writeIndex = 0;
		readIndex = 0;
		lifetime = life;
		scaleX = scale;
		gravity = grav;
		spawnCount = count;
		color1Low = c1Lo;
		color2Low = c2Lo;
		color3Low = c3Lo;
		color1High = c1Hi;
		color2High = c2Hi;
		color3High = c3Hi;
		// A -1 low color marks an unused stage. For example, c2Lo=5 and c3Lo=-1 give two stages.
		if (color2Low == -1 && color3Low == -1)
			colorStageCount = 1;
		else if (color3Low == -1)
			colorStageCount = 2;
		else
			colorStageCount = 3;
		// With one stage, every particle gets color pair 1. With two, the first particle gets pair
		// 1 and all later ones pair 2. With three, particle 0 gets pair 1, particle 1 gets pair 2
		// and the rest get pair 3.
		colorStage1End = colorStageCount == 1 ? Integer.MAX_VALUE : 1;
		colorStage2End = colorStageCount == 2 ? Integer.MAX_VALUE : 2;
		liveCount = 0;
		// Starting from now makes the first spawn wait one full interval.
		lastSpawnTime = (int) GameScreen.clockMillis;
		spawnTimes = null;
		particleState = null;
		if (spawnTimes != null)
			spawnTimes = null;
		// The size 100 matches the % 100 wrap of both ring indices.
		spawnTimes = new int[100];
		if (particleState != null)
			particleState = null;
		particleState = new short[100][4];
		spawnedTotal = 0;
	}

	final void configureRing(int x, int y, int spread, int scaleX, int scaleY, int rate, int count, int life,
			int radius, int rise, int c1Lo, int c1Hi, int c2Lo, int c2Hi, int c3Lo, int c3Hi, int maxLive,
			boolean randColor) {
		useRandomColors = randColor;
		// Fixed at 1 and 2 whatever colorStageCount is, so from the third particle on, colors come
		// from pair 3.
		colorStage1End = 1;
		colorStage2End = 2;
		motionMode = 1;
		stopped = false;
		active = true;
		originX = x;
		originY = y;
		ringScaleX = scaleX;
		ringScaleY = scaleY;
		spawnRate = rate;
		this.maxLive = maxLive;
		spanX = spread;
		writeIndex = 0;
		readIndex = 0;
		lifetime = life;
		ringRise = rise;
		ringRadius = radius;
		spawnCount = count;
		color1Low = c1Lo;
		color1High = c1Hi;
		color2Low = c2Lo;
		color2High = c2Hi;
		color3Low = c3Lo;
		color3High = c3Hi;
		if (color2Low == -1 && color3Low == -1)
			colorStageCount = 1;
		else if (color3Low == -1)
			colorStageCount = 2;
		else
			colorStageCount = 3;
		liveCount = 0;
		lastSpawnTime = (int) GameScreen.clockMillis;
		spawnTimes = null;
		particleState = null;
		if (spawnTimes != null)
			spawnTimes = null;
		spawnTimes = new int[100];
		if (particleState != null)
			particleState = null;
		particleState = new short[100][4];
		spawnedTotal = 0;
	}

	final void updateParticles() throws Exception {
		if (active) {
			// The spawn interval is 1000 / spawnRate ms with integer division. For example, rate
			// 20 gives 50 ms, and any rate above 1000 gives 0, so spawning happens on every call.
			if ((int) (GameScreen.clockMillis - lastSpawnTime) >= (1000 / spawnRate)) {
				for (int cnt = 0; cnt < spawnCount; cnt++)
					if (liveCount < maxLive && !stopped) {
						// Reset only when a particle is actually made, so while full or stopped
						// the interval does not restart.
						lastSpawnTime = (int) GameScreen.clockMillis;
						int ang = GloftDEHO.random(0, 256);
						int px;
						int py;
						if (!boxSpawn) {
							int dist = GloftDEHO.random(0, spanX);
							px = GloftDEHO.fromFixed(GloftDEHO.sin(ang) * dist);
							py = GloftDEHO.fromFixed(GloftDEHO.cos(ang) * dist);
						} else {
							// The box has its corner at the origin rather than being centred on
							// it.
							px = GloftDEHO.random(0, boxWidth + 1);
							py = GloftDEHO.random(0, boxHeight + 1);
						}
						int spd = GloftDEHO.random(minSpeed, maxSpeed);
						particleState[writeIndex][0] = (short) px;
						particleState[writeIndex][1] = (short) py;
						particleState[writeIndex][2] = (short) spd;
						spawnTimes[writeIndex] = (int) GameScreen.clockMillis;
						if (spawnedTotal < colorStage1End)
							particleState[writeIndex][3] = (short) ((color1Low & 0xff) | ((color1High & 0xff) << 8));
						else if (spawnedTotal < colorStage2End)
							particleState[writeIndex][3] = (short) ((color2Low & 0xff) | ((color2High & 0xff) << 8));
						else
							particleState[writeIndex][3] = (short) ((color3Low & 0xff) | ((color3High & 0xff) << 8));
						liveCount++;
						spawnedTotal++;
						writeIndex = (writeIndex + 1) % 100;
					}
			}
			// Particles spawn in time order and share one lifetime, so expired ones sit at the
			// read end. Each expiry advances readIndex and decrements liveCount.
			for (int i = readIndex; i < readIndex + liveCount; i++) {
				int idx = i % 100;
				if (liveCount != 0 && (int) (GameScreen.clockMillis - spawnTimes[idx]) > lifetime) {
					readIndex = (readIndex + 1) % 100;
					liveCount--;
					// Once a stopped emitter drains, both update and render become no-ops until it
					// is configured again.
					if (stopped && liveCount == 0) {
						active = false;
						stopped = false;
					}
				}
			}

		}
	}

	final void renderParticles(boolean flag) throws Exception {
		if (active) {
			if (!flag)
				GameScreen.setClipArea(GameScreen.graphics, 0, 20, 320, 185);
			for (int i = readIndex; i < readIndex + liveCount; i++) {
				int j = i % 100;
				int age = (int) (GameScreen.clockMillis - spawnTimes[j]);
				int px = 0;
				int py = 0;
				short baseX = particleState[j][0];
				short baseY = particleState[j][1];
				switch (motionMode) {
				case 0:
					// Position is base plus velocity times age in seconds, with
					// gravity*age²/1000000 added downward. For example, gravity 100 at age 500 ms
					// gives a drop of 25.
					int stepX = scaleX * GloftDEHO.sin(particleState[j][2]);
					int stepY = scaleX * GloftDEHO.cos(particleState[j][2]);
					px = GloftDEHO.fromFixed((stepX * age) / 1000) + baseX;
					py = ((gravity * age * age) / 1000000 - GloftDEHO.fromFixed((stepY * age) / 1000)) + baseY;
					break;
				case 1:
					// Each particle circles its spawn point with radii ringScaleX and ringScaleY
					// while rising ringRise per second. For example, ringRadius 10 at age 1000 ms
					// gives an angle argument of 256, and rise 30 gives 30 up.
					px = baseX + GloftDEHO.fromFixed(ringScaleX * GloftDEHO
							.sin((ringRadius * 256 * age) / 10000));
					py = baseY + GloftDEHO.fromFixed(ringScaleY * GloftDEHO.cos(
							(ringRadius * 256 * age) / 10000)) - (ringRise * age) / 1000;
					break;
				}
				int c = 0;
				// In random mode a high color is picked again on every frame, so particles flicker
				// between stages. Otherwise the high byte of the packed value is used.
				if (useRandomColors) {
					switch (GloftDEHO.random(0, colorStageCount)) {
					case 0:
						c = color1High;
						break;

					case 1:
						c = color2High;
						break;

					case 2:
						c = color3High;
						break;
					}
				} else
					c = (particleState[j][3] >> 8) & 0xff;
				// unknown color codes keep the previously set color
				switch (c) {
				case 0:
					GameScreen.graphics.setColor(645086);
					break;

				case 1:
					GameScreen.graphics.setColor(16444792);
					break;

				case 2:
					GameScreen.graphics.setColor(16711935);
					break;

				default:
					break;
				}
				// The origin is added at draw time, so moving originX or originY shifts every live
				// particle.
				GameScreen.graphics.fillRect(originX + px, originY + py, 1, 1);
			}

			GameScreen.setClipArea(GameScreen.graphics, 0, 0, 320, 225);
		}
	}

	/**
	 * Existing particles keep running. updateParticles clears active once liveCount reaches zero.
	 */
	final void stop() {
		stopped = true;
	}
}
