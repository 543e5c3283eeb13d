/*
 * Runs the game's menu screens: a seven-row main menu, a five-row pause menu, a sound toggle, a
 * scrolling help page, a credits page, and confirmation dialogs for leaving to a web channel,
 * exiting, returning to the main menu and clearing the save. handleKey changes screenMode, and
 * sometimes the host canvas's state, while paintScreen draws whatever screenMode selects, so both
 * share screenMode, subMode, previousScreen, selectedIndex and scrollOffset. Which menu layout is
 * used depends on canvas.state: STATE_GAME_OVER_TO_MENU gives the main menu, STATE_GAME_OPTION the
 * pause menu. Starting or resetting sets the canvas to STATE_INIT and drops this object's images
 * and strings through releaseResources.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Bound to one CarGameCanvas, which supplies the screen size, the state that picks the menu
 * layout, the music flag, the tool sprite sheet and the record store name.
 */
public final class MenuCanvas
{
    /**
     * Used only to ask the platform to open the channel page and to quit the application.
     */
    private GameMIDlet midlet;
    private CarGameCanvas canvas;
    private int screenWidth;
    private int screenHeight;
    private Image borderImage;
    private Image menuImage;
    /**
     * menu.png holds seven stacked item strips, so each row is a seventh of its height; a
     * 140-pixel-tall image gives 20-pixel rows.
     */
    private int menuImageWidth;
    private int menuItemHeight;
    private Image menu1Image;
    /**
     * menu1.png is drawn whole, but the cursor steps by a fifth of its height, one row per pause
     * item.
     */
    private int menu1ItemHeight;
    private Image menuIconImage;
    private Image lastImage;
    /**
     * Shown when main-menu item 5 opens the channel dialog: the right-hand key leaves for the
     * channel page, the left-hand key goes back.
     */
    private String channelPromptLines[] = {
        "您确定访问游戏频道", "并退出游戏吗？"
    }
    ;
    /**
     * drawDialog shows just one entry per mode: index 0 for GUID_MODE_DIALOG (confirm exit) and
     * index 1 for GUID_MODE_EXIT_CANCEL (confirm return to main menu).
     */
    private String exitPromptLines[] = {
        "确认退出？", "确认返回主菜单"
    }
    ;
    /**
     * Shown after the exit confirmation; its left-hand key opens the channel page and its
     * right-hand key quits.
     */
    private String moreGamesLines[] = {
        "更多精彩游戏", "尽在游戏频道", "wap.gamechannel.example"
    }
    ;
    private String clearRecordLines[] = {
        "确认清除记录", "重新开始游戏？"
    }
    ;
    /**
     * Holds one of the GUID_MODE constants and selects both key handling and drawing.
     */
    private int screenMode;
    /**
     * Starts at 10; in the sound and help screens the leaving key exits only while it is 10 and
     * otherwise just sets it back to 10.
     */
    private int subMode;
    /**
     * Screen to return to when a dialog's back key is pressed; the channel dialog also compares it
     * with 5 to choose its text and keys.
     */
    private int previousScreen;
    /**
     * Highlighted row: 0 to 6 in the main menu, where row 0 (load the save) is skipped when no
     * save exists, and 0 to 4 in the pause menu. The channel dialog reads it to tell which item
     * opened it.
     */
    public byte selectedIndex = 0;
    private Image prevNextImage;
    private Font font = null;
    /**
     * Pixels per help line and per scroll key press; it also spaces the credit lines and is the
     * top edge of the help text clip.
     */
    private int scrollStep = 30;
    /**
     * Help y position of the first line when scrolled fully up; scrollOffset never rises above it.
     */
    private int scrollOrigin = 30;
    /**
     * Help lines whose y passes this value are not drawn, and scrolling down stops once the last
     * row would sit at or above it.
     */
    private int scrollLimit = 250;
    /**
     * Soft-key labels are drawn this far above the bottom edge.
     */
    private int fontLineHeight;
    /**
     * Decreases by scrollStep per press while scrolling down through help; reset to scrollOrigin
     * on leaving help.
     */
    private int scrollOffset = scrollOrigin;
    private String creditLines[] = {
        "提供商:示例公司", "网站：", "www.provider.example", "客服电话：", "0000-0000000", "客服邮箱：", "support@provider.example"
    }
    ;
    /**
     * Entries 0 to 22 are plain text; entries 23 to 31 are nine item names drawn three per row,
     * each beside its icon from the canvas's tool sprite sheet.
     */
    private String helpLines[] = {
        "         游戏简介", "                  ", "饥肠辘辘的宾狗在野外", "游荡时，从天上砸下一", "堆堆的狗饼干。为了填", "饱肚皮，宾狗奋不顾身", "扑向食物，它是否能填", "饱肚皮？请拿出你的反", "应与判断来喂饱这可怜", "的小狗吧！", " ", "                    ", "                    ", "           操作说明", "                    ", "4/左方向键：左移", "5/中键：发射宾狗", "6/右方向键：右移", "左软键：调出游戏菜单", "", "                   ", "                   ", "            道具说明", "加速", "减速", "变长", "变短", "反向", "3球", "磁力", "分身", "伸缩"
    }
    ;
    /**
     * Column positions in units of canvas.toolWidth: an icon sits at (c - 1) * toolWidth and its
     * label at c * toolWidth + 3. With toolWidth 16 the icons land at 16, 64 and 112 and the
     * labels at 35, 83 and 131.
     */
    private final int columnIndices[] = {
        2, 5, 8
    }
    ;
    /**
     * Added to the menu cursor's x; paintScreen flips its sign every nine frames so the cursor
     * jiggles between x 13 and 17.
     */
    private int toolOffset = -2;
    private int animationFrame = 0;
	static final byte GUID_MODE_MENU_GAME = 0;
	static final byte GUID_MODE_SOUND = 2;
	static final byte GUID_MODE_HELP = 3;
	static final byte GUID_MODE_ABOUT = 4;
	static final byte GUID_MODE_DIALOG = 6;
	static final byte GUID_MODE_DIALOG_TO_CHANNEL = 7;
	static final byte GUID_MODE_EXIT_CANCEL = 8;
	static final byte GUID_MODE_CLEAR_OPTION = 9;
	
