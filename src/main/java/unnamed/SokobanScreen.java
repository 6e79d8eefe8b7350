/*
 * Runs a single-screen box-pushing puzzle game on a 96 by 65 pixel area. Images and menu labels
 * are loaded once, loadLevel turns a level's text rows into integer grids, and paintScreen both
 * updates and draws according to screenState. The key handlers (moveLeft, moveRight, moveUp,
 * moveDown, select) only set fields such as moveDx, moveDy, moveQueued, undoRequested, timer and
 * menuIndex, which paintScreen acts on in its next call, so at most one move is pending at a time.
 * The high score, reached level and language persist in a six-byte record through loadSave and
 * saveRecord.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SokobanScreen {
  public String platform = System.getProperty("microedition.platform");
  /**
   * Set when the platform string contains "3410", or is "j2me" and a vendor messaging class
   * exists; setClipRect then widens every clip by one pixel.
   */
  public boolean isNokia = false;
  public GameCanvas canvas;
  public boolean colorMode;
  /**
   * Name of the record store that holds the single saved record; it survives between runs.
   */
  public String recordName = "superbbdata";
  public Image logoImage;
  public Image titleImage;
  public Image[] completeImages;
  public Image gameOverImage;
  public Image playerImage;
  public Image wallImage;
  public Image padImage;
  public Image exitImage;
  public Image panelImage;
  public Image numbersImage;
  public Image[] expressionImages; //[12]
  public Image[] levelImages; //[3]
  public Image[] livesImages; //[3]
  public Image[] movesImages; //[3]
  /**
   * Indexed by language, like the other label image arrays.
   */
  public Image[] scoreImages; 
  /**
   * Cell codes indexed [row][column]: 0 free, 2 exit, 3 block, 4 wall. Pads are kept apart in
   * padMap, so a block on a pad is still coded 3.
   */
  public int[][] board = null;
  /**
   * The cells one and two steps ahead of the player before the last move, written back by the undo
   * branch of paintScreen.
   */
  public int[] cellsBeforeMove = null;
  /**
   * 1 where the level has a pad, otherwise 0; it is built by loadLevel and never changes during
   * play.
   */
  public int[][] padMap = null;
  /**
   * 0 logo, 88 short blank pause, 1 title menu, 2 playing, 3 game over, 4 all levels done.
   */
  public int screenState;
  public byte level = 1;
  public byte language = 0;
  public int score;
  public int finalScore;
  public int highScore;
  /**
   * 0 main menu, 1 language choice, 2 high score display; select and the left and right handlers
   * switch between them.
   */
  public byte menuMode;
  /**
   * While 0, the title screen reloads the save and picks its starting item once; the logo state
   * clears it again.
   */
  public byte menuInitialized = 0;
  public int lives;
  public int moveCount;
  /**
   * 1 while a direction key's move waits for paintScreen; the direction handlers ignore further
   * keys until paintScreen clears it.
   */
  public int moveQueued;
  public int parMoves;
  /**
   * Uncovered pads found by the last move's redraw or scan; only whether it is zero matters for
   * completion.
   */
  public int padsLeft;
  public int totalPads;
  public int playerCol;
  public int playerRow;
  public int lastPlayerCol;
  public int lastPlayerRow;
  public int lastDx;
  public int lastDy;
  public int boardWidth = 11;
  public int boardHeight = 10;
  public int needsRedraw;
  /**
   * Pixels per cell: the cell at column c, row r is drawn at x = c * 7 + 26, y = r * 7 - 6, so row
   * 0 lies above the screen and row 1 starts at y = 1.
   */
  public int cellSize = 7;
  public int moveDx;
  public int moveDy;
  /**
   * undoAllowed gates select's undo; undoRequested hands the undo to paintScreen.
   */
  public int undoAllowed;
  public int undoRequested;
  /**
   * Inclusive cell window that drawBoard redraws; drawBoard clamps it to the board first.
   */
  public int viewMinCol;
  public int viewMinRow;
  public int viewMaxCol;
  public int viewMaxRow;
  public byte menuIndex;
  public String menuText;
  public int rating;
  /**
   * Inputs of drawNumber: value, x of the rightmost digit, top y, and a flag that moves the source
   * strip up 7 pixels.
   */
  public int numberValue;
  public int numberRight;
  public int numberTop;
  public int numberClear;
  public int digitIndex;
  public int numberOffset;
  /**
   * Frames left on the logo and blank screens.
   */
  public int timer = 38;
  /**
   * Each label array is indexed by language: 0 English, 1 French, 2 Spanish, matching the language
   * menu.
   */
  public String[] newGameLabels = new String[3];
  public String[] continueLabels = new String[3];
  public String[] languageLabels = new String[3];
  public String[] instructionsLabels = new String[3];
  public String[] highScoreLabels = new String[3];
  public String[] quitLabels = new String[3];

  public SokobanScreen(boolean colorMode, GameCanvas canvas) {
    // If the platform property is absent, indexOf on null would throw here.
    isNokia = platform.indexOf("3410") >= 0;
    if (platform.equals("j2me")) {
      try {
        if (Class.forName("com.nokia.mid.messaging.Message") != null) {
          isNokia = true;
        }
      } catch (ClassNotFoundException ex) {
      }
    }
    this.colorMode = colorMode;
    this.canvas = canvas;
    canvas.getWidth();
    canvas.getHeight();
    newGameLabels[0] = "New game";
    newGameLabels[1] = "Nouvelle partie";
    newGameLabels[2] = "Nueva partida";
    continueLabels[0] = "Continue";
    continueLabels[1] = "Continuer";
    continueLabels[2] = "Continuar";
    languageLabels[0] = "Language";
    languageLabels[1] = "Langues";
    languageLabels[2] = "Idioma";
    instructionsLabels[0] = "Instructions";
    instructionsLabels[1] = "Instructions";
    instructionsLabels[2] = "Instrucciones";
    highScoreLabels[0] = "High score";
    highScoreLabels[1] = "Meilleur score";
    highScoreLabels[2] = "Máx. puntuación";
    quitLabels[0] = "Quit";
    quitLabels[1] = "Quitter";
    quitLabels[2] = "Salir del juego";
    // One catch covers every load, so if any image fails, that field and every field loaded after
    // it stay null.
    try {
      logoImage = Image.createImage("/iomologo.png");
      titleImage = Image.createImage("/title.png");
      gameOverImage = Image.createImage("/gameover.png");
      playerImage = Image.createImage("/player.png");
      wallImage = Image.createImage("/wall.png");
      padImage = Image.createImage("/pad.png");
      exitImage = Image.createImage("/exit.png");
      panelImage = Image.createImage("/panel.png");
      numbersImage = Image.createImage("/numbers.png");
      expressionImages = new Image[12];
      for (int i = 0; i <= 11; i++) {
        expressionImages[i] = Image.createImage("/expression" + i + ".png");
      }
      completeImages = new Image[4];
      for (int i = 0; i <= 3; i++) {
        completeImages[i] = Image.createImage("/complete" + i + ".png");
      }
      levelImages = new Image[3];
      livesImages = new Image[3];
      movesImages = new Image[3];
      for (int i = 0; i <= 2; i++) {
        levelImages[i] = Image.createImage("/level" + i + ".png");
        livesImages[i] = Image.createImage("/lives" + i + ".png");
        movesImages[i] = Image.createImage("/moves" + i + ".png");
      }
      scoreImages = new Image[3];
      scoreImages[0] = Image.createImage("/score0.png");
      scoreImages[1] = Image.createImage("/score0.png");
      scoreImages[2] = Image.createImage("/score2.png");
    }
    catch (Exception ex) {
    }
  }

  // load previous game record
  public final void loadSave() {
    // Level 1 is set first so a missing store (openRecordStore with false throws when none exists)
    // or a short record still leaves a new-game state; highScore and language keep their current
    // values then.
    level = 1;
    try {
      RecordStore rs = RecordStore.openRecordStore(recordName, false);
      // Record ID 1 is the only record, because saveRecord recreates the store before adding it.
      byte[] b = rs.getRecord(1);
      rs.closeRecordStore();
      ByteArrayInputStream bais = new ByteArrayInputStream(b);
      // Four bytes, big-endian, each masked with & 255; for example bytes 0, 0, 4, 176 give 1024 +
      // 176 = 1200.
      highScore = ((bais.read() & 255) << 24) + ((bais.read() & 255) << 16) +
          ((bais.read() & 255) << 8) + (bais.read() & 255);
      level = (byte) bais.read();
      language = (byte) bais.read();
      bais.close();
    }
    catch (Exception e) {
    }
  }

  // save game record
  public final void saveRecord() {
    try {
      // Deleting first makes the addRecord below the first record of a fresh store, so it gets ID
      // 1 as loadSave expects; the failure when no store exists yet is ignored.
      RecordStore.deleteRecordStore(recordName);
    }
    catch (Exception e) {
    }
    try {
      RecordStore rs = RecordStore.openRecordStore(recordName, true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // write keeps only the low 8 bits, so these four calls emit highScore big-endian; level and
      // language follow as one byte each, six bytes in all.
      baos.write(highScore >> 24);
      baos.write(highScore >> 16);
      baos.write(highScore >> 8);
      baos.write(highScore);
      baos.write(level);
      baos.write(language);
      baos.close();
      byte[] record = baos.toByteArray();
      rs.addRecord(record, 0, record.length);
      rs.closeRecordStore();
    }
    catch (Exception e) {
    }
  }

  // load level from string array and set up a couple of game parameters
  public final void loadLevel(int number) {
    // Resets per-level counters; score, lives and language carry over between levels.
    level = (byte) number;
    moveCount = 0;
    padsLeft = 0;
    totalPads = 0;
    needsRedraw = 1;
    moveDx = 0;
    moveDy = 0;
    lastDx = 0;
    lastDy = 0;
    rating = 0;
    // Every row starts as walls; only the first boardWidth (11) characters are read. No level sets
    // row 0 or row 9, so the top and bottom rows are always walls, and a level number with no case
    // below gives an all-wall board with parMoves left unchanged.
    String[] boardStrings = new String[boardHeight];
    boardStrings[0] = "###############";
    boardStrings[1] = "###############";
    boardStrings[2] = "###############";
    boardStrings[3] = "###############";
    boardStrings[4] = "###############";
    boardStrings[5] = "###############";
    boardStrings[6] = "###############";
    boardStrings[7] = "###############";
    boardStrings[8] = "###############";
    boardStrings[9] = "###############";
    // Lives are reset only when level 1 loads, so later levels keep whatever lives remain.
    if (level == 1) {
      lives = 3;
      parMoves = 6;
      boardStrings[3] = "####X######";
      boardStrings[4] = "##..B..####";
      boardStrings[5] = "##.....####";
      boardStrings[6] = "##.....####";
      boardStrings[7] = "###.S.#####";
    }
    // Each level rewrites some rows using '#' wall, '.' floor, 'B' block, 'P' pad, 'X' exit and
    // 'S' player start; parMoves is the move count that still earns the full 100 points and the
    // first expression.
    if (level == 2) {
      parMoves = 7;
      boardStrings[4] = "###X.B.####";
      boardStrings[5] = "##.B.B.S###";
      boardStrings[6] = "###..B.####";
    }
    if (level == 3) {
      parMoves = 11;
      boardStrings[3] = "###.B...###";
      boardStrings[4] = "###..BB.X##";
      boardStrings[5] = "####..#.###";
      boardStrings[6] = "##..B######";
      boardStrings[7] = "##S..######";
    }
    if (level == 4) {
      parMoves = 21;
      boardStrings[3] = "##P...P####";
      boardStrings[4] = "##.BB..####";
      boardStrings[5] = "##.BS..####";
      boardStrings[6] = "##.B...####";
      boardStrings[7] = "##P...P####";
    }
    if (level == 5) {
      parMoves = 33;
      boardStrings[2] = "###..######";
      boardStrings[3] = "###.S..####";
      boardStrings[4] = "###..B.####";
      boardStrings[5] = "####.######";
      boardStrings[6] = "###..B.####";
      boardStrings[7] = "###....####";
      boardStrings[8] = "####PP#####";
    }
    if (level == 6) {
      parMoves = 13;
      boardStrings[3] = "##S.B.#####";
      boardStrings[4] = "##BB.B#####";
      boardStrings[5] = "##B.BB..B##";
      boardStrings[6] = "##..B....##";
      boardStrings[7] = "##B.B..B.##";
      boardStrings[8] = "########X##";
    }
    if (level == 7) {
      parMoves = 42;
      boardStrings[2] = "##.....####";
      boardStrings[3] = "##.#.B.####";
      boardStrings[4] = "##.#.#.####";
      boardStrings[5] = "##.B.#..###";
      boardStrings[6] = "#P.......##";
      boardStrings[7] = "#....#B..##";
      boardStrings[8] = "#P..P#..S##";
    }
    if (level == 8) {
      parMoves = 65;
      boardStrings[2] = "##...#.P###";
      boardStrings[3] = "##.B...PP##";
      boardStrings[4] = "##...#..###";
      boardStrings[5] = "###.#######";
      boardStrings[6] = "#..B.######";
      boardStrings[7] = "#.B..######";
      boardStrings[8] = "#.S..######";
    }
    if (level == 9) {
      parMoves = 42;
      boardStrings[1] = "####..#####";
      boardStrings[2] = "#.....#...#";
      boardStrings[3] = "#..#......#";
      boardStrings[4] = "##.#.##.###";
      boardStrings[5] = "##.#....P##";
      boardStrings[6] = "##.########";
      boardStrings[7] = "##.B.######";
      boardStrings[8] = "##S..######";
    }
    if (level == 10) {
      parMoves = 59;
      boardStrings[2] = "##...B..P##";
      boardStrings[3] = "###.###.###";
      boardStrings[4] = "##.......##";
      boardStrings[5] = "##P....B.##";
      boardStrings[6] = "######.####";
      boardStrings[7] = "##...B...##";
      boardStrings[8] = "##P.....S##";
    }
    if (level == 11) {
      parMoves = 22;
      boardStrings[2] = "#..B.##..##";
      boardStrings[3] = "#.B.###..##";
      boardStrings[4] = "#..B.X#.###";
      boardStrings[5] = "#...##.BS##";
      boardStrings[6] = "##B.#..BB##";
      boardStrings[7] = "#.BB..#..##";
      boardStrings[8] = "#.B...#..##";
    }
    if (level == 12) {
      parMoves = 46;
      boardStrings[2] = "####...####";
      boardStrings[3] = "####...####";
      boardStrings[4] = "#..B...B..#";
      boardStrings[5] = "#.###B###.#";
      boardStrings[6] = "#...PPP...#";
      boardStrings[7] = "####.B.####";
      boardStrings[8] = "####.S.####";
    }
    if (level == 13) {
      parMoves = 35;
      boardStrings[2] = "###...P####";
      boardStrings[3] = "#...##P#S##";
      boardStrings[4] = "#.#.##B.P##";
      boardStrings[5] = "#...B..B.##";
      boardStrings[6] = "#.#.#...###";
      boardStrings[7] = "#.B..######";
    }
    if (level == 14) {
      parMoves = 32;
      boardStrings[1] = "####.B...##";
      boardStrings[2] = "####XB##.##";
      boardStrings[3] = "#S..#.#.B.#";
      boardStrings[4] = "###.#...#.#";
      boardStrings[5] = "#..B##.B.B#";
      boardStrings[6] = "#.#.###.#.#";
      boardStrings[7] = "#.B.......#";
      boardStrings[8] = "######..###";
    }
    if (level == 15) {
      parMoves = 15;
      boardStrings[3] = "###P..#####";
      boardStrings[4] = "##SB..#####";
      boardStrings[5] = "##.BBB.####";
      boardStrings[6] = "###...P####";
      boardStrings[7] = "###P...####";
    }
    if (level == 16) {
      parMoves = 56;
      boardStrings[2] = "##......P##";
      boardStrings[3] = "##.##.#####";
      boardStrings[4] = "##..#B#####";
      boardStrings[5] = "##..BSB.P##";
      boardStrings[6] = "##.P#B#.###";
      boardStrings[7] = "##.##...###";
      boardStrings[8] = "##P########";
    }
    if (level == 18) {
      parMoves = 21;
      boardStrings[1] = "#.B......B#";
      boardStrings[2] = "#BBBBB.B.B#";
      boardStrings[3] = "#X...B...B#";
      boardStrings[4] = "#BB.BB.BBB#";
      boardStrings[5] = "#BBB.BBB.B#";
      boardStrings[6] = "#.BSBB...B#";
      boardStrings[7] = "#BB.B.BBBB#";
      boardStrings[8] = "#.B.B...B.#";
    }
    if (level == 17) {
      parMoves = 85;
      boardStrings[2] = "##..###..##";
      boardStrings[3] = "##.B...B.##";
      boardStrings[4] = "#..#.#.#.##";
      boardStrings[5] = "#PSB.B.B.##";
      boardStrings[6] = "###....#.##";
      boardStrings[7] = "##P.P.P.P##";
    }
    if (level == 19) {
      parMoves = 51;
      boardStrings[2] = "###.....###";
      boardStrings[3] = "##..PSP..##";
      boardStrings[4] = "##.B.#.B.##";
      boardStrings[5] = "##.PBBBP.##";
      boardStrings[6] = "##.BPPPB.##";
      boardStrings[7] = "###.....###";
    }
    if (level == 20) {
      parMoves = 30;
      boardStrings[1] = "#S.B.#...X#";
      boardStrings[2] = "#..#.#.#B.#";
      boardStrings[3] = "#B..B.B..B#";
      boardStrings[4] = "#..#.#.#..#";
      boardStrings[5] = "#.B#.#.#B.#";
      boardStrings[6] = "#B..B.B..B#";
      boardStrings[7] = "#.B#.#.#B.#";
      boardStrings[8] = "#B.....B.B#";
    }
    if (level == 21) {
      parMoves = 30;
      boardStrings[3] = "#####..PP##";
      boardStrings[4] = "#####.BB###";
      boardStrings[5] = "###..BS.###";
      boardStrings[6] = "###BB.#####";
      boardStrings[7] = "##PP..#####";
    }
    if (level == 24) {
      parMoves = 80;
      boardStrings[2] = "###P##....#";
      boardStrings[3] = "##P.....#.#";
      boardStrings[4] = "#P..BB##..#";
      boardStrings[5] = "##..BSB..##";
      boardStrings[6] = "#..##BB..P#";
      boardStrings[7] = "#.#.....P##";
      boardStrings[8] = "#....##P###";
    }
    if (level == 23) {
      parMoves = 72;
      boardStrings[4] = "#P...PPB.P#";
      boardStrings[5] = "#.BBBSBBB.#";
      boardStrings[6] = "#P.BPP...P#";
    }
    if (level == 22) {
      parMoves = 31;
      boardStrings[3] = "###P.B.P###";
      boardStrings[4] = "###.BBB.###";
      boardStrings[5] = "###P.B.P###";
      boardStrings[6] = "###.P.S.###";
    }
    // New arrays each load, so pad marks and blocks from the previous level never leak in.
    board = new int[boardHeight][boardWidth];
    padMap = new int[boardHeight][boardWidth];
    cellsBeforeMove = new int[2];
    for (int r = 0; r < boardHeight; r++) {
      for (int c = 0; c < boardWidth; c++) {

        //set board chars from string array
        board[r][c] = boardStrings[r].charAt(c);
        if (board[r][c] == 46) { //free space
          board[r][c] = 0;
        }
        else if (board[r][c] == 80) { //pad
          // The pad goes into padMap while the board cell becomes free, which lets a block later
          // sit on it.
          padMap[r][c] = 1;
          board[r][c] = 0; //free space
          padsLeft++;
          totalPads++;
        }
        else if (board[r][c] == 88) { //exit
          board[r][c] = 2;
        }
        else if (board[r][c] == 66) { //block
          board[r][c] = 3;
        }
        else if (board[r][c] == 35) { //wall
          board[r][c] = 4;
        }
        else if (board[r][c] == 83) { //sokoban
          // The start cell becomes floor; without an 'S', playerCol and playerRow keep the
          // previous level's values.
          playerCol = c;
          playerRow = r;
          board[r][c] = 0; //free space
        }
      }
    }
    // The last position equals the start, so an undo before the first move restores the start
    // position.
    lastPlayerCol = playerCol;
    lastPlayerRow = playerRow;
    lastDy = 0;
    lastDx = 0;
  }

  // draw a number from right to left
  public final void drawNumber(Graphics g) {
    // Draws at least one digit, so 0 shows as "0". Each pass clips a 6 by 7 cell and shifts the
    // digit strip so the wanted glyph falls inside it. For 12 with numberRight R: pass one clips
    // at R and draws the strip at R - (2 + 0) * 6 = R - 12, placing glyph 2 (strip x 12 to 17) at
    // R; pass two clips at R - 6 and draws at R - 12, showing glyph 1.
    digitIndex = 0;
    do {
      setClipRect(g, numberRight - digitIndex * 6, numberTop, 6, 7);
      // With numberClear set, the strip is drawn 7 pixels higher, showing its second row of
      // glyphs.
      if (numberClear == 1) {
        numberOffset = 7;
      }
      g.drawImage(numbersImage,
                  numberRight - (numberValue % 10 + digitIndex) * 6,
                  numberTop - numberOffset, Graphics.TOP | Graphics.LEFT);
      numberValue /= 10;
      digitIndex++;
    }
    while (numberValue > 0);
    numberClear = 0;
    // Clip is reset to the full 96 by 65 screen for later drawing.
    setClipRect(g, 0, 0, 96, 65);
  }

  // request redraw
  public final void requestRedraw() {
    needsRedraw = 1;
  }

  // update and draw each frame
  public final void paintScreen(Graphics g) {
    if (screenState == 0) { //display logo
      // Counts down 38 frames before moving to the blank pause; select sets timer to 0 to skip
      // ahead.
      if (--timer <= 0) {
        screenState = 88; //88 : blank screen
        timer = 38;
      }
      else {
        // Resetting the menu here makes the next title screen reload the save and start from the
        // main menu.
        menuMode = 0; //set main menu
        menuInitialized = 0;
        canvas.keysEnabled = 1; //enable buttons
        g.drawImage(logoImage, 48, 0, Graphics.TOP | Graphics.HCENTER);
        setInk(g, 0, 0, 0);
        drawCenteredText(g, "Copyright (c) 2002", 46, 48,
                         Graphics.TOP | Graphics.HCENTER);
        drawCenteredText(g, "Sample Studio", 46, 59,
                         Graphics.TOP | Graphics.HCENTER);
      }
    }

    else if (screenState == 88) { //blank screen
      if (--timer <= 0) {
        screenState = 1; //set title screen
        timer = 38;
      }
      else {
        // Zeroing timer means the next call ends the pause: entering with 38, this call leaves 0,
        // and the next call takes it to -1 and shows the title.
        timer = 0;
      }
    }

    else if (screenState == 1) { //title
      if (menuInitialized == 0) {
        menuInitialized = 1;
        loadSave(); //load previous record
        // A saved level above 1 makes Continue (item 1) the preselected item.
        if (level > 1) { //if previous record exists
          menuIndex = 1;
        }
        else {
          menuIndex = 0;
        }
      }
      canvas.keysEnabled = 1; //reset buttons
      g.drawImage(titleImage, 48, 0, Graphics.TOP | Graphics.HCENTER);
      switch (menuMode) {
        case 0: //main menu
          // Wraps the index: -1 becomes 5 and 6 becomes 0.
          if (menuIndex < 0) {
            menuIndex = 5;
          }
          else if (menuIndex > 5) {
            menuIndex = 0;
          }
          switch (menuIndex) {
            case 0:
              menuText = "<< " + newGameLabels[language] + " >>";
              break;
            case 1:
              menuText = "<< " + continueLabels[language] + " >>";
              break;
            case 2:
              menuText = "<< " + languageLabels[language] + " >>";
              break;
            case 3:
              menuText = "<< " + instructionsLabels[language] + " >>";
              break;
            case 4:
              menuText = "<< " + highScoreLabels[language] + " >>";
              break;
            case 5:
              menuText = "<< " + quitLabels[language] + " >>";
              break;
          }
          break;
        case 1: //language menu
          // Wraps between 0 and 2, matching the three languages.
          if (menuIndex < 0) {
            menuIndex = 2;
          }
          else if (menuIndex > 2) {
            menuIndex = 0;
          }
          switch (menuIndex) {
            case 0:
              menuText = "<< English >>";
              break;
            case 1:
              menuText = "<< Français >>";
              break;
            case 2:
              menuText = "<< Español >>";
              break;
          }
          break;
        case 2: //high score screen
          menuText = "<< " + highScore + "/" + "2400 >>";
          break;
      } //case
      setInk(g, 255, 255, 255);
      drawCenteredText(g, menuText, 46, 58, Graphics.TOP | Graphics.HCENTER);
    } //screenstate=1

    else if (screenState == 2) { //game
      // Full redraw on the first frame of a level: visible columns 0 to 9 and rows 1 to 9, the
      // side panel, labels, level number, board, expression and player.
      if (needsRedraw == 1) {
        setInk(g, 0, 0, 0);
        g.fillRect(0, 0, 96, 65);
        viewMinCol = 0;
        viewMaxCol = boardWidth - 2;
        viewMinRow = 1;
        viewMaxRow = boardHeight - 1;
        g.drawImage(panelImage, 0, 30, Graphics.TOP | Graphics.LEFT);
        g.drawImage(levelImages[language], 1, 1, Graphics.TOP | Graphics.LEFT); // label Level
        g.drawImage(livesImages[language], 1, 20, Graphics.TOP | Graphics.LEFT); // label Lives

        // Blacks out one 8-pixel slot per life lost: with 1 life the fill starts at x 9 and is 16
        // wide, covering the second and third slots.
        g.fillRect(1 + lives * 8, 30, (3 - lives) * 8, 7); // cover the lost lives
        numberValue = level;
        // Right edge grows with digit count: level 7 gives 9, level 12 gives 12.
        numberRight = 6 + Integer.toString(numberValue).length() * 3;
        numberTop = 9;
        drawNumber(g);
        drawBoard(g);
        drawRating(g);
        drawPlayer(g);
        needsRedraw = 0;
      }
      // Writes back the two saved cells ahead of the previous position and moves the player back
      // there.
      if (undoRequested == 1) {
        board[lastPlayerRow + lastDy][lastPlayerCol + lastDx] =
            cellsBeforeMove[0];
        board[lastPlayerRow + lastDy * 2][lastPlayerCol + lastDx * 2] =
            cellsBeforeMove[1];
        playerCol = lastPlayerCol;
        playerRow = lastPlayerRow;
        // A window of two cells each way around the old position covers both restored cells and
        // the position being left.
        viewMinCol = lastPlayerCol - 2;
        viewMaxCol = lastPlayerCol + 2;
        viewMinRow = lastPlayerRow - 2;
        viewMaxRow = lastPlayerRow + 2;
        drawBoard(g);
        drawPlayer(g);
        undoRequested = 0;
      }
      // Consumes the queued move; the target cell one step ahead must not be a wall.
      if (moveQueued == 1) { //move ready to play
        if (board[playerRow + moveDy][playerCol + moveDx] != 4) { //not wall
          // undoAllowed is set on any move not blocked by a wall, even one that pushes nothing. It
          // lets select() undo this single step.
          undoAllowed = 1;
          // Saves both cells before any change so the undo branch can restore them.
          cellsBeforeMove[0] = board[playerRow + moveDy][playerCol + moveDx];
          cellsBeforeMove[1] =
              board[playerRow + moveDy * 2][playerCol + moveDx * 2];

          lastPlayerCol = playerCol;
          lastPlayerRow = playerRow;
          lastDx = moveDx;
          lastDy = moveDy;

          // Counted even when a block cannot be pushed and the player stays put.
          moveCount++;
          if (board[playerRow + moveDy][playerCol + moveDx] == 3) { //block
            // Only a target coded 0 or 1 accepts the block; pads are coded 0, so blocks go onto
            // pads but never onto the exit (2), another block (3) or a wall.
            if (board[playerRow + moveDy * 2][playerCol + moveDx * 2] <= 1) { //free or pad
              board[playerRow + moveDy][playerCol + moveDx] = 0;
              board[playerRow + moveDy * 2][playerCol + moveDx * 2] = 3;
              playerCol += moveDx;
              playerRow += moveDy;
            }
          }
          else {
            // Floor or exit; when the push fails, neither branch moves the player.
            if (board[playerRow + moveDy][playerCol + moveDx] <= 2) { //free or exit
              playerCol += moveDx;
              playerRow += moveDy;
            }
          }
        }
        moveDx = 0;
        moveDy = 0;
        // A one-cell window around the new position covers the old position and any pushed block.
        viewMinCol = playerCol - 1;
        viewMaxCol = playerCol + 1;
        viewMinRow = playerRow - 1;
        viewMaxRow = playerRow + 1;
        // Row 0 is skipped because it is drawn above the visible area.
        if (viewMinRow == 0) {
          viewMinRow = 1;
        }
        // Reset so drawBoard can count uncovered pads inside the window.
        padsLeft = 0;
        drawBoard(g);
        // When the window showed none, the whole board is searched; finding one uncovered pad is
        // enough, so the loop variables are pushed past their bounds to stop.
        if (totalPads > 0 && padsLeft == 0) { // no uncovered pad in the redrawn area: check the whole board

          for (int r = 1; r < boardHeight; r++) {
            for (int c = 1; c < boardWidth; c++) {
              if (padMap[r][c] == 1) { // if pad
                if (board[r][c] != 3) { // and there is no block on pad
                  padsLeft++;
                  r = 99; //end loops
                  c = 99;
                }
              }
            }
          }
        }
        drawRating(g);
        drawPlayer(g);
        // A level ends by stepping on the exit, or, for levels with pads, by covering every pad.
        if (board[playerRow][playerCol] == 2 ||
            (padsLeft <= 0 && totalPads > 0)) { //if in exit or all pads covered
          // Full 100 points at or under par, else fewer: par 6 in 7 moves gives 5 + 570 / 8 = 76,
          // in 12 moves 5 + 570 / 18 = 36.
          score += (moveCount <= parMoves) ? 100 :
              5 + 95 * parMoves / (2 * moveCount - parMoves);
          if (score > highScore) {
            highScore = score;
          }
          if (level != 24) {
            level++;
            // Saved after the increment, so Continue resumes at the next level.
            saveRecord();
            loadLevel(level);
          }
          else { //end of game
            saveRecord();
            // Level 24 is the last; its completion shows the end screen.
            screenState = 4;
          }
        }
        moveQueued = 0;
      }
      setClipRect(g, 0, 0, 96, 65);
    }

    else if (screenState == 3) { //game over
      g.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      numberValue = finalScore;
      // Label and number are centred as one block on x 46: a 30-pixel label and 3 digits give
      // width 48, label at 22, numberRight 70, digits at 70, 64 and 58.
      int width = scoreImages[language].getWidth() +
          Integer.toString(numberValue).length() * 6;
      g.drawImage(scoreImages[language], 46 - width / 2, 57,
                  Graphics.TOP | Graphics.LEFT); //label Score
      numberRight = 46 - width / 2 + scoreImages[language].getWidth() +
          Integer.toString(numberValue).length() * 6;
      numberTop = 57;
      drawNumber(g);
    }
    else if (screenState == 4) { //end
      g.drawImage(completeImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      // The top image is shared; the bottom one is chosen by language, offset by one past the
      // shared image.
      g.drawImage(completeImages[language + 1], 0, 40,
                  Graphics.TOP | Graphics.LEFT);
    }
  }

  // draw game board
  public final void drawBoard(Graphics g) {
    // The window is clamped to columns 0 to 9 and rows 0 to 9, so the last column (index 10) is
    // never drawn.
    setClipRect(g, 0, 0, 96, 65);
    if (viewMinCol < 0) {
      viewMinCol = 0;
    }
    if (viewMaxCol > boardWidth - 2) {
      viewMaxCol = boardWidth - 2;
    }
    if (viewMinRow < 0) {
      viewMinRow = 0;
    }
    if (viewMaxRow > boardHeight - 1) {
      viewMaxRow = boardHeight - 1;
    }

    for (int r = viewMinRow; r <= viewMaxRow; r++) {
      for (int c = viewMinCol; c <= viewMaxCol; c++) {
        int cell = board[r][c];
        int pad = padMap[r][c];
        int sc = c * cellSize + 26;
        int sr = r * cellSize - 6;
        // Pad cells show the pad image with a black square when a block sits on it; other cells
        // draw by code, and code 1 draws nothing.
        if (pad == 1) {
          g.drawImage(padImage, sc, sr, Graphics.TOP | Graphics.LEFT); //draw pad
          if (cell == 3) {
            setInk(g, 0, 0, 0);
            g.fillRect(sc + 1, sr + 1, 5, 5); // draw black square in pad
          }
          else {
            // Each uncovered pad in the window adds to padsLeft for the completion check in
            // paintScreen.
            padsLeft++;
          }
        }
        else if (pad != 1) { //if not cell under pad
          switch (cell) {
            case 0:
              setInk(g, 255, 255, 255); // set white ink
              g.fillRect(sc, sr, cellSize, cellSize); // clear cell
              break;
            case 2:
              g.drawImage(exitImage, sc, sr, Graphics.TOP | Graphics.LEFT); //draw exit
              break;
            case 3:
              setInk(g, 255, 255, 255); // set white ink
              g.fillRect(sc, sr, cellSize, cellSize); // clear cell
              setInk(g, 0, 0, 0);
              g.fillRect(sc + 1, sr + 1, 5, 5); //draw black square in cell
              break;
            case 4:
              g.drawImage(wallImage, sc, sr, Graphics.TOP | Graphics.LEFT); //draw wall
              break;
          }
        }
      }
    }
  }

  // Draw expression panel image
  public final void drawRating(Graphics g) {
    setInk(g, 0, 0, 0);
    // Rating 0 at or under par; above par it rises one step per 20 percent of par: par 6 in 7
    // moves gives 1, in 18 moves 1 + 1100 / 120 = 10, and 19 moves or more reach the cap of 11,
    // the last of the 12 expressions.
    if (moveCount <= parMoves) { //par moves used (or less)
      rating = 0; //expression0
    }
    else { //par moves + 1 to n
      rating = 1 + (moveCount - parMoves - 1) * 100 / (20 * parMoves);
      if (rating > 11) {
        rating = 11; //the maximum expression
      }
    }
    g.drawImage(expressionImages[rating], 2, 41,
                Graphics.TOP | Graphics.LEFT); //draw expression
  }

  // draw player
  public final void drawPlayer(Graphics g) {
    // Same cell-to-pixel mapping as drawBoard; drawn after the board so it covers the cell
    // beneath.
    g.drawImage(playerImage, playerCol * cellSize + 26,
                playerRow * cellSize - 6, Graphics.TOP | Graphics.LEFT);
  }

  // lose a life. if the lives run out then end game
  public final void loseLife() {
    // Only while playing: lives go 3, 2, 1, 0, and the next loss ends the game.
    if (screenState == 2) {
      lives--;
      if (lives < 0) {
        screenState = 3;
        // The score is kept for the game-over screen, then reset with lives; the save keeps the
        // current level for Continue.
        finalScore = score;
        score = 0;
        lives = 3;
        saveRecord();
      }
      // The level restarts in both cases, so it is already loaded when Continue is chosen after
      // game over.
      loadLevel(level);
    }
  }

  // save the high score and restart from the logo screen
  public final void backToTitle() {
    // Folds the current score into the high score before saving, then returns to the logo, which
    // leads back to a reloaded title screen.
    if (score > highScore) {
      highScore = score;
    }
    score = 0;
    saveRecord();
    screenState = 0;
  }

  // select menu option
  public final void select() {
    // Undo is allowed once per move: undoAllowed is cleared here and set again only by the next
    // move. Undoing counts as a move.
    if (screenState == 2 && moveQueued == 0 && undoAllowed == 1) {
      undoAllowed = 0;
      undoRequested = 1;
      moveCount++;
    }
    else if (screenState == 1) {
      switch (menuMode) {
        case 0: //main menu
          switch (menuIndex) {
            // Starts over from level 1 with a zero score; the level is saved only on the next
            // completion or save.
            case 0: //new game
              score = 0;
              level = 1;
              screenState = 2; // game
              loadLevel(level);
              menuIndex = 0;
              break;
            // Resumes the level from loadSave without resetting score.
            case 1: //go to loaded level
              screenState = 2; // game
              loadLevel(level);
              menuIndex = 0;
              break;
            case 2: //select language
              // The language menu opens on the current language.
              menuIndex = language;
              menuMode = 1;
              break;
            case 3: //select instructions
              canvas.openHelp();
              menuIndex = 0;
              break;
            case 4: //select high score
              menuMode = 2;
              break;
            case 5: //quit
              canvas.midlet.quit();
              break;
          }
          break;
        case 1: //set language
          // The choice is stored and saved at once, then the main menu returns on Continue if a
          // saved level exists.
          language = menuIndex;
          menuMode = 0;
          if (level > 1) {
            menuIndex = 1;
          }
          else {
            menuIndex = 0;
          }
          saveRecord();
          break;
        case 2: //previous high score
          menuMode = 0;
          if (level > 1) {
            menuIndex = 1;
          }
          else {
            menuIndex = 0;
          }
          break;
      }
    }
    else if (screenState == 0) { //logo
      // Ends the countdown so the next frame moves on.
      timer = 0;
    }
    else if (screenState == 88) { //blank
      timer = 0;
    }
    else if (screenState == 3) { //game over
      // Both final screens return to the logo, then to the title.
      screenState = 0;
    }
    else if (screenState == 4) { //end
      screenState = 0;
    }
  }

  // move left or go to the previous menu item
  public final void moveLeft() {
    // A direction is taken only when no move is pending; in the title it steps the menu instead.
    if (screenState == 2 && moveQueued == 0) {
      moveDx = -1;
      moveQueued = 1;
    }
    else if (screenState == 1) {
      menuIndex--;
      // Continue is skipped when there is no saved level above 1: from 2 going left lands on 0,
      // from 0 going right lands on 2.
      if (menuMode == 0 && menuIndex == 1 && level <= 1) {
        menuIndex = 0;
      }
      // In the high score display any left or right key goes back to the main menu.
      if (menuMode == 2) {
        select();
      }
    }
  }

  // move right or go to the next menu item
  public final void moveRight() {
    if (screenState == 2 && moveQueued == 0) {
      moveDx = 1;
      moveQueued = 1;
    }
    else if (screenState == 1) {
      menuIndex++;
      if (menuMode == 0 && menuIndex == 1 && level <= 1) {
        menuIndex = 2;
      }
      if (menuMode == 2) {
        select();
      }
    }
  }

  // move up
  public final void moveUp() {
    // Only moveDy is set; paintScreen zeroes both components after each move, so moves are never
    // diagonal.
    if (screenState == 2 && moveQueued == 0) {
      moveDy = -1;
      moveQueued = 1;
    }
  }

  // move down
  public final void moveDown() {
    if (screenState == 2 && moveQueued == 0) {
      moveDy = 1;
      moveQueued = 1;
    }
  }

  // draw text at the given anchor, vertically centred on cy
  public final int drawCenteredText(Graphics g, String text, int cx, int cy,
                                    int anchor) {
    // Ink is set to black inside, so text always draws black.
    Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(f);
    int h = f.getHeight();
    int w = f.stringWidth(text);
    // The top edge sits half a font height above cy; with a 12-pixel font and cy 58 it is 52, and
    // the text is then drawn 2 pixels right and down from the given point.
    int y = cy - (h / 2);
    g.setGrayScale(255);
    setInk(g, 0, 0, 0);
    g.drawString(text, cx + 2, y + 2, anchor);
    return w;
  }

  // set graphics colour
  public final void setInk(Graphics g, int red, int green, int blue) {
    if (colorMode) {
      g.setColor(red, green, blue);

    }
    else {
      // In mono mode the smallest channel becomes the grey level: white (255, 255, 255) stays 255,
      // and any colour with a zero channel becomes black.
      int grey = (red < green) ? red : green;
      grey = (grey < blue) ? grey : blue;
      g.setColor(grey, grey, grey);
    }
  }

  // fix Nokia graphics bug
  public final void setClipRect(Graphics g, int x, int y, int w, int h) {
    // One extra pixel is added to width and height when isNokia is set; otherwise the clip is used
    // as given.
    if (isNokia) {
      g.setClip(x, y, w + 1, h + 1);
    }
    else {
      g.setClip(x, y, w, h);
    }
  }
}
