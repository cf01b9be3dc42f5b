/*
 * Holds the game's shared state in static fields and plays the computer opponent's turn.
 * resetAiState sets up aiState and a difficulty tier; updateAi then measures both units' route
 * lengths through estimatePathCost, advances a small state machine and picks a move, a slot, an
 * item for the opponent, a dodge flag and a step count. estimatePathCost simulates movement by
 * writing route fields into a Unit and recursing through searchPathCost at junctions, then
 * restores them. Most thresholds are [min, max] pairs interpolated by World.trialMode. The
 * remaining methods save or rewind round state and send each frame to a handler chosen by
 * gameState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen
    extends Canvas
    implements Runnable {

  /**
   * Chooses the handler group in updateScreenState; 4, 0, 7, 6 and 49 are the states that a busy
   * frame does not send back through enterSavedState.
   */
  static int gameState;
  static boolean loading;
  /**
   * One-frame request: when set, updateScreenState marks the frame as loading for most states, and
   * it is always cleared at the end of that call.
   */
  static boolean busy;
  static Unit[] units;
  static Animation[] sprites;
  static boolean running;
  static int screenId;
  static int scrollOffset;
  static int scrollY2;
  static Sprite[] sprites2;
  static Sprite[] buttonSprites;
  static Sprite[] backgroundSprites;
  static Sprite[] sprites3;
  static Animation[] uiSprites;
  static Sprite[] fonts;
  static Image[] images2;
  static boolean audioOn;
  static int animFrame;
  static boolean hudVisible;
  static boolean inputLocked;
  static int currentPlayer;
  static int currentIndex;
  static int cursorX;
  static int cursorY;
  static int selection;
  static int frameCount;
  static int tickCount;
  static boolean paused;
  static int lastKey;
  static int keyCode;
  static boolean keyPressed;
  static boolean confirmed = false;
  static int slideX = 0;
  static int lastKey2 = 0;
  static int holdTicks = 0;
  static int lastScore = 0;
  static boolean buttonLatched = false;
  static int pendingKey = 0;
  static boolean firstRun = true;
  static boolean aiDone;
  /**
   * Point cost of each of the six slots in updateAi's weighted pick; a slot is dropped when its
   * cost exceeds the current player's points, so the last slot, costing 0, can never be dropped.
   */
  static int[] delays = {
      10, 15, 20, 25, 30, 0};
  static boolean autoPlay;
  static int deathCount;
  static int gameEndTick;
  /**
   * Indexes into units of the unit the AI plays (activeIndex) and its opponent (levelIndex2) in
   * updateAi and saveAndResetUnits.
   */
  static int activeIndex;
  static int levelIndex2;
  static int activePlayer;
  static int prevEnergy;
  static int checkpointA;
  static boolean hasPrevLevel;

  /**
   * Null after resetAiState(true); updateAi indexes it directly, so resetAiState(false) must run
   * before the first updateAi call.
   */
  static int[] aiState;
  /**
   * One row per AI state (aiState[6]); a candidate move is adopted only if it appears in the row
   * of the current state.
   */
  static int[][] moveTable;
  /**
   * Rows are indexed by tile value plus one, so a tile of -1 uses row 0; each row holds the [min,
   * max] pair that limits how often one tile may be picked in a row.
   */
  static byte[][] weights;
  /**
   * [min, max] pairs, one per slot; updateAi copies them before overriding, so the shared table is
   * never modified by a pick.
   */
  static byte[] baseWeights;
  static int[][] patternTable;
  static byte[] spriteDataB;
  static byte[] spriteDataC;
  /**
   * Per move, 18 item [min, max] pairs, so a move's block starts at aiState[5] * 36.
   */
  static byte[] attackWeights;
  /**
   * Moves that have a dodge entry; the matching index i selects the pair at 2i in dodgeChance and
   * dodgeGate.
   */
  static byte[] moveKeys;
  static byte[] dodgeChance;
  static byte[] dodgeGate;
  /**
   * Filled by mode 2 of searchPathCost with the tile value at every second step, then overwritten
   * in place by updateAi with per-step weights.
   */
  static int[] scoreBuffer;
  /**
   * Branch chosen by the last top-level mode 1 search; mode 2 follows it instead of trying every
   * branch.
   */
  static int bestMoveIndex;
  static boolean useSecond;
  static int difficulty;
  /**
   * Result of the dodge roll at the end of updateAi; reset to false on every call before the roll.
   */
  static boolean shouldDodge;
  /**
   * -1 when no item was given to the opponent; 0 after an item was written into opp.items[0].
   */
  static int pickedSlot;
  /**
   * Number of steps, from 1 upward, that the computer chose in the last updateAi call.
   */
  static int baseWidth;
  /**
   * Chosen slot index; stays 5 when the roll passes every cumulative weight.
   */
  static int fallbackSlot;
  static byte[] keyState;
  /**
   * Sampled by saveAndResetUnits into deathCount and compared with it again in rewindClock.
   */
  static long clockMillis;

  /**
   * Reset / activate the computer-AI's per-round state, or drop it
   * when {@code flag} is set.
   * <p>
   * Field map of {@link #aiState}:
   *  - 0 = path length difference
   *  - 1 = opponent path length
   *  - 2/3 = energy snapshots
   *  - 4 = which unit is ahead (1 or 2)
   *  - 5 = chosen move
   *  - 6 = state
   *  - 7 = turn
   *  - 9 = turns without a state change
   *  - 11 = own path length
   *  - 13/14 = last picked tile and how often it was picked in a row
   */
  static final void resetAiState(boolean flag) {
    // Dropping the array frees the AI state; callers must not call updateAi until it is rebuilt.
    if (flag) {
      aiState = null;
      return;
    }
    aiState = new int[15];
    difficulty = 0;
    // Tier from World.trialMode + 1: 17 and above gives 2, 9 to 16 gives 1, otherwise 0; for
    // example trialMode 8 gives 9 and so tier 1.
    if (World.trialMode + 1 >= 17) {
      difficulty = 2;
    } else if (World.trialMode + 1 >= 9) {
      difficulty = 1;
    }
    // Opening move per tier: tier 2 starts with move 1, tier 1 with move 0 and tier 0 with move 2.
    aiState[5] = difficulty == 2 ? 1 : difficulty == 1 ? 0 : 2;
    aiState[6] = 0;
    aiState[9] = aiState[10] = 0;
    pickedSlot = -1;
    // -255 matches no tile value, so the first tile picked in updateAi starts a fresh repeat count
    // of 1.
    aiState[13] = -255;
    aiState[14] = 0;
  }

  /**
   * Linearly interpolate a threshold over turns 0..23.
   */
  static final int interpolateByTurn(int min, int max) {
    // The result is not clamped: values of World.trialMode above 23 keep moving past max.
    return interpolateOverRange(min, max, 0, 23);
  }

  /**
   * Generic linear interpolation: returns {@code min + (max-min)*(turn-start)/span}
   * for the current turn counter.
   */
  static final int interpolateOverRange(int min, int max, int start, int span) {
    // Integer division truncates; for min 3, max 8, start 0, span 23 and trialMode 12 the result
    // is 3 + 5*12/23 = 3 + 2 = 5.
    return min + ((max - min) * (World.trialMode - start)) / span;
  }

  /**
   * Test whether {@code aiState[i]} meets or exceeds an interpolated
   * threshold {@code interpolateByTurn(a, b)} for the current turn.
   */
  static final boolean isAboveThreshold(int i, int a, int b) {
    // Callers that pass the same value for a and b get that value back unchanged, because max -
    // min is zero, which turns this into a fixed threshold test.
    if (aiState[i] >= interpolateByTurn(a, b)) {
      return true;
    }
    return false;
  }

  /**
   * Per-turn AI dispatcher. Decides:
   *  * The state in {@code aiState[6]} and the move in {@code aiState[5]},
   *    limited to the moves listed in {@code moveTable}.
   *  * A weighted slot choice ({@code fallbackSlot}).
   *  * An item for the opponent via {@code spriteDataC}/{@code attackWeights}.
   *  * The dodge flag via {@code dodgeChance}/{@code dodgeGate}.
   *  * The step count {@code baseWidth} from the tiles ahead.
   */
  static final void updateAi(boolean usePlayer, boolean stateChanged,
                             boolean evaluate) {
    final Unit me = units[activeIndex];
    final Unit opp = units[levelIndex2];
    if (evaluate) {
      /* Step 1: refresh aiState[11] (own path), aiState[1] (opp path),
                     aiState[0] (delta), aiState[2..3] (energy). */
      aiState[11] = estimatePathCost(me, me.segment, me.atJunction, me.nextSegment, me.position[0] >> 6,
                                     me.position[1] >> 6, me.stepsLeft, me.direction, 64, 1, null);
      if (aiState[11] != 32768) {
        aiState[11] /= 2;
      }
      aiState[1] = estimatePathCost(opp, opp.segment, opp.atJunction, opp.nextSegment, opp.position[0] >> 6,
                                    opp.position[1] >> 6, opp.stepsLeft, opp.direction, 64, 1, null);
      if (!aiDone) {
        if (aiState[1] != 32768) {
          aiState[1] /= 2;
        }
      } else {
        // While aiDone is set both lengths are equal, which forces the difference in aiState[0] to
        // zero just below.
        aiState[1] = aiState[11];
      }
      // Example: own path 10, opponent path 6 gives spacing 4, aiState[0] = -4, aiState[4] = 2
      // (opponent ahead), and finally aiState[0] = 4 once the sign has been recorded in
      // aiState[4].
      final int spacing = Math.abs(aiState[11] - aiState[1]);
      if (aiState[11] == aiState[1] || aiDone) {
        aiState[0] = 0;
      } else if (aiState[11] > aiState[1]) {
        aiState[0] = -spacing;
      } else {
        aiState[0] = spacing;
      }
      aiState[2] = prevEnergy;
      aiState[3] = checkpointA;
      aiState[4] = aiState[0] < 0 ? 2 : 1;
      aiState[7] = World.trialMode;
      aiState[8] = 0;
      aiState[0] = Math.abs(aiState[0]);
    }

    int patternIndex = -1;
    int nextState = -1;
    /* Step 2: state-machine transitions when stateChanged. */
    if (stateChanged) {
      switch (aiState[6]) {
        case 0:
          int base, range;
          if (difficulty == 1) {
            base = 9;
            range = 7;
          } else if (difficulty == 2) {
            base = 17;
            range = 6;
          } else {
            base = 0;
            range = 8;
          }
          // Waiting limit that drops from 3 to 1 across the tier's span; for tier 0 with trialMode
          // 4 it is 3 + (-2)*4/8 = 2.
          int v = interpolateOverRange(3, 1, base, range);
          // aiState[9] counts state-changing turns spent without a transition, so this becomes
          // true after v such turns in state 0.
          boolean waitedLong = isAboveThreshold(9, v, v);
          int v1 = interpolateByTurn(10, 3);
          int v2 = interpolateByTurn(1, 5);
          // Stay in this state only while every condition holds.
          if (!waitedLong && isAboveThreshold(1, v2, v2) && isAboveThreshold(11, v2, v2)
              && (aiState[4] != 1 || !isAboveThreshold(0, v1, v1)) && aiState[2] == 0) {
            break;
          }
          nextState = 1;
          break;

        case 1:
          // Moves to state 2 once the opponent is within an interpolated distance of the goal,
          // clearing aiState[12].
          if (aiState[1] <= interpolateByTurn(5, 1)) {
            nextState = 2;
            aiState[12] = 0;
          }
          break;
        case 2:
          nextState = 1;
          aiState[12] = 0;
          break;
        case -1:
          nextState = 1;
          break;
      }
    }
    if (nextState != -1) {
      // State transition.
      aiState[6] = nextState;
      aiState[9] = 0;
      if (nextState == 1) {
        aiState[5] = 0;
      } else if (nextState == 2) {
        if (me.energy < opp.energy || World.trialMode == 0) {
          aiState[5] = 3;
        } else {
          aiState[5] = 0;
        }
      }
    } else if (!usePlayer && stateChanged) {
      // Only the computer's state-changing turns count towards the waiting limit tested in state
      // 0.
      aiState[9]++;
    }
    // ---- Pick new move ----
    int[] candidates = {-1, -1, -1, -1};
    byte[] thresholds = {0, 0, 0};
    int attempts = 0;
    // Move 0 already used up one attempt, so it gets a single pass; any other move may fall back
    // to 0 and get a second pass.
    if (aiState[5] == 0) {
      attempts = 1;
    }
    int forcedMove = 0;
    thresholds[0] = (byte) interpolateByTurn(3, 8);
    if (!stateChanged) {
      if (aiState[4] == 2 && isAboveThreshold(0, thresholds[0], thresholds[0])) {
        aiState[5] = 2;
      }
      // This check runs after the one above, so a large lead overrides a move 2 set there and
      // forces move 1 with pattern 2.
      if (aiState[4] == 1 && isAboveThreshold(0, 7, 7)) {
        aiState[5] = 1;
        patternIndex = 2;
        forcedMove = 1;
      }
    }
    if (stateChanged) {
      while (attempts < 2) {
        fillInts(candidates, -1);
        int candidateCount = 0;
        // Move 3 has no case here, so it produces no candidates and the loop ends with move 3
        // kept.
        switch (aiState[5]) {
          case 0:
            thresholds[1] = (byte) interpolateByTurn(3, 5);
            thresholds[2] = (byte) interpolateByTurn(10, 10);
            if (aiState[4] == 2 && isAboveThreshold(0, thresholds[1], thresholds[1]) &&
                isAboveThreshold(1, thresholds[2], thresholds[2])) {
              candidateCount++;
              candidates[0] = 2;
            }
            thresholds[1] = (byte) interpolateByTurn(6, 1);
            thresholds[2] = (byte) interpolateByTurn(6, 6);
            if (aiState[4] == 1 && isAboveThreshold(0, thresholds[1], thresholds[1]) &&
                isAboveThreshold(1, thresholds[2], thresholds[2])) {
              // Writing at candidateCount puts this candidate after move 2 when both conditions
              // hold, so move 2 is tried first.
              candidates[candidateCount++] = 1;
            }
            break;
          case 1:
            if (stateChanged) {
              thresholds[1] = (byte) interpolateByTurn(2, 5);
            } else {
              thresholds[1] = 0;
            }
            if (aiState[4] == 2 && isAboveThreshold(0, thresholds[1], thresholds[1])) {
              candidateCount++;
              candidates[0] = 0;
            }
            thresholds[1] = (byte) interpolateByTurn(5, 1);
            if (!isAboveThreshold(0, thresholds[1], thresholds[1])) {
              if (aiState[4] == 1) {
                candidates[candidateCount++] = 0;
              }
            }
            break;
          case 2:
            thresholds[1] = (byte) interpolateByTurn(6, 1);
            if (aiState[4] == 1 && isAboveThreshold(0, thresholds[1], thresholds[1])) {
              candidateCount++;
              candidates[0] = 0;
            }
            thresholds[1] = (byte) interpolateByTurn(1, 5);
            if (!isAboveThreshold(0, thresholds[1], thresholds[1])) {
              if (aiState[4] == 2) {
                candidates[candidateCount++] = 0;
              }
            }
            break;
        }
        // Take the first candidate that the current state allows.
        if (candidateCount > 0) {
          for (int i = 0; i < candidateCount; i++) {
            final int val2 = candidates[i];
            for (int j = 0; j < moveTable[aiState[6]].length; j++) {
              if (val2 == moveTable[aiState[6]][j]) {
                aiState[5] = val2;
                // Setting i to candidateCount ends the outer loop as well as the inner break.
                i = candidateCount;
                break;
              }
            }
          }
        }
        // Falling back to move 0 retries the candidate pass once as move 0; a non-zero result sets
        // attempts to 5 to leave the loop.
        if (aiState[5] == 0) {
          attempts++;
          continue;
        }
        attempts = 5;
      }
    } else if (forcedMove == 0) {
      patternIndex = 0;
      if (aiState[5] == 2) {
        patternIndex = 1;
      }
    }
    useSecond = false;
    if (!usePlayer && stateChanged) {
      // Only the computer's state-changing turns roll this flag; it makes step tiles of 0 count as
      // 3 for the repeat check further down.
      useSecond = GloftDEHO.random(0, 100 + 1) <= interpolateByTurn(spriteDataB[aiState[5] * 2 + 0],
                                                                     spriteDataB[aiState[5] * 2 + 1]);
    }
    // ---- Weighted slot selection ----
    if (usePlayer) {
      byte[] slotWeights = new byte[baseWeights.length];
      for (int i = 0; i < slotWeights.length; i++) {
        slotWeights[i] = baseWeights[i];
      }
      // Move 2 removes slots 1, 2 and 4, leaving slot 3 at weight 1 and the remaining slots at
      // their base pairs.
      if (aiState[5] == 2) {
        slotWeights[3] = 0;
        slotWeights[2] = 0;
        slotWeights[5] = slotWeights[4] = 0;
        slotWeights[7] = slotWeights[6] = 1;
        slotWeights[9] = slotWeights[8] = 0;
      }
      if (aiState[5] == 1) {
        slotWeights[3] = 3;
        slotWeights[2] = 3;
        slotWeights[5] = slotWeights[4] = 3;
        slotWeights[7] = slotWeights[6] = 2;
        slotWeights[8] = 1;
        slotWeights[9] = 2;
      }
      // A locked unit can never land on slots 2 or 4.
      if (units[currentIndex].lockState != 0) {
        slotWeights[4] = slotWeights[5] = slotWeights[8] = slotWeights[9] = 0;
      }
      int total = 0;
      for (int i = 0; i < delays.length; i++) {
        if (delays[i] > units[currentPlayer].points) {
          slotWeights[2 * i + 1] = slotWeights[2 * i] = 0;
        }
        // Each slot's weight is its [min, max] pair interpolated for the current World.trialMode;
        // for example interpolated weights 2, 0, 3, 0, 0, 1 give a total of 6, and a roll of 3
        // passes sums 2, 2, 5 and lands on slot 2.
        total += interpolateByTurn(slotWeights[2 * i], slotWeights[2 * i + 1]);
      }
      int roll = GloftDEHO.random(0, total + 1);
      int sum = 0;
      fallbackSlot = 5;
      for (int i = 0; i < slotWeights.length / 2; i++) {
        sum += interpolateByTurn(slotWeights[2 * i], slotWeights[2 * i + 1]);
        if (roll < sum) {
          fallbackSlot = i;
          break;
        }
      }
    }
    // ---- Item choice for the opponent ----
    pickedSlot = -1;
    if (usePlayer) {
      int oppItems = 0;
      int myItems = 0;
      boolean doShuffle = false;
      for (int i = 0; i < opp.items.length; i++) {
        if (opp.items[i] != 0) {
          oppItems++;
        }
      }
      for (int i = 0; i < me.items.length; i++) {
        if (me.items[i] != 0) {
          myItems++;
        }
      }
      // The chance of giving the opponent an item comes from the move's spriteDataC pair, compared
      // with a roll from GloftDEHO.random(0, 101).
      if (interpolateByTurn(spriteDataC[aiState[5] * 2],
                            spriteDataC[aiState[5] * 2 + 1]) > GloftDEHO.random(0, 100 + 1)) {
        doShuffle = true;
      }
      // Nothing is given when the opponent holds no item at all, even if the roll succeeded.
      if (oppItems > 0 && doShuffle) {
        byte[] itemWeights = new byte[18];
        for (int i = 0; i < itemWeights.length; i++) {
          itemWeights[i] = (byte) interpolateByTurn(attackWeights[
              aiState[5] * itemWeights.length * 2 + 2 * i],
                                                    attackWeights[
                                                        aiState[5] * itemWeights.length * 2 +
                                                        2 * i + 1]);
        }
        // Each zeroed weight removes one item from the draw because of points, energy, tier,
        // distances, held items or the lock state of the current units.
        if (me.points < 10) {
          itemWeights[10] = itemWeights[17] = 0;
        }
        if (me.points < 20) {
          itemWeights[9] = 0;
        }
        if (me.energy <= 0 || difficulty == 0) {
          itemWeights[11] = 0;
        }
        if (aiState[1] <= 3) {
          itemWeights[5] = 0;
        }
        if (aiState[4] == 2 || aiState[0] == 0) {
          itemWeights[4] = 0;
        }
        if (myItems <= 0) {
          itemWeights[12] = 0;
        }
        if (aiState[4] == 2 && aiState[11] > 6) {
          itemWeights[15] = 0;
        }
        if (!units[currentPlayer].actionEnabled) {
          itemWeights[1] = itemWeights[2] = 0;
        }
        if (hasPrevLevel) {
          itemWeights[2] = 0;
          itemWeights[14] = 0;
          if (activePlayer != currentPlayer) {
            itemWeights[4] = itemWeights[5] = itemWeights[0] = itemWeights[1] = 0;
          } else {
            itemWeights[8] = 0;
          }
        }
        if (units[currentIndex].lockState != 0) {
          itemWeights[4] = itemWeights[6] = itemWeights[7] = itemWeights[8] = itemWeights[10] = 0;
        }
        int totalWeight = 0;
        for (int i = 0; i < itemWeights.length; i++) {
          totalWeight += itemWeights[i];
        }
        if (totalWeight > 0) {
          // Cumulative pick: with weights 0, 2, 3 the roll lands on item index 1 for 1 or 2 and on
          // index 2 for 3 to 5.
          int roll = GloftDEHO.random(0, totalWeight) + 1;
          int sum = 0;
          int i;
          for (i = 0; i < itemWeights.length; i++) {
            sum += itemWeights[i];
            if (roll <= sum) {
              break;
            }
          }
          // Items are stored one-based so that 0 keeps meaning an empty entry, the value counted
          // as empty above.
          opp.items[0] = (byte) (i + 1);
          pickedSlot = 0;
        } else {
          pickedSlot = -1;
        }
      }
    }
    // ---- Dodge macro table ----
    shouldDodge = false;
    int dodgeIndex = 0;
    boolean dodge = false;
    // Setting i to moveKeys.length stops at the first matching entry.
    for (int i = 0; i < moveKeys.length; i++) {
      if (moveKeys[i] == aiState[5]) {
        dodgeIndex = i * 2;
        dodge = true;
        i = moveKeys.length;
      }
    }
    /* Dodge only when the interpolated chance beats a roll of 0..10
         and the path difference reaches the gate for the current move. */
    if (dodge && interpolateByTurn(dodgeChance[dodgeIndex], dodgeChance[dodgeIndex + 1]) <=
        GloftDEHO.random(0, 10 + 1)) {
      dodge = false;
    }
    // The gate pair is compared with the path difference, so a dodge also needs the units far
    // enough apart for the current move.
    if (dodge &&
        !isAboveThreshold(0, dodgeGate[dodgeIndex],
                          dodgeGate[dodgeIndex + 1])) {
      dodge = false;
    }
    if (dodge) {
      shouldDodge = true;
    }
    boolean doComputerTarget = !usePlayer;
    // ---- Step count from the tiles ahead (computer) ----
    if (doComputerTarget) {
      // Look-ahead in steps: 6 normally, 4 for move 2 and 3 for move 3 on a state-changing turn;
      // the search budget is twice this because tiles are recorded every second step.
      int nSteps = 6;
      if (stateChanged) {
        if (aiState[5] == 2) {
          nSteps = 4;
        }
        if (aiState[5] == 3) {
          nSteps = 3;
        }
      }
      // Fills scoreBuffer with the tiles along the path.
      if (stateChanged) {
        // A state-changing turn scores the tiles ahead of the opponent, otherwise the tiles ahead
        // of this unit; the return value is ignored because mode 2 only fills scoreBuffer.
        estimatePathCost(opp, opp.segment, opp.atJunction, opp.nextSegment, opp.position[0] >> 6,
                         opp.position[1] >> 6, opp.stepsLeft, opp.direction, nSteps * 2, 2, null);
      } else {
        estimatePathCost(me, me.segment, me.atJunction, me.nextSegment, me.position[0] >> 6,
                         me.position[1] >> 6, me.stepsLeft, me.direction, nSteps * 2, 2, null);
      }
      // tiles keeps the raw tile values, since scoreBuffer is turned into weights in place below.
      final int[] tiles = new int[scoreBuffer.length];
      final int pattern = stateChanged ? aiState[5] : patternIndex;
      int total = 0;
      if (pattern != 0) {
        for (int i = 0; i < nSteps; i++) {
          // patternTable[pattern]: [tile, min, max] x N weight overrides
          final int[] overrides = patternTable[pattern];
          tiles[i] = scoreBuffer[i];
          int tile = scoreBuffer[i];
          if (useSecond && tile == 0) {
            tile = 3;
          }
          // Drop a tile that was picked too often in a row.
          if (aiState[13] == tile) {
            // A tile picked aiState[14] times in a row reaches its limit from weights and gets
            // weight 0 for this turn; tiles[i] has already saved its value.
            int limit = interpolateByTurn(weights[scoreBuffer[i] + 1][0],
                                          weights[scoreBuffer[i] + 1][1]);
            if (aiState[14] >= limit) {
              scoreBuffer[i] = 0;
              continue;
            }
          }
          for (int j = 0; j < overrides.length / 3; j++) {
            if (overrides[j * 3 + 0] == scoreBuffer[i]) {
              // A tile with no matching triple keeps its raw tile value as its weight.
              scoreBuffer[i] = interpolateByTurn(overrides[j * 3 + 1], overrides[j * 3 + 2]);
              break;
            }
          }
          // Patterns 2 and 3 favour near steps and the rest favour far ones; with 4 steps pattern
          // 2 multiplies by 4, 3, 2, 1, while 6 steps in pattern 1 multiply by 1 to 6.
          if (pattern != 2 && pattern != 3) {
            scoreBuffer[i] *= i + 1;
          } else {
            scoreBuffer[i] *= nSteps - 1 - i + 1;
          }
          total += scoreBuffer[i];
        }
        // With minStep -1 the test i >= minStep - 1 always holds; minStep 3 or 2 makes the pick
        // skip the first 2 or 1 steps.
        int minStep = -1;
        if (pattern != 2 && !stateChanged) {
          if (difficulty == 0 && aiDone) {
            minStep = 3;
          } else if (difficulty == 1 && aiDone) {
            minStep = 2;
          }
        }
        int roll = GloftDEHO.random(0, total) + 1;
        int sum = 0;
        // When the roll passes no allowed step, chosen stays 0 and the unit moves one step.
        int chosen = 0;
        for (int i = 0; i < nSteps; i++) {
          sum += scoreBuffer[i];
          if (i >= minStep - 1 && roll <= sum) {
            chosen = i;
            break;
          }
        }
        baseWidth = chosen + 1;
        if (stateChanged && !usePlayer) {
          if (useSecond && tiles[chosen] == -1) {
            tiles[chosen] = 2;
          }
          // Tracks the tile value picked in a row so that the limit check above can exclude it on
          // later turns.
          if (aiState[13] == tiles[chosen]) {
            aiState[14]++;
          } else {
            aiState[13] = tiles[chosen];
            aiState[14] = 1;
          }
        }
      } else {
        // Pattern 0 ignores the tiles and picks a step count with GloftDEHO.random(1, 7), clearing
        // the repeat tracking.
        baseWidth = GloftDEHO.random(1, 6 + 1);
        aiState[13] = -255;
        aiState[14] = 0;
      }
    }
    // aiDone affects only the call that follows its being set.
    aiDone = false;
  }

  /**
   * Walks a unit along its route without changing it. Wraps
   * {@link #searchPathCost} and restores the unit's route state,
   * {@code animFrame} and {@code audioOn} afterwards.
   * @param  u       unit to simulate
   * @param  x, y, z segment, junction flag and next segment to start from
   * @param  x1, y1  start tile
   * @param  i, j    steps left on the segment and direction
   * @param  k       step budget
   * @param  l       0 = reach {@code entity}, 1 = reach a tile of type 5,
   *                 2 = record the tiles passed into {@code scoreBuffer}
   * @return         number of steps, or 32768 when unreachable (always for mode 2)
   */
  static final int estimatePathCost(Unit u, int x, boolean y, int z, int x1,
                                    int y1, int i, int j, int k, int l,
                                    Unit entity) {
    // Route fields, animFrame and audioOn are saved here so that the simulated steps leave the
    // unit and those globals exactly as they were.
    boolean _bisInLocalMap = u.atJunction;
    int _bisLoop = u.segment;
    int _curResGroup = animFrame;
    int _bisClearCache = u.nextSegment;
    int _OBJCurrAction = u.direction;
    int _bisCurrentDir = u.stepsLeft;
    boolean _ooSelected = audioOn;
    // -1 tells searchPathCost that no branch has been chosen yet, so the first junction it reaches
    // is explored.
    animFrame = -1;
    int ai = searchPathCost(u, x, y, z, x1, y1, i, j, k, l, entity, 0, 0);
    u.atJunction = _bisInLocalMap;
    u.segment = _bisLoop;
    animFrame = _curResGroup;
    u.nextSegment = _bisClearCache;
    u.direction = _OBJCurrAction;
    u.stepsLeft = _bisCurrentDir;
    audioOn = _ooSelected;
    return ai;
  }

  /**
   * Recursive path search. At a junction every branch is tried and
   * the shortest one is taken (mode 2 follows {@code bestMoveIndex}
   * instead).
   *
   * Called by {@link #estimatePathCost}; do not call directly.
   */
  static final int searchPathCost(Unit u, int x, boolean y, int z, int x1,
                                  int y1, int i, int j, int k, int l,
                                  Unit entity, int i1, int j1) {
    boolean flag = false;
    int dx = 0;
    int dy = 0;
    // The target test runs before stepping, so a unit already on its target returns the starting
    // count.
    int x_ = x1;
    int y_ = y1;
    int _dir = i1;
    while (!flag) {
      int tx = x_ + dx;
      int ty = y_ + dy;
      if (l == 0) {
        // position is shifted right by 6 to convert it to a tile coordinate, the same scale the
        // walk uses.
        if (tx == entity.position[0] >> 6 && ty == entity.position[1] >> 6) {
          flag = true;
        }
      } else if (l == 1 && World.tileAt(tx, ty) == 5) {
        flag = true;
      }
      // With no steps left on the segment the walk continues on the next segment, now marked as at
      // a junction.
      if (i == 0) {
        y = true;
        x = z;
      }
      int numChoices = World.routes[x].length;
      int best = 0;
      int[] results = {0, 0, 0};
      // Branching happens only at the end of a segment with more than one route and no branch
      // already committed; a committed branch is followed through the stepping code.
      if (numChoices > 1 &&
          animFrame == -1 && i == 0) {
        if (l == 2) {
          animFrame = bestMoveIndex;
          // Two steps are taken off the count, as the other modes do when they add a branch
          // result, and two steps of budget are given back.
          _dir -= 2;
          k += 2;
          return searchPathCost(u, x, y, z, tx, ty, i, j, k, l, entity,
                                _dir, j1 + 1);
        } else {
          for (int i2 = 0; i2 < numChoices; i2++) {
            animFrame = i2;
            results[i2] = searchPathCost(u, x, y, z, tx, ty, i, j, k, l,
                                         entity, 0, j1 + 1);
            // With <=, equal lengths go to the later branch.
            if (results[i2] <= results[best]) {
              best = i2;
            }
          }
        }
        if (results[best] == 32768) {
          return 32768;
        } else {
          // Only a mode 1 search started directly by estimatePathCost records its best branch for
          // later mode 2 searches.
          if (l == 1 && j1 == 0) {
            bestMoveIndex = best;
          }
          return _dir + results[best] - 2;
        }
      } else {
        if (numChoices <= 1 && animFrame != -1) {
          animFrame = -1;
        }
        // The local route state is written into the unit so that u.step advances it, then read
        // back; animFrame is reset so the next junction is explored again.
        u.atJunction = y;
        u.segment = x;
        u.nextSegment = z;
        u.direction = j;
        u.stepsLeft = i;
        u.step(false);
        animFrame = -1;
        y = u.atJunction;
        x = u.segment;
        z = u.nextSegment;
        j = u.direction;
        i = u.stepsLeft;
        // Eight directions, counter-clockwise from +x.
        switch (j) {
          default:
            break;
          case 0:
            dx++;
            break;
          case 1:
            dx++;
            dy--;
            break;
          case 2:
            dy--;
            break;
          case 3:
            dx--;
            dy--;
            break;
          case 4:
            dx--;
            break;
          case 5:
            dx--;
            dy++;
            break;
          case 6:
            dy++;
            break;
          case 7:
            dx++;
            dy++;
            break;
        }
        i--;
        _dir++;
        // Every second step records the tile reached, so steps 2, 4 and 6 fill scoreBuffer[0], [1]
        // and [2]; a negative starting count delays the first entry.
        if (l == 2 && _dir > 0 && _dir % 2 == 0) {
          int matid = World.tileAt(x1 + dx, y1 + dy);
          scoreBuffer[_dir / 2 - 1] = matid;
        }
        // Running out of budget returns 32768, and this is the only way a mode 2 walk ends.
        if (k <= 0) {
          return 32768;
        }
        k--;
      }
    }
    if (l != 0 && l != 1) {
      return 32768;
    } else {
      return _dir;
    }
  }

  /**
   * Saves the state, clears both active units' per-round fields and
   * records the active unit's energy and the current clock.
   */
  static final void saveAndResetUnits() {
    // Both indices are read before persistState runs and are used after it for the reset.
    int var3 = activeIndex;
    int var4 = levelIndex2;
    persistState(false, true);
    units[var3].actionTimer = 0;
    units[var3].actionTarget = -1;
    units[var3].actionStarted = units[var3].actionEnabled = units[var3].actionShown = units[var3].actionPending = units[var3].
        actionDone = false;
    units[var4].actionTimer = 0;
    units[var4].actionTarget = -1;
    units[var4].actionStarted = units[var4].actionEnabled = units[var4].actionShown = units[var4].actionPending = units[var4].
        actionDone = false;
    // deathCount keeps the clock at this save; rewindClock measures the time elapsed since then.
    prevEnergy = units[var3].energy;
    deathCount = (int) clockMillis;
  }

  static final boolean checkFinished() {
    // Returns true only between rewindClock, which sets autoPlay, and the next resetRound, which
    // clears it.
    persistRecords(false, true, true);
    if (autoPlay) {
      return true;
    }
    return false;
  }

  /**
   * Reset stage
   */
  static final void resetRound() {
    autoPlay = false;
    persistRecords(true, true, true);
  }

  static final void rewindClock() {
    autoPlay = true;
    int endFrame = gameEndTick;
    // Saves gameEndTick reduced by the time elapsed since saveAndResetUnits, then restores the
    // in-memory value; for example 20000 with a clock that moved from 5000 to 8000 is saved as
    // 17000 and stays 20000.
    gameEndTick -= (int) clockMillis - deathCount;
    persistState(true, true);
    gameEndTick = endFrame;
  }

  final void updateScreenState()
      throws Exception {
    boolean noLoad = false;
    // A busy frame in any state other than 4, 0, 7, 6 or 49 is marked as loading and re-enters its
    // saved state before the handler runs.
    if (busy) {
      switch (gameState) {
        case 4:
          break;
        case 0:
          break;
        case 7:
          break;
        case 6:
          break;
        default:
          if (gameState == 49) {
            break;
          }
          loading = true;
          noLoad = true;
          break;
      }
    }
    if (busy && noLoad) {
      enterSavedState(gameState, screenId);
    }
    boolean l = loading;
    switch (gameState) {
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 33:
      case 34:
      case 35:
      case 51:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 46:
        runStateMachine();
        if (screenId != 146 && screenId != 102) {
          drawHud2();
          // A negative keyState[14] makes the frame re-enter the saved state after drawing the
          // HUD.
          if (keyState[14] < 0) {
            enterSavedState(gameState, screenId);
          }
        }
        break;

      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 47:
        updateHoldState();
        break;

      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 21:
      case 22:
      case 23:
      case 29:
      case 30:
      case 31:
      case 32:
      case 43:
      case 44:
      case 45:
      case 48:
      case 49:
      case 50:
      case 58:
      case 59:
      case 60:
        updateFrame2();
        if (firstRun) {
          drawHud2();
          if (keyState[14] < 0) {
            enterSavedState(gameState, screenId);
          }
        }
        firstRun = true;
        break;

      case 36:
      case 5:
      case 4:
      case 0:
      case 6:
      case 7:
      case 1:
        updateMenu();
        break;

      case 8:
        updateFrame();
        if (screenId == 1) {
          if (firstRun) {
            drawHud2();
            if (keyState[14] < 0) {
              enterSavedState(gameState, screenId);
            }
          }
          firstRun = true;
        }
        break;
    }
    // loading is captured before dispatch: if it was already set at that point it is cleared here,
    // but if a handler set it during this call it survives until the next call clears it.
    if (!l && loading) {
      loading = true;
    } else if (l && loading) {
      loading = false;
    }
    busy = false;
  }

}