    public MenuCanvas(GameMIDlet midlet, CarGameCanvas canvas)
    {
        // Screen size is copied once here, so later layout uses the canvas size at construction
        // time.
        screenWidth = canvas.screenWidth;
        screenHeight = canvas.screenHeight;
        this.midlet = midlet;
        this.canvas = canvas;
        borderImage = ImageLoader.loadImage("/border.png");
        menuImage = ImageLoader.loadImage("/menu.png");
        menuImageWidth = menuImage.getWidth();
        menuItemHeight = menuImage.getHeight() / 7;
        lastImage = ImageLoader.loadImage("/last.png");
        prevNextImage = ImageLoader.loadImage("/prenext.png");
        menu1Image = ImageLoader.loadImage("/menu1.png");
        menu1ItemHeight = menu1Image.getHeight() / 5;
        menuIconImage = ImageLoader.loadImage("/menuicon.png");
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // One and a half font heights: a 12-pixel font gives 18, so labels sit 18 pixels above the
        // bottom.
        fontLineHeight = font.getHeight() + font.getHeight() / 2;
        subMode = 10;
        screenMode = GUID_MODE_MENU_GAME;
        // Row 0 loads a saved game, so with no save in the main menu the cursor starts on row 1;
        // the pause menu always starts on row 0.
        if(!CarGameCanvas.hasSave && canvas.state != CarGameCanvas.STATE_GAME_OPTION)
        {
            selectedIndex = 1;
        } else
        {
            selectedIndex = 0;
        }
    }

