import javax.microedition.lcdui.Graphics;

public final class GameScreen {
  public int state = -1;
  public int messageState = -1;
  private int menuSelect;
  public int merchantSelect;
  public int level = 0;
  public int timeLimit = 35000;
  public int screenWidth;
  public int screenHeight;
  public Sprite[] sprites;
  private int cellSize;
  private int cursorX;
  private int cursorY;
  private int cameraOffsetX;
  private int cameraOffsetY;
  public int difficulty3 = 0;
  private int ammo;
  private int kills = 0;
  private int bonus = 0;
  private int bombs;
  private int bombs2 = 0;
  private int marker2Y = 0;
  private int energy;
  private int coins = 0;
  private int doorCount = 0;
  private int rows;
  private int columns;
  private int cellSize2;
  private int mapSeed;
  public static int[] cellStepX = new int[2];
  public static int[] cellStepY = new int[2];
  public Settler[] units;
  private int[] drawOrder = new int[31];
  public OutlinedFont font;
  public int animTick;
  public int cursorIndex2;
  private int flashTimer;
  private int difficulty2 = 0;
  private int clock;
  private StageScreen soundManager;
  private int cooldown = 0;
  private int formation;
  private int[] hotkeys;
  private int[] actions;
  private String[][] dialogLines;
  private int cursor2;
  private int dialogPrevPos;
  private int idleTimer;
  private int moveSteps;
  private int dialogFade;

