package app.ui;

import app.core.AppUpdateStates;
import app.core.UiTask;
import app.errors.FormatException;
import app.matrix.BitGrid;
import app.qrcode.DataMaskTester;
import app.qrcode.FormatInfo;
import app.qrcode.VersionInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 同一个类有三种用法：按键去重的后台任务队列、二维码位矩阵解析、四个参数的载体；字段按所用的构造方法存放不同类型的值。
public final class QrCodeDecoder {
    /**
     * Meaning depends on the constructor: task map, name, or cached version.
     */
    public Object cache;
    /**
     * Pending key set, nickname, or cached format info.
     */
    public Object cachedFormat;
    /**
     * Thread pool, id, or the bit grid being parsed.
     */
    public final Object executor;
    /**
     * Shutdown flag, isNew, or a mirror flag that swaps row and column on reads.
     */
    public boolean closed;

    public QrCodeDecoder(int workers) {
        cache = new HashMap<>();
        cachedFormat = new HashSet<>();
        executor = Executors.newFixedThreadPool(workers);
    }

  /**
   * Wraps a {@link BitGrid} for parsing.
   *
   * @param bitGrid bit grid to parse
   * @throws FormatException if dimension is not &gt;= 21 and 1 mod 4
   */
  public QrCodeDecoder(BitGrid bitGrid) throws FormatException {
    int dimension = bitGrid.size;
    // Sizes run 21, 25, 29…; for example, 25 gives version (25 - 17) / 4 = 2.
    if (dimension < 21 || (dimension & 0x03) != 1) {
      throw FormatException.create();
    }
    // Both caches stay null here, so version and format info are read on first use.
    this.executor = bitGrid;
  }

    public QrCodeDecoder(String id, String name, String nickname, boolean isNew) {
        super();
        this.executor = id;
        this.cache = name;
        this.cachedFormat = nickname;
        this.closed = isNew;
    }

  /**
   * Shifts the bit at (i, j) into the result; reads (j, i) instead when the grid is mirrored.
   *
   * @param i bit offset
   * @param j bit offset
   * @return result shifted left by one, with the read bit in the lowest place
   */
  public int accumulateBit(int i, int j, int result) {
    // Only valid after the BitGrid constructor; other constructors store other types here.
    BitGrid grid = (BitGrid) executor;
    boolean isDark = closed ? grid.get(j, i) : grid.get(i, j);
        if (isDark) {
            result = (result << 1) | 0x1;
    } else {
            result = result << 1;
    }
        return result;
  }

  /**
   * Flips every module that the data mask of the parsed format info selects.
   */
  public void unmaskData() {
    // Does nothing until parseFormatInfo has succeeded, so call that first.
    if (cachedFormat == null) {
      return;
    }
    int maskPattern = AppUpdateStates.values(8)[((FormatInfo) cachedFormat).dataMask];
    BitGrid grid = (BitGrid) executor;
    int dimension = grid.size;
    for (int j = 0; j < dimension; j++) {
      for (int i = 0; i < dimension; i++) {
        if (DataMaskTester.isMasked(maskPattern, j, i)) {
          // The flip is applied once per masked module, so a second call restores the masked
          // state.
          grid.flip(i, j);
        }
      }
    }
  }