    /**
     * Reacts to one key press for the current screen. The two menus switch on the key's game
     * action, while every other screen tests the absolute key code: 6 acts on the label drawn
     * bottom-left and 7 on the one drawn bottom-right.
     */
    protected final void handleKey(int keyCode)
    {
        switch(screenMode)
        {
        case GUID_MODE_MENU_GAME:
            int key = canvas.getGameAction(keyCode);
            if(canvas.state == CarGameCanvas.STATE_GAME_OVER_TO_MENU)
            {
                switch(key)
                {
                case -5: 
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    // Main menu rows: 0 load save and start, 1 start anew, 2 sound, 3 help, 4
                    // about, 5 channel dialog, 6 exit confirmation.
                    switch(selectedIndex)
                    {
                    case 0:
                        // Loads the saved record before the canvas re-initialises, then frees the
                        // menu's images and text and asks for garbage collection.
                        canvas.loadRecord();
                        canvas.state = CarGameCanvas.STATE_INIT;
                        releaseResources();
                        System.gc();
                        break;

                    case 1:
                        // With no save there is nothing to lose, so records are reset at once;
                        // otherwise the clear-record confirmation comes first.
                        if(!CarGameCanvas.hasSave)
                        {
                            resetGameRecords();
                        } else
                        {
                            screenMode = GUID_MODE_CLEAR_OPTION;
                        }
                        break;

                    case 2:
                        screenMode = GUID_MODE_SOUND;
                        break;

                    case 3:
                        screenMode = GUID_MODE_HELP;
                        break;

                    case 4:
                        screenMode = GUID_MODE_ABOUT;
                        break;

                    case 5:
                        previousScreen = GUID_MODE_MENU_GAME;
                        screenMode = GUID_MODE_DIALOG_TO_CHANNEL;
                        break;

                    case 6:
                        previousScreen = GUID_MODE_MENU_GAME;
                        screenMode = GUID_MODE_DIALOG;
                        break;

                    default:
                        break;
                    }
                    break;

                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    selectedIndex--;
                    // The lowest row is 0 with a save and 1 without; wraps to 6. Without a save,
                    // UP from row 1 gives 0, which is below 1, so the cursor lands on 6.
                    if(selectedIndex < (CarGameCanvas.hasSave ? 0 : 1))
                    {
                        selectedIndex = 6;
                    }
                    break;

                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    selectedIndex++;
                    // Wraps from the last row back to the first row shown, 0 or 1 depending on the
                    // save.
                    if(selectedIndex > 6)
                    {
                        selectedIndex = (byte)(CarGameCanvas.hasSave ? 0 : 1);
                    }
                    break;

                default:
                    break;
                }
            } else
            if(canvas.state == CarGameCanvas.STATE_GAME_OPTION)
            {
                switch(key)
                {
                case -5: 
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    // Pause menu rows: 0 resume, 1 sound, 2 help, 3 confirm return to main menu, 4
                    // exit confirmation.
                    switch(selectedIndex)
                    {
                    case 0:
                        // Resuming restores the state saved when the game was paused and restarts
                        // music only if it is enabled.
                        canvas.state = canvas.savedState;
                        if(canvas.musicEnabled)
                        {
                            canvas.playMusic(0, -1);
                        }
                        break;

                    case 1:
                        screenMode = GUID_MODE_SOUND;
                        break;

                    case 2:
                        screenMode = GUID_MODE_HELP;
                        break;

                    case 3:
                        previousScreen = GUID_MODE_MENU_GAME;
                        screenMode = GUID_MODE_EXIT_CANCEL;
                        break;

                    case 4:
                        previousScreen = GUID_MODE_MENU_GAME;
                        screenMode = GUID_MODE_DIALOG;
                        break;

                    default:
                        break;
                    }
                    break;

                case -1:
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    // Wraps within the five pause rows, 0 to 4.
                    selectedIndex--;
                    if(selectedIndex < 0)
                    {
                        selectedIndex = 4;
                    }
                    break;

                case -2:
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    selectedIndex++;
                    if(selectedIndex > 4)
                    {
                        selectedIndex = 0;
                    }
                    break;

                default:
                    break;
                }
            }
            break;

        case GUID_MODE_SOUND:
            // Key 7 leaves; any other key, 6 included, toggles the music flag, which paintScreen
            // reads to choose the shown text.
            switch(Math.abs(keyCode))
            {
            case 7:
                if(subMode == 10)
                {
                    screenMode = GUID_MODE_MENU_GAME;
                } else
                {
                    subMode = 10;
                }
                break;

            case 6:
            default:
                canvas.musicEnabled = !canvas.musicEnabled;
                break;
            }
            break;

        case GUID_MODE_HELP:
            // Back resets the scroll so the next visit opens at the top; the same key still passes
            // through the scroll switch below.
            if(Math.abs(keyCode) == 6)
            {
                if(subMode == 10)
                {
                    scrollOffset = scrollOrigin;
                    screenMode = GUID_MODE_MENU_GAME;
                } else
                {
                    subMode = 10;
                }
            }
            switch(canvas.getGameAction(keyCode))
            {
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                // Moves up one step and clamps at scrollOrigin: offset 0 becomes 30, while 30
                // stays 30.
                if(scrollOffset < scrollOrigin)
                {
                    scrollOffset += scrollStep;
                }
                if(scrollOffset > scrollOrigin)
                {
                    scrollOffset = scrollOrigin;
                }
                break;

            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                // Scrolling down is allowed while the bottom row's y, offset + step * 26 for 32
                // lines, still exceeds scrollLimit. Starting at 30 this permits 20 presses, ending
                // at -540, where the bottom row sits at y 240.
                if(scrollOffset + scrollStep * (helpLines.length - 6) > scrollLimit)
                {
                    scrollOffset -= scrollStep;
                }
                break;

            default:
                break;
            }
            break;

        case GUID_MODE_ABOUT:
            if(Math.abs(keyCode) == 6)
            {
                screenMode = GUID_MODE_MENU_GAME;
            }
            break;

        case GUID_MODE_EXIT_CANCEL:
            switch(Math.abs(keyCode))
            {
            case 6:
                screenMode = previousScreen;
                break;

            case 7:
                // Returning to the main menu restores the first visible row and switches the
                // canvas back to main-menu state.
                if(CarGameCanvas.hasSave)
                {
                    selectedIndex = 0;
                } else
                {
                    selectedIndex = 1;
                }
                screenMode = GUID_MODE_MENU_GAME;
                canvas.state = CarGameCanvas.STATE_GAME_OVER_TO_MENU;
                break;

            default:
                break;
            }
            break;

        case GUID_MODE_DIALOG:
            switch(Math.abs(keyCode))
            {
            case 6:
                screenMode = previousScreen;
                break;

            case 7:
                // Confirming exit moves on to the channel dialog, which shows the more-games text
                // for rows 6 and pause 4.
                screenMode = GUID_MODE_DIALOG_TO_CHANNEL;
                break;

            default:
                break;
            }
            break;

        case GUID_MODE_DIALOG_TO_CHANNEL:
            if(Math.abs(keyCode) == 6)
            {
                // Same condition as in paintScreen, so the keys match the dialog shown: the
                // channel prompt (from main row 5) or the more-games screen.
                if(selectedIndex == 5 && previousScreen != 5)
                {
                    screenMode = previousScreen;
                } else
                if(previousScreen == 5 || selectedIndex == 6 || canvas.state == CarGameCanvas.STATE_GAME_OPTION && selectedIndex == 4)
                {
                    openGameChannel();
                }
            } else
            if(Math.abs(keyCode) == 7)
            {
                if(selectedIndex == 5 && previousScreen != 5)
                {
                    openGameChannel();
                } else
                if(previousScreen == 5 || selectedIndex == 6 || canvas.state == CarGameCanvas.STATE_GAME_OPTION && selectedIndex == 4)
                {
                    midlet.exitApp();
                }
            }
            break;

        case GUID_MODE_CLEAR_OPTION:
            if(Math.abs(keyCode) == 6)
            {
                // Declining returns to the main menu with the save kept.
                screenMode = GUID_MODE_MENU_GAME;
            } else
            if(Math.abs(keyCode) == 7)
            {
                resetGameRecords();
            }
            break;
        }
    }

