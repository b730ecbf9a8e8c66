/*
 * Byte offsets in the saved record (RecordStore "F5", record 1) that GameCanvas.saveGame writes
 * and loadGame reads. Bytes 0..6 are single values and bytes 7..41 the 7 x 5 raceMedals rows,
 * at offsets fixed in saveGame itself; everything after follows here in saveGame's order, each
 * block sized from the array it holds (7 cups = cupCount, 11 cars = carModelCount).
 */
final class SaveLayout {
    static final int tutorialOfferedOffset = 7 + 7 * 5;                       // 1 byte
    static final int gameStartedOffset = tutorialOfferedOffset + 1;           // 1 byte
    static final int raceObjectivesMetOffset = gameStartedOffset + 1;         // raceObjectivesMet: 7 x 5 x 2 bytes
    static final int raceRecordsOffset = raceObjectivesMetOffset + 7 * 5 * 2; // raceRecords: 7 x 5 ints
    static final int carPartsOffset = raceRecordsOffset + 7 * 5 * 4;          // carParts: 11 x 8 bytes
    static final int upgradeGridOffset = carPartsOffset + 11 * 8;             // upgradeGrid: 11 x 8 x 4 bytes
    static final int raceStatusOffset = upgradeGridOffset + 11 * 8 * 4;       // raceStatus: 7 x 5 bytes
    static final int upgradeLevelsOffset = raceStatusOffset + 7 * 5;          // upgradeLevels: 11 bytes
    static final int upgradeLevelsLength = 11;
    static final int progressPointsOffset = upgradeLevelsOffset + upgradeLevelsLength; // progressPoints: int
    static final int coinsOffset = progressPointsOffset + 4;                  // coins: int
    static final int coinsSpentOffset = coinsOffset + 4;                      // coinsSpent: int
    static final int completionPercentOffset = coinsSpentOffset + 4;          // completionPercent: int
    static final int raceSettingsOffset = completionPercentOffset + 4;        // raceSettings: 6 bytes
    static final int completionStateOffset = raceSettingsOffset + 6;          // completionState: 1 byte
    static final int recordSize = completionStateOffset + 1;
}