  private void paintSprites(final Graphics graphics) {
    graphics.setColor(0x504233);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // marker positions as (x, y, type) triples; the last slot holds how many entries are used
    final int[] array = new int[12 + 1];
    for (int n = 0; n < 30 + 1; ++n) {
      final int n2 = this.drawOrder[n];
      if (this.units[n2] != null && this.units[n2].active) {
        // A getCost result of -1 marks a unit that is not drawn.
        if (this.sprites[this.units[n2].spriteBase + this.units[n2].waitTicks] != null && this.units[n2].getCost(this.cellSize) != -1) {
          this.sprites[this.units[n2].spriteBase + this.units[n2].waitTicks].setFrame(this.units[n2].frame);
          // This branch draws only the previous sprite variant and sprite 27, skipping the
          // overlays below.
          if (this.units[n2].kind == 1 && this.units[n2].wanderTimer > 0) {
            if (this.units[n2].waitTicks > 0) {
              this.sprites[this.units[n2].spriteBase + this.units[n2].waitTicks - 1].draw(graphics, this.units[n2].getCost(this.cellSize) - this.cameraOffsetX, this.units[n2].getYield(this.cellSize) - this.cameraOffsetY);
            }
            this.sprites[26 + 1].draw(graphics, this.units[n2].getCost(this.cellSize) - this.cameraOffsetX, this.units[n2].getYield(this.cellSize) - this.cameraOffsetY);
          }
          else {
            int n3 = this.units[n2].getCost(this.cellSize) - this.cameraOffsetX;
            int n4 = this.units[n2].getYield(this.cellSize) - this.cameraOffsetY;
            if (this.units[n2].kind >= 3 && (this.units[n2].mode == 1 || this.units[n2].mode == 2)) {
              if (this.units[n2].tile == this.units[n2].homeTile) {
                // The last four costTable entries are two offset pairs on the partner; mode 1 uses
                // the earlier pair, mode 2 the last pair.
                final int n5 = this.units[this.units[n2].partnerIndex].costTable.length - ((this.units[n2].mode == 1) ? 4 : 2);
                n3 = this.units[this.units[n2].partnerIndex].getCost(this.cellSize) - this.cameraOffsetX + this.units[this.units[n2].partnerIndex].costTable[n5];
                n4 = this.units[this.units[n2].partnerIndex].getYield(this.cellSize) - this.cameraOffsetY + this.units[this.units[n2].partnerIndex].costTable[n5 + 1];
              }
              else {
                // Away from its home tile the unit is placed at unit 10's first offset pair.
                n3 = this.units[10].getCost(this.cellSize) - this.cameraOffsetX + this.units[10].costTable[0];
                n4 = this.units[10].getYield(this.cellSize) - this.cameraOffsetY + this.units[10].costTable[1];
              }
            }
            if (this.units[n2].kind >= 2) {
              final int frame = (this.units[n2].kind == 2) ? 6 : (this.units[n2].kind - 3);
              this.sprites[39].setFrame(frame);
              int n6 = 0;
              if (this.units[n2].kind == 2 && this.units[n2].action == 10) {
                final int abs;
                // Triangle wave over 600 ticks peaking at 300, scaled so the lift reaches half the
                // height of sprite 56; elapsed % 600 = 150 gives a quarter of that height.
                n6 = (abs = 300 - Math.abs(300 - this.units[n2].elapsed % 600)) * this.sprites[56].getHeight() / 600;
              }
              if (this.units[n2].mode != 0 && this.units[n2].mode != 2 && this.units[n2].mode != 1) {
                this.sprites[39].draw(graphics, n3, n4 + n6);
              }
            }
            // Drawn after sprite 39 so the unit covers it.
            this.sprites[this.units[n2].spriteBase + this.units[n2].waitTicks].draw(graphics, n3, n4);
            if (this.units[n2].cooldownTimer > 0) {
              // drawSmoke reads fadeTime, so it is set per unit just before each call.
              this.soundManager.fadeTime = this.units[n2].cooldownTimer;
              this.soundManager.drawSmoke(graphics, n3, n4);
            }
            if (this.units[n2].wanderTimer > 0) {
              int n7 = 0;
              if (this.units[n2].kind >= 3) {
                n7 = 0 - (this.sprites[26 + 1].getAnchorY() + this.sprites[this.units[n2].spriteBase].getHeight() / 2);
              }
              this.sprites[26 + 1].draw(graphics, n3, n4 + n7);
            }
            if (this.units[n2].alertTimer > 0) {
              if (this.units[n2].kind >= 3) {
                final short[] frameData = this.sprites[this.units[n2].spriteBase].getFrameData();
                int n8 = this.sprites[this.units[n2].spriteBase].getDataOffset();
                ++n8;
                n3 += frameData[n8 + 1];
                n4 += frameData[n8 + 2];
                final int frame2 = this.units[n2].alertTimer / 100 % this.sprites[41 + 1].getFrameCount();
                this.sprites[41 + 1].setFrame(frame2);
                this.sprites[41 + 1].draw(graphics, n3, n4);
              }
              else {
                final int n9 = this.units[n2].costTable.length - 2;
                n3 = this.units[n2].getCost(this.cellSize) - this.cameraOffsetX + this.units[n2].costTable[n9];
                n4 = this.units[n2].getYield(this.cellSize) - this.cameraOffsetY + this.units[n2].costTable[n9 + 1];
                final int frame3 = this.units[n2].alertTimer / 100 % this.sprites[41 + 1].getFrameCount();
                this.sprites[41 + 1].setFrame(frame3);
                this.sprites[41 + 1].draw(graphics, n3, n4);
              }
            }
            // The idle icon shows outside state 12, for modes 0 and 5, and only when no alert is
            // showing.
            if (this.state != 12 && (this.units[n2].mode == 0 || this.units[n2].mode == 5) && this.units[n2].alertTimer <= 0) {
              final short[] frameData2 = this.sprites[this.units[n2].spriteBase].getFrameData();
              int n10 = this.sprites[this.units[n2].spriteBase].getDataOffset();
              ++n10;
              final int n11 = n3 + frameData2[n10 + 1];
              final int n12 = n4 + frameData2[n10 + 2];
              final int frame4 = this.animTick / 100 % this.sprites[42 + 1].getFrameCount();
              this.sprites[42 + 1].setFrame(frame4);
              this.sprites[42 + 1].draw(graphics, n11, n12);
            }
            if (n2 >= 11 && n2 < 17) {
              // Units 11..16 own three frames each, picked by needs[0]: above 30000 gives 2, above
              // 0 gives 1, else 0. Unit 13 with needs[0] = 5000 gets frame 7.
              this.sprites[40].setFrame(3 * (n2 - 11) + ((this.units[n2].needs[0] > 30000) ? 2 : ((this.units[n2].needs[0] > 0) ? 1 : 0)));
              final int n13 = this.units[n2].costTable.length - 4;
              final int n14 = this.units[n2].getCost(this.cellSize) - this.cameraOffsetX + this.units[n2].costTable[n13];
              final int n15 = this.units[n2].getYield(this.cellSize) - this.cameraOffsetY + this.units[n2].costTable[n13 + 1];
              if (this.state != 12 && this.state != 14 && this.state != 19) {
                this.sprites[40].draw(graphics, n14, n15);
              }
            }
            if (this.units[n2].kind == 1) {
              // Frame grows as needs[5] falls below 100000 and is clamped to the valid range; with
              // 5 frames and needs[5] = 40000 the frame is 60000 * 5 / 100000 = 3.
              final int n16 = Math.max(0, Math.min((100000 - this.units[n2].needs[5]) * this.sprites[41].getFrameCount() / 100000, this.sprites[41].getFrameCount() - 1));
              if (this.units[n2].needs[5] < 100000) {
                this.sprites[41].setFrame(n16);
                final int n17 = this.units[n2].costTable.length - 2;
                final int n18 = this.units[n2].getCost(this.cellSize) - this.cameraOffsetX + this.units[n2].costTable[n17];
                final int n19 = this.units[n2].getYield(this.cellSize) - this.cameraOffsetY + this.units[n2].costTable[n17 + 1];
                this.sprites[41].draw(graphics, n18, n19);
              }
            }
          }
          if (n2 == 5) {
            // Advances the frame on every paint, by two while state is 12.
            this.sprites[2].setFrame(this.sprites[2].getFrame() + 1 + ((this.state == 12) ? 1 : 0));
            this.sprites[2].draw(graphics, this.units[n2].getCost(this.cellSize) - this.cameraOffsetX, this.units[n2].getYield(this.cellSize) - this.cameraOffsetY);
          }
          // Unit 7's extra overlays depend on the level: one from level 8, one from 11, one from
          // 17.
          if (n2 == 7 && this.level >= 17) {
            this.sprites[8].setFrame(this.energy);
            this.sprites[8].draw(graphics, this.coins - this.cameraOffsetX, this.doorCount - this.cameraOffsetY);
          }
          if (n2 == 7 && this.level >= 8) {
            this.sprites[9].setFrame(this.ammo);
            this.sprites[9].draw(graphics, this.kills - this.cameraOffsetX, this.bonus - this.cameraOffsetY);
          }
          if (n2 == 7 && this.level >= 11) {
            this.sprites[10].setFrame(this.bombs);
            this.sprites[10].draw(graphics, this.bombs2 - this.cameraOffsetX, this.marker2Y - this.cameraOffsetY);
          }
          if (n2 == 7 && (this.state == 32 || this.state == 25)) {
            this.sprites[84].setFrame(0);
            this.sprites[84].setTime(this.clock % 20000);
            this.sprites[84].draw(graphics, this.rows - this.cameraOffsetX, this.columns - this.cameraOffsetY);
          }
          if (this.units[n2].kind == 2) {
            final int n20 = this.units[n2].getCost(this.cellSize) - this.cameraOffsetX;
            final int n21 = this.units[n2].getYield(this.cellSize) - this.cameraOffsetY;
            // The ones digit of jobStep selects a sprite from 56 up and the tens digit one from 50
            // up; jobStep 37 uses sprites 63 and 53.
            this.sprites[56 + this.units[n2].jobStep % 10].setFrame(this.units[n2].frame);
            this.sprites[56 + this.units[n2].jobStep % 10].draw(graphics, n20, n21);
            this.sprites[50 + this.units[n2].jobStep / 10].setFrame(this.units[n2].frame);
            this.sprites[50 + this.units[n2].jobStep / 10].draw(graphics, n20, n21);
            final int n22 = this.units[n2].posY / this.cellSize - this.cameraOffsetY;
            if (this.units[n2].action == 10) {
              final int spriteBase = this.units[this.units[n2].targetIndex].spriteBase;
              // Alternates frames 21 and 22, each held for Config.periods of the target kind;
              // targetKind must be at least 3 to index the table.
              final int frame5 = 21 + this.animTick % (2 * Config.periods[this.units[n2].targetKind - 3]) / Config.periods[this.units[n2].targetKind - 3];
              this.sprites[spriteBase].setFrame(frame5);
              final int n23 = n22 + cellStepY[0] / this.cellSize;
              final int n24 = n20 - cellStepX[0] / this.cellSize;
              this.sprites[spriteBase].draw(graphics, n24, n23);
            }
            else if (this.units[n2].action == 15) {
              final int spriteBase2 = this.units[this.units[n2].targetIndex].spriteBase;
              final int n25 = 0;
              this.sprites[spriteBase2].setFrame(8 + 8);
              final int n26 = n22 + cellStepY[0] / this.cellSize;
              final int n27 = n20 - cellStepX[0] / this.cellSize;
              this.sprites[spriteBase2].draw(graphics, n27, n26);
            }
            else if (this.units[n2].action == 11 || this.units[n2].action == 14) {
              this.sprites[39].setFrame(this.units[n2].targetKind - 3);
              final int spriteBase3 = this.units[this.units[n2].targetIndex].spriteBase;
              this.sprites[spriteBase3].setFrame(this.units[n2].frame);
              final int n28 = n22 + cellStepY[0] / this.cellSize;
              final int n29 = n20 - cellStepX[0] / this.cellSize;
              this.sprites[39].draw(graphics, n29, n28);
              this.sprites[spriteBase3].draw(graphics, n29, n28);
            }
          }
          // Markers are queued only for units with kind of at least 3, morale outside
          // 30000..80000, mode not 1 or 2, and while the queue holds fewer than 12 values (four
          // markers). Each unit index gets its own 7500 window in a 24000 cycle, shifted by 1500
          // per index; for unit 17 that is animTick % 24000 from 1 to 7499.
          if (this.units[n2].kind < 3 || (this.units[n2].morale <= 80000 && this.units[n2].morale >= 30000) || this.animTick % 24000 <= (n2 - 17) * 1500 || this.animTick % 24000 >= (n2 - 17 + 5) * 1500 || array[array.length - 1] >= 12 || this.units[n2].mode == 1 || this.units[n2].mode == 2) {
            continue;
          }
          final int n30 = this.units[n2].getCost(this.cellSize) - this.cameraOffsetX;
          final int n31 = this.units[n2].getYield(this.cellSize) - this.cameraOffsetY;
          final short[] frameData3 = this.sprites[this.units[n2].spriteBase].getFrameData();
          int n32 = this.sprites[this.units[n2].spriteBase].getDataOffset();
          ++n32;
          final int n33 = n30 + frameData3[n32 + 1];
          final int n34 = n31 + frameData3[n32 + 2];
          array[array[array.length - 1]] = n33;
          array[array[array.length - 1] + 1] = n34;
          if (this.units[n2].morale > 80000) {
            array[array[array.length - 1] + 2] = 2;
          }
          else {
            array[array[array.length - 1] + 2] = 1;
          }
          final int[] array2 = array;
          final int n35 = array.length - 1;
          array2[n35] += 3;
        }
      }
    }
    // Queued markers are drawn after every unit so no later unit covers them.
    for (int n36 = 0; n36 < array[array.length - 1]; n36 += 3) {
      final int n37 = array[n36];
      final int n38 = array[n36 + 1];
      if (array[n36 + 2] == 2) {
        this.sprites[76].draw(graphics, n37, n38);
      }
      else {
        this.sprites[77].draw(graphics, n37, n38);
      }
    }
    // Frame 0 is drawn once still and once with a time looping every 20000.
    if (this.state == 32 || this.state == 25) {
      this.sprites[85].setFrame(0);
      this.sprites[85].draw(graphics, this.cellSize2 - this.cameraOffsetX, this.mapSeed - this.cameraOffsetY);
      this.sprites[85].setFrame(0);
      this.sprites[85].setTime(this.clock % 20000);
      this.sprites[85].draw(graphics, this.cellSize2 - this.cameraOffsetX, this.mapSeed - this.cameraOffsetY);
    }
  }