    private final void drawDialog(String s[], Graphics graphics, int i)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        graphics.setColor(0xffffff);
        if(i == 2 || i == 3)
        {
            if(i == 2)
            {
                graphics.drawString(s[0], screenWidth / 2, screenHeight / 2 + 30 - 50, 17);
            } else
            {
                graphics.drawString(s[1], screenWidth / 2, screenHeight / 2 + 30 - 50, 17);
            }
        } else
        {
            for(int k = 0; k < s.length; k++)
            {
                graphics.drawString(s[k], screenWidth / 2, screenHeight / 2 + k * 30 - 50, 17);
            }

        }
        graphics.setColor(0x840228);
        if(i == 0)
        {
            graphics.drawString("确定", 10, screenHeight - fontLineHeight, 0);
            graphics.drawString("退出", screenWidth - font.stringWidth("退出") - 5, screenHeight - fontLineHeight, 0);
        } else
        {
            graphics.drawString("返回", 10, screenHeight - fontLineHeight, 0);
            graphics.drawString("确定", screenWidth - font.stringWidth("确定") - 5, screenHeight - fontLineHeight, 0);
        }
    }

    private void drawBackground(Graphics graphics)
    {
        graphics.drawImage(lastImage, 0, 0, 0);
    }

    /**
     * Draws the current screen; the menu branch also advances the cursor animation each call.
     */
    public final void paintScreen(Graphics graphics)
    {
        switch(screenMode)
        {
        case GUID_MODE_MENU_GAME:
            if(canvas.state == CarGameCanvas.STATE_GAME_OVER_TO_MENU)
            {
                graphics.setColor(0xffffee);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(borderImage, 0, 0, 20);
                // The cursor's y follows the same row spacing as the strips, so row n sits at 110
                // + n * menuItemHeight.
                graphics.drawImage(menuIconImage, 15 + toolOffset, 110 + selectedIndex * menuItemHeight, 20);
                // Each row is the matching strip of menu.png; without a save k jumps from 0 to 1,
                // leaving row 0 blank.
                for(int k = 0; k < 7; k++)
                {
                    if(!CarGameCanvas.hasSave && k == 0)
                    {
                        k++;
                    }
                    ImageLoader.drawClipped(graphics, menuImage, 0, k * menuItemHeight, menuImageWidth, menuItemHeight, 42, 110 + k * menuItemHeight);
                }

            } else
            {
                graphics.setColor(0xffffee);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(borderImage, 0, 0, 20);
                graphics.drawImage(menuIconImage, 15 + toolOffset, 130 + selectedIndex * menu1ItemHeight, 20);
                graphics.drawImage(menu1Image, 45, 130, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // animationFrame runs 0 to 9, so toolOffset flips every nine paints.
            animationFrame++;
            if(animationFrame > 8)
            {
                toolOffset = -toolOffset;
                animationFrame = 0;
            }
            break;

        case GUID_MODE_SOUND:
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(graphics);
            graphics.setColor(0xffffff);
            // Index 1 is shown when music is on, 0 when off.
            String as[] = {
                "声音关", "声音开"
            }
            ;
            graphics.drawString(as[canvas.musicEnabled ? 1 : 0], screenWidth / 2 - font.stringWidth(as[0]) / 2, screenHeight / 2, 0);
            graphics.setColor(0x840228);
            graphics.drawString("确定", screenWidth - font.stringWidth("确定") - 5, screenHeight - fontLineHeight, 0);
            break;
        }

        case GUID_MODE_HELP:
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(lastImage, 0, 0, 0);
            // Once scrolled below the top, only a 11 by 6 box at the top shows part of prenext.png
            // as a scroll-up marker.
            if(scrollOffset < scrollOrigin)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.clipRect(screenWidth / 2 - 5, 4, 11, 6);
                graphics.drawImage(prevNextImage, screenWidth / 2 - 5, 4, 20);
            }
            // Text above y scrollStep is clipped away, so lines scrolled past the top vanish under
            // the header area.
            graphics.setClip(0, scrollStep, screenWidth, screenHeight);
            graphics.setColor(240, 128, 128);
            for(int j = 0; j < helpLines.length; j++)
            {
                // tool entries from line 23 on are drawn three per row, so later rows move up
                int f;
                // With offset 30, rows start at 30 + 23 * 30 = 720, 30 + 24 * 30 = 750 and 30 + 25
                // * 30 = 780, one step apart.
                if(j == 26)
                {
                    f = scrollOffset + (j - 2) * scrollStep;
                } else
                if(j == 29)
                {
                    f = scrollOffset + (j - 4) * scrollStep;
                } else
                {
                    f = scrollOffset + j * scrollStep;
                }
                // Lines wholly above the visible area are skipped; because y grows with j, the
                // first line past scrollLimit ends the loop.
                if(f + font.getHeight() < scrollOrigin - 5)
                {
                    continue;
                }
                if(f > scrollLimit)
                {
                    break;
                }
                // Each row block draws three labels and icons and advances j by two, so the loop's
                // increment lands on the next row's first entry: 23, 26, then 29.
                if(j == 23)
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawString(helpLines[j], columnIndices[0] * canvas.toolWidth + 3, f, 20);
                    graphics.clipRect((columnIndices[0] - 1) * canvas.toolWidth, f, canvas.toolWidth, canvas.toolHeight);
                    // The clip limits drawing to one icon cell, and the sprite sheet is shifted
                    // left by n * toolWidth so frame n shows there. For the second item the cell
                    // starts at 4w and the sheet at 3w, exposing frame 1.
                    graphics.drawImage(canvas.toolsImage, (columnIndices[0] - 1) * canvas.toolWidth, f, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawString(helpLines[j += 1], columnIndices[1] * canvas.toolWidth + 3, f, 20);
                    graphics.clipRect((columnIndices[1] - 1) * canvas.toolWidth, f, canvas.toolWidth, canvas.toolHeight);
                    graphics.drawImage(canvas.toolsImage, (columnIndices[1] - 1) * canvas.toolWidth - canvas.toolWidth * 1, f, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawString(helpLines[j += 1], columnIndices[2] * canvas.toolWidth + 3, f, 20);
                    graphics.clipRect((columnIndices[2] - 1) * canvas.toolWidth, f, canvas.toolWidth, canvas.toolHeight);
                    graphics.drawImage(canvas.toolsImage, (columnIndices[2] - 1) * canvas.toolWidth - canvas.toolWidth * 2, f, 20);
                } else
                if(j == 26)
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawString(helpLines[j], columnIndices[0] * canvas.toolWidth + 3, f, 20);
                    graphics.clipRect((columnIndices[0] - 1) * canvas.toolWidth, f, canvas.toolWidth, canvas.toolHeight);
                    graphics.drawImage(canvas.toolsImage, (columnIndices[0] - 1) * canvas.toolWidth - canvas.toolWidth * 3, f, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawString(helpLines[j += 1], columnIndices[1] * canvas.toolWidth + 3, f, 20);
                    graphics.clipRect((columnIndices[1] - 1) * canvas.toolWidth, f, canvas.toolWidth, canvas.toolHeight);
                    graphics.drawImage(canvas.toolsImage, (columnIndices[1] - 1) * canvas.toolWidth - canvas.toolWidth * 4, f, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawString(helpLines[j += 1], columnIndices[2] * canvas.toolWidth + 3, f, 20);
                    graphics.clipRect((columnIndices[2] - 1) * canvas.toolWidth, f, canvas.toolWidth, canvas.toolHeight);
                    graphics.drawImage(canvas.toolsImage, (columnIndices[2] - 1) * canvas.toolWidth - canvas.toolWidth * 5, f, 20);
                } else
                if(j == 29)
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawString(helpLines[j], columnIndices[0] * canvas.toolWidth + 3, f, 20);
                    graphics.clipRect((columnIndices[0] - 1) * canvas.toolWidth, f, canvas.toolWidth, canvas.toolHeight);
                    graphics.drawImage(canvas.toolsImage, (columnIndices[0] - 1) * canvas.toolWidth - canvas.toolWidth * 6, f, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawString(helpLines[j += 1], columnIndices[1] * canvas.toolWidth + 3, f, 20);
                    graphics.clipRect((columnIndices[1] - 1) * canvas.toolWidth, f, canvas.toolWidth, canvas.toolHeight);
                    graphics.drawImage(canvas.toolsImage, (columnIndices[1] - 1) * canvas.toolWidth - canvas.toolWidth * 7, f, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawString(helpLines[j += 1], columnIndices[2] * canvas.toolWidth + 3, f, 20);
                    graphics.clipRect((columnIndices[2] - 1) * canvas.toolWidth, f, canvas.toolWidth, canvas.toolHeight);
                    graphics.drawImage(canvas.toolsImage, (columnIndices[2] - 1) * canvas.toolWidth - canvas.toolWidth * 8, f, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                } else
                if(j < 23)
                {
                    graphics.drawString(helpLines[j], 10, f, 20);
                }
            }
            // Same test as the down-scroll rule: while more rows lie below, a scroll-down marker
            // is drawn.
            if(scrollOffset + (helpLines.length - 6) * scrollStep > scrollLimit)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.clipRect(screenWidth / 2 - 5, screenHeight - 8, 11, 6);
                // The image is placed 6 pixels above the 6-pixel clip box, so only its lower half
                // appears: clip y is height - 8, image y is height - 14.
                graphics.drawImage(prevNextImage, screenWidth / 2 - 5, screenHeight - 8 - 6, 20);
            }
            // The clip is reset so the back label at the bottom is not cut off.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x840228);
            graphics.drawString("返回", 10, screenHeight - fontLineHeight, 0);
            break;
        }

        case GUID_MODE_ABOUT:
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(graphics);
            graphics.setColor(240, 128, 128);
            // Credits are not scrolled; line i sits at 20 + 30 * i.
            for(int i = 0; i < creditLines.length; i++)
            {
                graphics.drawString(creditLines[i], 10, 20 + scrollStep * i, 20);
            }

            graphics.setColor(0x840228);
            graphics.drawString("返回", 10, screenHeight - fontLineHeight, 0);
            break;
        }

        case GUID_MODE_DIALOG:
            drawDialog(exitPromptLines, graphics, 2);
            break;

        case GUID_MODE_DIALOG_TO_CHANNEL:
            // Channel prompt when opened from main row 5; more-games text when opened through the
            // exit confirmation.
            if(selectedIndex == 5 && previousScreen != 5)
            {
                drawDialog(channelPromptLines, graphics, 1);
            } else
            if(previousScreen == 5 || selectedIndex == 6 || canvas.state == CarGameCanvas.STATE_GAME_OPTION && selectedIndex == 4)
            {
                drawDialog(moreGamesLines, graphics, 0);
            }
            break;

        case GUID_MODE_EXIT_CANCEL:
            drawDialog(exitPromptLines, graphics, 3);
            break;

        case GUID_MODE_CLEAR_OPTION:
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(graphics);
            graphics.setColor(0xffffff);
            for(int i1 = 0; i1 < clearRecordLines.length; i1++)
            {
                // Lines are 20 pixels apart, closer than drawDialog's 30.
                graphics.drawString(clearRecordLines[i1], screenWidth / 2, screenHeight / 2 - 50 + i1 * 20, 17);
            }

            graphics.setColor(0x840228);
            graphics.drawString("返回", 10, screenHeight - fontLineHeight, 0);
            graphics.drawString("确定", screenWidth - font.stringWidth("确定") - 5, screenHeight - fontLineHeight, 0);
            break;
        }
        }
    }

    /**
     * Asks the platform to open the channel page; whether or not the request succeeds, the finally
     * block quits the application.
     */
    private final void openGameChannel()
    {
        try
        {
            midlet.platformRequest("http://gamechannel.example/gamecms/go/jpgd");
        }
        catch(ConnectionNotFoundException connectionnotfoundexception)
        {
            connectionnotfoundexception.printStackTrace();
        }
        finally
        {
            midlet.exitApp();
        }
    }

    /**
     * Starts over from level 1 with the timer cleared and the canvas in STATE_INIT, then deletes
     * the whole record store, ignoring any failure such as the store not existing.
     */
    private void resetGameRecords()
    {
        canvas.level = 1;
        canvas.frameTimer = 0;
        canvas.state = CarGameCanvas.STATE_INIT;
        releaseResources();
        try
        {
            RecordStore.deleteRecordStore(canvas.recordStoreName);
        }
        catch(Exception exception) { }
        // Clearing the flag hides main-menu row 0 and shifts its first selectable row to 1.
        CarGameCanvas.hasSave = false;
        System.gc();
    }

    /**
     * Drops the images and every string entry so the memory can be reclaimed once the game starts.
     */
    private final void releaseResources()
    {
        borderImage = null;
        menuImage = null;
        lastImage = null;
        prevNextImage = null;
        menu1Image = null;
        menuIconImage = null;
        // One loop clears three arrays using channelPromptLines' length, so all three must keep
        // the same length of two.
        for(int i = 0; i < channelPromptLines.length; i++)
        {
            channelPromptLines[i] = null;
            exitPromptLines[i] = null;
            clearRecordLines[i] = null;
        }

        for(int i = 0; i < moreGamesLines.length; i++)
        {
            moreGamesLines[i] = null;
        }

        for(int i = 0; i < creditLines.length; i++)
        {
            creditLines[i] = null;
        }

        for(int i = 0; i < helpLines.length; i++)
        {
            helpLines[i] = null;
        }

    }
}
