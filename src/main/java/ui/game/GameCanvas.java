/*
 * Runs two separate jobs on one class. The first is the in-game pause menu: a six-tab bar leads
 * into sub-screens, save and load slot panels, an overwrite prompt, a settings submenu, help
 * pages, the quest log and a shop. The host calls update, onKey and renderState, and each of them
 * switches on the static screenState. The second is a standalone splash canvas, built through the
 * public constructor, that decrypts an embedded blob with RC4 keyed by SHA-1 and paints it on its
 * own thread for a fixed time. When that time is up, run increments the static unlocked counter
 * and starts the game through the MIDlet; currentDisplayable, openResource and currentTime stay
 * gated until then.
 */
package ui.game;

import abcd.GameConfig;
import abcd.GameMIDlet;
import abcd.rms.SaveStore;

import elements.BoardView;
import elements.Flags;
import elements.GameProgress;
import elements.SaveEntry;
import elements.TileGrid;

import tools.GameStrings;
import tools.ImageDrawer;
import tools.InputMapper;
import tools.ScreenSize;
import tools.Util;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable       
{

	  /**
	   * Twenty entries filled by loadStrings with the decimal text of big-endian ints from the
	   * decrypted payload; paint later runs decodeString over them one entry per call, and the
	   * verifyChecksum methods hash entries 1, 3 and 10.
	   */
	  private static String encodedStrings[] = new String[20];     
		  /**
		   * Embedded blob whose first byte must equal magic; loadStrings replaces it with the
		   * decrypted payload and then drops it once the splash image is built.
		   */
		  private static byte data[] =
		  {
		      2, -82, 110, -35, -68, 47, -7, -127, -49, 74, 65, -14, 2, 111, -113, -12,
		      26, -17, -98, 38, -99, 113, -1, 88, 83, -103, -56, -21, -2, 108, -50, 113,
		      -81, 58, -51, 15, 68, -59, 104, -25, -7, -20, 57, -83, -97, -53, -98, 109,
		      93, -13, -25, -18, -92, 55, 100, 14, -61, 23, 24, 27, -127, 84, -3, -7,
		      -75, 117, 68, -110, 5, 98, -115, -79, 80, -36, -16, 110, 86, -21, -4, -76,
		      -29, 60, 96, 69, -37, -35, -21, 9, 127, -5, -97, 50, -119, -27, -60, -11,
		      -65, 85, 126, -128, -75, -118, -116, 57, -63, 30, 97, 9, -86, 17, 117, 83,
		      119, 18, 10, -48, -39, -57, -103, 126, 41, -53, -74, 70, 23, 80, 124, -42,
		      -33, 17, -74, -39, 84, -109, 121, -96, -73, 84, -36, 21, 22, 49, -80, -105,
		      64, -10, -112, -15, -48, 77, 92, -106, 35, 115, -43, -109, -49, -31, -119, 1,
		      73, -92, -59, -19, -27, 78, -59, 101, -119, 118, 81, -90, -40, -76, -45, 27,
		      82, -27, -67, -118, 7, -30, 62, 77, -73, -102, -52, 93, 66, -116, -103, 57,
		      -119, -43, -103, -5, 73, -18, 74, 26, -40, 13, 25, -67, -75, -2, 51, -11,
		      -4, 122, -108, 81, 109, -7, -71, 88, -81, 119, 81, 15, -119, -29, 39, 66,
		      -116, 20, 39, -125, 7, 105, 64, 86, 31, -65, -60, -41, 77, -125, -31, 38,
		      -62, 69, -73, 75, -118, -115, -45, 40, 45, -74, -39, -37, 73, 36, -83, -25,
		      -86, 66, 52, 41, 107, 80, 107, -71, 75, 15, -61, 62, -50, -84, 56, -109,
		      86, -3, -41, 18, -125, -75, 9, 13, -8, -36, -26, 109, -6, -17, 28, 64,
		      -92, 48, -38, 77, -75, -74, 52, -65, -88, -126, -97, 124, -113, -64, 120, -20,
		      -85, 1, 57, -27, 65, 111, -106, -46, 104, -13, -65, 98, -1, 14, 117, 116,
		      -9, 125, -67, 67, 5, -104, -79, 115, 76, 62, 46, -60, -67, -70, 88, 123,
		      -38, -69, -59, -73, -11, -81, 18, -45, -87, -47, 0, 71, -5, 64, 50, -52,
		      -19, -2, 79, 0, 12, -118, -59, 42, 72, -74, -20, -40, -88, 53, 34, -70,
		      -40, 6, -53, 80, 21, 49, 35, 42, 81, -93, -109, -27, 52, -11, 54, -74,
		      -127, 59, -79, 27, 63, -40, 76, -63, 3, 90, 57, 115, -122, -106, -119, -12,
		      -109, -35, -51, 102, -80, -15, -17, -1, -75, -120, -25, -10, -100, 81, 90, -89,
		      21, -63, -22, 77, -112, 45, -80, 90, 127, -53, 4, 9, 125, 122, 106, -31,
		      -128, 104, -78, 103, -52, -21, -122, 90, 5, 101, -63, 37, 76, -109, 18, 89,
		      -5, -100, -125, -110, 91, -119, 109, -19, 82, -56, -96, 77, -52, -90, -79, -30,
		      -89, 117, 96, -48, 57, 114, -106, -82, 18, 117, 40, 47, -122, 47, -65, 35,
		      -92, 86, 76, 37, 93, 43, 104, -110, -51, 123, -25, -35, -52, 72, 83, 40,
		      -79, -89, 25, -42, 78, 115, -34, 123, -21, -105, -49, -36, 80, 19, 106, 51,
		      -117, -10, 124, -95, 99, 60, -127, 59, -53, 35, -41, 34, -106, -70, -80, 6,
		      127, -97, -7, 43, -24, -101, -87, 92, 23, -26, -5, 20, 52, -103, 11, -69,
		      7, -89, -30, -69, 48, -31, -51, -35, 49, -104, 106, -118, -122, -123, -100, 69,
		      -74, -6, -10, 15, 46, -77, 41, 15, 105, 122, 53, -33, -93, 110, 51, 70,
		      111, -78, 74, -48, 53, -65, -42, 80, -112, 120, 48, 119, -13, -37, -80, -48,
		      66, 17, 104, 19, 52, 126, 37, 50, 125, -101, 18, -81, -119, 77, -113, -39,
		      86, -36, 58, -111, 84, 1, -61, 81, 112, 32, -8, -93, -119, -123, -48, 78,
		      -64, -42, -37, 66, -84, 79, 61, 101, -107, -104, 76, -80, -76, -105, 123
		  }; 
		  /**
		   * Incremented once by unlock when the splash run ends; every gate in this class tests it
		   * against 1, so all stay closed while it is 0.
		   */
		  private static int unlocked = 0; 
		  /**
		   * Converted with new String in the platform default charset and drawn by DrawEffect in
		   * the splash's top-left corner.
		   */
		  private static byte splashBytes[] =
		  {
		      102, 111, 114, 117, 109, 46, 109, 105, 110, 105, 115, 111, 121, 111, 46, 99, 111, 109
		  };
	
		  /**
		   * Number of encodedStrings entries already decoded by paint; capping it at 20 keeps each
		   * entry from being decoded twice.
		   */
		  private int decodeCount = 0;
	/**
	 * Static, so it is shared by every instance. The values in use are: 0 tab bar, 3 to 5
	 * sub-screens, 6 save panel, 7 load panel, 8 submenu, 10 help pages, 11 overwrite prompt, 12
	 * and 13 save-count messages, 14 saving, 15 quest log, 20 shop.
	 */
	public static int screenState = 0;
	/**
	 * Host whose pendingState is polled in update and whose switchScreen is used to leave the menu
	 * for loading or returning.
	 */
	public abcd.GameCanvas navigator;
	public GameScreen2 gameContext;
	/**
	 * Created on the first quest-log selection in onKeyMenu and kept for later visits until
	 * dispose releases it.
	 */
	public Flags questLog;  
    /**
     * Five images from loadIcons: 0 is the tab frame, 1 the strip of 23x11 tab labels, 2 the tile
     * set for gridView, and 3 and 4 are passed to gameBoard on the help screen.
     */
    public Image icons[];         
    /**
     * 16x16 tile frame drawn behind the save, load, prompt and saving screens; rebuildGrid
     * recreates it with the map chosen by tabIndex.
     */
    public TileGrid gridView; 
    /**
     * Wrapped help lines built by refreshList; while it is null the help screen draws only its
     * black background.
     */
    public Vector items;       
    /**
     * Selected tab from 0 to 5, wrapped at both ends by onKeyTabBar and read by enterSubScreen,
     * rebuildGrid and renderTabIcons.
     */
    public int tabIndex;           
    public boolean inSubmenu;          
    /**
     * One row per save slot holding hour, minute, second, year, month and day; -1 in element 0
     * marks the slot as empty for drawing and loading.
     */
    public int slots[][] =
    {
        {
            -1, -1, -1, -1, -1, -1
        }, {
            -1, -1, -1, -1, -1, -1
        }
    }; 
    /**
     * Recreated for each save in saveRecord to read the current time and date.
     */
    public Calendar calendar; 
    public Date now; 
    public ShopScreen shopScreen;
    public InventoryPanel equipmentScreen;
    public InventoryScreen itemScreen;  
    public MainScreen mainScreen;      
    /**
     * Level stored per slot when a save is confirmed and shown above that slot's time in
     * renderSlotInfo.
     */
    public int levels[] =
    {
        0, 0
    }; 
    /**
     * Hit points stored per slot at the same moment as levels.
     */
    public int slotHp[] =
    {
        0, 0
    }; 
    /**
     * Row cursor shared by the slot panels, which wrap it over 0 and 1, and the submenu, which
     * indexes GameStrings.menuItems with it; resetCursor puts it back to 0.
     */
    public int cursorRow;         
    /**
     * Pixel width of the fixed title string, used to centre the submenu text and to right-align
     * its on/off values.
     */
    private int titleWidth;            
    public BoardView gameBoard;
    /**
     * Help topic: 0 to 2 select wrapped text in refreshList, and 3 gets a fixed two pages in
     * onKeyHelp.
     */
    private int menuIndex;                   
    private int listX;                
    private int listY;                
    private int listWidth;                
    private int listHeight;                
    /**
     * Lines per help page; layoutList recomputes it, and together with items it sets pageCount.
     */
    private int rowsPerPage;                   
    /**
     * Starts at 1; renderState shows the page-turn soft key only when it is above 1.
     */
    private int pageCount;                   
    private int pageIndex;                   
    /**
     * Set when an overwrite is confirmed and cleared by saveRecord; while true, state 14 shows the
     * busy message and ignores keys.
     */
    public boolean updating;         
    /**
     * Tile map of 13 rows by 11 columns where 0 draws nothing and 1 to 9 pick corner, edge and
     * fill pieces; this one is a single 7x5 box in rows 3 to 7, used when tabIndex is 5.
     */
    public int frameMaskA[][] =
            {
                    {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0
                    }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 0, 1, 2, 2, 2, 2, 2, 3, 0,
                    0
            }, {
                    0, 0, 4, 5, 5, 5, 5, 5, 6, 0,
                    0
            }, {
                    0, 0, 4, 5, 5, 5, 5, 5, 6, 0,
                    0
            }, {
                    0, 0, 4, 5, 5, 5, 5, 5, 6, 0,
                    0
            }, {
                    0, 0, 7, 8, 8, 8, 8, 8, 9, 0,
                    0
            }, {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }
    };
    /**
     * A single 9x7 box in rows 2 to 8, used for tabs 1 and 2 (save and load).
     */
    public int frameMaskB[][] =
            {
                    {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0
                    }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 1, 2, 2, 2, 2, 2, 2, 2, 3,
                    0
            }, {
                    0, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                    0
            }, {
                    0, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                    0
            }, {
                    0, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                    0
            }, {
                    0, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                    0
            }, {
                    0, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                    0
            }, {
                    0, 7, 8, 8, 8, 8, 8, 8, 8, 9,
                    0
            }, {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }
    };
    /**
     * Two boxes stacked in rows 0 to 8, a tall one over a short one, used when tabIndex is 0.
     */
    public int frameMaskC[][] =
            {
                    {
                            0, 1, 2, 2, 2, 2, 2, 2, 2, 3,
                            0
                    }, {
                    0, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                    0
            }, {
                    0, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                    0
            }, {
                    0, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                    0
            }, {
                    0, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                    0
            }, {
                    0, 7, 8, 8, 8, 8, 8, 8, 8, 9,
                    0
            }, {
                    0, 1, 2, 2, 2, 2, 2, 2, 2, 3,
                    0
            }, {
                    0, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                    0
            }, {
                    0, 7, 8, 8, 8, 8, 8, 8, 8, 9,
                    0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
            }
    };
    /**
     * verifyChecksum0, 1 and 2 compare hashes against checkConstant3, checkConstant1 and
     * checkConstant10 respectively.
     */
    private static int checkConstant0 = -1906369967;                    
    private static int checkConstant2 = 841463481;                       
    private static int checkConstant4 = -270746416;                         
	private static int checkConstant6 = -1816851586;  
    private static int checkConstant8 = 466586520;  
    private static int checkConstant10 = 466702713;             
    private static int checkConstant12 = 3173054;                             
    private static int checkConstant14 = 1335978771;               
    private static int checkConstant16 = -1757983097;          
    private static int checkConstant18 = 466586520;          
    private static long checkConstant1 = 2057426856;                       
    private static long checkConstant3 = 19526;                       
    private static long checkConstant5 = -1218092297;                       
    private static long checkConstant7 = 563893081;                  
    private static long checkConstant9 = -2069056002;              
    private static long checkConstant11 = 664160568;                     
    private static long checkConstant13 = 64435072;                            
    private static long checkConstant15 = 19526;                               
    private static long checkConstant17 = 92335376;                              
    private static long checkConstant19 = 660845112;                              

    /**
     * Menu constructor: every field is reset before the host references are stored, then initTitle
     * loads the icons and the help board is created.
     */
    GameCanvas(abcd.GameCanvas gameCanvas, GameScreen2 scene)
    {
        navigator = null;
        gameContext = null;
        questLog = null;
        icons = null;
        gridView = null;
        items = null;
        tabIndex = 0;
        inSubmenu = false;
        shopScreen = null;
        equipmentScreen = null;
        itemScreen = null;
        mainScreen = null;
        cursorRow = 0;
        titleWidth = 0;
        gameBoard = null;
        menuIndex = 0;
        listX = 0;
        listY = 0;
        listWidth = 0;
        listHeight = 0;
        rowsPerPage = 0;
        pageCount = 1;
        pageIndex = 0;
        updating = false;
        navigator = gameCanvas;
        gameContext = scene;
        // Must run before any rebuildGrid, since rebuildGrid reads icons[2] as its tile set.
        initTitle();
        gameBoard = new BoardView();
    }
    private void initTitle()
    {
        titleWidth = Util.stringWidth("\u4EFB\u52A1\u63D0\u793A");
        inSubmenu = false;
        loadIcons();
    }

    private void loadIcons()
    {
        // The old array is dropped before the new one is allocated, so a reload does not hold both
        // sets of images at once.
        icons = null;
        icons = new Image[5];
        icons[0] = Util.loadImage("/ui/8.png");
        icons[1] = Util.loadImage("/ui/9.png");
        icons[2] = Util.loadImage("/ui/6.png");
        icons[3] = Util.loadImage("/ui/21.png");
        icons[4] = Util.loadImage("/ui/20.png");
    }

    /**
     * Builds a fresh tile frame for the current tab; for tabIndex 3 or 4 no map is set and the
     * grid is left without one.
     */
    private void rebuildGrid()
    {
        gridView = null;
        // Lets the old grid be collected before the new one is allocated.
        System.gc();
        gridView = new TileGrid(icons[2], 16, 16);

        switch (tabIndex)
        {
            default:
                break;

            case 0:
                gridView.setMap(frameMaskC, 176);
                break;

            case 1:
                gridView.setMap(frameMaskB, 176);
                break;

            case 2:
                gridView.setMap(frameMaskB, 176);
                break;

            case 5:
                gridView.setMap(frameMaskA, 176);
                break;
        }
    }


    /**
     * Draws the content of the current state first, then the HUD overlay (never in state 10),
     * then the soft-key frames on top.
     */
    public final void renderState(Graphics g)
    {
        // The font is set first because every branch below may draw text.
        g.setFont(Util.font);
        switch (screenState)
        {
            case 3:
                if (equipmentScreen != null)
                {
                    equipmentScreen.render(g);
                }
                break;

            case 4:
                if (itemScreen != null)
                {
                    itemScreen.render(g);
                }
                break;

            case 5:
                if (mainScreen != null)
                {
                    mainScreen.draw(g);
                }
                break;

            case 6:
                if (gridView != null)
                {
                    gridView.draw(g);
                    renderLevelPanel(g);
                }
                break;

            case 7:
                if (gridView != null)
                {
                    gridView.draw(g);
                    renderLevelPanel(g);
                }
                break;

            case 8:
                renderSubmenu(g);
                break;

            // Help fills the whole screen black and draws the current page of items through
            // gameBoard with the HUD and icon images.
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                if (items != null)
                {
                    gameBoard.draw(g, menuIndex, items, listX, listY, listWidth, rowsPerPage, pageIndex, gameContext.stageScene.softKeyImage, gameContext.hud.images[0], gameContext.hud.images[4], gameContext.hud.images[7], gameContext.hud.images[8], icons[4], icons[3], gameContext.hud.images[2]);
                }
                break;

            case 11:
                if (gridView != null)
                {
                    gridView.draw(g);
                    renderLevelPanel(g);
                }
                // In stage 19 the prompt shows GameStrings.sceneMessage instead of the fixed
                // overwrite question.
                if (GameConfig.stage == 19)
                {
                    Util.drawMessageBox(g, GameStrings.sceneMessage, ScreenSize.centerX, ScreenSize.centerY, 13874758, 16777134, 0, 14858596, 0, 0);
                    break;
                }
                Util.drawMessageBox(g, "\u662F\u5426\u66F4\u65B0\u5B58\u6863", ScreenSize.centerX, ScreenSize.centerY, 13874758, 16777134, 0, 14858596, 0, 0);
                break;

            case 12:
                renderNoStorage(g);
                break;

            case 13:
                renderBuySuccess(g);
                break;

            case 14:
                // The message follows updating: it shows the busy text until saveRecord clears the
                // flag one update later, then the success text.
                if (gridView != null)
                {
                    gridView.draw(g);
                    renderLevelPanel(g);
                    if (updating)
                    {
                        Util.drawMessageBox(g, "\u66F4\u65B0\u4E2D...", ScreenSize.centerX, ScreenSize.centerY, 13874758, 16777134, 0, 14858596, 0, 0);
                    }
                    else
                    {
                        Util.drawMessageBox(g, "\u5B58\u6863\u6210\u529F", ScreenSize.centerX, ScreenSize.centerY, 13874758, 16777134, 0, 14858596, 0, 0);
                    }
                }
                break;

            case 15:
                if (questLog != null)
                {
                    questLog.draw(g);
                }
                break;

            case 20:
                if (shopScreen != null)
                {
                    shopScreen.render(g);
                }
                break;
        }
        // The help screen already fills the screen itself and skips the HUD overlay.
        if (screenState != 10)
        {
            gameContext.hud.render(g);
        }
        // Soft-key frames come from softKeyImage in 29x15 cells; frame 4 sits bottom-right and
        // frames 6 or 2 sit bottom-left.
        if (screenState == 0)
        {
            renderTabBar(g);
        }
        else if (screenState == 5)
        {
            ImageDrawer.drawFrame(g, gameContext.stageScene.softKeyImage, 4, 29, 15, ScreenSize.width - 29, ScreenSize.height - 15);
        }
        else if (screenState == 15)
        {
            g.setColor(0xffffff);
            g.setFont(Util.font);
            // State 15 is only entered after questLog is created, so it is non-null here.
            if (Flags.values[questLog.selectedIndex] > 0 && questLog.count > 1)
            {
                ImageDrawer.drawFrame(g, gameContext.stageScene.softKeyImage, 6, 29, 15, 0, ScreenSize.height - 15);
            }
            else if (questLog.active && Flags.values[questLog.selectedIndex] == 0)
            {
                ImageDrawer.drawFrame(g, gameContext.stageScene.softKeyImage, 2, 29, 15, 0, ScreenSize.height - 15);
            }
            ImageDrawer.drawFrame(g, gameContext.stageScene.softKeyImage, 4, 29, 15, ScreenSize.width - 29, ScreenSize.height - 15);
        }
        else if (screenState == 10)
        {
            // The left frame appears only with several pages, because the page-turn keys cycle
            // through them.
            if (pageCount > 1)
            {
                ImageDrawer.drawFrame(g, gameContext.stageScene.softKeyImage, 6, 29, 15, 0, ScreenSize.height - 15);
            }
            ImageDrawer.drawFrame(g, gameContext.stageScene.softKeyImage, 4, 29, 15, ScreenSize.width - 29, ScreenSize.height - 15);
        }
        else
        {
            if (screenState == 8 && screenState == 0)
            {
                return;
            }
            // Every remaining state, including the submenu, gets only the bottom-right frame.
            ImageDrawer.drawFrame(g, gameContext.stageScene.softKeyImage, 4, 29, 15, ScreenSize.width - 29, ScreenSize.height - 15);
        }
    }


    private void renderTabBar(Graphics g)
    {
        renderTabFrames(g);
        renderTabIcons(g);
    }


    private void renderTabFrames(Graphics g)
    {
        // The six tabs are 28-pixel cells starting 85 pixels left of centre; each cell is clipped
        // so only its slice of the shared frame image, drawn 3 pixels left of the cell, shows. For
        // example, on a 240-wide screen baseX is 35, cell 0 clips 32 to 63 and cell 5 clips 175 to
        // 206.
        int baseX = ScreenSize.centerX - 85;  
        int baseY = ScreenSize.height - 29;  
        for (int i = 0; i < 6; i++)
        {
            if (i == 0)
            {
                g.setClip(baseX - 3, baseY, 31, 29);
                // Anchor 20 is TOP plus LEFT, so the image's top-left corner lands on the given
                // point.
                g.drawImage(icons[0], baseX - 3, baseY, 20);
                continue;
            }
            if (i < 5)
            {
                if (i > 2)
                {
                    // Cells 3 and 4 are shifted one pixel right, and renderTabIcons uses the same
                    // shift for them.
                    g.setClip((baseX + 1) + i * 28, baseY, 28, 29);
                    g.drawImage(icons[0], (baseX + 1) - 3 + i * 28, baseY, 20);
                    continue;
                }
                if (i == 2)
                {
                    g.setClip(baseX + i * 28, baseY, 29, 29);
                }
                else
                {
                    g.setClip(baseX + i * 28, baseY, 28, 29);
                }
                g.drawImage(icons[0], (baseX - 3) + i * 28, baseY, 20);
                continue;
            }
            g.setClip(baseX + i * 28, baseY, 31, 29);
            g.drawImage(icons[0], baseX - 3 + i * 28, baseY, 20);
        }

        // The clip persists on the Graphics object, so it is widened back to the full screen
        // before the icons and later frames are drawn.
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
    }


    /**
     * Paints a highlight behind the selected tab, then each tab's label as frame i of icons[1]; x
     * starts 82 pixels left of centre for tabs 0, 1, 2 and 5 and 81 for tabs 3 and 4.
     */
    private void renderTabIcons(Graphics g)
    {
        int iconY = ScreenSize.height - 20;
        for (int i = 0; i < 6; i++)
        {
            if (i == tabIndex)
            {
                g.setColor(11731207);
                if (i < 3)
                {
                    g.fillRect(ScreenSize.centerX - 82 + i * 28, iconY, 23, 11);
                }
                else if (i == 5)
                {
                    g.fillRect(ScreenSize.centerX - 82 + i * 28, iconY, 23, 11);
                }
                else
                {
                    g.fillRect(ScreenSize.centerX - 81 + i * 28, iconY, 23, 11);
                }
            }
            if (i < 3)
            {
                ImageDrawer.drawFrame(g, icons[1], i, 23, 11, ScreenSize.centerX - 82 + i * 28, iconY);
            }
            else
            {
                if (i == 5)
                {
                    ImageDrawer.drawFrame(g, icons[1], i, 23, 11, ScreenSize.centerX - 82 + i * 28, iconY);
                    continue;
                }
                ImageDrawer.drawFrame(g, icons[1], i, 23, 11, ScreenSize.centerX - 81 + i * 28, iconY);
            }
        }
    }

    private static void fillScreen(int color, Graphics graphics)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
    }

    /**
     * Screen for state 12; anchor 33 (HCENTER plus BOTTOM) puts the first line just above the
     * centre and anchor 17 (HCENTER plus TOP) puts the second just below it.
     */
    private void renderNoStorage(Graphics g)
    {
        fillScreen(0, g);
        g.setColor(14858596);
        g.drawString("\u5DF2\u65E0\u5B58\u6863\u6B21\u6570", ScreenSize.centerX, ScreenSize.centerY, 33);
        g.drawString("\u8BF7\u8D2D\u4E70\u5B58\u6863\u6B21\u6570", ScreenSize.centerX, ScreenSize.centerY, 17);
    }


    private void renderBuySuccess(Graphics g)
    {
        fillScreen(0, g);
        g.setColor(14858596);
        g.drawString("\u8D2D\u4E70\u6210\u529F", ScreenSize.centerX, ScreenSize.centerY, 33);
    }

    /**
     * Integer division truncates toward zero, and a zero divisor throws ArithmeticException.
     */
    private static int divide(int dividend, int divisor)
    {
        return dividend / divisor;
    }

    // Lays out the help text area; mode 0 also recomputes the rows per page.
    private void layoutList(int mode)
    {
        // For example, with lineHeight 16 on a 320-high screen, listY is 39, listHeight is 320 -
        // 14 - 48 = 258 and rowsPerPage is 258 / 16 = 16.
        listX = 10;
        listY = Util.lineHeight * 2 + 7;
        listWidth = ScreenSize.width - 20;
        listHeight = ScreenSize.height - 14 - Util.lineHeight * 3;
        if (mode == 0)
        {
            // Util.lineHeight must be non-zero here.
            rowsPerPage = divide(listHeight, Util.lineHeight);
        }
    }

    // Wraps the help text of the selected topic into lines and counts its pages.
    public final void refreshList()
    {
        items = null;
        System.gc();
        items = new Vector();
        layoutList(0);
        switch (menuIndex)
        {
            default:
                break;

            case 0:
                // Topic 0 joins every help text except the last two; with two or fewer texts the
                // loop adds nothing.
                for (int i = 0; i < GameStrings.helpTexts.length - 2; i++)
                {
                    Util.wrapText(items, GameStrings.helpTexts[i], listWidth, 0);
                }
                break;

            case 1:
                Util.wrapText(items, GameStrings.helpTexts[GameStrings.helpTexts.length - 2], listWidth, 0);
                break;

            case 2:
                Util.wrapText(items, GameStrings.helpTexts[GameStrings.helpTexts.length - 1], listWidth, 0);
                break;
        }
        // Page count comes from the number of wrapped lines and rowsPerPage, which layoutList has
        // just set.
        pageCount = Util.countPages(items.size(), rowsPerPage);
    }

    /**
     * Draws the 134x38 highlight on the selected slot row, with rows 38 pixels apart (row 0 at
     * centerY - 67, row 1 at centerY - 29), then the panel title and both slots' details.
     */
    private void renderLevelPanel(Graphics g)
    {
        g.setColor(1986327);
        g.fillRect(ScreenSize.centerX - 67, ScreenSize.centerY - 67 + cursorRow * 38, 134, 38);
        g.setColor(14858596);
        String title;
        // The load panel gets a distinct title when both slots are empty; the save panel always
        // uses its own title.
        if (screenState == 7 && slots[0][0] == -1 && slots[1][0] == -1)
        {
            title = "\u65E0\u5B58\u6863\u8BB0\u5F55";
        }
        else if (screenState == 7)
        {
            title = "\u8BFB\u53D6\u754C\u9762";
        }
        else
        {
            title = "\u50A8\u5B58\u754C\u9762";
        }
        // Anchor 40 is BOTTOM plus RIGHT, pinning the title to the panel's lower-right corner.
        g.drawString(title, ScreenSize.centerX + 67, ScreenSize.centerY + 34, 40);
        renderSlotInfo(g);
    }

    /**
     * Four nested rectangles 134, 130, 124 and 120 pixels wide form a framed box around one menu
     * entry; with lineHeight 16 the outer one is 30 high.
     */
    private void renderSubmenu(Graphics g)
    {
        int textX = ScreenSize.centerX - (titleWidth >> 1);
        int textY = ScreenSize.centerY - (Util.lineHeight >> 1);
        int boxX = ScreenSize.centerX - 60;
        g.setColor(10322788);
        g.fillRect(boxX - 7, textY - 7, 134, Util.lineHeight + 14);
        g.setColor(13808002);
        g.fillRect(boxX - 5, textY - 5, 130, Util.lineHeight + 10);
        g.setColor(1986327);
        g.fillRect(boxX - 2, textY - 2, 124, Util.lineHeight + 4);
        g.setColor(0);
        g.fillRect(boxX, textY, 120, Util.lineHeight);
        g.setColor(14858596);
        g.drawString(GameStrings.menuItems[cursorRow], textX, textY, 20);
        // Row 1 shows the sound on/off value unless skipSoundPrompt is set, and row 3 shows
        // whether the HUD panel is shown; anchor 24 (TOP plus RIGHT) right-aligns the value at the
        // title's end.
        if (cursorRow == 1)
        {
            if (!GameConfig.skipSoundPrompt)
            {
                g.drawString(GameStrings.toggleOptions[GameConfig.soundOn ? 0 : 1], textX + titleWidth, textY, 24);
            }
        }
        else if (cursorRow == 3)
        {
            g.drawString(GameStrings.toggleOptions[gameContext.hud.showPanel ? 0 : 1], textX + titleWidth, textY, 24);
        }
        // blinking arrows on both sides of the entry
        if (GameScreen2.frameCounter % 5 != 0)
        {
            g.setColor(14858596);
            Util.drawArrow(g, boxX + 11, textY + 7, 0);
            Util.drawArrow(g, boxX + 120 - 11, textY + 7, 1);
        }
    }

    // Draws the saved time and date of both slots and their levels.
    private void renderSlotInfo(Graphics g)
    {
        if (slots[0][0] != -1)
        {
            // Each slot row shows hour, minute and second on the left and year, month and day on
            // the right, with frames 11 and 10 of the digit image as separators;
            // Util.digitCount(22) is passed for the two-digit fields and Util.digitCount(4444) for
            // the year.
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX - 60, ScreenSize.centerY - 37, 5, 8, Util.digitCount(22), slots[0][0], 1);
            ImageDrawer.drawFrame(g, gameContext.hud.images[3], 11, 5, 8, ScreenSize.centerX - 60 + 11, ScreenSize.centerY - 37);
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX - 60 + 17, ScreenSize.centerY - 37, 5, 8, Util.digitCount(22), slots[0][1], 1);
            ImageDrawer.drawFrame(g, gameContext.hud.images[3], 11, 5, 8, ScreenSize.centerX - 60 + 29, ScreenSize.centerY - 37);
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX - 60 + 35, ScreenSize.centerY - 37, 5, 8, Util.digitCount(22), slots[0][2], 1);
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX + 8, ScreenSize.centerY - 37, 5, 8, Util.digitCount(4444), slots[0][3], 1);
            ImageDrawer.drawFrame(g, gameContext.hud.images[3], 10, 5, 8, ScreenSize.centerX + 8 + 24, ScreenSize.centerY - 37);
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX + 8 + 29, ScreenSize.centerY - 37, 5, 8, Util.digitCount(22), slots[0][4], 1);
            ImageDrawer.drawFrame(g, gameContext.hud.images[3], 10, 5, 8, ScreenSize.centerX + 8 + 40, ScreenSize.centerY - 37);
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX + 8 + 46, ScreenSize.centerY - 37, 5, 8, Util.digitCount(22), slots[0][5], 1);
            g.setColor(14858596);
            // The level text goes at the top of slot 0's row; slot 1's text is 38 pixels lower,
            // matching the highlight spacing.
            g.drawString("\u7B49\u7EA7 " + levels[0], ScreenSize.centerX, ScreenSize.centerY - 67, 17);
        }
        if (slots[1][0] != -1)
        {
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX - 60, ScreenSize.centerY, 5, 8, Util.digitCount(22), slots[1][0], 1);
            ImageDrawer.drawFrame(g, gameContext.hud.images[3], 11, 5, 8, ScreenSize.centerX - 60 + 11, ScreenSize.centerY);
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX - 60 + 17, ScreenSize.centerY, 5, 8, Util.digitCount(22), slots[1][1], 1);
            ImageDrawer.drawFrame(g, gameContext.hud.images[3], 11, 5, 8, ScreenSize.centerX - 60 + 29, ScreenSize.centerY);
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX - 60 + 35, ScreenSize.centerY, 5, 8, Util.digitCount(22), slots[1][2], 1);
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX + 8, ScreenSize.centerY, 5, 8, Util.digitCount(4444), slots[1][3], 1);
            ImageDrawer.drawFrame(g, gameContext.hud.images[3], 10, 5, 8, ScreenSize.centerX + 8 + 24, ScreenSize.centerY);
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX + 8 + 29, ScreenSize.centerY, 5, 8, Util.digitCount(22), slots[1][4], 1);
            ImageDrawer.drawFrame(g, gameContext.hud.images[3], 10, 5, 8, ScreenSize.centerX + 8 + 40, ScreenSize.centerY);
            Util.drawNumber(g, gameContext.hud.images[3], ScreenSize.centerX + 8 + 46, ScreenSize.centerY, 5, 8, Util.digitCount(22), slots[1][5], 1);
            g.setColor(14858596);
            g.drawString("\u7B49\u7EA7 " + levels[1], ScreenSize.centerX, ScreenSize.centerY - 67 + 38, 17);
        }
    }

	/**
	 * Runs once per frame; the host may request the overwrite prompt by setting pendingState to
	 * 10.
	 */
	public final void update()
	{
		if(navigator.pendingState == 10)
		{
			rebuildGrid();
			screenState = 11;
			// Clearing the request makes it fire only once.
			navigator.pendingState = 0;
		}
		// The quest log drives itself, so no per-state tick runs while it is open.
		if(screenState == 15 && questLog != null)
		{
			return;
		}
		// These branches do not null-check, so the matching screen object must exist whenever its
		// state is set.
		if(screenState == 4)
		{
			itemScreen.tick();
		} else
		if(screenState == 3)
		{
			equipmentScreen.tick();
		} else
		if(screenState == 5)
		{
			mainScreen.update();
		} else
		if(screenState == 20)
		{
			shopScreen.tick();
		} else
		if(screenState == 14)
		{
			// Runs the frame after the prompt sets updating, so the busy message has been drawn
			// once before the write begins.
			saveRecord();
		} else
		if(screenState == 10)
		{
			gameBoard.update();
		}
	}
	
	public final void onKey(int keyCode)
	{
		// States 11 and 12 get raw key codes, while most other handlers pass them through
		// InputMapper.mapKey first.
		switch (screenState) {

		case 0: {	
				 onKeyTabBar(keyCode);  break;
			}
		case 6: {
			onKeySavePanel(keyCode); break;
		}
		case 7: {
			onKeyLoadPanel(keyCode); break;
		}
		case 8: {
			onKeyMenu(keyCode); break;
		}
		case 10: {
			onKeyHelp(keyCode); break;
		}
		case 11: {
			onKeySavePrompt(keyCode); break;
		}
		case 12: {
			onKeyConfirm(keyCode); break;
		}
		// Any key on the save-count message returns to the save panel with the cursor reset.
		case 13: {
			resetCursor();
			screenState = 6; break;
		}
		case 14: {
			// The break is unconditional; only the state change waits for updating to be cleared.
			if(!updating)
				screenState = 6; break;
		}
		case 15: {
			if(questLog != null)
			{
				questLog.handleKey(keyCode);
			}
			break;
		}
		case 20: {
				shopScreen.onKeyPressed(keyCode); break;
		}
		case 4: {
				itemScreen.onKeyPressed(keyCode); break;
		}
		case 3: {
			equipmentScreen.onKeyPressed(keyCode); break;
		}
		case 5: {
		    mainScreen.handleKey(keyCode); break;
		}
		}
		return;
	}
    /**
     * Each entry creates a new screen object or grid for the chosen tab: tab 0 the main screen
     * (state 5), 1 the save panel (6), 2 the load panel (7), 3 and 4 the inventory screens, 5 the
     * submenu (8).
     */
    private void enterSubScreen()
    {
        GameScreen2.frameCounter = 0;
        switch (tabIndex)
        {
            default:
                break;

            case 0:
                mainScreen = null;
                mainScreen = new MainScreen(navigator, gameContext);
                mainScreen.enter();
                screenState = 5;
                break;

            case 1:
                rebuildGrid();
                screenState = 6;
                break;

            case 2:
                rebuildGrid();
                screenState = 7;
                break;

            case 3:
                equipmentScreen = null;
                equipmentScreen = new InventoryPanel(navigator, gameContext);
                equipmentScreen.enter();
                screenState = 3;
                break;

            case 4:
                itemScreen = null;
                itemScreen = new InventoryScreen(navigator, gameContext);
                itemScreen.enter();
                screenState = 4;
                break;

            case 5:
                rebuildGrid();
                screenState = 8;
                break;
        }
    }


    private void onKeyHelp(int keyCode)
    {
        switch (InputMapper.mapKey(keyCode))
        {
            default:
                break;

            // Backing out resets the topic and paging; when inSubmenu is set, this leaves the menu
            // entirely and frees the wrapped lines, otherwise it returns to the submenu.
            case -7:
                menuIndex = 0;
                pageIndex = 0;
                pageCount = 1;
                if (inSubmenu)
                {
                    GameScreen2.gameStage = 0;
                    resetCursor();
                    inSubmenu = false;
                    items = null;
                    System.gc();
                    return;
                }
                screenState = 8;
                break;

            case -5:
            case -6:
                // Wraps past the last page, e.g. pageCount 3 with pageIndex 2 becomes 3, which is
                // over 2, so it resets to 0.
                pageIndex++;
                pageIndex = pageIndex <= pageCount - 1 ? pageIndex : 0;
                return;

            case -4:
                // Topic changes wrap over helpTitles; topics 0 to 2 re-wrap their text and topic 3
                // has a fixed two pages without rebuilding items.
                menuIndex++;
                menuIndex = menuIndex <= GameStrings.helpTitles.length - 1 ? menuIndex : 0;
                pageIndex = 0;
                if (menuIndex <= 2)
                {
                    pageCount = 1;
                    refreshList();
                    return;
                }
                if (menuIndex == 3)
                {
                    pageCount = 2;
                    return;
                }
                break;

            case -3:
                menuIndex--;
                menuIndex = menuIndex >= 0 ? menuIndex : GameStrings.helpTitles.length - 1;
                pageIndex = 0;
                if (menuIndex <= 2)
                {
                    pageCount = 1;
                    refreshList();
                    return;
                }
                if (menuIndex == 3)
                {
                    pageCount = 2;
                    return;
                }
                break;
        }
    }


    private void onKeyTabBar(int keyCode)
    {
        switch (InputMapper.mapKey(keyCode))
        {
            default:
                break;

            case -5:
            case -6:
                enterSubScreen();
                return;

            case -4:
            case -2:
                // Tabs wrap in both directions, so 5 moves to 0 and 0 moves to 5.
                tabIndex++;
                tabIndex = tabIndex <= 5 ? tabIndex : 0;
                return;

            case -3:
            case -1:
                tabIndex--;
                tabIndex = tabIndex >= 0 ? tabIndex : 5;
                return;

            case -7:
                // Setting gameStage to 0 is how every handler here leaves the menu.
                GameScreen2.gameStage = 0;
                break;
        }
    }


    private void onKeyLoadPanel(int keyCode)
    {
        switch (InputMapper.mapKey(keyCode))
        {
            default:
                break;

            // Only this mapped code loads; the save panel also accepts -6 to confirm.
            case -5:
                loadSelectedSlot();
                return;

            case -4:
            case -2:
                cursorRow++;
                cursorRow = cursorRow <= 1 ? cursorRow : 0;
                return;

            case -3:
            case -1:
                cursorRow--;
                cursorRow = cursorRow >= 0 ? cursorRow : 1;
                return;

            case -7:
                resetCursor();
                GameScreen2.gameStage = 0;
                break;
        }
    }


    private void resetCursor()
    {
        GameScreen2.frameCounter = 0;
        cursorRow = 0;
    }


    /**
     * Loads only when the cursor is on a non-empty slot; an empty slot ignores the key. On success
     * it sets the slot and restoring flag before switching the host to screen 4.
     */
    private void loadSelectedSlot()
    {
        if (slots[0][0] != -1 && cursorRow == 0)
        {
            GameConfig.slot = 0;
        }
        else if (slots[1][0] != -1 && cursorRow == 1)
        {
            GameConfig.slot = 1;
        }
        else
        {
            return;
        }
        GameConfig.restoring = true;
        navigator.switchScreen(4);
    }

    /**
     * Raw -6 moves to the save-count message (state 13) and raw -7 goes back to the submenu.
     */
    private void onKeyConfirm(int keyCode)
    {
        switch (keyCode)
        {
            default:
                break;

            case -6:
                resetCursor();
                screenState = 13;
                break;

            case -7:
                resetCursor();
                screenState = 8;
                break;
        }
    }


    private void onKeySavePrompt(int keyCode)
    {
        // In stage 15 any key leaves the menu without saving.
        if (GameConfig.stage == 15)
        {
            GameScreen2.gameStage = 0;
            return;
        }
        switch (keyCode)
        {
            default:
                break;

            case -5:
            case -6:
                // Level and hit points are captured at confirmation time; the write itself happens
                // in saveRecord on the next update.
                updating = true;
                levels[cursorRow] = GameProgress.level;
                slotHp[cursorRow] = GameProgress.hp;
                screenState = 14;
                break;

            case -7:
                screenState = 6;
                break;
        }
    }


    /**
     * Does nothing unless updating is set, so state 14 writes exactly once and then just shows the
     * success text.
     */
    private void saveRecord()
    {
        if (updating)
        {
            calendar = null;
            now = null;
            System.gc();
            calendar = Calendar.getInstance();
            now = new Date();
            // Calendar field 11 is HOUR_OF_DAY, 12 MINUTE and 13 SECOND, read from the instance's
            // current time.
            slots[cursorRow][0] = calendar.get(11);
            slots[cursorRow][1] = calendar.get(12);
            slots[cursorRow][2] = calendar.get(13);
            calendar.setTime(now);
            // Field 1 is YEAR, 2 MONTH and 5 DAY_OF_MONTH; MONTH is zero-based, so March reads 2
            // and is stored as 3.
            slots[cursorRow][3] = calendar.get(1);
            slots[cursorRow][4] = calendar.get(2) + 1;
            slots[cursorRow][5] = calendar.get(5);
            // Writes go in a fixed order: slot, header, items, stats, missions, store, then
            // commit.
            SaveStore recordStore = new SaveStore();
            recordStore.setSlot(cursorRow);
            // The header is the stage followed by seven savedPosition values, so savedPosition
            // needs at least seven entries.
            recordStore.writeHeader(new int[]{
                    GameConfig.stage, gameContext.stageScene.savedPosition[0], gameContext.stageScene.savedPosition[1], gameContext.stageScene.savedPosition[2], gameContext.stageScene.savedPosition[3], gameContext.stageScene.savedPosition[4], gameContext.stageScene.savedPosition[5], gameContext.stageScene.savedPosition[6]
            });
            recordStore.writeItems(GameProgress.itemSlots);

            // Stats are five rows of six ints; the slot's time and date fill the third row and the
            // last row ends with a 0.
            recordStore.writeStats(new int[][]{{
                                               GameProgress.gold, GameProgress.exp, GameProgress.lifePotions, GameProgress.hp, GameProgress.potions, GameProgress.defenseBonus}, {
                                               GameProgress.level, GameProgress.attackBonus, GameProgress.equipped[0], GameProgress.equipped[1], GameProgress.equipped[2],GameProgress.equipped[3]},
                    {
                            slots[cursorRow][0], slots[cursorRow][1], slots[cursorRow][2], slots[cursorRow][3], slots[cursorRow][4], slots[cursorRow][5]}, {
                    GameProgress.bonusStats[0], GameProgress.bonusStats[1], GameProgress.bonusStats[2], GameProgress.equipped[4], GameProgress.equipped[5], GameProgress.equipped[6]}, {
                    GameProgress.flowers, GameProgress.mp, GameProgress.bonusStats[3],GameProgress.maxHp, GameProgress.maxMp, 0
            }});
            // Mission values are looked up by the keys "1" to count; each key must be present and
            // hold a SaveEntry, or the cast or field read fails.
            int missionIds[] = new int[GameScreen2.mission.count];
            for (int i = 0; i < missionIds.length; i++)
            {
                missionIds[i] = ((SaveEntry)GameScreen2.mission.entries.get(Integer.toString(i + 1))).value;
            }

            recordStore.writeMissions(missionIds, Flags.values);
            recordStore.writeStore(GameProgress.storeSlots);
            recordStore.commit();
            // Clearing the flag after commit switches state 14 to the success message and stops
            // any further writes.
            updating = false;
        }
    }


    /**
     * Confirming always opens the overwrite prompt (state 11), whether or not the selected slot is
     * empty.
     */
    private void onKeySavePanel(int keyCode)
    {
        switch (InputMapper.mapKey(keyCode))
        {
            default:
                break;

            case -5:
            case -6:
                screenState = 11;
                return;

            case -4:
            case -2:
                cursorRow++;
                cursorRow = cursorRow <= 1 ? cursorRow : 0;
                return;

            case -3:
            case -1:
                cursorRow--;
                cursorRow = cursorRow >= 0 ? cursorRow : 1;
                return;

            case -7:
                resetCursor();
                GameScreen2.gameStage = 0;
                break;
        }
    }

    private void onKeyMenu(int keyCode)
    {
        switch (InputMapper.mapKey(keyCode))
        {
            default:
                break;

            case -4:
            case -2:
                // Moving down skips row 4, so 3 goes straight to 5, and skips row 1 when
                // skipSoundPrompt is set; moving up skips them the same way, so 5 goes to 3.
                cursorRow++;
                cursorRow = cursorRow <= GameStrings.menuItems.length - 1 ? cursorRow : 0;
                if (GameConfig.skipSoundPrompt && cursorRow == 1)
                {
                    cursorRow = 2;
                }
                if (cursorRow == 4)
                {
                    cursorRow = 5;
                }
                return;

            case -3:
            case -1:
                cursorRow--;
                cursorRow = cursorRow >= 0 ? cursorRow : GameStrings.menuItems.length - 1;
                if (GameConfig.skipSoundPrompt && cursorRow == 1)
                {
                    cursorRow = 0;
                }
                if (cursorRow == 4)
                {
                    cursorRow = 3;
                }
                return;

            case -7:
                resetCursor();
                GameScreen2.gameStage = 0;
                break;

            case -6:
            case -5:
                switch (cursorRow)
                {
                    default:
                        break;

                    case 0:
                        // The quest log is created once and reused on later visits.
                        if (questLog == null)
                        {
                            questLog = new Flags(gameContext);
                            questLog.init();
                        }
                        screenState = 15;
                        break;

                    case 1:
                        if (GameConfig.skipSoundPrompt)
                        {
                            break;
                        }
                        // Toggling sound also starts or stops GameConfig.music right away.
                        GameConfig.soundOn = !GameConfig.soundOn;
                        if (GameConfig.soundOn)
                        {
                            GameConfig.music.play();
                        }
                        else
                        {
                            GameConfig.music.stop();
                        }
                        break;

                    case 2:
                        // Lines are wrapped before entering state 10 so the first help frame
                        // already has items.
                        refreshList();
                        screenState = 10;
                        break;

                    case 3:
                        gameContext.hud.showPanel = !gameContext.hud.showPanel;
                        break;

                    case 4:
                        gameContext.stageScene.openPanel();
                        break;

                    case 5:
                        resetCursor();
                        GameScreen2.gameStage = 0;
                        break;

                    case 6:
                        // Sets returnToMenu before asking the host to switch to screen 3.
                        GameConfig.returnToMenu = true;
                        navigator.switchScreen(3);
                        break;
                }
                break;
        }
    }


    /**
     * Frees every image and sub-screen and asks for collection in stages; afterwards icons is
     * null, so no rendering may happen until the icons are loaded again.
     */
    public final void dispose()
    {
        for (int i = 0; i < icons.length; i++)
        {
            if (icons[i] != null)
            {
                icons[i] = null;
            }
        }

        icons = null;
        if (gridView != null)
        {
            gridView.release();
            gridView = null;
        }
        if (items != null)
        {
            items = null;
        }
        System.gc();
        calendar = null;
        now = null;
        if (equipmentScreen != null)
        {
            equipmentScreen.release();
            equipmentScreen = null;
        }
        if (itemScreen != null)
        {
            itemScreen.release();
            itemScreen = null;
        }
        System.gc();
        if (mainScreen != null)
        {
            mainScreen.release();
            mainScreen = null;
        }
        if (shopScreen != null)
        {
            shopScreen.release();
            shopScreen = null;
        }
        if (questLog != null)
        {
            questLog.release();
            questLog = null;
        }
        System.gc();
    }

    /**
     * RC4 permutation used by rc4Init and rc4Crypt.
     */
    private byte rc4State[] = new byte[256]; // RC4 state (256 bytes)
    // RC4 cipher indices
    private int rc4I, rc4J;

    /**
     * Initialize RC4 state with key bytes.
     */
    private void rc4Init(byte[] key) {
        // Key schedule: the state starts as the identity and is shuffled by the key, which must be
        // non-empty because its length is used with %. Signed bytes still give the right j, since
        // -1 and 255 agree once masked with 0xFF.
        int j = 0, t;
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        for (int i = 0; i < 256; i++) {
            j = (j + rc4State[i] + key[i % key.length]) & 0xFF;
            t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = (byte) t;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Decodes a string: each character is decremented by one and then
     * XORed with its position in the string.
     */
    private String decodeString(String enc)
    {
        char[] chars = new char[enc.length()];
        enc.getChars(0, chars.length, chars, 0);

        char seq = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((chars[i] - 1) ^ seq++);
        }
        return new String(chars);
    }

    /**
     * Multiplicative XOR hash over the string's bytes, starting at 147.
     */
    private static final int hashString(String s) {
        int res = 147;
        byte[] b = s.getBytes();
        try {
                int i = b.length;
                while(i-- > 0) {
                        res = (res*147) ^ b[i];
                }
        }
        catch(Exception e) {
        }
        return res;
    }

    /**
     * RC4: XORs length bytes of the input with the keystream into the
     * output buffer.
     */
    private void rc4Crypt(byte[] ciphertext, int cipherpos,
                          byte[] plaintext, int plainpos,
                          int length)
    {
        int i = rc4I;
        int j = rc4J;
        byte t;
        for (int c = 0; c < length; c++) {
            i = (i + 1) & 0xFF;
            j = (j + rc4State[i]) & 0xFF;
            t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = t;
            plaintext[plainpos + c] = (byte) (
                    ciphertext[cipherpos + c] ^
                            rc4State[(rc4State[i] + rc4State[j]) & 0xFF]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Running hash words and partial-block buffer; sha1ByteCount actually holds a count of bits,
     * adding 512 per block.
     */
    private int sha1H0, sha1H1, sha1H2, sha1H3, sha1H4;
    private long sha1ByteCount;
    private int sha1BufferLen;
    private byte[] sha1Buffer; // 64 bytes
    private int[] sha1Words; // length 80

    /**
     * Resets the SHA-1 state and allocates fresh buffers.
     */
    private final void sha1Reset()
    {
        sha1H0 = 0x67452301;
        sha1H1 = 0xefcdab89;
        sha1H2 = 0x98badcfe;
        sha1H3 = 0x10325476;
        sha1H4 = 0xc3d2e1f0;
        sha1ByteCount = 0;
        sha1BufferLen = 0;
        sha1H4 = 0xc3d2e1f0;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    /**
     * Write an integer value into a byte array in big-endian format.
     */
    private static void writeInt(byte[] data, int offset, int value)
    {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Process one block of input.
     */
    private void sha1Block(byte[] b, int p)
    {
        int[] w = sha1Words;
        for (int i = 0; i < 16; i++) {
            // The top byte needs no mask because its sign bits are shifted out of the int.
            w[i] = (b[p] << 24) | ((b[p + 1] & 0xFF) << 16) |
                    ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
            p += 4;
        }
        for (int t = 16; t < 80; t++) {
            int wt = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            // The message schedule expands 16 words to 80, each rotated left by one bit.
            w[t] = (wt << 1) | (wt >>> 31);
        }

        int a = sha1H0;
        int bp = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int e = sha1H4;
        int t = 0;

        // Round 1
        for (; t < 20; t++) {
            int g = ((a << 5) | (a >>> 27)) + (bp & c | ~bp & d) +
                    e + w[t] + 0x5A827999;
            e = d;
            d = c;
            c = (bp << 30) | (bp >>> 2);
            bp = a;
            a = g;
        }
        // Round 2
        for (; t < 40; t++) {
            int g = ((a << 5) | (a >>> 27)) + (bp ^ c ^ d) +
                    e + w[t] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = (bp << 30) | (bp >>> 2);
            bp = a;
            a = g;
        }
        // Round 3
        for (; t < 60; t++) {
            int g = ((a << 5) | (a >>> 27)) +
                    ((bp & c) | (bp & d) | (c & d)) +
                    e + w[t] - 0x70E44324;
            e = d;
            d = c;
            c = (bp << 30) | (bp >>> 2);
            bp = a;
            a = g;
        }
        // Round 4
        for (; t < 80; t++) {
            int g = ((a << 5) | (a >>> 27)) + (bp ^ c ^ d) +
                    e + w[t] - 0x359D3E2A;
            e = d;
            d = c;
            c = (bp << 30) | (bp >>> 2);
            bp = a;
            a = g;
        }

        sha1H0 += a;
        sha1H1 += bp;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;
        sha1ByteCount += 512;
    }

    /**
     * Complete processing, writing out the 20-byte hash result into the
     * output buffer at the specified offset.  Padding is applied only
     * once; afterwards the buffers are released until the next reset.
     */
    private final void sha1Finish(byte[] output, int op)
    {
        byte[] b = sha1Buffer;
        if (b != null) {
            int p = sha1BufferLen;
            long byteCount = sha1ByteCount + (p << 3);

            b[p++] = (byte) 128;
            if (p > 56) {
                while (p < 64) {
                    b[p++] = 0;
                }
                sha1Block(b, 0);
                p = 0;
            }
            while (p < 56) {
                b[p++] = 0;
            }
            writeInt(b, 56, (int) (byteCount >> 32));
            writeInt(b, 60, (int) byteCount);
            sha1Block(b, 0);

            sha1Buffer = null;
            sha1Words = null;
        }
        writeInt(output, op, sha1H0);
        writeInt(output, op + 4, sha1H1);
        writeInt(output, op + 8, sha1H2);
        writeInt(output, op + 12, sha1H3);
        writeInt(output, op + 16, sha1H4);
    }

    /**
     * Complete the hash and return the 20-byte result.
     */
    private final byte[] sha1Digest()
    {
        byte[] result = new byte[20];
        sha1Finish(result, 0);
        return result;
    }

    /**
     * Update the hash state with the specified number of bytes starting
     * at the given offset in the specified array.
     */
    private final void sha1Update(byte[] data, int off, int len)
    {
        if (sha1BufferLen > 0) {
            int space = 64 - sha1BufferLen;
            if (len >= space) {
                System.arraycopy(data, off, sha1Buffer,
                        sha1BufferLen, space);
                sha1Block(sha1Buffer, 0);
                sha1BufferLen = 0;
                off += space;
                len -= space;
            }
        }
        while (len >= 64) {
            sha1Block(data, off);
            off += 64;
            len -= 64;
        }
        System.arraycopy(data, off, sha1Buffer, sha1BufferLen, len);
        sha1BufferLen += len;
    }

	/**
	 * Returns the current screen once the splash has finished, otherwise
	 * null.
	 */
	public static Displayable currentDisplayable()
	{
		if (Display.getDisplay(midlet).getCurrent() == null) {
			return null;
		}

		return unlocked < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Opens a resource once the splash has finished, otherwise returns
	 * null.  Without a class the path gets a leading slash if missing.
	 */
	public static InputStream openResource(Class cl, String s)
	{
		if (unlocked < 1) {
			return null;
		}

		if (cl != null) { return cl.getResourceAsStream(s); }
		if (!s.startsWith("/")) { s = "/" + s; }
		return s.getClass().getResourceAsStream(s);
	}

	/**
	 * Returns the current time once the splash has finished, otherwise 0.
	 */
	public static long currentTime()
	{
		if (unlocked >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	
	/**
	 * Returns true when the hash of a decoded check string, offset by the
	 * elapsed splash time, differs from its stored constant.
	 */
	public static boolean verifyChecksum0()
	{
		return checkConstant3 != hashString(
				encodedStrings[3]) - elapsed;
	}

	public static boolean verifyChecksum1()
	{
		return checkConstant1 != hashString(
				encodedStrings[1]) - elapsed;
	}
	
	public static boolean verifyChecksum2()
	{
		return checkConstant10 != hashString(
				encodedStrings[10]) - elapsed;
	}
	
	/**
	 * Attempt to decrypt a data blob using the specified key.
	 */
	private byte[] decryptBlob(byte[] key, byte[] data)
	{
		// Thirty-six is the smallest size: 8 header bytes, 8 plaintext header bytes and a 20-byte
		// digest.
		if (data.length < 36) {
			throw new IllegalArgumentException();
		}
		if (data[0] != magic) {
			throw new IllegalArgumentException();
		}
                            int datalen = data.length;
                            sha1Reset();
                            sha1Update(data, 1, 7);
                            sha1Update(key, 0, key.length);
                            rc4Init(sha1Digest());
                            byte[] plaintext = new byte[datalen - 8];
                            rc4Crypt(data, 8,plaintext, 0, datalen - 8);
                            sha1Reset();
                            sha1Update(data, 0, 8);
                            // For a 100-byte blob the plaintext is 92 bytes, the digest covers
                            // plaintext 0 to 71 and is compared with bytes 72 to 91, and 64
                            // payload bytes are copied from offset 8.
                            sha1Update(plaintext, 0, datalen - 28);
                            byte[] storedDigest = sha1Digest();
                            for (int i = 0; i < 20; i++) {
                                if (storedDigest[i] != plaintext[datalen - 28 + i]) {
                                    throw new IllegalArgumentException();
                                }
                            }

                            // Integrity check passed: read the result length and the
                            // marker word, then copy out the payload.

                            int len = readInt(plaintext, 0);
                            int idat = readInt(plaintext, 4);
                            byte[] result = new byte[len];
                            if (idat == -1) {
                                System.arraycopy(plaintext, 8, result, 0, datalen - 36);
                            } else {
                                throw new IllegalArgumentException();
                            }
                            return result;
	}

	/**
	 * Read a big-endian integer at the given offset of a byte array.
	 */
	private static int readInt(byte[] source, int offset)
	{
		return (source[offset] & 0xff) << 24 |
				(source[offset + 1] & 0xff) << 16 |
				(source[offset + 2] & 0xff) << 8 |
				(source[offset + 3] & 0xff);
	}

	
	

	/**
	 * Builds the 16-byte key from two encoded halves and decrypts the
	 * embedded blob; returns null on any failure.
	 */
	private byte[] loadBlob()
	{
		try{
			byte[] key = new byte[16];  
			System.arraycopy(decodeString("49a81g4@").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("2f62fa?7").getBytes(), 0, key, 8, 8);
			return decryptBlob(key, data);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decrypts the embedded blob, reads the check strings from its first
	 * bytes and creates the splash image from the rest; quits on failure.
	 */
	private void loadStrings()
	{
		try {

			data = loadBlob();
			int offs = 0;  
				for (int i = 0; i < encodedStrings.length; i++)
				{
					encodedStrings[i] = "" + (
							((data[offs] & 0xff) << 24) |
									((data[offs + 1] & 0xff) << 16) |
									((data[offs + 2] & 0xff) << 8) |
									(data[offs + 3] & 0xff)
					);
					offs += 4;
				}


			splashImage = Image.createImage(data, 80, data.length - 80);
			data = null;


			if(splashImage == null)
				midlet.notifyDestroyed();
		}
		catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	  /**
	   * Draws the text at four one-pixel offsets and then in the centre, which outlines it; both
	   * passes use colour 0 here.
	   */
	  private static final void DrawEffect(Graphics g, String str, int x, int y) {
		    g.setColor(0);
		    g.drawString(str, x, y - 1, 20);
		    g.drawString(str, x - 1, y, 20);
		    g.drawString(str, x + 1, y, 20);
		    g.drawString(str, x, y + 1, 20);
		    g.setColor(0);           
		    g.drawString(str, x, y, 20);
		  }



    private Image splashImage;
    /**
     * Expected value of the blob's first byte, checked in decryptBlob.
     */
    private byte magic = 0x2;

       /**
        * Splash time in milliseconds, advanced by frameDelay for each frame drawn while the canvas
        * is shown.
        */
       private static long elapsed = 0;
    private static MIDlet midlet;
    /**
     * Milliseconds per splash frame; totalTime is 32 frames, or 2048 ms, and can be computed from
     * it only because this field is initialised first.
     */
    private int frameDelay = 64;                
    private long totalTime = 32 * frameDelay;            


	/**
	 * Casts the stored MIDlet to GameMIDlet, so the splash must be created by that class;
	 * otherwise a ClassCastException is thrown and run swallows it.
	 */
	public void startGame() throws Exception
	{
		((GameMIDlet)midlet).initGame();
		((GameMIDlet)midlet).showGame();
 	}

	private void tick()
	{
	}

	/**
	 * Order matters: the blob is decrypted before the canvas becomes current, so splashImage
	 * exists by the first paint. The thread still has to be started with startThread.
	 */
	public GameCanvas(MIDlet m, int width, int height)
	{
		elapsed = 0;
		midlet = m;
		loadStrings();
		setFullScreenMode(true);
	
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run()
	{
		long lastTto;
		long timeSpentThisTick;
		int tto;

		// Time advances only while the canvas is shown, and each frame counts as a full frameDelay
		// however long it took; a 20 ms frame sleeps 44 ms and adds 64.
		while (elapsed < totalTime) {
			if (isShown()) {
				lastTto = System.currentTimeMillis();

				tick();
				repaint();
				serviceRepaints();
				
				timeSpentThisTick = (int) (System.currentTimeMillis() - lastTto);
				tto = frameDelay;
				if(timeSpentThisTick < tto) {
					try { Thread.sleep(tto - timeSpentThisTick); }
					catch (Exception e) {}
					
					elapsed += tto;
				}
				else
					elapsed += tto;
			}
		}

		// Unlocks before starting the game so that calls made during startup pass the gates.
		unlock();
		try {
			startGame();
		}
		catch (Exception e){}
	}

	public void startThread()
	{
		new Thread(this).start();
	}
	private void unlock()
	{

		unlocked ++;
	}

	/**
	 * Draws only until unlock; afterwards this canvas paints nothing. Each call while locked
	 * decodes the next encodedStrings entry, so twenty paints are needed to decode them all.
	 */
	public void paint(Graphics graphics)
	{
		if (unlocked < 1) {

			if (decodeCount < 20) {
				encodedStrings[decodeCount] =
						decodeString(encodedStrings[decodeCount]);
				++ decodeCount;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(),
					getHeight());
			graphics.setColor(0);
				int splashX, splashY;
				splashX = getWidth() / 2;
				splashY = getHeight() / 2;
					// The two text lines use fixed coordinates centred at x 120, while the image
					// is centred on the actual canvas size.
					if (splashImage != null) {
						  Image splash = splashImage;
						  graphics.setColor(51, 255, 51);
						  graphics.drawString("示例站免费分享", 120, 80, Graphics.HCENTER | Graphics.TOP);
						  graphics.setColor(51, 255, 51);
						  graphics.drawString("wap.samplesite.example", 120, 120, Graphics.HCENTER | Graphics.TOP);
						  graphics.drawImage(splash, splashX, splashY, Graphics.HCENTER | Graphics.VCENTER);
					}
				// The byte text is drawn even when no splash image is available.
				DrawEffect(graphics, new String(splashBytes), 2, 2);
				return;
			
		}
	}
	
}
