/*
 * Byte offsets in the saved record (RecordStore "F5", record 1) that GameCanvas.saveGame writes
 * and loadGame reads. Bytes 0..6 are single values and bytes 7..41 the 7 x 5 bonusLevels rows,
 * at offsets fixed in saveGame itself; everything after follows here in saveGame's order, each
 * block sized from the array it holds (7 cups = carCount, 11 cars = slotCount).
 */
final class SaveLayout {
    static final int hasRecordOffset = 7 + 7 * 5;                      // 1 byte
    static final int firstRunOffset = hasRecordOffset + 1;            // 1 byte
    static final int animFramesOffset = firstRunOffset + 1;           // bonusGrid: 7 x 5 x 2 bytes
    static final int bestScoresOffset = animFramesOffset + 7 * 5 * 2; // bestScores2: 7 x 5 ints
    static final int levelDataOffset = bestScoresOffset + 7 * 5 * 4;  // levelData: 11 x 8 bytes
    static final int cellDataOffset = levelDataOffset + 11 * 8;       // upgradeGrid: 11 x 8 x 4 bytes
    static final int boardOffset = cellDataOffset + 11 * 8 * 4;       // carUpgrades: 7 x 5 bytes
    static final int flagMapOffset = boardOffset + 7 * 5;             // upgradeLevels: 11 bytes
    static final int flagMapLength = 11;
    static final int bonusProgressOffset = flagMapOffset + flagMapLength; // lineCount2: int
    static final int coinsOffset = bonusProgressOffset + 4;           // coins: int
    static final int counterOffset = coinsOffset + 4;                 // coinsShown: int
    static final int bonusTimerOffset = counterOffset + 4;            // cursorRow: int
    static final int playerStateOffset = bonusTimerOffset + 4;        // settings: 6 bytes
    static final int dragValueOffset = playerStateOffset + 6;         // dragOffset: 1 byte
    static final int recordSize = dragValueOffset + 1;
}