  private void paintDialogue(final Graphics graphics) {
    if (this.messageState == 0 || this.messageState == 1) {
      return;
    }
    if (this.messageState == 4) {
      return;
    }
    if (this.messageState == 9) {
      return;
    }
    if (this.messageState == 10) {
      return;
    }
    int n = -1;
    int n2 = -1;
    if (this.state == 5) {
      // Codes 1..30 are unit indices; codes 103..109 map to units 10..16, so 105 points at unit
      // 12.
      if (this.actions[this.cursor2] > 0 && this.actions[this.cursor2] < 30 + 1) {
        n = this.units[this.actions[this.cursor2]].getCost(this.cellSize) - this.cameraOffsetX;
        n2 = this.units[this.actions[this.cursor2]].getYield(this.cellSize) - this.cameraOffsetY;
      }
      else if (this.actions[this.cursor2] >= 103 && this.actions[this.cursor2] <= 103 + 6) {
        final int n3 = 10 + this.actions[this.cursor2] - 103;
        n = this.units[n3].getCost(this.cellSize) - this.cameraOffsetX;
        n2 = this.units[n3].getYield(this.cellSize) - this.cameraOffsetY;
        this.sprites[this.units[n3].spriteBase].setFrame(1);
        this.sprites[this.units[n3].spriteBase].draw(graphics, n, n2);
        // The frame goes back to 0 so other draws of this sprite are not affected.
        this.sprites[this.units[n3].spriteBase].setFrame(0);
      }
      else if (this.actions[this.cursor2] == 124) {
        n = this.cursorX / this.cellSize - this.cameraOffsetX;
        n2 = this.cursorY / this.cellSize - this.cameraOffsetY;
      }
    }
    else if (this.state == 6) {
      n = this.units[this.menuSelect].getCost(this.cellSize) - this.cameraOffsetX;
      n2 = this.units[this.menuSelect].getYield(this.cellSize) - this.cameraOffsetY;
    }
    else if (this.state == 20 || this.state == 21) {
      n = this.units[this.merchantSelect].getCost(this.cellSize) - this.cameraOffsetX;
      n2 = this.units[this.merchantSelect].getYield(this.cellSize) - this.cameraOffsetY - this.sprites[this.units[this.merchantSelect].spriteBase].getHeight() / 2;
    }
    else if (this.state == 4) {
      n = this.units[9].getCost(this.cellSize) - this.cameraOffsetX;
      n2 = this.units[9].getYield(this.cellSize) - this.cameraOffsetY;
    }
    // -1 means no target, so a real coordinate of -1 also hides the marker.
    if (n != -1 && n2 != -1) {
      this.sprites[65].draw(graphics, n, n2);
    }
    int n4 = this.sprites[67].getWidth();
    // Clips to three slot widths around the centre, shortened by formation while cooldown runs.
    graphics.setClip(this.screenWidth / 2 - n4 * 3 / 2, 0, n4 * 3, this.screenHeight - ((this.cooldown > 0) ? this.formation : 0));
    final int n5 = this.screenHeight - ((this.cooldown > 0) ? this.formation : 0);
    // The fade pushes the strip down; at 700 it has moved one full slot height.
    final int n6 = (this.dialogFade > 0) ? (n5 + this.dialogFade * this.sprites[67].getHeight() / 700) : n5;
    int n7 = 0;
    if (this.idleTimer > 0 && this.cursor2 != this.dialogPrevPos) {
      // Slides the strip during a cursor move; idleTimer 500 shifts it half a slot, leftward when
      // moveSteps is 1.
      n7 = ((this.moveSteps == 1) ? (-(this.idleTimer * n4) / 1000) : (this.idleTimer * n4 / 1000));
    }
    else {
      // With no cursor change the slide timer is dropped so the strip rests centred.
      this.idleTimer = 0;
    }
    if (this.state == 6 || this.state == 21 || this.state == 4) {
      int n8 = this.screenWidth / 2 + n7 - n4 * 2;
      for (int i = 0; i < 5; ++i) {
        // Adding actions.length keeps the index non-negative before the modulo; cursor2 0 with
        // four actions gives 2 for the first slot.
        final int n9 = (this.cursor2 - 2 + i + this.actions.length) % this.actions.length;
        n2 = n6 - 2 * this.sprites[67].getHeight() / 3;
        // Only the middle slot is raised and highlighted, and only when fully shown; hotkey frames
        // come in pairs, even plain and odd highlighted.
        if (n9 == this.cursor2 && this.dialogFade == 0 && i == 2) {
          n2 -= this.sprites[67].getHeight() / 3;
          this.sprites[67].draw(graphics, n8, n2);
          this.sprites[69].setFrame((this.hotkeys[n9] << 1) + 1);
          this.sprites[69].draw(graphics, n8, n2);
        }
        else {
          if (this.state == 6) {
            this.sprites[66].setFrame(this.menuSelect - 11);
          }
          else if (this.state == 21) {
            this.sprites[66].setFrame(this.units[this.merchantSelect].partnerIndex - 11);
          }
          else {
            this.sprites[66].setFrame(0);
          }
          this.sprites[66].draw(graphics, n8, n2);
          this.sprites[69].setFrame(this.hotkeys[n9] << 1);
          this.sprites[69].draw(graphics, n8, n2);
        }
        n8 += n4;
      }
      if (this.dialogFade == 0) {
        final int n10 = this.screenWidth / 2 + n7;
        n2 = n6 - 3 * this.sprites[67].getHeight() / 3;
        this.sprites[68].draw(graphics, n10, n2);
      }
    }
    // Text and arrows are clipped above the strip top so they vanish as it fades down.
    graphics.setClip(0, 0, this.screenWidth, n6);
    if (this.dialogFade == 0) {
      final int n11 = this.animTick % 2000;
      final int n12 = (this.state == 6 || this.state == 21) ? (n4 * 3 / 2) : Math.max(n4 * 3 / 2, this.font.stringWidth(this.dialogLines[this.cursor2][this.dialogLines[this.cursor2].length - 1]) / 2);
      // Arrows bob with a 2000 tick triangle wave, up to 30% of the arrow width; at 500 ticks they
      // are out by 15%.
      final int n13 = this.screenWidth / 2 - n12 - this.sprites[67].getWidth() / 2 - 30 * this.sprites[64].getWidth() / 100 * Math.abs(1000 - n11) / 1000;
      n2 = n6 - 26;
      // Arrows are drawn only when there is more than one action to scroll through.
      if (this.actions.length > 1) {
        this.sprites[64].setFrame((this.idleTimer > 0 && this.moveSteps == 1) ? 1 : 0);
        this.sprites[64].draw(graphics, n13, n2);
        this.sprites[64].setFrame((this.idleTimer > 0 && this.moveSteps == 2) ? 3 : 2);
        this.sprites[64].draw(graphics, this.screenWidth - n13, n2);
      }
    }
    final int n14 = (this.state == 6 || this.state == 21 || this.state == 4) ? (n6 - 3 * this.sprites[67].getHeight() / 2 - this.font.getHeight()) : (n2 - this.font.getHeight() / 2);
    final int n15 = this.screenWidth / 2;
    if (this.dialogFade == 0) {
      // Starts higher by one font height per extra line so the last line sits on the base.
      int n16 = n14 - this.font.getHeight() * (this.dialogLines[this.cursor2].length - 1);
      for (int j = 0; j < this.dialogLines[this.cursor2].length; ++j) {
        // Anchor 17 is HCENTER with TOP.
        this.font.drawString(graphics, this.dialogLines[this.cursor2][j], n15, n16, 17);
        n16 += this.font.getHeight();
      }
    }
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  private void paintHud(final Graphics graphics) {
    if (this.messageState == 0 || this.messageState == 1) {
      return;
    }
    this.sprites[71].setFrame(6 + this.difficulty2);
    this.sprites[71].draw(graphics, this.screenWidth / 2, 0);
    this.sprites[71].setFrame(0);
    this.sprites[71].draw(graphics, this.screenWidth / 2, 0);
    final short[] frameData = this.sprites[71].getFrameData();
    final int n = this.sprites[71].getDataOffset();
    this.sprites[71].setFrame(1);
    // Clips the fill frame to the share getMoneyRemainder() / 63333 of the bar width; 31666 fills
    // about half.
    graphics.setClip(this.screenWidth / 2 + frameData[n + 2], 0 + frameData[n + 3], frameData[n + 4] * this.getMoneyRemainder() / 63333, frameData[n + 5]);
    this.sprites[71].draw(graphics, this.screenWidth / 2, 0);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    int n2 = 2;
    for (int i = 1; i < 7; ++i) {
      this.sprites[71].setFrame(2);
      // Width is divided by 6 before multiplying, so on a 100 wide bar ticks sit at 16, 32 up to
      // 96.
      this.sprites[71].draw(graphics, this.screenWidth / 2 + frameData[n + 2] + frameData[n + 4] / 6 * i, 0);
    }
    // Level 12 is caught by the first test. Levels 0, 5, 11 and 17 upward get no marker.
    if (this.level + 1 == 6 + 1 || this.level + 1 == 9 + 1 || this.level + 1 == 12 + 1 || this.level + 1 == 14 + 1) {
      n2 = 3;
    }
    else if (this.level + 1 == 12 + 1 || this.level + 1 == 2 + 1 || this.level + 1 == 4 + 1 || this.level + 1 == 13 + 1 || this.level + 1 == 10 + 1 || this.level + 1 == 7 + 1 || this.level + 1 == 16 + 1) {
      n2 = 4;
    }
    else if (this.level + 1 == 1 + 1 || this.level + 1 == 3 + 1 || this.level + 1 == 8 + 1 || this.level + 1 == 15 + 1) {
      n2 = 5;
    }
    if (n2 != 2) {
      this.sprites[71].setFrame(n2);
      int n3;
      // Marker slot is (level + 1) % 6 with 0 taken as 6; level 5 goes to the right end and level
      // 6 to the first slot.
      if ((n3 = (this.level + 1) % 6) == 0) {
        n3 = 6;
      }
      this.sprites[71].draw(graphics, this.screenWidth / 2 + frameData[n + 2] + frameData[n + 4] * n3 / 6, 0);
    }
    if (this.flashTimer > 0) {
      // The flash sits at the current edge of the fill.
      final int n4 = this.screenWidth / 2 + frameData[n + 2] + frameData[n + 4] * this.getMoneyRemainder() / 63333;
      this.sprites[75].draw(graphics, n4, 0);
    }
    if (this.state == 12) {
      int n5 = 0;
      int n6;
      int n7;
      // Follows the cursor unit only while it is active and timeLimit is at most 30000 plus 10000
      // per difficulty3 step; otherwise points at unit 8.
      if (this.units[this.cursorIndex2].active && this.timeLimit <= 30000 + this.difficulty3 * 10000) {
        n6 = this.units[this.cursorIndex2].getCost(this.cellSize) - this.cameraOffsetX;
        n7 = this.units[this.cursorIndex2].getYield(this.cellSize) - this.cameraOffsetY - this.sprites[44].getHeight() - this.sprites[50].getHeight() - this.sprites[56].getHeight();
      }
      else {
        n6 = this.units[8].getCost(this.cellSize) - this.cameraOffsetX;
        n7 = this.units[8].getYield(this.cellSize) - this.cameraOffsetY;
      }
      this.sprites[65].draw(graphics, n6, n7);
    }
    // Drawn last so they stay above the bar.
    this.drawScore(graphics);
    this.drawSparks(graphics);
  }
}
