/*
 * Holds the game's shared static state and the routines around it. It saves and loads progress as
 * one fixed-size record store record and resets progress to defaults. It turns gameplay events
 * into money, energy and combo rewards, shows one floating reward label, reads car stats from a
 * packed resource, and builds text panels. Almost every method reads or writes the static fields
 * directly, so their values carry over between calls and frames. The event chain runs from
 * handlePickup to applyEvent to awardPoints, and loadGame falls back to resetState and saveGame
 * when no usable record exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Column 5 of row i seeds flagMap[i] on reset, so the table needs at least as many rows as
	 * flagMap has entries.
	 */
	static final int[][] unitTable;
	private static int slotCount;
	private static byte[][] dataBuffer;
	static Graphics graphics;
	static byte[] keyStates;
	private static boolean busy;
	private static boolean firstFrame;
	private static boolean exiting;
	private static int fadeStep;
	private static int difficulty2;
	private static boolean initialized;
	static byte[] playerState;
	static int gameMode;
	static int[] statValues;
	private static byte[] byteTable;
	private static byte[][] levelData;
	private static boolean hasBonus;
	private static boolean isPurchase;
	static boolean soundEnabled;
	private static boolean adsDisabled;
	private static int animFrame;
	private static int bonusTimer2;
	private static byte[][] bonusLevels;
	private static byte[][][] animFrames;
	private static int[][] bestScores2;
	private static int coins;
	private static int counterC;
	private static int comboCount;
	static int cameraX2;
	/**
	 * Capped at 4096 by both awardPoints and applyEvent.
	 */
	static int energy;
	static int armorCount;
	private static int ammo;
	private static int cooldownB;
	static int stateFlags;
	private static int iconCount;
	private static int[] buttonIdsB;
	private static int[] buttonIdsC;
	private static boolean[] buttonEnabled;
	private static int distanceTravel;
	private static int brakeTimer;
	private static int hitCount;
	private static Sprite[] buttons;
	private static int kills;
	private static int boostTimer;
	private static boolean introDone;
	private static short[] charMap;
	private static short[][] ammoTable;
	private static int heightValue;
	private static int blinkTimer;
	private static int flashTimer;
	static Car player;
	static Car camera;
	static boolean debugMode;
	private static int countdown;
	private static boolean bossSpawned;
	/**
	 * Saved as one signed byte, so the -1 set by resetState comes back as -1 after a load.
	 */
	private static int dragOffset;
	private static boolean hasRecord;
	static boolean demoMode;
	static int levelTimer;
	private static boolean isFirstRun;
	private static int lastMouseY;
	private static int dragStartX;
	private static int lineCount;
	/**
	 * Cash amounts indexed by awardPoints' rewardIndex and shown by the floating label; indexes up
	 * to 9 are used.
	 */
	static final int[] priceSteps;
	private static int[] charCodes;
	public static int difficulty;
	private static byte[][] board;
	private static byte[] flagMap;
	private static byte[][][] cellData;
	private static int bonusProgress;
	private static boolean completed;

	private static void drawScrollingText(String text, int startY, int height, int screenHeight, int xEnd) {
		Sprite.fillRect(graphics, startY, height, xEnd + 5, screenHeight);
		// The text is wrapped to width 155 and drawn shifted up by lastMouseY, the current scroll
		// offset.
		drawTextWidth(wrapString(text, 0, 155), 0, 88, height + 1 - lastMouseY, 17);
		// scroll only when the text is taller than the box
		if (screenHeight >= lineCount * (buttons[0].offsets[2] + buttons[0].offsets[1])) {
			lastMouseY = 0;
		} else if (dragStartX <= 20) {
			dragStartX++;
		} else if (dragStartX > 20 && lastMouseY <= lineCount * buttons[0].offsets[2] + (screenHeight >> 1)) {
			lastMouseY++;
		} else if (lastMouseY > lineCount * buttons[0].offsets[2] + (screenHeight >> 1)) {
			lastMouseY = -screenHeight;
		}
	}

	private static boolean saveGame() throws RecordStoreException {
		byte[] tempSaveBuffer = new byte[SaveLayout.recordSize];
		RecordStore r = RecordStore.openRecordStore("F5", true);
		// Marker byte; loadGame restores fields only when byte 0 is 1.
		tempSaveBuffer[0] = 1;
		tempSaveBuffer[1] = (byte) difficulty2;
		tempSaveBuffer[2] = (byte) (hasBonus ? 1 : 0);
		tempSaveBuffer[5] = (byte) animFrame;
		tempSaveBuffer[3] = (byte) (soundEnabled ? 1 : 0);
		tempSaveBuffer[4] = (byte) (adsDisabled ? 1 : 0);
		tempSaveBuffer[SaveLayout.hasRecordOffset] = (byte) (hasRecord ? 1 : 0);
		tempSaveBuffer[SaveLayout.firstRunOffset] = (byte) (isFirstRun ? 1 : 0);
		tempSaveBuffer[6] = (byte) (initialized ? 1 : 0);

		// Each bonusLevels row takes 5 bytes from offset 7, e.g. row 2 fills bytes 17 to 21.
		for (int i = 0; i < bonusLevels.length; i++) {
			System.arraycopy(bonusLevels[i], 0, tempSaveBuffer, 7 + i * 5, 5);
		}

		for (int i = 0; i < animFrames.length; i++) {
			for (int j = 0; j < animFrames[i].length; j++) {
				// Two bytes are copied per entry and the row stride is twice the row length, so
				// every entry is taken to hold exactly two bytes.
				System.arraycopy(animFrames[i][j], 0, tempSaveBuffer,
						SaveLayout.animFramesOffset + (i * (animFrames[i].length << 1) + j * animFrames[i][j].length), 2);
			}
		}

		for (int i = 0; i < bestScores2.length; i++) {
			for (int j = 0; j < bestScores2[i].length; j++) {
				// Each score is four bytes, most significant first, at (i * rowLength + j) * 4
				// past bestScoresOffset, because + binds tighter than <<. For example, i=1 and j=2
				// with rows of 5 lands at offset +28.
				tempSaveBuffer[SaveLayout.bestScoresOffset + (i * bestScores2[i].length + j << 2)] = (byte) (bestScores2[i][j] >> 24);
				tempSaveBuffer[SaveLayout.bestScoresOffset + (i * bestScores2[i].length + j << 2) + 1] = (byte) (bestScores2[i][j] >>> 16);
				tempSaveBuffer[SaveLayout.bestScoresOffset + (i * bestScores2[i].length + j << 2) + 2] = (byte) (bestScores2[i][j] >>> 8);
				tempSaveBuffer[SaveLayout.bestScoresOffset + (i * bestScores2[i].length + j << 2) + 3] = (byte) bestScores2[i][j];
			}
		}

		for (int i = 0; i < slotCount; i++) {
			System.arraycopy(levelData[i], 0, tempSaveBuffer, SaveLayout.levelDataOffset + (i << 3), 8);
		}

		for (int i = 0; i < slotCount; i++) {
			for (int j = 0; j < 8; j++) {
				// Each slot takes 32 bytes (8 cells of 4), so cell j of slot i starts at
				// cellDataOffset + 4j + 32i; slot 1 cell 3 starts at +44.
				System.arraycopy(cellData[i][j], 0, tempSaveBuffer,
						SaveLayout.cellDataOffset + (j << 2) + (i << 3 << 2), 4);
			}
		}

		for (int i = 0; i < board.length; i++) {
			System.arraycopy(board[i], 0, tempSaveBuffer, SaveLayout.boardOffset + i * board[i].length, board[i].length);
		}

		System.arraycopy(flagMap, 0, tempSaveBuffer, SaveLayout.flagMapOffset, SaveLayout.flagMapLength);
		// These ints use the same four-byte, high-byte-first order as the scores, so loadGame
		// rebuilds them with matching shifts.
		tempSaveBuffer[SaveLayout.bonusProgressOffset] = (byte) (bonusProgress >> 24);
		tempSaveBuffer[SaveLayout.bonusProgressOffset + 1] = (byte) (bonusProgress >>> 16);
		tempSaveBuffer[SaveLayout.bonusProgressOffset + 2] = (byte) (bonusProgress >>> 8);
		tempSaveBuffer[SaveLayout.bonusProgressOffset + 3] = (byte) (bonusProgress);
		tempSaveBuffer[SaveLayout.coinsOffset] = (byte) (coins >> 24);
		tempSaveBuffer[SaveLayout.coinsOffset + 1] = (byte) (coins >>> 16);
		tempSaveBuffer[SaveLayout.coinsOffset + 2] = (byte) (coins >>> 8);
		tempSaveBuffer[SaveLayout.coinsOffset + 3] = (byte) (coins);
		tempSaveBuffer[SaveLayout.counterOffset] = (byte) (counterC >> 24);
		tempSaveBuffer[SaveLayout.counterOffset + 1] = (byte) (counterC >>> 16);
		tempSaveBuffer[SaveLayout.counterOffset + 2] = (byte) (counterC >>> 8);
		tempSaveBuffer[SaveLayout.counterOffset + 3] = (byte) (counterC);
		tempSaveBuffer[SaveLayout.bonusTimerOffset] = (byte) (bonusTimer2 >> 24);
		tempSaveBuffer[SaveLayout.bonusTimerOffset + 1] = (byte) (bonusTimer2 >>> 16);
		tempSaveBuffer[SaveLayout.bonusTimerOffset + 2] = (byte) (bonusTimer2 >>> 8);
		tempSaveBuffer[SaveLayout.bonusTimerOffset + 3] = (byte) (bonusTimer2);
		System.arraycopy(playerState, 0, tempSaveBuffer, SaveLayout.playerStateOffset, 6);
		tempSaveBuffer[SaveLayout.dragValueOffset] = (byte) dragOffset;
		// Any existing record means record 1 is overwritten and the method returns true.
		if (r.getNumRecords() > 0) {
			r.setRecord(1, tempSaveBuffer, 0, tempSaveBuffer.length);
			return true;
		}
		// An empty store resets the in-memory state, appends a new record and returns false. The
		// buffer was filled before the reset, so the appended record holds the earlier values.
		resetState();
		r.addRecord(tempSaveBuffer, 0, tempSaveBuffer.length);
		return false;
	}

	private static boolean loadGame() throws RecordStoreException {
		RecordStore r = RecordStore.openRecordStore("F5", true);
		byte[] tempSaveBuffer = null;
		// Only record id 1 is ever read.
		if (r.getNumRecords() > 0) {
			tempSaveBuffer = r.getRecord(1);
		}
		// A missing record, or one of a different size, counts as no save and takes the
		// reset-and-save path below, returning false. A right-sized record whose first byte is not
		// 1 returns true and leaves state untouched.
		if (tempSaveBuffer != null && tempSaveBuffer.length == SaveLayout.recordSize) {
			if (tempSaveBuffer[0] == 1) {
				// Single bytes come back sign-extended, so a saved value above 127 reads as
				// negative.
				difficulty2 = tempSaveBuffer[1];
				hasBonus = tempSaveBuffer[2] != 0;
				soundEnabled = tempSaveBuffer[3] != 0;
				adsDisabled = tempSaveBuffer[4] != 0;
				hasRecord = tempSaveBuffer[SaveLayout.hasRecordOffset] != 0;
				isFirstRun = tempSaveBuffer[SaveLayout.firstRunOffset] != 0;
				if (!(!soundEnabled
						&& !adsDisabled)) {
					isPurchase = true;
				} else if (!soundEnabled && !adsDisabled) {
					isPurchase = true;
				}
				animFrame = tempSaveBuffer[5];
				initialized = tempSaveBuffer[6] != 0;
				for (int i = 0; i < bonusLevels.length; i++) {
					System.arraycopy(tempSaveBuffer, 7 + i * 5, bonusLevels[i], 0, 5);
				}

				for (int i = 0; i < animFrames.length; i++) {
					for (int j = 0; j < animFrames[i].length; j++) {
						System.arraycopy(tempSaveBuffer,
								SaveLayout.animFramesOffset + (i * (animFrames[i].length << 1) + j * animFrames[i][j].length),
								animFrames[i][j], 0, 2);
					}
				}

				for (int i = 0; i < bestScores2.length; i++) {
					for (int j = 0; j < bestScores2[i].length; j++) {
						// Each byte is masked with 0xFF before shifting so sign extension cannot
						// spill into higher bytes; the last mask binds before the ORs.
						bestScores2[i][j] = (tempSaveBuffer[SaveLayout.bestScoresOffset + (i * bestScores2[i].length + j << 2)] & 0xFF) << 24
								| (tempSaveBuffer[SaveLayout.bestScoresOffset + (i * bestScores2[i].length + j << 2) + 1] & 0xFF) << 16
								| (tempSaveBuffer[SaveLayout.bestScoresOffset + (i * bestScores2[i].length + j << 2) + 2] & 0xFF) << 8
								| tempSaveBuffer[SaveLayout.bestScoresOffset + (i * bestScores2[i].length + j << 2) + 3] & 0xFF;
					}
				}

				for (int i = 0; i < slotCount; i++) {
					System.arraycopy(tempSaveBuffer, SaveLayout.levelDataOffset + (i << 3), levelData[i], 0, 8);
				}

				for (int i = 0; i < slotCount; i++) {
					for (int j = 0; j < 8; j++) {
						System.arraycopy(tempSaveBuffer, SaveLayout.cellDataOffset + (j << 2) + (i << 3 << 2), cellData[i][j], 0, 4);
					}
				}

				for (int i = 0; i < board.length; i++) {
					System.arraycopy(tempSaveBuffer, SaveLayout.boardOffset + i * board[i].length, board[i], 0, board[i].length);
				}

				System.arraycopy(tempSaveBuffer, SaveLayout.flagMapOffset, flagMap, 0, SaveLayout.flagMapLength);
				bonusProgress = (tempSaveBuffer[SaveLayout.bonusProgressOffset] & 0xFF) << 24
						| (tempSaveBuffer[SaveLayout.bonusProgressOffset + 1] & 0xFF) << 16
						| (tempSaveBuffer[SaveLayout.bonusProgressOffset + 2] & 0xFF) << 8
						| tempSaveBuffer[SaveLayout.bonusProgressOffset + 3] & 0xFF;
				coins = (tempSaveBuffer[SaveLayout.coinsOffset] & 0xFF) << 24
						| (tempSaveBuffer[SaveLayout.coinsOffset + 1] & 0xFF) << 16
						| (tempSaveBuffer[SaveLayout.coinsOffset + 2] & 0xFF) << 8
						| tempSaveBuffer[SaveLayout.coinsOffset + 3] & 0xFF;
				counterC = (tempSaveBuffer[SaveLayout.counterOffset] & 0xFF) << 24
						| (tempSaveBuffer[SaveLayout.counterOffset + 1] & 0xFF) << 16
						| (tempSaveBuffer[SaveLayout.counterOffset + 2] & 0xFF) << 8
						| tempSaveBuffer[SaveLayout.counterOffset + 3] & 0xFF;
				bonusTimer2 = (tempSaveBuffer[SaveLayout.bonusTimerOffset] & 0xFF) << 24
						| (tempSaveBuffer[SaveLayout.bonusTimerOffset + 1] & 0xFF) << 16
						| (tempSaveBuffer[SaveLayout.bonusTimerOffset + 2] & 0xFF) << 8
						| tempSaveBuffer[SaveLayout.bonusTimerOffset + 3] & 0xFF;
				System.arraycopy(tempSaveBuffer, SaveLayout.playerStateOffset, playerState, 0, 6);
				dragOffset = tempSaveBuffer[SaveLayout.dragValueOffset];
				// blinkTimer is taken from the restored playerState[1] rather than from a byte of
				// its own.
				blinkTimer = playerState[1];
			}
			return true;
		}
		resetState();
		saveGame();
		return false;
	}

	private static void resetState() {
		// The -1 here and the -1 entries below are what a fresh save stores.
		dragOffset = -1;
		bonusProgress = 0;
		bonusTimer2 = 0;
		coins = 0;
		counterC = 0;
		flashTimer = 0;
		blinkTimer = 0;
		completed = true;
		hasRecord = false;
		isFirstRun = false;
		int i = 0;
		// The loop bounds come from bonusLevels, so bestScores2 and animFrames need at least the
		// same row counts and row lengths.
		for (i = 0; i < bonusLevels.length; i++) {
			for (int j = 0; j < bonusLevels[i].length; j++) {
				bonusLevels[i][j] = -1;
				bestScores2[i][j] = -1;
				animFrames[i][j][0] = -1;
				animFrames[i][j][1] = -1;
			}
		}
		for (i = 0; i < flagMap.length; i++) {
			flagMap[i] = (byte) unitTable[i][5];
		}
		for (i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				board[i][j] = 0;
			}
		}
		for (i = 0; i < slotCount; i++) {
			for (int j = 0; j < cellData[i].length; j++) {
				for (int k = 0; k < cellData[i][j].length; k++) {
					// In each slot, cells in row 0 or column 0 get 2 and the rest get 0. With 8
					// rows of 4 cells, that sets 11 cells to 2.
					if (j != 0 && k != 0) {
						cellData[i][j][k] = 0;
					} else {
						cellData[i][j][k] = 2;
					}
				}
			}
		}
		// The board was cleared just above, so afterwards only this cell is 1.
		board[0][0] = 1;
	}

	/**
	 * Runs only while debugMode is false and then sets it, so repeat calls do nothing until
	 * something clears it. It records the player's xPos in heightValue, cancels car sound, puts
	 * the player in mode 1 and switches to state 54.
	 */
	static void startGame3() {
		if (!debugMode) {
			heightValue = player.xPos;
			debugMode = true;
			countdown = 14336;
			Car.cancelSound();
			player.mode = 1;
			setState(54);
		}
	}

	private static void awardPoints(int rewardIndex, int thoughPoints, int modifiedValue, int statUpdateIndex, int countUpdateIndex, boolean bonusApplied) {
		int rewardAmount = priceSteps[rewardIndex];
		if (!demoMode) {
			comboCount += thoughPoints;
		}
		// Energy keeps growing in demo mode once levelTimer reaches 27. The gain is modifiedValue
		// * armorCount >> 12: 256 with armorCount 2048 gives 128, clamped to 4096.
		if (!demoMode || levelTimer >= 27) {
			energy += (modifiedValue * armorCount) >> 12;
		}
		if (energy > 4096) {
			energy = 4096;
		}
		stateFlags |= 1 << 19;
		if (gameMode != 3 && gameMode != 2 && gameMode != 7 && !demoMode) {
			stateFlags |= 4;
		}
		boolean inIWRN = (difficulty == 1 || difficulty == 0 || difficulty == 5) && gameMode != 2
				&& gameMode != 3 && camera.active;
		if (bonusApplied) {
			distanceTravel += rewardAmount;
			hitCount++;
			brakeTimer = 8192;
		} else {
			// When inIWRN holds, a non-bonus reward reaches cameraX2 twice, here and again below;
			// a price of 50 adds 100 and also adds 50 to statValues[13].
			if (inIWRN) {
				cameraX2 += rewardAmount;
				statValues[13] += rewardAmount;
			}
			stateFlags |= 64;
		}
		cameraX2 += rewardAmount;
		statValues[statUpdateIndex] += rewardAmount;
		// A negative index skips the counter, as event 2 passes -1.
		if (countUpdateIndex >= 0) {
			statValues[countUpdateIndex]++;
		}
	}

	static void enqueue(int index, boolean bonusApplied) {
		// The slot index wraps to 0 as soon as it reaches 1, so only slot 0 is used and each call
		// replaces the last label. Its fade value starts at 4096 for drawFloatingScore to count
		// down.
		buttonIdsB[iconCount] = index;
		buttonIdsC[iconCount] = 4096;
		buttonEnabled[iconCount] = bonusApplied;
		if (++iconCount == 1) {
			iconCount = 0;
		}
	}

	static void drawFloatingScore(int startX, int startY) {
		for (int i = 0; i < 1; i++) {
			if (buttonIdsC[i] > 0 || debugMode) {
				// The label rises as its fade value falls: 2048 left gives (4096-2048)*30/4096 =
				// 15 above startY, reaching 30 at zero. The value drops by fadeStep on each draw.
				int progress = (4096 - buttonIdsC[i]) * 30 / 4096;
				buttons[2].setFrame(0);
				// Id 16 shows the boost text instead of a price. In debugMode the label always
				// shows half of cameraX2 as a loss and keeps drawing after the value passes zero.
				if (!debugMode && buttonIdsB[i] != 16) {
					drawTextAt("+$" + priceSteps[buttonIdsB[i]], 2, startX, startY - progress, 17);
				} else if (!debugMode && buttonIdsB[i] == 16) {
					drawTextAt("+Boost", 2, startX, startY - progress, 17);
				} else {
					drawTextAt("-$" + (cameraX2 / 2), 2, startX, startY - progress, 17);
				}
				buttonIdsC[i] -= fadeStep;
			}
		}
	}

	static void applyEvent(int eventCode) {
		// Codes 5, 9 and anything above 20 have no case, so they award nothing but still reach the
		// caps and cooldown check below.
		switch (eventCode) {
			case 0:
				awardPoints(2, 2, 10, 5, 6, false);
				break;
			case 1:
				awardPoints(3, 3, 20, 7, 8, false);
				break;
			case 2:
				awardPoints(1, 2, 25, 13, -1, false);
				break;
			case 3:
				// Awards only when player.speed exceeds 227555.
				if (player.speed > 227555) {
					awardPoints(3, 3, 512, 11, 12, false);
				}
				break;
			case 4:
				awardPoints(3, 1, 16, 9, 10, false);
				break;
			case 6:
				awardPoints(4, 2, 85, 3, 4, false);
				break;
			case 7:
			case 12:
				awardPoints(3, 5, 51, 3, 4, false);
				break;
			case 8:
			case 10:
			case 14:
				awardPoints(5, 5, 256, 3, 4, true);
				break;
			case 11:
				awardPoints(5, 5, 256, 3, 4, true);
				break;
			case 13:
				awardPoints(5, 5, 256, 3, 4, true);
				break;
			case 15:
				// Event 15 awards nothing, and with lapNo 2 or more it returns before the caps and
				// cooldown.
				if (player.lapNo >= 2) {
					return;
				}
				break;
			case 20:
				// Falls through, so event 20 also gets event 16's reward.
				bossSpawned = true;
			case 16:
				awardPoints(8, 15, 1536, 1, 2, true);
				break;
			case 17:
				awardPoints(9, 20, 2048, 1, 2, true);
				break;
			case 18:
				awardPoints(9, 20, 1536, 1, 2, true);
				break;
			case 19:
				awardPoints(8, 15, 768, 1, 2, true);
				break;
		}
		if (comboCount > 100) {
			comboCount = 100;
		}
		if (energy > 4096) {
			energy = 4096;
		}
		// Fires when ammo has run out or code+72 is at least cooldownB, outside game modes 2, 3
		// and 7. After event 8 stores 80, event 7 (79) with ammo left does nothing, while event 10
		// (82) fires and also sets flag 128. Event 17 stores 88, not 89.
		if ((ammo <= 0 || eventCode + 72 >= cooldownB) && gameMode != 3 && gameMode != 2 && gameMode != 7) {
			if (ammo > 0) {
				stateFlags |= 128;
			}
			stateFlags |= 1;
			if (eventCode == 17) {
				cooldownB = 88;
			} else {
				cooldownB = eventCode + 72;
			}
			ammo = 16384;
		}
	}

	static void showIntro() {
		boostTimer = 12288;
		introDone = true;
	}

	/**
	 * With actionCode 0, kinds 3 and 1 give events 17 and 16 and count a kill only in game mode 1.
	 * Other codes map kind 2 to 7 and kind 3 to 11, and kind 1 to 10, or with actionCode 3 to 9 or
	 * 8 depending on whether player.mode is above 1.
	 */
	static void handlePickup(Car car, int actionCode) {
		if (actionCode == 0) {
			if (gameMode == 1) {
				if (car.kind == 3) {
					kills++;
				} else if (car.kind == 1) {
					kills++;
				}
			}
			if (car.kind == 3) {
				applyEvent(17);
			} else if (car.kind == 1) {
				applyEvent(16);
			}
		} else if (car.kind == 2) {
			applyEvent(7);
		} else if (car.kind == 1) {
			if (actionCode == 3) {
				if (player.mode > 1) {
					applyEvent(9);
				} else {
					applyEvent(8);
				}
			} else {
				applyEvent(10);
			}
		} else if (car.kind == 3) {
			applyEvent(11);
		}
	}

	private static int loadLevel(int index, Car targetCar) {
		int result = -1;

		try {
			// Fields are read strictly in stream order, so the statements below must match the
			// resource layout field by field.
			DataReader.open("/6");
			DataReader.seek(index);
			targetCar.respawn(0, 0, 0, 0);
			// The first byte is the return value; the second is read and dropped to keep the
			// stream position.
			result = DataReader.readByte();
			DataReader.readByte();
			// values are fixed point with 12 fractional bits
			targetCar.frame = DataReader.readFixed() << 12;

			int tmpNetEffect = DataReader.readFixed();
			targetCar.baseSpeed = DataReader.scale(tmpNetEffect);

			for (int i = 0; i < 4; i++) {
				tmpNetEffect = DataReader.readFixed();
				// Each speed becomes (v << 12) * 10 / 36, so 36 gives 40960.
				targetCar.speeds[i] = ((tmpNetEffect << 12) * 10) / 36;
			}

			int numInitialWaypoints = DataReader.readByte();
			// A leading 0 precedes the listed values, giving one more entry than the count read.
			targetCar.thresholds = new int[numInitialWaypoints + 1];
			targetCar.thresholds[0] = 0;

			for (int i = 0; i < numInitialWaypoints; i++) {
				tmpNetEffect = DataReader.readFixed();
				targetCar.thresholds[i + 1] = ((tmpNetEffect << 12) * 10) / 36;
			}

			targetCar.sizes = new short[12];
			// Computed as (b * 10) << 12, then divided by 1000, so 100 gives 4096; sizes[3] is
			// never set and stays 0.
			tmpNetEffect = (DataReader.readByte() * 10 << 12) / 1000;
			targetCar.sizes[0] = (short) tmpNetEffect;
			tmpNetEffect = (DataReader.readByte() * 10 << 12) / 1000;
			targetCar.sizes[1] = (short) tmpNetEffect;
			targetCar.sizes[2] = (short) (DataReader.readByte() * 100);
			targetCar.turnRate = targetCar.sizes[2];
			targetCar.sizes[4] = (short) DataReader.readByte();
			targetCar.sizes[5] = (short) DataReader.readByte();
			targetCar.sizes[6] = (short) DataReader.readByte();
			targetCar.sizes[7] = (short) DataReader.readByte();
			targetCar.sizes[8] = (short) DataReader.readByte();
			int tmpCornerWidth = DataReader.readByte();
			targetCar.sizes[9] = (short) (tmpCornerWidth * 10);
			targetCar.sizes[10] = (short) DataReader.readByte();
			targetCar.sizes[11] = (short) DataReader.readByte();

			// Only a kind 0 car fills the shared static Car.spriteData. Other kinds skip the same
			// six groups of count*3 bytes so the level byte is still read in place.
			if (targetCar.kind == 0) {
				Car.spriteData = new byte[6][];
				for (int i = 0; i < 6; i++) {
					int tmpCellIndex = DataReader.readByte();
					Car.spriteData[i] = new byte[tmpCellIndex * 3];

					if (tmpCellIndex > 0) {
						DataReader.readInto(Car.spriteData[i], tmpCellIndex * 3);
					}
				}
			} else {
				for (int i = 0; i < 6; i++) {
					DataReader.skip(DataReader.readByte() * 3);
				}
			}

			if (targetCar.kind == 0 && playerState[4] == 0) {
				applyBonus();
			}

			targetCar.level = (byte) DataReader.readByte();
		} catch (Exception e) {
		}
		return result;
	}

	private static void loadCharMap() {
		charMap = new short[8365];
		ammoTable = new short[3][4];

		try {
			int length = charCodes.length;

			for (int i = 0; i < charMap.length; i++) {
				charMap[i] = 0;
			}

			for (int i = 0; i < length; i++) {
				// Maps each character code to its position in charCodes; codes not listed stay 0,
				// and code 187 is then forced to 25.
				charMap[charCodes[i]] = (byte) i;
			}

			charMap[187] = 25;

			for (int i = 0; i < 3; i++) {
				// No stream is opened here, so this reads records 1 to 3 of whatever DataReader
				// has open, four values each; a failure leaves zeros.
				DataReader.seek(i + 1);

				for (int j = 0; j < 4; j++) {
					ammoTable[i][j] = (short) DataReader.readFixed();
				}
			}
		} catch (Exception e) {
		}
	}

	private static void initPanel(int resId, int regionIndex) {
		buttons[regionIndex] = new Sprite();
		buttons[regionIndex].load(DataReader.readBlock(resId), 0, 0, -1);
		buttons[regionIndex].charMap = charMap;
		buttons[regionIndex].setLayout(0, 0, -1, -1);
		buttons[regionIndex].setLayout(1, 0, -1, -1);
		buttons[regionIndex].setLayout(0, 0, -1, -1);
		// Panels share charMap and take row regionIndex of ammoTable as offsets, so loadCharMap
		// must run first and regionIndex must be 0 to 2. drawScrollingText reads offsets[1] and
		// [2] of panel 0 for line spacing.
		buttons[regionIndex].offsets = ammoTable[regionIndex];
	}

	private static void clearPanel() {
		Sprite s = buttons[1];

		// The null checks let this run on panel 1 even if it was never built or was already
		// cleared.
		if (s != null) {
			if (s.frames != null) {
				for (int i = 0; i < s.frameCount; i++) {
					if (s.frames[i] != null) {
						for (int j = 0; j < s.frames[i].length; j++) {
							s.frames[i][j] = null;
						}

						s.frames[i] = null;
					}
				}
			}

			s.reset();
		}
	}

}
