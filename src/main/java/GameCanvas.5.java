/*
 * Loads game data in numbered stages and later frees most of it again. runStage is called
 * repeatedly; each call does the work for the current value of stage, advances it, and returns
 * true only when stage 39 is reached. Most stages open one resource file through DataReader, fill
 * static arrays from it, and close it, though files opened at stages 5 and 9 stay open across
 * later stages. Per-slot stages repeat by undoing the increment, with fadeCounter as the slot
 * index. releaseResources drops what loading built, except the current player's unit sprite and
 * sprite 27.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static byte[] keyStates;
	static final int cellCount;
	static Sprite[] sprites;
	static Graphics graphics;
	static final int[][] unitTable;
	static byte[] playerState;
	private static int difficulty;
	private static int slotCount;
	private static int[] colBuffer;

	/**
	 * Despite its name, serves as the slot index for the repeating stages 4, 16 and 21, and is
	 * reset to 0 around them.
	 */
	private static int fadeCounter;
	/**
	 * Current loading step; stage numbers with no case still pass through runStage and are only
	 * incremented.
	 */
	private static int stage;
	private static int[] palette;
	private static long frameStartTime;
	private static boolean needsRedraw;
	private static boolean exiting;

	private static int[] costsB;
	private static byte[] segmentCounts;

	private static byte[][] levelData;
	private static byte[] equipped;
	private static byte[][][] costTable;
	private static byte[] header;

	private static int[] colLimits;
	private static int[] bufferA;
	private static int[][] dataRowsA;
	private static byte[][] dataRowsB;

	private static String appVersion;
	private static Graphics backBuffer;
	private static Image backgroundImage;
	private static Sprite menuLayer;
	private static Sprite dialogBox;
	private static Graphics backBuffer2;
	private static int difficulty2;
	private static byte[] byteFlags;
	/**
	 * Index 0 stays zero; indices 1 to 4 hold the sum, over all 8 groups, of each group's largest
	 * cost entry in that column.
	 */
	private static int[] bonusPercent;
	private static short[] lookupSpecs;
	private static short[] meshEdges;
	private static short[] meshFaces;
	private static short[] bodyData;
	private static short[][] bodyParts;
	private static short[][][] bodyFrames;
	private static short[] headData;
	private static short[][] headParts;
	private static short[][][] headFrames;

	private static Sprite[] iconSprites;
	private static Sprite[] buttons;
	private static boolean[] dirty;

	private static byte[] fileBytes;
	private static short[][] frameBounds;
	private static int[] scoreValues;
	private static byte cursor;
	private static int[] bestScores;
	private static byte[][] bonusLevels;
	private static int[][] hitMasks;
	private static int[][] colorGroups;

	// Runs one step of the staged loading; returns true once all stages are done.
	private static boolean runStage() {
		// A case that wants to run again decrements stage, so the shared stage++ at the end leaves
		// it unchanged for the next call.
		switch (stage) {
			case 1 : {
				DataReader.open("/3");
				DataReader.loadSection(0, difficulty2);
				DataReader.close();
				break;
			}
			case 3 : {
				saveGame();
				if (backgroundImage == null) {
					// The 176x220 back image is created only once and reused on later loads.
					backBuffer = (backgroundImage = Image.createImage(176, 220)).getGraphics();
				}
				hitMasks = new int[slotCount][8];
				colorGroups = new int[slotCount][];
				fileBytes = new byte[slotCount];
				frameBounds = new short[slotCount][6];
				equipped = new byte[8];
				colLimits = new int[5];
				bestScores = new int[slotCount];
				DataReader.open("/6");
				fadeCounter = 0;
				break;
			}
			case 4 : {
				if (fadeCounter < slotCount) {
					int slot = fadeCounter;
					// Each slot's record starts at the offset held in unitTable[slot][0].
					DataReader.seek(unitTable[slot][0]);
					bestScores[slot] = DataReader.readByte();
					DataReader.skip(13);
					// Skips a variable block of count*2+11 bytes, for example a count of 3 skips
					// 17 bytes.
					DataReader.skip((DataReader.readByte() << 1) + 11);
					int k = 0;
					while (k < 6) {
						// Skips six lists whose entries are 3 bytes each.
						DataReader.skip(DataReader.readByte() * 3);
						++k;
					}
					int count = DataReader.readByte();
					colorGroups[slot] = new int[count];
					int idx = 0;
					while (idx < count) {
						// Three bytes form an opaque RGB colour, for example 0x12, 0x34, 0x56 give
						// 0xFF123456.
						colorGroups[slot][idx] = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
						++idx;
					}
					fileBytes[slot] = (byte) DataReader.readByte();
					frameBounds[slot][0] = (short) DataReader.readShort();
					frameBounds[slot][1] = (short) DataReader.readShort();
					frameBounds[slot][2] = (short) DataReader.readByte();
					frameBounds[slot][3] = (short) DataReader.readByte();
					int count2 = DataReader.readByte();
					for (int s3 = 0; s3 < count2; s3++) {
						// slot2 indexes an 8-entry row, so the data must keep it within 0 to 7.
						int slot2 = DataReader.readByte();
						hitMasks[slot][slot2] = DataReader.readShort();
					}
					for (int s3 = 0; s3 < 8; s3++) {
						hitMasks[slot][s3] |= 1;
					}
					// Entry 0 becomes a mask with one bit per colour, for example 3 colours give
					// 0b111 = 7.
					hitMasks[slot][0] = (1 << count) - 1;
					// Repeats stage 4 for the next slot; once every slot is read, the else path
					// closes the file and moves on.
					stage--;
					fadeCounter++;
					break;
				}
				DataReader.close();
				break;
			}
			case 5 : {
				DataReader.open("/9");
				if (menuLayer == null) {
					menuLayer = new Sprite();
					menuLayer = createSprite(0, false, 0);
				}
				DataReader.close();
				// This file stays open through stages 6 to 8 and is closed after the icon sprites
				// are built.
				DataReader.open("/4");
				break;
			}
			case 6 : {
				if (dialogBox == null) {
					dialogBox = new Sprite();
					dialogBox = createSprite(23, false, 0);
				}
				dialogBox.configure(0, 0, -1, -1);
				dialogBox.release();
				break;
			}
			case 7 : {
				graphics.setColor(128);
				pushGraphics();
				drawScreen(false);
				popGraphics();
				break;
			}
			case 8 : {
				iconSprites = new Sprite[7];
				// Icon sprites come from indices 24 to 30.
				for (int i = 0; i < 7; i++) {
					iconSprites[i] = createSprite(i + 24, false, 0);
				}
				DataReader.close();
				break;
			}
			case 9 : {
				// Stays open for the sprite stages that follow and is closed at stage 25.
				DataReader.open("/5");
				break;
			}
			case 12 : {
				buttons[1] = null;
				initPanel(1, 1);
				buttons[1].configure(1, 0, -1, -1);
				break;
			}
			case 13 : {
				initPanel(2, 2);
				break;
			}
			case 14 : {
				fadeCounter = 0;
				break;
			}
			case 15 : {
				loadSprite(43, false);
				break;
			}
			case 16 : {
				if (fadeCounter < slotCount) {
					// A value of -1 marks a slot with no extra sprite to load.
					if (fileBytes[fadeCounter] != -1) {
						loadSprite((int) fileBytes[fadeCounter], false);
					}
					stage--;
					fadeCounter++;
					break;
				}
				fadeCounter = 0;
				break;
			}
			case 18 : {
				loadSprite(28, false);
				break;
			}
			case 19 : {
				loadSprite(27, true);
				break;
			}
			case 21 : {
				if (fadeCounter < slotCount) {
					// Loads each slot's unit sprite; after the last slot, the current player's
					// level entry is made ready.
					loadSprite(unitTable[fadeCounter][2], false);
					fadeCounter++;
					stage--;
					break;
				}
				byte player;
				ensureLoaded(player = playerState[0], levelData[player][0]);
				fadeCounter = 0;
				break;
			}
			case 23 : {
				loadSprite(41, true);
				break;
			}
			case 25 : {
				loadSprite(42, true);
				DataReader.close();
				break;
			}
			case 31 : {
				// Runs only on the first load, because header stays set afterwards.
				if (header == null) {
					DataReader.open("/1");
					DataReader.seek(4);
					header = new byte[5];
					// header[0] is left zero; the four bytes after offset 4 fill indices 1 to 4.
					int i = 1;
					while (i < 5) {
						header[i] = (byte) DataReader.readByte();
						++i;
					}
					bufferA = new int[8];
					costsB = new int[8];
					segmentCounts = new byte[8];
					dataRowsA = new int[8][];
					dataRowsB = new byte[8][];
					costTable = new byte[8][][];
					int k = 0;
					while (k < 8) {
						bufferA[k] = DataReader.readShort();
						costsB[k] = DataReader.readByte();
						segmentCounts[k] = (byte) DataReader.readByte();
						dataRowsA[k] = new int[segmentCounts[k]];
						costTable[k] = new byte[segmentCounts[k]][5];
						dataRowsB[k] = new byte[segmentCounts[k]];
						// Segment 0 stores only its value, so dataRowsB[k][0] and every cost in
						// costTable[k][0] stay zero.
						dataRowsA[k][0] = DataReader.readShort();
						int s3 = 1;
						while (s3 < segmentCounts[k]) {
							int packed = DataReader.readShort();
							// Low 12 bits give the value; the top bits give sign flags for the
							// four costs below.
							dataRowsA[k][s3] = packed & 0xFFF;
							dataRowsB[k][s3] = (byte) DataReader.readByte();
							costTable[k][s3][0] = (byte) DataReader.readByte();
							// upper bits of the packed value hold the sign of each nibble below
							int flags = packed >> 12;
							int word = DataReader.readShort();
							int idx = 1;
							while (idx < 5) {
								// Cost idx comes from nibble idx-1 of word and is negated when
								// flag bit idx-1 is set, for example word 0x4321 with flags 0b0010
								// gives 1, -2, 3, 4.
								costTable[k][s3][idx] = (byte) (word >> (idx - 1 << 2) & 0xF);
								if ((flags >> idx - 1 & 1) != 0) {
									costTable[k][s3][idx] = (byte) (-costTable[k][s3][idx]);
								}
								++idx;
							}
							++s3;
						}
						++k;
					}
					bonusPercent = new int[5];
					int idx = 1;
					while (idx < 5) {
						for (int i3 = 0; i3 < 8; i3++) {
							// The search starts from segment 0, whose costs are zero, so a group
							// whose costs are all negative adds 0.
							byte best = costTable[i3][0][idx];
							for (int j3 = 1; j3 < segmentCounts[i3]; j3++) {
								if (best < costTable[i3][j3][idx]) {
									best = costTable[i3][j3][idx];
								}
							}
							bonusPercent[idx] += best;
						}
						++idx;
					}
					byte maxSegments = 0;
					for (int i3 = 0; i3 < 8; i3++) {
						if (maxSegments < segmentCounts[i3]) {
							maxSegments = segmentCounts[i3];
						}
					}
					// scoreValues is sized to the largest of these counts so any of their index
					// ranges fits in it.
					int max = Math.max(Math.max(Math.max(maxSegments, slotCount), GameCanvas.cellCount), 8);
					cursor = 0;
					scoreValues = new int[max];
					DataReader.close();
				}
				break;
			}
			case 32 : {
				String path = "/8";
				// Errors from opening, seeking and closing this file are ignored.
				try {
					DataReader.open(path);
				} catch (Exception ex) {}
				try {
					DataReader.seek(0);
				} catch (Exception ex) {}
				// Each record holds 4 shorts: the first is read with readLeadValue, the rest with
				// readValue; edges use 6 per record and faces 3.
				lookupSpecs = new short[readCount() << 2];
				int i = 0;
				while (i < lookupSpecs.length) {
					if (i % 4 == 0) {
						lookupSpecs[i] = (short) readLeadValue();
					} else {
						lookupSpecs[i] = (short) readValue();
					}
					++i;
				}
				meshEdges = new short[readCount() * 6];
				i = 0;
				while (i < meshEdges.length) {
					if (i % 6 == 0) {
						meshEdges[i] = (short) readLeadValue();
					} else {
						meshEdges[i] = (short) readValue();
					}
					++i;
				}
				meshFaces = new short[readCount() * 3];
				i = 0;
				while (i < meshFaces.length) {
					if (i % 3 == 0) {
						meshFaces[i] = (short) readLeadValue();
					} else {
						meshFaces[i] = (short) readValue();
					}
					++i;
				}
				int bodyCount;
				// Each body takes 22 shorts in bodyData, plus its own parts array and 5 frame
				// arrays, all filled by loadBlocks.
				bodyData = new short[(bodyCount = readCount()) * 22];
				bodyParts = new short[bodyCount][];
				bodyFrames = new short[bodyCount][5][];
				loadBlocks(bodyCount, bodyData, bodyParts, bodyFrames);
				int headCount;
				headData = new short[(headCount = readCount()) * 22];
				headParts = new short[headCount][];
				headFrames = new short[headCount][5][];
				loadBlocks(headCount, headData, headParts, headFrames);
				try {
					DataReader.close();
				} catch (Exception ex) {}
				break;
			}
			case 33 : {
				DataReader.open("/7");
				// releaseResources unloads exactly this set of entries.
				DataReader.loadEntry(0);
				DataReader.loadEntry(22);
				DataReader.loadEntry(23);
				DataReader.loadEntry(21);
				DataReader.loadEntry(20);
				DataReader.loadEntry(8);
				DataReader.loadEntry(9);
				DataReader.close();
				break;
			}
			case 34 : {
				DataReader.selectEntry(0);
				drawVolumeBar();
				break;
			}
			case 39 : {
				// Returns before stage++, so stage stays at 39 and later calls keep returning
				// true.
				return true;
			}
		}
		stage++;
		return false;
	}

	/**
	 * Undoes most of the loading so the next load rebuilds it, while header and the cost tables
	 * from stage 31 are kept.
	 */
	private static void releaseResources() {
		backgroundImage = null;
		backBuffer = null;
		byte player = playerState[0];
		int skip = unitTable[player][2];
		for (int j = 0; j < 45; j++) {
			// Sprite 27 and the current player's unit sprite from unitTable[player][2] are kept;
			// all others from 0 to 44 are dropped.
			if (j != skip && j != 27) {
				sprites[j] = null;
			}
		}
		DataReader.clearCache();
		DataReader.freeBuffers();
		DataReader.unloadEntry(0);
		DataReader.unloadEntry(22);
		DataReader.unloadEntry(23);
		DataReader.unloadEntry(21);
		DataReader.unloadEntry(20);
		DataReader.unloadEntry(8);
		DataReader.unloadEntry(9);
		colLimits = null;
		hitMasks = null;
		equipped = null;
		bestScores = null;
		clearPanel();
		// iconSprites exists only once stage 8 has run, so it is checked for null.
		if (iconSprites != null) {
			for (int j = 0; j < iconSprites.length; j++) {
				iconSprites[j].release();
				iconSprites[j] = null;
			}
			iconSprites = null;
		}
		appVersion = null;
	}
}
