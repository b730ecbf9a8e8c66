/*
 * Renders one frame of a pseudo-3D road view onto the shared static Graphics in three passes. The
 * first pass walks six track segments from dropCount. It builds curvature and heading from
 * fixed-point sine lookups and projects each segment start into per-segment screen arrays; a zero
 * in cosTable marks a point that was not projected. The second pass draws segments near to far:
 * walls, sloped edges, ground and two-line road strips. As it goes it shrinks a clip window so
 * farther geometry cannot paint over nearer geometry, and it saves that window for each segment.
 * The third pass goes far to near inside those saved windows, drawing towers, polygon models,
 * buildings, billboards and queued sprites, then overlays speed lines.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so renderScene reads and writes class-wide state, not state held by one
 * instance.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  private static int[] colorCodes = {
    131, 124, 125, 130, 147, 126
  };
  private static int[] horizonOffsets;
  /**
   * Indexed by playerState[1] to pick the colour that fills the whole screen before the tiled
   * frame 1 of hud is drawn.
   */
  private static int[] palette;
  static Graphics graphics;
  static boolean ready;
  static byte[] playerState;
  static int gameMode;
  private static byte[] saveData;
  static int cameraY;
  private static int cameraX;
  static int cameraOffset;
  private static int expGain;
  private static int engineAngle;
  private static int dropCount;
  static int cameraX3;
  private static int heightValue;
  private static int bgTick;
  static int horizonY;
  private static Sprite hud;
  private static int dialogX;
  private static int dialogCols;
  private static int cameraZ;
  private static int gridTop;
  private static int fogColor;
  private static int fogStart;
  /**
   * Road strip images, one per 8-pixel band of row width starting at 22; a row of width w uses
   * image (w - 22) >> 3.
   */
  private static Image[] frameImages;
  private static int frameIndex;
  private static int frameDelay;
  static int carWidth;
  private static int hudColor;
  private static int hudAltColor;
  static byte activeMode;
  /**
   * Width of one lane step inside each road strip image, multiplied by the lane counts cut from
   * the left and right of the road.
   */
  private static short[] frameWidths;
  static int comboMax;
  /**
   * Added to the running curvature angle after each segment step; headingTable holds each
   * segment's heading, compared against engineAngle. comboMax is the segment count, and every
   * index here wraps to 0 when it reaches it.
   */
  static int[] curvatureDeltas;
  static int[] headingTable;
  /**
   * Per-segment byte whose bits 2-3 and 4-5 give how many lane steps are removed from the left and
   * right of the road.
   */
  static byte[] mapData;
  private static byte[] compressedData;
  /**
   * Polygon model records, one short array per record, with compressedData[model] giving the
   * record count.
   */
  private static short[][][] animShorts;
  private static int[] indexBuffer;
  private static int[][] edgeTable;
  private static byte[] byteBufferC;
  static int[] colorTable;
  static byte[] packedBytes;
  static short[] shortsA;
  /**
   * Per-segment object word: the top nibble selects billboard (0x1000), building (0x2000) or
   * polygon model (0x3000), bit 0x800 mirrors it to the other side, and the low 11 bits index its
   * data.
   */
  static short[] frameTable;
  /**
   * Per-segment scenery flags: top two bits 128 for walls, 64 for sloped edges, 192 for towers;
   * bit 0x20 ends an edge run; bits 0x1 and 0x2 pick left and right; the low nibble indexes the
   * edge tables.
   */
  static byte[] extraData;
  /**
   * Segment index of each projected point; posY, sceneScratchC and sceneScratchD hold that point's
   * camera-relative road-centre x, depth and height. All arrays here are indexed 0..6, with 6 as
   * the far end of the last segment.
   */
  private static int[] posX;
  static int[] posY;
  static int[] sceneScratchC;
  static int[] sceneScratchD;
  /**
   * Per-segment direction step components written each frame alongside the point data.
   */
  static int[] accel;
  static int[] angleTable;
  static int[] sceneScratchG;
  private static int[] cosTable;
  /**
   * sceneScratchI, heightTable and offsetX are the clip top, left and width saved per segment by
   * the near-to-far pass and reapplied by the far-to-near pass; index 6 holds the window left
   * after the last segment.
   */
  private static int[] sceneScratchI;
  private static int[] heightTable;
  private static int[] offsetX;
  /**
   * Counts are cleared for each segment at the start of every frame; the lists are drawn segment
   * by segment in the far-to-near pass.
   */
  private static short[] frontSpriteCounts;
  private static Car[][] frontSprites;
  private static short[] backSpriteCounts;
  private static Car[][] backSprites;
  /**
   * Lowest screen row still free for farther geometry; each drawn road strip moves it up.
   */
  private static int clipBottom;
  /**
   * Screen x of the road's left edge at each point; layerOrderB is screen y rounded to even,
   * layerOrderC is width, and cosTable is the projection scale in 4096ths, left at 0 when the
   * point is not projected.
   */
  static int[] indexTable;
  private static int[] layerOrderB;
  static int[] layerOrderC;
  private static int animCount;
  private static int paletteSize;
  private static int shadeLevel;
  private static int fadeLevel;
  private static int[] cellOffsets;
  /**
   * World width and height of each building; cellOffsets holds its face colour.
   */
  private static short[] cellIdsA;
  private static short[] cellIdsB;
  private static int colorA;
  private static int colorB;
  private static int colorC;
  private static int colCount;
  private static int offsetY;
  private static int offsetX2;
  private static int colorD;
  private static int colorE;
  static Car player;
  static Car enemyObj;
  static Car bulletSprite;
  static Car camera;
  static Car companionSprite;
  static Car bossSprite;
  static Car[] actors;
  static boolean debugMode;
  /**
   * Five [angle, radius offset] pairs used to place the radial speed lines.
   */
  private static int[][] rivalPositions;
  private static int hitCount3;
  static int frameCounter;
  public static int difficulty;
  private static int screenOffsetX;
  private static int screenOffsetY;
  private static int[] animOffsets;
  /**
   * Eight lists of indices into animOffsets triples, cycled to animate the second set of speed
   * lines.
   */
  private static int[][] pathNodes;

  /**
   * Needs graphics set and every per-segment array at least 7 long, because index 6 is written
   * after both segment loops.
   */
  private static void renderScene()
  {
    int x = 0;
    int y = 0;
    int z = 0;

    int segIndex = dropCount;
    int angle = expGain;
    // Angles index a 2048-entry sine table (mask 0x7FF) scaled by 4096, so sinTable[512 - a &
    // 0x7FF] acts as the cosine of a, since 512 is a quarter turn.
    int tmp = headingTable[segIndex] - engineAngle;

    // Start point relative to the camera: lateral offset from heightValue, depth from cameraX3,
    // height from cameraX.
    int x2 = -heightValue;
    int y2 = -cameraX3;
    int z2 = -cameraX;

    // Height the player has climbed inside its current segment, so the view follows the slope
    // smoothly. One full segment is 1024 units, hence the << 10 term added when the player is
    // already past dropCount.
    int rise = player.segmentOffset * DataReader.sinTable[512 - (headingTable[player.segmentIndex] - engineAngle) & 0x7FF] >> 12;

    if (player.segmentIndex != dropCount) {
      rise += DataReader.sinTable[512 - (headingTable[dropCount] - engineAngle) & 0x7FF] << 10 >> 12;
    }
    // bgTick is subtracted together with the climb to lower the starting height.
    z2 -= rise + bgTick;

    // Full road width; the road runs from centre - carWidth to centre + carWidth.
    int dw = carWidth << 1;
    int dy = 0;
    int i;
    // project the six track segments ahead of the camera
    for (i = 0; i < 6; i++) {
      frontSpriteCounts[i] = 0;
      backSpriteCounts[i] = 0;

      // Direction of one step: lateral from the curvature angle, depth and height from the heading
      // relative to engineAngle. Each is divided by 4 when applied, so a full-scale 4096 component
      // moves 1024 units.
      int dx = -DataReader.sinTable[512 - angle & 0x7FF];
      dy = DataReader.sinTable[angle & 0x7FF] * DataReader.sinTable[tmp & 0x7FF] >> 12;
      int dz = DataReader.sinTable[512 - tmp & 0x7FF];

      // The start of segment i is stored before stepping, so index i always describes the near end
      // of segment i.
      posX[i] = segIndex;
      posY[i] = x2;
      sceneScratchC[i] = y2;
      sceneScratchD[i] = z2;
      accel[i] = dx;
      angleTable[i] = dy;
      sceneScratchG[i] = dz;

      int x1 = x2 - carWidth;
      int y1 = y2;
      int z1 = z2;

      x2 += dx >> 2;
      y2 += dy >> 2;
      z2 += dz >> 2;

      x = x2 - carWidth;
      y = y2;
      z = z2;

      layerOrderC[i] = 0;
      // Cleared first so that a segment whose far end is behind the near plane (depth below 500)
      // stays marked as not projected.
      cosTable[i] = 0;

      if (y >= 500) {
        if (y1 < 500) {
          // clip the segment start to the near plane
          x1 += (x - x1) * (500 - y1) / (y - y1);
          z1 += (z - z1) * (500 - y1) / (y - y1);
          y1 = 500;
        }
        // Perspective scale in 4096ths. With cameraY 200 and depth 1000 the scale is 819, and x
        // -400 maps to 88 + (-400 * 819 >> 12) = 8, since 88 is the centre of the 176-pixel
        // screen.
        int coef = (cameraY << 12) / y1;

        // Height is measured from 100 units above the track, and larger height moves up the screen
        // from horizonY.
        int sy = horizonY - ((z1 - 100) * coef >> 12);
        int sx = 88 + (x1 * coef >> 12);
        int sw = dw * coef >> 12;

        // Rounds odd rows up to even (37 becomes 38, 36 stays 36), because the road strip loop
        // steps two rows at a time.
        sy++; sy &= -2;

        // Width is clamped to 22..430 so the strip image index (w - 22) >> 3 stays in range. A
        // narrow road is widened about its centre: width 10 shifts x by (10 - 22) >> 1 = -6.
        if (sw < 22) {
          sx += sw - 22 >> 1;
          sw = 22;
        } else if (sw > 430) {
          int d = sw - 430;
          // An over-wide road keeps its position relative to the camera: besides half the excess,
          // it shifts by the excess times heightValue over the road width.
          sx += (d >> 1) + d * heightValue / (carWidth << 1);
          sw = 430;
        }

        indexTable[i] = sx;
        layerOrderB[i] = sy;
        layerOrderC[i] = sw;
        cosTable[i] = coef;
      }

      segIndex++;
      if (segIndex >= comboMax)
        segIndex = 0;
      angle += curvatureDeltas[segIndex];
      tmp = headingTable[segIndex] - engineAngle;
    }
    // The far end of the sixth segment is projected separately, and only when it is past the near
    // plane and still heading away (dy > 0).
    layerOrderC[i] = 0;
    cosTable[i] = 0;

    if (y >= 500 && dy > 0) {
      int coef = (cameraY << 12) / y;
      int sy = horizonY - ((z - 100) * coef >> 12);
      int sx = 88 + (x * coef >> 12);
      int sw = dw * coef >> 12;
      sy++; sy &= -2;
      posY[i] = x2;
      sceneScratchC[i] = y2;
      sceneScratchD[i] = z2;
      if (sw < 22) {
        sx += sw - 22 >> 1;
        sw = 22;
      }

      indexTable[i] = sx;
      layerOrderB[i] = sy;
      layerOrderC[i] = sw;
      cosTable[i] = coef;
    }

    drawBackground();
    drawRegion(0, 0, 176, 220);
    // Frame 1 of hud is tiled across the 176-pixel width at steps of its own width; a 40-pixel
    // frame is drawn at x = 0, 40, 80, 120 and 160.
    int sloganStep = hud.getFrameWidth(1);

    hud.getFrameHeight(1);
    x = 0;
    graphics.setColor(palette[playerState[1]]);
    Sprite.fillRect(graphics, 0, 0, 176, 220);
    while (x < 176) {
      hud.drawFrame(graphics, 1, x, 0, 0);
      x += sloganStep;
    }
    drawRegion(0, 0, 176, 220);

    int prevTypeLeft = 0;
    int prevTypeRight = 0;
    int ex1 = 0;
    int ex2 = 0;
    int edgeRun = 0;
    int drawLeftEdge = 0; int drawRightEdge = 0;
    int segIdx = dropCount;

    // The clip window starts as the whole play area. clipLeft and clipRight2 are its left and
    // right edges, clipRight its width and clipTop its top row, all shifted by screenOffsetX.
    clipBottom = 220;
    int clipTop = 220;
    int clipLeft = 0 - screenOffsetX;
    int clipRight = 176;
    int clipRight2 = clipLeft + 176;

    graphics.setColor(16711680);
    drawBackground();

    for (int seg = 0; seg < 6; seg++) {
      int patch = 0;
      int patchRoad = 0;

      // Only segments with both ends projected are drawn; the else branch still advances segIdx so
      // track indices stay in step with seg.
      if (layerOrderC[seg] != 0 && layerOrderC[seg + 1] != 0) {
        sceneScratchI[seg] = clipTop;
        heightTable[seg] = clipLeft;
        offsetX[seg] = clipRight;

        int x12 = indexTable[seg];
        int y12 = layerOrderB[seg];
        int w12 = layerOrderC[seg];
        int x22 = indexTable[seg + 1];
        int y22 = layerOrderB[seg + 1];
        int w22 = layerOrderC[seg + 1];

        int type1 = mapData[segIdx] >> 2 & 0x3;
        int type2 = mapData[segIdx] >> 4 & 0x3;

        int roadX1;
        int roadX2;
        int roadW1;
        int roadW2;
        // No lanes cut: the road spans its full width. If the cuts reach activeMode lanes, the
        // road collapses to a zero-width line at its centre. Otherwise each side loses type steps
        // of width / activeMode: width 200, activeMode 4 and type1 1 give x + 50 and width 150.
        if (type1 <= 0 && type2 <= 0) {
          roadX1 = x12;
          roadX2 = x22;
          roadW1 = w12;
          roadW2 = w22;
        } else if (type1 + type2 >= activeMode) {
          roadX1 = x12 + (w12 >> 1);
          roadX2 = x22 + (w22 >> 1);
          roadW1 = 0;
          roadW2 = 0;
        } else {
          int stepX1 = w12 / activeMode;
          int stepX2 = w22 / activeMode;
          int shiftX1 = stepX1 * type1;
          int shiftX2 = stepX2 * type1;

          roadX1 = x12 + shiftX1;
          roadW1 = w12 - (shiftX1 + stepX1 * type2);
          roadX2 = x22 + shiftX2;
          roadW2 = w22 - (shiftX2 + stepX2 * type2);
        }

        // A change in lane layout breaks the current wall or edge run, so the next wall or edge
        // restarts from its own near end.
        if (type1 != prevTypeLeft || type2 != prevTypeRight) {
          edgeRun = 0;
        }

        prevTypeLeft = type1;
        prevTypeRight = type2;

        byte v3 = extraData[segIdx];

        // 36 is the top row used by every fill and clip here, so a segment is drawn only when its
        // near end is at or below it and its far end is not below the screen.
        if (y12 >= 36 && y22 <= 220) {
          int depth;
          int fogAmount;
          if ((depth = sceneScratchC[seg]) > fogStart) {
            // Fog rises linearly from 0 at fogStart to 256 at depth 6144. With fogStart 2048,
            // depth 4096 gives (2048 << 8) / 4096 = 128.
            fogAmount = (depth - fogStart << 8) / (6144 - fogStart);
          } else {
            fogAmount = 0;
          }

          // side walls beside the road
          if ((v3 & 0xC0) == 128) {
            // Wall sides are read from the flags only at the start of a run; later segments keep
            // the choice made there.
            if (edgeRun == 0) {
              drawLeftEdge = (v3 & 0x1) != 0 ? 1 : 0;
              drawRightEdge = (v3 & 0x2) != 0 ? 1 : 0;
            }

            // Colours alternate by segment parity to give a striped look.
            int clr = (segIdx & 0x1) == 0 ? colorD : colorE;

            int color = blendColor(fogColor, clr, fogAmount);
            graphics.setColor(color);
            int bottom = clipBottom;

            if (drawLeftEdge != 0) {
              int lo;
              int hi;
              if (roadX1 < roadX2) {
                lo = roadX1;
                hi = roadX2;
              } else {
                lo = roadX2;
                hi = roadX1;
                if (roadX1 > clipLeft) {
                  // When the road moves left, this segment's saved window is narrowed to start at
                  // the wall's inner edge, so its sprites are clipped behind the wall.
                  offsetX[seg] += heightTable[seg] - hi;
                  heightTable[seg] = hi;
                }
              }

              if (hi > clipRight2) {
                hi = clipRight2;
              }

              if (hi > clipLeft) {
                // At the start of a run, or on the nearest segment, the wall extends to the
                // screen's left edge instead of starting at the road edge.
                if (edgeRun == 0 || seg == 0) {
                  lo = 0 - screenOffsetX;
                }
                if (lo < clipLeft) {
                  lo = clipLeft;
                }
                graphics.fillRect(lo, 36, hi - lo, bottom - 36);

                // The remaining window now starts at the wall's inner edge; the width shrinks by
                // the same amount to keep the right edge fixed.
                clipRight += clipLeft - hi;
                clipLeft = hi;
              }
              patch = 1;
            }

            if (drawRightEdge != 0) {
              int hi = roadX1 + roadW1;
              int lo;
              if ((lo = roadX2 + roadW2) > hi) {
                int swap = hi;
                hi = lo;
                lo = swap;
                if (swap < clipRight2) {
                  offsetX[seg] = lo - heightTable[seg];
                }
              }

              if (lo < clipLeft) {
                lo = clipLeft;
              }

              if (lo < clipRight2) {
                if (edgeRun == 0 || seg == 0) {
                  hi = 176 - screenOffsetX;
                }
                if (hi > clipRight2) {
                  hi = clipRight2;
                }
                graphics.fillRect(lo, 36, hi - lo, bottom - 36);

                // The window's width is cut so it ends at the right wall's inner edge.
                clipRight = lo - clipLeft;
              }
              patchRoad = 1;
            }

            edgeRun = 1;
          }

          // Right edge recomputed after any wall changes so the following fills use the narrowed
          // window.
          clipRight2 = clipLeft + clipRight;

          // The far end is lower on screen than the near end, as past a crest: nothing is filled,
          // but the clip top drops to the near end for this segment's sprites.
          if (y12 < y22) {
            if (y12 < clipTop) {
              clipTop = y12 + 1;
            }
            sceneScratchI[seg] = clipTop;
          } else if (y12 >= y22) {
            int py = y12;

            // The bottom row starts at the near end but is kept above rows already filled by
            // nearer segments and inside the screen.
            if (y12 >= clipBottom)
              py = clipBottom - 2;
            else if (py >= 220) {
              py = 218;
            }

            if (y22 < 36) {
              y22 = 36;
            }
            if (py >= y22 && offsetX[seg] > 0) {
              // Ground colour alternates by segment parity, and is passed with gridTop and the fog
              // amount to blendColor.
              int colorIndex = (segIdx & 0x1) == 0 ? frameIndex : frameDelay;

              int groundColor = blendColor(gridTop, colorIndex, fogAmount);

              // sloped road edges
              if ((v3 & 0xC0) == 64) {
                int idx = v3 & 0xF;
                int clrIdx = edgeTable[idx][segIdx & 0x1];
                int colorEdge = blendColor(fogColor, clrIdx, fogAmount);

                // indexBuffer gives the edge's world width, projected with this segment's and the
                // next segment's scale.
                int sc = indexBuffer[idx];
                int lastScale = cosTable[seg + 1];

                // On the first segment of a run the near-end x of each edge is computed;
                // afterwards ex1 and ex2 carry the previous far-end x forward, so consecutive edge
                // pieces join.
                if (edgeRun == 0) {
                  drawLeftEdge = 0;
                  drawRightEdge = 0;
                  byte edgeCode = byteBufferC[idx];

                  int edgeW = sc * cosTable[seg] >> 12;

                  if ((edgeCode & 0x1) != 0) {
                    ex1 = roadX1 - edgeW;
                    drawLeftEdge = 1;
                  }

                  if ((edgeCode & 0x2) != 0) {
                    ex2 = roadX1 + roadW1 + edgeW;
                    drawRightEdge = 1;
                  }

                  edgeRun = 1;
                }

                int w = sc * lastScale >> 12;
                int leftLimit = 0;

                if (drawLeftEdge != 0) {
                  int xOld = ex1;
                  int xNew = roadX2 - w;
                  ex1 = xNew;
                  int yCut = y12;
                  int cornerX;
                  int cornerY;
                  int farX;

                  // When the edge moves right toward the road, a near end left of the clip is cut
                  // where the edge crosses clipLeft, and yCut is the row found by interpolating
                  // between the two ends.
                  if (xNew > xOld) {
                    if (xOld < clipLeft) {
                      yCut = y22 + (y12 - y22) * (clipLeft - xNew) / (xOld - xNew) + 1;
                      xOld = clipLeft;
                    }
                    cornerX = xOld;
                    cornerY = y22;
                    farX = xNew;
                  } else {
                    if (xNew < clipLeft) {
                      xNew = clipLeft;
                    }
                    cornerX = xNew;
                    cornerY = y12;
                    farX = xOld;
                  }

                  int max;
                  // Ground fill runs up to 4 pixels past the road's left edge so no gap shows
                  // under the road strip images.
                  if ((max = Math.max(roadX1 + 4, roadX2 + 4)) > clipLeft) {
                    if (max > farX) {
                      graphics.setColor(groundColor);
                      Sprite.fillRect(graphics, cornerX, y22, max - cornerX, y12 - y22);
                    }
                    graphics.setColor(colorEdge);

                    if (farX > clipLeft) {
                      Sprite.fillTriangle(graphics, xOld, yCut, xNew, y22, cornerX, cornerY);
                    }

                    if (cornerX > clipLeft) {
                      Sprite.fillRect(graphics, clipLeft, y22, cornerX - clipLeft, y12 - y22);
                    }
                  }

                  patch = 1;
                  // Stops the right-hand ground fill from reaching back over the left side.
                  leftLimit = Math.max(roadX1, roadX2);
                }

                if (drawRightEdge != 0) {
                  int xOld = ex2;
                  int xNew = roadX2 + roadW2 + w;
                  ex2 = xNew;
                  int yCut = y12;
                  int cornerX;
                  int farX;
                  int cornerY;

                  if (xNew < xOld) {
                    if (xOld > clipRight2) {
                      yCut = y22 + (y12 - y22) * (clipRight2 - xNew) / (xOld - xNew) + 1;
                      xOld = clipRight2;
                    }
                    cornerX = xOld;
                    farX = xNew;
                    cornerY = y22;
                  } else {
                    if (xNew > clipRight2) {
                      xNew = clipRight2;
                    }
                    cornerX = xNew;
                    farX = xOld;
                    cornerY = y12;
                  }

                  int min;
                  if ((min = Math.min(roadX1 + roadW1 - 4, roadX2 + roadW2 - 4)) < clipRight2) {
                    if (min < farX) {
                      graphics.setColor(groundColor);
                      if (min < leftLimit) {
                        min = leftLimit;
                      }
                      Sprite.fillRect(graphics, min, y22, cornerX - min, y12 - y22);
                    }
                    graphics.setColor(colorEdge);

                    if (farX < clipRight2) {
                      Sprite.fillTriangle(graphics, xOld, yCut, xNew, y22, cornerX, cornerY);
                    }

                    if (cornerX < clipRight2) {
                      Sprite.fillRect(graphics, cornerX, y22, clipRight2 - cornerX, y12 - y22);
                    }
                  }
                  patchRoad = 1;
                }
              }

              // Sides without a sloped edge or wall get plain ground from the clip edge to 4
              // pixels under the road.
              if (patch == 0) {
                int min = Math.min(Math.max(roadX1, roadX2) + 4, clipRight2);

                if (clipLeft < min) {
                  graphics.setColor(groundColor);
                  Sprite.fillRect(graphics, clipLeft, y22, min - clipLeft, y12 - y22);
                }
              }

              if (patchRoad == 0) {
                int max = Math.max(Math.min(roadX1 + roadW1, roadX2 + roadW2) - 4, clipLeft);

                if (clipRight2 > max) {
                  graphics.setColor(groundColor);
                  Sprite.fillRect(graphics, max, y22, clipRight2 - max, y12 - y22);
                }
              }

              // Road x and width steps per row in 16.16 fixed point. Here y22 <= y12, so the
              // divisor is at most -1 and never zero.
              int dtx = (x22 - x12 << 16) / (y22 - y12 - 1);
              int dtw = (w22 - w12 << 16) / (y22 - y12 - 1);

              int tx = (x12 << 16) + (py - y12) * dtx;
              int tw = (w12 << 16) + (py - y12) * dtw;
              int stepX = dtx << 1;
              int stepW = dtw << 1;

              // road surface, drawn bottom-up two lines at a time
              if (type1 + type2 < activeMode) {
                Image[] images = frameImages;

                while (py >= y22) {
                  // Each row picks the strip image for its width and centres it on the
                  // interpolated road.
                  int rowW = tw >> 16;
                  int frame = rowW - 22 >> 3;
                  int width = images[frame].getWidth();
                  int rowX = (tx >> 16) - (width - rowW >> 1);
                  int cut = frameWidths[frame] * type1;
                  int drawX = rowX + cut;
                  int drawW = width - (cut + frameWidths[frame] * type2);

                  int over;
                  // Clipping changes drawX and cut together, so drawX - cut stays equal to rowX;
                  // the image is always placed at rowX, and the clipped width only decides whether
                  // anything is visible.
                  if ((over = drawX - heightTable[seg]) < 0) {
                    drawW += over;
                    cut -= over;
                    drawX = heightTable[seg];
                  }

                  if ((over = heightTable[seg] + offsetX[seg] - (drawX + drawW)) < 0) {
                    drawW += over;
                  }

                  if (drawW > 0) {
                    Sprite.drawImage(graphics, images[frame], drawX - cut, py);
                  }

                  py -= 2;
                  tx -= stepX;
                  tw -= stepW;
                }
                // py has already stepped past the last drawn row, so + 2 records that row as the
                // new lowest free row; a collapsed road instead frees everything below its far
                // end.
                clipBottom = py + 2;
              } else {
                clipBottom = y22;
              }
            }
          }
        }
        segIdx++;
        if (segIdx >= comboMax) {
          segIdx = 0;
        }

        // Bit 0x20 ends the run after this segment, so the next one re-reads its wall or edge
        // flags.
        if ((v3 & 0x20) != 0) {
          edgeRun = 0;
        }

        // Both sides of each end share the same scale and height, so each quad below is a flat
        // band across the track.
        int s11 = cosTable[seg]; int s12 = cosTable[seg]; int s21 = cosTable[seg + 1]; int s22 = cosTable[seg + 1];

        int zA1 = sceneScratchD[seg]; int zA2 = sceneScratchD[seg];
        int zB1 = sceneScratchD[seg + 1]; int zB2 = sceneScratchD[seg + 1];

        int sy11 = horizonY - ((zA1 - 100) * s11 >> 12) + 1;
        int sy12 = horizonY - ((zA2 - 100) * s12 >> 12) + 1;
        int sy21 = horizonY - ((zB1 - 100) * s21 >> 12) + 1;
        int sy22 = horizonY - ((zB2 - 100) * s22 >> 12) + 1;

        // centre line on every other segment
        if (segIdx % 2 == 0) {
          int lx1 = -50 + posY[seg];
          int rx1 = 50 + posY[seg];
          int lx2 = -50 + posY[seg + 1];
          int rx2 = 50 + posY[seg + 1];

          int tx11 = 88 + (lx1 * s11 >> 12);
          int tx12 = 88 + (rx1 * s12 >> 12);
          int tx21 = 88 + (lx2 * s21 >> 12);
          int tx22 = 88 + (rx2 * s22 >> 12);

          graphics.setColor(16777215);

          // Quads are drawn only when the far end is above the near end on screen.
          if (sy21 < sy11 && sy22 < sy12) {
            drawTriangle(tx11, sy11, tx12, sy12, tx21, sy21);
            drawTriangle(tx12, sy12, tx21, sy21, tx22, sy22);
          }
        }

        // Two white stripes outside the road on each side, each 120 units wide, at offsets built
        // from 430, half of carWidth and 50.
        int xa1 = -430 - (carWidth >> 1) - 160 + posY[seg] - 50;
        int xa2 = -430 - (carWidth >> 1) - 40 + posY[seg] - 50;
        int xb1 = -430 - (carWidth >> 1) - 160 + posY[seg + 1] - 50;
        int xb2 = -430 - (carWidth >> 1) - 40 + posY[seg + 1] - 50;

        xa1 = 88 + (xa1 * s11 >> 12);
        xa2 = 88 + (xa2 * s12 >> 12);
        xb1 = 88 + (xb1 * s21 >> 12);
        xb2 = 88 + (xb2 * s22 >> 12);

        graphics.setColor(16777215);

        if (sy21 < sy11 && sy22 < sy12) {
          drawTriangle(xa1, sy11, xa2, sy12, xb1, sy21);
          drawTriangle(xa2, sy12, xb1, sy21, xb2, sy22);
        }

        int x11 = 430 + (carWidth >> 1) + 40 + posY[seg] - -50;
        int x12b = 430 + (carWidth >> 1) + 160 + posY[seg] - -50;
        int x21 = 430 + (carWidth >> 1) + 40 + posY[seg + 1] - -50;
        int x22b = 430 + (carWidth >> 1) + 160 + posY[seg + 1] - -50;

        x11 = 88 + (x11 * s11 >> 12);
        x12b = 88 + (x12b * s12 >> 12);
        x21 = 88 + (x21 * s21 >> 12);
        x22b = 88 + (x22b * s22 >> 12);

        if (sy21 < sy11 && sy22 < sy12) {
          drawTriangle(x11, sy11, x12b, sy12, x21, sy21);
          drawTriangle(x12b, sy12, x21, sy21, x22b, sy22);
        }
      } else {
        segIdx++;
        if (segIdx >= comboMax)
          segIdx = 0;
      }
    }

    // The window left after the nearest-first pass bounds the backdrop drawn next.
    heightTable[6] = clipLeft;
    offsetX[6] = clipRight;
    drawBackground();

    // The backdrop height is the height of hud frame 0. It is cut so its bottom does not pass
    // clipBottom, the top of the road drawn so far.
    int edgeIndex = hud.getFrameHeight(0);
    int widthIndex;
    if ((widthIndex = dialogCols + edgeIndex) == 200) {
      widthIndex = 275;
    }

    if (widthIndex > clipBottom) {
      edgeIndex = clipBottom - dialogCols;
      widthIndex = clipBottom;
    }

    if (offsetX[6] > 0) {
      if (edgeIndex > 0) {
        int dx1;
        int dy1;
        // Frame 0 is drawn twice, at dialogX and 176 pixels to its left, each clipped to its own
        // part of the remaining window, so a horizontally scrolling backdrop wraps seamlessly.
        if (screenOffsetX + 176 < heightTable[6]) {
          dx1 = heightTable[6];
          dy1 = 0;
        } else {
          dx1 = Math.max(heightTable[6], dialogX - screenOffsetX);
          dy1 = Math.min(heightTable[6] + offsetX[6], screenOffsetX + 176) - dx1;
        }

        Sprite.clipRect(graphics, dx1, dialogCols, dy1, edgeIndex);

        if (dy1 > 0) {
          hud.drawFrame(graphics, 0, dialogX - screenOffsetX, dialogCols, 0);
        }

        if (dialogX - screenOffsetX < heightTable[6]) {
          dx1 = heightTable[6];
          dy1 = 0;
        } else {
          dx1 = Math.max(heightTable[6], -screenOffsetX);
          dy1 = Math.min(heightTable[6] + offsetX[6], dialogX - screenOffsetX) - dx1;
        }

        Sprite.clipRect(graphics, dx1, dialogCols, dy1, edgeIndex);

        if (dy1 > 0) {
          hud.drawFrame(graphics, 0, -176 + dialogX - screenOffsetX, dialogCols, 0);
        }

        Sprite.clipRect(graphics, heightTable[6], 36, offsetX[6], 184);
      }

      // Rows between the backdrop's bottom and the drawn road are filled with gridTop.
      if (widthIndex < clipBottom) {
        graphics.setColor(gridTop);
        Sprite.fillRect(graphics, 0 - screenOffsetX, widthIndex, 176, clipBottom - widthIndex);
      }
    }

    // Sprites are queued before the far-to-near pass; in gameModes 2, 3 and 7 only the actors and
    // the player are queued.
    if (!debugMode) {
      for (int j = 0; j < actors.length; j++) {
        registerSprite(actors[j]);
      }
    }

    if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
      registerSprite(bossSprite);
    }
    if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
      registerSprite(enemyObj);
    }
    if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
      registerSprite(companionSprite);
    }
    if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
      registerSprite(bulletSprite);
    }
    registerSprite(player);

    int cellW = 0;
    int cellH = 0;
    int cellStepX = 0;
    int cellStepY = 0;

    // Lateral drift of the road centre over three segments, used to bend the speed lines toward
    // the curve.
    hitCount3 = (posY[3] - posY[0]) / 10;

    // roadside objects and sprites, far to near
    for (int seg = 5; seg >= 0; seg--) {
      drawBackground();
      Sprite.setClip(graphics, heightTable[seg], 36, offsetX[seg], sceneScratchI[seg] - 36);

      int segId = posX[seg];
      int px = posY[seg];
      int depth = sceneScratchC[seg];
      int zz = sceneScratchD[seg];
      int scale = cosTable[seg];

      int fogAmount;
      if (depth > fogStart) {
        fogAmount = (depth - fogStart << 8) / (6144 - fogStart);
      } else {
        fogAmount = 0;
      }

      if ((difficulty == 1 || difficulty == 0 || difficulty == 5)
          && gameMode != 2 && gameMode != 3 && camera.active && seg == 4) {
        camera.drawMarker();
      }

      byte kind;
      if ((kind = extraData[segId]) != 0 && (kind & 0xC0) == 192) {
        int sx0;
        int sx1;
        int road0;
        // On the nearest segment a tower spans the whole screen from row 36; otherwise it spans
        // the projected road, with its beam bottom at offsetX2 above the track.
        if (seg == 0) {
          sx0 = 0 - screenOffsetX;
          sx1 = 176 - screenOffsetX;
          road0 = 36;
        } else {
          sx1 = (sx0 = indexTable[seg]) + layerOrderC[seg];
          road0 = horizonY - ((zz + offsetX2) * scale >> 12);
        }

        if ((extraData[segId - 1] & 0xC0) == 192 && (extraData[segId + 1] & 0xC0) == 192) {
          // Pillar width is the road width times colCount over 1024: a 100-pixel road with
          // colCount 256 gives 25-pixel pillars. The two pillars stand outside the road and the
          // beam joins them above it.
          int towerSize = (sx1 - sx0) * colCount >> 10;
          int towerBase = layerOrderB[seg];
          int towerTop = road0 - (towerBase - road0) * offsetY / offsetX2;
          int towerColor;
          // Inside a run of towers the colours alternate by parity and skip fog; a lone tower uses
          // colorC with fog.
          if ((segId & 0x1) == 0) {
            towerColor = colorA;
          } else {
            towerColor = colorB;
          }

          graphics.setColor(towerColor);
          drawClipped(sx0 - towerSize, towerTop, towerSize, towerBase - towerTop);
          drawClipped(sx1, towerTop, towerSize, towerBase - towerTop);
          drawClipped(sx0, towerTop, sx1 - sx0, road0 - towerTop);
        } else {
          int towerSize = (sx1 - sx0) * colCount >> 10;
          int towerBase = layerOrderB[seg];
          int towerTop = road0 - (towerBase - road0) * offsetY / offsetX2;
          int towerColor = colorC;

          if (fogAmount > 0) {
            towerColor = blendColor(fogColor, towerColor, fogAmount);
          }

          graphics.setColor(towerColor);
          drawClipped(sx0 - towerSize, towerTop, towerSize, towerBase - towerTop);
          drawClipped(sx1, towerTop, towerSize, towerBase - towerTop);
          drawClipped(sx0, towerTop, sx1 - sx0, road0 - towerTop);
        }
      }

      short obj;
      // Objects are drawn only beyond depth 500, which also keeps the billboard scale division
      // below from dividing by zero.
      if ((obj = frameTable[segId]) != 0 && depth > 500) {
        // polygon model made of colour, box, triangle and line records
        if ((obj & 0xF000) == 12288 && seg != 0 && seg < 15) {
          int mirror = (obj & 0x800) != 0 ? 1 : 0;
          int polyIndex = obj & 0x7FF;
          int clr = 0;

          for (int idx = 0; idx < compressedData[polyIndex]; idx++) {
            short[] pd;
            if ((pd = animShorts[polyIndex][idx])[0] == 0) {
              // Record type 0 sets the colour from three bytes, pd[1] red, pd[2] green and pd[3]
              // blue, and applies fog.
              clr = pd[3] + (pd[2] << 8) + (pd[1] << 16);

              if (fogAmount != 0) {
                clr = blendColor(fogColor, clr, fogAmount);
              }
            } else if (pd[0] == 1) {
              int xRight;
              int xLeft;
              if (mirror != 0) {
                // Record type 1 is a box offset from the road centre; mirroring negates its x
                // offset and grows it leftward.
                xLeft = (xRight = -pd[1] + px) - pd[3];
              } else {
                xRight = (xLeft = pd[1] + px) + pd[3];
              }

              int zLow;
              int zHigh = (zLow = pd[2] + zz) + pd[4];

              int left = 88 + (xLeft * scale >> 12);
              int right = 88 + (xRight * scale >> 12);
              int top = horizonY - ((zHigh - 100) * scale >> 12);
              int bottom = horizonY - ((zLow - 100) * scale >> 12);

              graphics.setColor(clr);
              drawClipped(left, top, right - left, bottom - top);
            } else if (pd[0] == 2) {
              // For triangles and lines, the bits of each height word above bit 13 add a segment
              // offset, letting a model reach across segments. The low 13 bits are the height
              // above that segment.
              int s1 = seg + (pd[2] >> 14);
              int s2 = seg + (pd[4] >> 14);
              int s3 = seg + (pd[6] >> 14);

              if (s1 < 6 && s2 < 6 && s3 < 6) {
                int scale1 = cosTable[s1];
                int scale2 = cosTable[s2];
                int scale3 = cosTable[s3];

                if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                  int vz1 = (pd[2] & 0x1FFF) + sceneScratchD[s1];
                  int vz2 = (pd[4] & 0x1FFF) + sceneScratchD[s2];
                  int vz3 = (pd[6] & 0x1FFF) + sceneScratchD[s3];

                  int vx1;
                  int vx2;
                  int vx3;
                  if (mirror != 0) {
                    vx1 = -pd[1] + posY[s1];
                    vx2 = -pd[3] + posY[s2];
                    vx3 = -pd[5] + posY[s3];
                  } else {
                    vx1 = pd[1] + posY[s1];
                    vx2 = pd[3] + posY[s2];
                    vx3 = pd[5] + posY[s3];
                  }

                  int tx1 = 88 + (vx1 * scale1 >> 12);
                  int tx2 = 88 + (vx2 * scale2 >> 12);
                  int tx3 = 88 + (vx3 * scale3 >> 12);

                  int ty1 = horizonY - ((vz1 - 100) * scale1 >> 12);
                  int ty2 = horizonY - ((vz2 - 100) * scale2 >> 12);
                  int ty3 = horizonY - ((vz3 - 100) * scale3 >> 12);

                  graphics.setColor(clr);
                  drawTriangle(tx1, ty1, tx2, ty2, tx3, ty3);
                }
              }
            } else if (pd[0] == 3) {
              int s1 = seg + (pd[2] >> 14);
              int s2 = seg + (pd[4] >> 14);

              if (s1 <= 6 && s2 <= 6) {
                int scale1 = cosTable[s1];
                int scale2 = cosTable[s2];

                if (scale1 != 0 && scale2 != 0) {
                  int vz1 = (pd[2] & 0x1FFF) + sceneScratchD[s1];
                  int vz2 = (pd[4] & 0x1FFF) + sceneScratchD[s2];

                  int vx1;
                  int vx2;
                  if (mirror != 0) {
                    vx1 = -pd[1] + posY[s1];
                    vx2 = -pd[3] + posY[s2];
                  } else {
                    vx1 = pd[1] + posY[s1];
                    vx2 = pd[3] + posY[s2];
                  }

                  int tx1 = 88 + (vx1 * scale1 >> 12);
                  int tx2 = 88 + (vx2 * scale2 >> 12);
                  int ty1 = horizonY - ((vz1 - 100) * scale1 >> 12);
                  int ty2 = horizonY - ((vz2 - 100) * scale2 >> 12);

                  graphics.setColor(clr);
                  Sprite.drawLine(graphics, tx1, ty1, tx2, ty2);
                }
              }
            }
          }
        }

        // building with a grid of windows and a shaded side wall
        if ((obj & 0xF000) == 8192) {
          // Buildings read the next segment's projection, so they are skipped on the farthest
          // segment.
          if (seg >= 5) {
            continue;
          }
          int mirror = (obj & 0x800) != 0 ? 1 : 0;
          int polyIndex = obj & 0x7FF;

          // The building stands carWidth + animCount beyond the road centre; mirroring moves it to
          // the same distance on the left.
          int near = carWidth + animCount;
          short span = cellIdsA[polyIndex];
          if (mirror != 0) {
            near = -near - span;
          }
          int far = near + span;

          int x11 = 88 + ((px + near) * scale >> 12);
          int x12 = 88 + ((px + far) * scale >> 12);
          int y11 = horizonY - ((zz + cellIdsB[polyIndex] - 100) * scale >> 12);
          int y12 = horizonY - ((zz - 100) * scale >> 12);

          int s7 = cosTable[seg + 1];
          int zd = sceneScratchD[seg + 1];
          int y21 = horizonY - ((zd + cellIdsB[polyIndex] - 100) * s7 >> 12);
          int y22 = horizonY - ((zd - 100) * s7 >> 12);

          int clr = blendColor(cellOffsets[polyIndex], 0, paletteSize);

          if (fogAmount != 0) {
            clr = blendColor(fogColor, clr, fogAmount);
          }

          graphics.setColor(clr);
          drawClipped(x11, y11, x12 - x11, y12 - y11);

          // One window column per 400 units of width and one row per 600 of height. A 60-pixel
          // face with 3 columns gives 20-pixel cells with 10-pixel windows inset by 5.
          int cx = cellIdsA[polyIndex] / 400;
          int cy = cellIdsB[polyIndex] / 600;

          if (cx != 0) {
            cellW = (cellStepX = (x12 - x11) / cx) >> 1;
          }
          if (cy != 0) {
            cellH = (cellStepY = (y12 - y11) / cy) >> 1;
          }

          int windowColor = blendColor(3782655, 0, paletteSize);

          if (fogAmount != 0) {
            windowColor = blendColor(fogColor, windowColor, fogAmount);
          }

          graphics.setColor(windowColor);

          if (cx != 0 && cy != 0) {
            for (int col = 0; col < cx; col++) {
              for (int row = 0; row < cy; row++) {
                drawClipped(x11 + cellStepX * col + (cellStepX >> 2), y11 + cellStepY * row + (cellStepY >> 2), cellW, cellH);
              }
            }
          }

          int nextFar = 88 + ((posY[seg + 1] + far) * s7 >> 12);
          int nextNear = 88 + ((posY[seg + 1] + near) * s7 >> 12);

          // If the next segment's far edge projects right of this face, the right side wall is
          // visible and uses white with fadeLevel; otherwise the left wall is drawn using black
          // with shadeLevel.
          if (nextFar > x12) {
            int g1 = blendColor(cellOffsets[polyIndex], 16777215, fadeLevel);

            if (fogAmount != 0) {
              g1 = blendColor(fogColor, g1, fogAmount);
            }

            graphics.setColor(g1);
            drawTriangle(x12, y11, nextFar, y21, x12, y12);
            drawTriangle(nextFar, y21, x12, y12, nextFar, y22);
          } else {
            int g1 = blendColor(cellOffsets[polyIndex], 0, shadeLevel);

            if (fogAmount != 0) {
              g1 = blendColor(fogColor, g1, fogAmount);
            }

            graphics.setColor(g1);
            drawTriangle(nextNear, y21, x11, y11, nextNear, y22);
            drawTriangle(x11, y11, nextNear, y22, x11, y12);
          }
        }

        // scaled billboard
        if ((obj & 0xF000) == 4096) {
          int mirror = (obj & 0x800) != 0 ? 1 : 0;
          int polyIndex = obj & 0x7FF;
          short cel = shortsA[polyIndex];
          int frm = packedBytes[polyIndex] & 0xFF;
          int objX = cel + px;
          int objZ = colorTable[frm] + zz;

          // Billboard size is 4096 at most, shrinking with depth: cameraOffset 0 and depth 1280
          // give 2048.
          processInput(frm + 11, Math.min(4096, (640 + cameraOffset << 12) / depth), 88 + (objX * scale >> 12),
              horizonY - (objZ * scale >> 12), mirror != 0 ? 1 : 0);
        }
      }

      if (seg <= 12) {
        Car[] lcs = backSprites[seg];
        short bc2 = backSpriteCounts[seg];

        // Sprites queued for this segment draw their back list first, then their front list on
        // top.
        for (int j = 0; j < bc2; j++) {
          lcs[j].drawShadowSprite();
        }
        Car[] lcs1 = frontSprites[seg];
        short fc = frontSpriteCounts[seg];

        for (int j = 0; j < fc; j++) {
          lcs1[j].draw();
        }
      }

      // The marker and the effects drawn by camera show only in difficulties 0, 1 and 5 outside
      // gameModes 2 and 3; the marker is drawn on segment 4 and the effects on segment 0.
      if ((difficulty == 1 || difficulty == 0 || difficulty == 5)
          && gameMode != 2 && gameMode != 3 && camera.active && seg == 0) {
        camera.drawEffects();
      }
    }

    drawBackground();

    if (!debugMode && player.effectLevel > 1) {
      drawBackground();
      Sprite.setClip(graphics, 1 - screenOffsetX, 37 - screenOffsetY, 174, 182);

      for (int rd = 0; rd < 5; rd++) {
        // Five radial lines from (88, 120 + cameraZ), starting 20 units out and reaching a radius
        // set by rivalPositions and cameraZ; their far ends shift by hitCount3 to follow the
        // curve.
        int v4 = DataReader.sinTable[512 - rivalPositions[rd][0] & 0x7FF] << 4;
        int v5 = DataReader.sinTable[rivalPositions[rd][0] & 0x7FF] << 4;
        int dzz = (60 - cameraZ + rivalPositions[rd][1]) / 10;

        // Angles from 624 to 1416 of the 2048-step circle use hudColor; the rest use hudAltColor.
        if (rivalPositions[rd][0] >= 624 && rivalPositions[rd][0] <= 1416)
          graphics.setColor(hudColor);
        else {
          graphics.setColor(hudAltColor);
        }

        Sprite.drawLine(graphics,
            88 + (v4 * 20 >> 12),
            120 + cameraZ + (v5 * 20 >> 12),
            88 + hitCount3 + (v4 * dzz >> 12),
            120 + cameraZ + (v5 * dzz >> 12));
      }

      if (player.effectLevel > 2) {
        // The pattern changes every two frames and cycles through eight lists.
        int dp = frameCounter >> 1 & 0x7;

        int[] lineIndices = pathNodes[dp];

        for (int k = 0; k < lineIndices.length; k++) {
          int idx = lineIndices[k] * 3;

          int startX = animOffsets[idx] + player.screenX - player.steer * 15;
          int startY = animOffsets[idx + 1] + player.screenY;
          int endY = 220 - animOffsets[idx + 2];
          int endX;
          // Lines starting on row 125 stay vertical, which also avoids dividing by zero.
          if (startY == 125) {
            endX = startX;
          } else {
            // extend the line away from the vanishing point
            endX = 88 - ((88 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
          }

          graphics.setColor(14600869);
          graphics.drawLine(startX, startY, endX, endY);
        }
      }
    }
  }
}
