import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends FullCn implements Runnable {
   public static Animation[] animations2 = null;
   public static Graphics bufferGraphics = null;
   public static byte[][] tileData = (byte[][])null;
   public static int[][] actorStats = (int[][])null;
   public static int playerIndex;
   public static Graphics canvasGraphics = null;
   public static int cameraY = 0;
   public static byte[] fileBuffer = null;
   public static int counter = 0;
   public static short[][] charMaps;
   public static int cellH;
   public static int effectId;
   public static short[][] levelData;
   public static boolean loaded = false;
   public static InputHandler hud = new InputHandler(null);
   public static byte[][] barValues = new byte[8][2];
   public static short[][] particles = new short[15][3];
   public static int pendingCount = 0;
   public static int comboCount2 = 0;
   public static int level = 0;
   public static boolean autoPlay = true;
   public static int endX;
   public static int comboStreak = 0;
   public static int auxValue = 0;
   public static int cooldown = 0;
   public static InputStream resourceStream;
   public static int camX = 0;
   public static int camY = 0;
   public static String currentResource;
   public static int[] resourceOffsets;
   public static int[] colOffsets;
   public static Player[] players;
   public static ByteArrayInputStream[] playerStreams = null;
   public static final byte[] digitBuffer = new byte[10];
   public static boolean hasSave = true;
   public static int debugStage = 0;
   public static int carryScore = 0;
   public static int bonusFrames = 0;
   public static int lineWidthAcc = 0;

   // Reads the pak header: a 16-bit entry count followed by 32-bit little-endian offsets.
   public static final boolean openResource(String path) {
      // This is a reference comparison. Repeating the same string literal skips re-reading the
      // header, but an equal string built at run time reloads it.
      if (path == currentResource) {
         return true;
      } else {
         currentResource = path;
         // counter is -1 only when no streamed pak is open. Any other value, including the initial
         // 0, goes through closeStream, which tolerates a null stream.
         if (counter != -1) {
            closeStream();
         }

         try {
            resourceStream = currentResource.getClass().getResourceAsStream(path);
            cellH = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
            // Header size in bytes is 2 for the count plus 4 per offset; with cellH = 3 this is
            // 14.
            effectId = 2 + (cellH << 2);
            resourceOffsets = new int[cellH];
            colOffsets = new int[cellH];

            int i;
            for(i = 0; i < cellH; ++i) {
               resourceOffsets[i] = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8 | (resourceStream.read() & 255) << 16 | (resourceStream.read() & 255) << 24;
               if (i != 0) {
                  // Each entry's size is the gap to the next offset. The last entry has no
                  // following offset, so its slot keeps 0.
                  colOffsets[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
               }
            }

            resourceStream.close();
            resourceStream = null;
            return true;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   /**
    * Reads one whole entry, allocating the buffer from the entry's size when none is given. The
    * stream is closed afterwards on every in-range path.
    */
   public static final byte[] readResource(int index, byte[] buffer) {
      if (index >= 0 && index < cellH) {
         seekResource(index);

         try {
            if (buffer == null) {
               buffer = new byte[colOffsets[index]];
            }

            // Read failures are swallowed, and the buffer comes back holding whatever was read
            // into it.
            resourceStream.read(buffer);
         } catch (Exception ex) {
         }

         debugStage = 209;

         try {
            if (resourceStream != null) {
               resourceStream.close();
            }

            resourceStream = null;
         } catch (Exception ex) {
         }

         return buffer;
      } else {
         // An out-of-range index returns null without touching the stream.
         return null;
      }
   }

   // Reopens the current pak and skips forward to the start of the given entry.
   public static final void seekResource(int index) {
      if (index >= 0 && index < cellH) {
         int remaining = resourceOffsets[index] + effectId;
         byte[] skipBuffer = new byte[1024];

         try {
            resourceStream = currentResource.getClass().getResourceAsStream(currentResource);

            // Skips by reading 1 KB chunks into a scratch array rather than allocating an array
            // the size of the offset.
            while(remaining > 1024) {
               resourceStream.read(skipBuffer, 0, 1024);
               remaining -= 1024;
            }

            if (remaining > 0) {
               resourceStream.read(skipBuffer, 0, remaining);
            }
         } catch (Exception ex) {
         }
      }
   }

   // Opens a pak and keeps the stream open for sequential access; counter tracks the stream position.
   public static final boolean openStreamed(String path) {
      // The same path with a stream already open is reused as is. counter == -1 forces a reopen
      // even for the same path.
      if (path != currentResource || counter == -1) {
         if (counter == -1) {
            // This is the skip scratch buffer; it is only allocated here when no streamed pak was
            // open.
            fileBuffer = new byte[1024];
         }

         debugStage = 210;

         try {
            if (resourceStream != null) {
               resourceStream.close();
            }

            resourceStream = null;
         } catch (Exception ex) {
         }

         // Marks the stream as closed before reopening, so a failure below leaves counter at -1.
         counter = -1;
         currentResource = path;

         try {
            resourceStream = currentResource.getClass().getResourceAsStream(path);
            cellH = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
            effectId = 2 + (cellH << 2);
            resourceOffsets = new int[cellH];
            colOffsets = new int[cellH];

            int i;
            for(i = 0; i < cellH; ++i) {
               resourceOffsets[i] = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8 | (resourceStream.read() & 255) << 16 | (resourceStream.read() & 255) << 24;
               if (i != 0) {
                  colOffsets[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
               }
            }

            // counter now equals the bytes consumed so far, which is the position of entry 0.
            counter = effectId;
            return true;
         } catch (Exception ex) {
            return false;
         }
      } else {
         return true;
      }
   }

   // Moves the open stream to the given entry, reopening it when the entry lies behind the current position.
   public static final void advanceStream(int index) {
      if (index >= 0 && index < cellH) {
         // Entry offsets count from the end of the header, so the header size is added to get a
         // stream position. With 3 entries the header is 14 bytes, so offset 200 becomes byte 214.
         int remaining = resourceOffsets[index] + effectId;

         try {
            // The stream can only move forward. A target behind the current position closes and
            // reopens the pak and skips from byte 0, and counter then holds the absolute target.
            if (remaining >= counter) {
               remaining -= counter;
               counter += remaining;

               while(remaining > 1024) {
                  resourceStream.read(fileBuffer, 0, 1024);
                  remaining -= 1024;
               }

               if (remaining > 0) {
                  resourceStream.read(fileBuffer, 0, remaining);
               }
            } else {
               debugStage = 211;

               try {
                  if (resourceStream != null) {
                     resourceStream.close();
                  }

                  resourceStream = null;
               } catch (Exception ex) {
               }

               counter = -1;
               resourceStream = currentResource.getClass().getResourceAsStream(currentResource);
               counter = remaining;

               while(remaining > 1024) {
                  resourceStream.read(fileBuffer, 0, 1024);
                  remaining -= 1024;
               }

               if (remaining > 0) {
                  resourceStream.read(fileBuffer, 0, remaining);
               }
            }
         } catch (Exception ex) {
         }
      }
   }

   public static final void closeStream() {
      debugStage = 212;

      try {
         if (resourceStream != null) {
            resourceStream.close();
         }

         resourceStream = null;
      } catch (Exception ex) {
      }

      // -1 tells openResource and openStreamed that no streamed pak is open, and the skip buffer
      // is released with it.
      counter = -1;
      fileBuffer = null;
      debugStage = 213;
   }

   public static final int toCellCount(int value) {
      // Counts sixes, rounding to the nearest with ties going down: 8 gives 1, 9 gives 1, 10 gives
      // 2.
      return (value + 2) / 6;
   }

   public static final void initBars() {
      short delay = 0;
      short xSeed = 65;

      for(short i = 0; i < barValues.length; ++i) {
         barValues[i][1] = (byte)randomInRange(50, 100);
         barValues[i][0] = (byte)randomInRange(0, 100);
      }

      for(short i = 0; i < particles.length; ++i) {
         // Start delays accumulate, so particles appear one after another in index order.
         particles[i][0] = delay;
         delay = (short)(delay + randomInRange(0, 7));
         particles[i][1] = (short)randomInRange(10, 25);
         // Start x lies in 25..128, and autoPlay shifts every particle 32 pixels left.
         particles[i][2] = (short)(xSeed % 104 + 26 - 1);
         if (autoPlay) {
            particles[i][2] = (short)(particles[i][2] - 32);
         }

         xSeed = (short)(xSeed + randomInRange(50, 75));
      }
   }

   /**
    * Counts each particle's delay down to 0, then its life.
    */
   public static final void tickParticles() {
      for(int i = 0; i < particles.length; ++i) {
         if (particles[i][0] <= 0) {
            // Life keeps decreasing below zero; drawBars only draws while it is 0 or more.
            --particles[i][1];
         } else {
            --particles[i][0];
         }
      }
   }

   /**
    * Draws each live particle as a chain of 8 slanted segments whose lengths follow the bar
    * weights.
    */
   public static final void drawBars() {
      int total = 0;

      int index;
      for(index = 0; index < barValues.length; ++index) {
         // The divisions below need total to be nonzero. Each segment's length is its weight's
         // share of height.
         total += barValues[index][1];
      }

      for(index = 0; index < particles.length; ++index) {
         if (particles[index][0] <= 0 && particles[index][1] >= 0) {
            int x = particles[index][2];
            int y = 9;
            int height;
            int thickness;
            int amplitude;
            // Every fifth particle is tall and thick. Indices 1 and 2 mod 5 are medium and start
            // 10 pixels lower; 3 and 4 are short and start 20 lower.
            if (index % 5 == 0) {
               height = 99;
               thickness = 3;
               amplitude = 3;
            } else if (index % 5 != 1 && index % 5 != 2) {
               height = 49;
               y += 20;
               thickness = 1;
               amplitude = 1;
            } else {
               height = 79;
               y += 10;
               thickness = 2;
               amplitude = 2;
            }

            // At life 0 the particle is drawn once more in grey and pushed to -1, so it is not
            // drawn again.
            if (particles[index][1] == 0) {
               --particles[index][1];
               canvasGraphics.setColor(10066329);
               thickness = 1;
            } else {
               switch(particles[index][1]) {
               case 0:
                  canvasGraphics.setColor(10061977);
                  break;
               case 1:
                  canvasGraphics.setColor(10066329);
                  if (thickness > 1) {
                     --thickness;
                  }
                  break;
               case 2:
                  canvasGraphics.setColor(16777215);
                  break;
               case 3:
               case 4:
               case 5:
                  canvasGraphics.setColor(16777215);
                  break;
               case 6:
               case 7:
               case 8:
                  canvasGraphics.setColor(12298941);
                  if (thickness > 1) {
                     --thickness;
                  }
                  break;
               case 9:
                  canvasGraphics.setColor(16777215);
                  break;
               case 10:
               case 11:
               case 12:
               case 13:
                  canvasGraphics.setColor(16777215);
                  break;
               case 14:
               case 15:
               case 16:
                  canvasGraphics.setColor(11184810);
                  if (thickness > 1) {
                     --thickness;
                  }
                  break;
               case 17:
               case 18:
               case 19:
               case 20:
                  canvasGraphics.setColor(16777215);
                  break;
               case 21:
               case 22:
               case 23:
                  canvasGraphics.setColor(16777215);
                  break;
               case 24:
                  canvasGraphics.setColor(13421789);
                  if (thickness > 1) {
                     --thickness;
                  }
                  break;
               default:
                  canvasGraphics.setColor(16777215);
               }
            }

            // Truncating scale by 10/14: 3 becomes 2, 2 becomes 1, and 1 becomes 0, so thickness-1
            // particles draw no lines.
            thickness = thickness * 10 / 14;

            int segment;
            int lineX;
            for(segment = 0; segment < barValues.length; ++segment) {
               for(lineX = 0; lineX < thickness; ++lineX) {
                  if (segment == 0) {
                     canvasGraphics.drawLine(x + lineX, y, x + lineX + computeBarHeight(segment, index, amplitude) * 10 * 2 / 100, y + height * barValues[segment][1] / total);
                  } else {
                     canvasGraphics.drawLine(x + lineX + computeBarHeight(segment - 1, index, amplitude) * 10 * 2 / 100 * 3 / 4, y, x + lineX + computeBarHeight(segment, index, amplitude) * 10 * 2 / 100, y + height * barValues[segment][1] / total);
                  }
               }

               y += height * barValues[segment][1] / total;
               x += computeBarHeight(segment, index, amplitude) * 10 * 2 / 100 / 4;
            }

            // The loop leaves segment one past the end; step back to the last bar.
            --segment;

            lineX = x + computeBarHeight(segment, index, amplitude) * 10 * 2 / 100 * 3 / 4;
            canvasGraphics.setColor(14540287);

            for(int row = -1; thickness > 2 && row < 2; ++row) {
               canvasGraphics.drawLine(lineX - 5 * thickness + row * row * 3, y + row * 2, lineX + 5 * thickness - row * row * 3, y + row * 2);
            }

            // While the player's stat 7 is set and autoPlay is off, particles drift left by their
            // thickness each frame.
            if (actorStats[playerIndex][7] != 0 && !autoPlay) {
               particles[index][2] -= thickness;
            }
         }
      }

   }

   public static final int computeBarHeight(int bar, int index, int amplitude) {
      byte limit = 50;

      int phase;
      // Subtracts 100 until the value is at most 50, so a nonnegative start ends in -49..50. Value
      // 37 with index 0 gives 3 + 70 = 73, then -27.
      for(phase = barValues[bar][0] / (index + 10) + barValues[bar][0] % (index + 10) * (index + 10); phase > limit; phase -= 100) {
      }

      // Phase -27 with weight 80 and amplitude 3 gives -21, truncating toward zero.
      return phase * barValues[bar][1] * amplitude / 300;
   }

   public static final void playMusic(int track) {
      if (track >= 0 && track <= 15) {
         hasSave = true;
         openResource("/BGM.pak");
         // The arrays are allocated once and reused across tracks.
         if (players == null) {
            players = new Player[15];
            if (playerStreams == null) {
               playerStreams = new ByteArrayInputStream[15];
            }
         }

         // The whole MIDI entry is read into memory and kept in playerStreams while the player
         // uses it. The player is realized but not started.
         byte[] data = readResource(track, (byte[])null);

         try {
            playerStreams[track] = new ByteArrayInputStream(data);
            players[track] = Manager.createPlayer(playerStreams[track], "audio/midi");
            players[track].realize();
         } catch (Exception ex) {
         }

      }
   }

   public static final void stopPlayers() {
      try {
         if (players != null) {
            for(int i = 0; i < 15; ++i) {
               if (players[i] != null) {
                  // 400 is Player.STARTED and 300 is Player.PREFETCHED. Stopping first moves a
                  // started player to PREFETCHED, so the second check deallocates it too.
                  if (players[i].getState() == 400) {
                     players[i].stop();
                  }

                  if (players[i].getState() == 300) {
                     players[i].deallocate();
                  }
               }
            }
         }
      } catch (Exception ex) {
      }

   }

   public static final void closePlayers() {
      try {
         if (players != null) {
            for(int i = 0; i < 15; ++i) {
               // Started players are left open. Every other player is closed and its slot cleared
               // so playMusic can recreate it.
               if (players[i] != null && players[i].getState() != 400) {
                  players[i].close();
                  players[i] = null;
               }
            }
         }
      } catch (Exception ex) {
      }

   }

   // Writes the value right-aligned into a space-padded digit buffer and draws it.
   public static final void drawNumber(int value, int font, int x, int y, int anchor) {
      for(int i = 0; i < digitBuffer.length; ++i) {
         // Zero and negative values leave only spaces; 305 becomes seven spaces followed by "305".
         if (value > 0) {
            digitBuffer[digitBuffer.length - (i + 1)] = (byte)(value % 10 + 48);
         } else {
            digitBuffer[digitBuffer.length - (i + 1)] = 32;
         }

         value /= 10;
      }

      drawText(digitBuffer, font, x, y, anchor);
   }

   // Word-wraps text starting at carryScore into lines of at most maxWidth pixels;
   // bonusFrames receives the position where the next page starts.
   public static final byte[] fitText(byte[] text, int font, int maxWidth, int maxHeight) {
      short[] glyphs = charMaps[font];
      // Metrics hold glyph spacing at [0], line height at [1] and space width at [2].
      short[] metrics = levelData[font];
      int wordWidth = 0;
      int lineCount = 0;
      int lineWidth = 0;
      int spaceWidth = 0;
      // Only fonts 0 and 1 switch the glyph animation; other fonts draw with the one set last.
      if (font == 0) {
         hud.animation = animations2[0];
      } else if (font == 1) {
         hud.animation = animations2[29];
      }

      hud.setAction(0);

      int maxLines;
      if (maxHeight == -1) {
         // -1 selects a 116-pixel height; maxLines is how many line heights fit.
         maxLines = 116 / metrics[1];
      } else {
         maxLines = maxHeight / metrics[1];
      }

      byte[] lineBuffer = new byte[256];
      // Room for the text plus one inserted break per maxWidth / (line height - 1) characters.
      byte[] output = new byte[text.length + text.length / (maxWidth / (metrics[1] - 1))];
      int outLength = 0;
      int lineLength = 0;
      int wordStart = 0;
      int unusedIndex = 0;
      debugStage = 16101;
      bonusFrames = carryScore;

      try {
         for(int pos = carryScore; pos < text.length; ++pos) {
            int scan = pos;
            debugStage = 16200 + pos;
            if (pos < text.length && text[pos] == 32) {
               spaceWidth = 0;

               while(scan < text.length && text[scan] == 32) {
                  spaceWidth += metrics[2];
                  ++scan;
               }
            }

            if (scan < text.length && text[scan] != 32 && text[scan] != 10) {
               wordWidth = 0;
               wordStart = scan;

               while(scan < text.length && text[scan] != 32 && text[scan] != 10) {
                  if ((text[scan] & 255) < glyphs.length) {
                     hud.setFrame(glyphs[text[scan] & 255]);
                     wordWidth += hud.frameWidth + metrics[0];
                  }

                  ++scan;
               }
            }

            if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
               lineWidth += wordWidth + spaceWidth;
               wordWidth = 0;
               spaceWidth = 0;
               int unusedOffset = 0;
               int copyLength;
               if (scan < text.length) {
                  copyLength = scan - pos;
               } else {
                  copyLength = text.length - pos;
               }

               System.arraycopy(text, pos, lineBuffer, lineLength, copyLength);
               if (scan < text.length) {
                  pos = scan - 1;
               }

               lineLength += copyLength;
            }

            if (wordWidth + spaceWidth + lineWidth > maxWidth || scan == text.length || text[scan] == 10) {
               if (lineLength != 0) {
                  System.arraycopy(lineBuffer, 0, output, outLength, lineLength);
                  outLength += lineLength;
                  if (wordWidth + spaceWidth + lineWidth > maxWidth) {
                     // On overflow the scan restarts at the word that did not fit, so the spaces
                     // before it are dropped and the word opens the next line.
                     pos = wordStart - 1;
                  } else {
                     // On a newline or the end, pos lands on the break and the loop increment
                     // steps past it.
                     pos = scan;
                  }

                  wordWidth = 0;
                  spaceWidth = 0;
                  // bonusFrames advances by the source bytes consumed plus one per break, giving
                  // where the next page starts.
                  bonusFrames += lineLength;
                  lineLength = 0;
               } else {
                  pos = scan;
               }

               if (pos != text.length) {
                  output[outLength++] = 10;
                  ++bonusFrames;
               }

               lineWidth = 0;
               ++lineCount;
               if (lineCount == maxLines) {
                  break;
               }
            }
         }

         debugStage = 16500;
         lineBuffer = new byte[outLength];
         System.arraycopy(output, 0, lineBuffer, 0, outLength);
         // Once the whole text is consumed, the next page starts from the beginning again.
         if (bonusFrames >= text.length) {
            bonusFrames = 0;
         }
      } catch (Exception ex) {
         // Reports the last debugStage breadcrumb. The method then returns whatever lineBuffer
         // held.
         System.out.println("fittext error: " + debugStage + " String=" + new String(text) + " TextPos=" + carryScore + " newTextPos=" + bonusFrames);
      }

      return lineBuffer;
   }

   public static final void drawString(String text, int font, int x, int y, int anchor) {
      drawText(text.getBytes(), font, x, y, anchor);
   }

   // Draws bitmap-font text; anchor bits 8/1 align right/center horizontally, 32/2 bottom/center vertically.
   public static final void drawText(byte[] text, int font, int x, int y, int anchor) {
      short[] glyphs = charMaps[font];
      short[] metrics = levelData[font];
      int textHeight = metrics[1];
      int firstLineWidth = 0;
      int drawX = x;
      int drawY = y;
      if (font == 0) {
         hud.animation = animations2[0];
      } else if (font == 1) {
         hud.animation = animations2[29];
      }

      lineWidthAcc = metrics[1];
      hud.setAction(0);
      debugStage = 1001;

      int pos;
      int code;
      for(pos = 0; pos < text.length; ++pos) {
         if ((code = text[pos] & 255) < glyphs.length) {
            if (code == 10) {
               // A trailing newline adds no line to the height used for vertical anchoring.
               if (pos < text.length - 1) {
                  textHeight += metrics[1];
               }

               lineWidthAcc += metrics[1];
            } else if (textHeight == metrics[1]) {
               // A negative glyph index means no image, so the pen advances by the space width.
               if (glyphs[code] < 0) {
                  firstLineWidth += metrics[2];
               } else {
                  hud.setFrame(glyphs[code]);
                  firstLineWidth += hud.frameWidth + metrics[0];
               }
            }
         }
      }

      debugStage = 1002;
      if ((anchor & 8) != 0) {
         drawX = x - firstLineWidth - 1;
      } else if ((anchor & 1) != 0) {
         drawX = x - (firstLineWidth >> 1);
      }

      if ((anchor & 32) != 0) {
         drawY = y - textHeight;
      } else if ((anchor & 2) != 0) {
         drawY = y - (textHeight >> 1);
      }

      debugStage = 1003;

      for(int index = 0; index < text.length; ++index) {
         debugStage = 1004 + 10 * index;
         code = text[index] & 255;
         // Codes beyond the glyph map are drawn as a space.
         if (code >= glyphs.length) {
            code = 32;
         }

         if (code == 10) {
            drawX = x;
            int nextWidth = 0;

            int nextCode;
            for(pos = index + 1; pos < text.length && (nextCode = text[pos] & 255) != 10; ++pos) {
               if (glyphs[nextCode] < 0) {
                  nextWidth += metrics[2];
               } else {
                  hud.setFrame(glyphs[nextCode]);
                  nextWidth += hud.frameWidth + metrics[0];
               }
            }

            // Each later line is re-aligned by its own width.
            if ((anchor & 8) != 0) {
               drawX -= nextWidth - 1;
            } else if ((anchor & 1) != 0) {
               drawX -= (nextWidth >> 1) + 1;
            }

            drawY += metrics[1];
         } else if (glyphs[code] >= 0) {
            debugStage = 1004 + 10 * index + 1;
            hud.setFrame(glyphs[code]);
            debugStage = 1004 + 10 * index + 2;
            hud.draw(drawX, drawY);
            debugStage = 1004 + 10 * index + 3;
            drawX += hud.frameWidth + metrics[0];
            debugStage = 1004 + 10 * index + 4;
         } else {
            drawX += metrics[2];
         }
      }

   }
}