  /**
   * Reads the version from the grid: small sizes map directly, larger ones are read from
   * the two version blocks, the second block being tried when the first does not fit.
   */
  public VersionInfo parseVersion() throws FormatException {
    if (cache != null) {
      return (VersionInfo) cache;
    }

    int dimension = ((BitGrid) executor).size;
    int result = (dimension - 17) / 4;
    // Versions up to 6 have no version blocks; for example, size 41 gives (41 - 17) / 4 = 6.
    if (result <= 6) {
      return VersionInfo.forNumber(result);
    }
    int qrCodeVersionBits = 0;
    // Each block is 6 × 3 = 18 bits, covering columns dimension-11 to dimension-9.
    int bitIndex0 = dimension - 11;
    for (int j = 5; j >= 0; j--) {
      for (int i = dimension - 9; i >= bitIndex0; i--) {
        qrCodeVersionBits = accumulateBit(i, j, qrCodeVersionBits);
      }
    }
    VersionInfo dimensionForVersion = VersionInfo.decode(qrCodeVersionBits);
    // A decoded version is accepted only if its size, number × 4 + 17, matches the grid.
    if (dimensionForVersion != null && dimensionForVersion.number * 4 + 17 == dimension) {
      cache = dimensionForVersion;
      return dimensionForVersion;
    }

    qrCodeVersionBits = 0;
    for (int i = 5; i >= 0; i--) {
      for (int j = dimension - 9; j >= bitIndex0; j--) {
        qrCodeVersionBits = accumulateBit(i, j, qrCodeVersionBits);
      }
    }
    dimensionForVersion = VersionInfo.decode(qrCodeVersionBits);
    if (dimensionForVersion != null && dimensionForVersion.number * 4 + 17 == dimension) {
      cache = dimensionForVersion;
      return dimensionForVersion;
    }
    throw FormatException.create();
  }

  /**
   * Reads both copies of the format information and decodes them.
   *
   * @return {@link FormatInfo} decoded from the grid
   * @throws FormatException if neither the plain nor the 0x5412-masked bits decode
   */
  public FormatInfo parseFormatInfo() throws FormatException {
    if (cachedFormat != null) {
      return (FormatInfo) cachedFormat;
    }

    // Each copy is 15 bits: 6 + 1 + 1 + 1 + 6 here, and 7 + 8 below.
    int formatInfoBits1 = 0;
    // Read top-left format info bits
    for (int i = 0; i < 6; i++) {
      formatInfoBits1 = accumulateBit(i, 8, formatInfoBits1);
    }
    // .. and skip a bit in the timing pattern ...
    formatInfoBits1 = accumulateBit(7, 8, formatInfoBits1);
    formatInfoBits1 = accumulateBit(8, 8, formatInfoBits1);
    formatInfoBits1 = accumulateBit(8, 7, formatInfoBits1);
    for (int j = 5; j >= 0; j--) {
      formatInfoBits1 = accumulateBit(8, j, formatInfoBits1);
    }

    // Read the top-right/bottom-left copy
    int formatInfoBits2 = 0;
    int dimension = ((BitGrid) executor).size;
    int limit = dimension - 7;
    for (int j = dimension - 1; j >= limit; j--) {
      formatInfoBits2 = accumulateBit(8, j, formatInfoBits2);
    }
    for (int i = dimension - 8; i < dimension; i++) {
      formatInfoBits2 = accumulateBit(i, 8, formatInfoBits2);
    }

    // On failure the field is left null, so a later call reads the grid again.
    cachedFormat = FormatInfo.decode(formatInfoBits1, formatInfoBits2);
    if (cachedFormat != null) {
      return (FormatInfo) cachedFormat;
    }
    // Retry with both copies XOR-ed with the 0x5412 mask.
    cachedFormat = FormatInfo.decode(formatInfoBits1 ^ 0x5412, formatInfoBits2 ^ 0x5412);
    if (cachedFormat != null) {
      return (FormatInfo) cachedFormat;
    }
    throw FormatException.create();
  }

    public synchronized void enqueue(String value, Runnable task) {
        if (closed) return;
        ((HashMap<String, Runnable>) cache).put(value, task);
        if (((HashSet<String>) cachedFormat).add(value)) ((ExecutorService) executor).execute(new UiTask(this, value, 9));
    }

    public synchronized void close() {
        // Any enqueue after this is ignored, and tasks that have not started are dropped.
        closed = true;
        ((HashMap<String, Runnable>) cache).clear();
        ((ExecutorService) executor).shutdown();
    }
}
