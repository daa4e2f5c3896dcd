/*
 * Runs a news reader on one full-screen canvas. A static state number picks the screen: the
 * start-up splash, the tabbed article list, an embedded page browser, an option list, a weather
 * picker, a message panel, a loading bar or a bookmark list. On each tick, updateFrame lets the
 * soft-key router claim the pressed keys first and then steps the current state. paint then draws
 * that state, with the soft keys drawn last. Requests go out as Payload objects on DataLoader
 * threads, and handleResponse folds each answer into static fields, record stores and soft keys,
 * so the order in which state, returnState and progress are set matters.
 */
package unnamed;

import com.mimeno.MimeNo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MainCanvas extends GameScreen implements Runnable, CommandListener {
   /**
    * Current screen, read by both updateFrame and paint: 2 start-up, 3 article list, 4 browser
    * page, 5 option list, 7 weather, 8 message panel, 9 loading bar, 10 bookmarks. State 1 only
    * counts progress down and then drops back to 2.
    */
   private static int state = 2;
   /**
    * Screen to go back to once a refresh, a load or a request answer ends. It is set by
    * enterLoading, startRefresh and start-up step 2, and read when state 9 or a response finishes.
    */
   private static int returnState = 0;
   /**
    * Page context for state 4. 0 is an article, 1 the bundled help, 2 a page opened from the
    * bookmarks, and 3 the follow-settings page. It picks the header title and the soft keys, and
    * returnToList uses it to choose between list and bookmarks.
    */
   private static int subMode = 0;
   /**
    * Absolute index of the selected article in articles. scrollOffset is zero or negative, and
    * article i is drawn on screen row i + scrollOffset. For example, index 8 with offset -5 sits
    * on row 3.
    */
   private static int articleIndex = 0;
   private static int scrollOffset = 0;
   /**
    * Same meaning as scrollOffset, but for the bookmark rows, which are rowHeight tall instead of
    * 35.
    */
   private static int favScrollOffset = 0;
   /**
    * Shared counter. In state 2 it is the start-up step number (capped at 10); in states 3, 4, 8
    * and 9 it is the progress bar's filled width in pixels. State 1 counts it down.
    */
   public static int progress = 0;
   /**
    * Height of the selected list row, taken from the selection bar image in computeLayout.
    * Unselected article rows are a fixed 35 px, so the selected row pushes the rows below it down
    * by rowHeight - 35.
    */
   public static int rowHeight = 39;
   /**
    * Number of 35 px article rows that fit beside one taller selected row. computeLayout sets it;
    * it bounds paging, jumping and drawing.
    */
   private static int visibleRows = 9;
   /**
    * Number of whole rowHeight rows on the page. It is used for bookmark scrolling and for
    * deciding when the bookmark scrollbar shows.
    */
   private static int pageRows = 6;
   public static int softKeyHeight = 0;
   public static int headerHeight = 0;
   /**
    * Set once the tab list is ready, from the record store or from the first successful register
    * or login. Start-up steps 9 and 10 wait on it.
    */
   private boolean loaded = false;
   private int scrollThumbHeight = 0;
   private int scrollThumbPos = 0;
   private Image backdropImage;
   private Image logoImage;
   private Image loadingImage;
   /**
    * Soft-key commands are matched by identity in commandAction, and addSoftKeys rebuilds the menu
    * from them on every state change. The enabled flag is what the theme pair toggles so that only
    * the inactive theme can be chosen.
    */
   private static ToggleCommand backCommand = new ToggleCommand("返回", Command.BACK, 1);
   private static ToggleCommand exitCommand = new ToggleCommand("退出", Command.EXIT, 1);
   private static ToggleCommand cancelCommand = new ToggleCommand("取消", Command.BACK, 1);
   private static ToggleCommand okCommand = new ToggleCommand("确定", Command.ITEM, 1);
   private static ToggleCommand yesCommand = new ToggleCommand("是", Command.ITEM, 1);
   private static ToggleCommand noCommand = new ToggleCommand("否", Command.BACK, 1);
   private static ToggleCommand downloadCommand = new ToggleCommand("立即下载", Command.ITEM, 1);
   private static ToggleCommand refreshCommand = new ToggleCommand("刷新**", Command.ITEM, 1);
   private static ToggleCommand weatherRefreshCommand = new ToggleCommand("刷新", Command.ITEM, 1);
   private static ToggleCommand weatherCommand = new ToggleCommand("天气", Command.ITEM, 1);
   private static ToggleCommand bookmarksCommand = new ToggleCommand("书签", Command.ITEM, 1);
   private static ToggleCommand helpMenuCommand = new ToggleCommand("帮助", Command.ITEM, 1);
   private static ToggleCommand usageHelpCommand = new ToggleCommand("使用帮助", Command.ITEM, 1);
   private static ToggleCommand aboutCommand = new ToggleCommand("关于", Command.ITEM, 1);
   private static ToggleCommand openCommand = new ToggleCommand("打开", Command.OK, 1);
   private static ToggleCommand deleteCommand = new ToggleCommand("删除", Command.ITEM, 1);
   private static ToggleCommand homeCommand = new ToggleCommand("首页0*", Command.ITEM, 1);
   private static ToggleCommand forwardCommand = new ToggleCommand("前进7*", Command.ITEM, 1);
   private static ToggleCommand backwardCommand = new ToggleCommand("后退9*", Command.ITEM, 1);
   private static ToggleCommand pageEndsCommand = new ToggleCommand("页首页尾#*", Command.ITEM, 1);
   private static ToggleCommand settingsCommand = new ToggleCommand("设置", Command.ITEM, 1);
   private static ToggleCommand followSettingsCommand = new ToggleCommand("关注设置", Command.ITEM, 1);
   private static ToggleCommand recommendCommand = new ToggleCommand("推荐好友", Command.ITEM, 1);
   private static ToggleCommand checkVersionCommand = new ToggleCommand("检测版本", Command.ITEM, 1);
   private static ToggleCommand collectCommand = new ToggleCommand("收藏资讯", Command.ITEM, 1);
   private static ToggleCommand forwardNewsCommand = new ToggleCommand("转发资讯", Command.ITEM, 1);
   private static ToggleCommand themeCommand = new ToggleCommand("更改主题", Command.ITEM, 1);
   private static ToggleCommand shortcutsCommand = new ToggleCommand("快捷操作", Command.ITEM, 1);
   private static ToggleCommand classicModeCommand = new ToggleCommand("经典模式", Command.ITEM, 1);
   private static ToggleCommand nightModeCommand = new ToggleCommand("夜间模式", Command.ITEM, 1);
   private static ToggleCommand retryCommand = new ToggleCommand("重试", Command.OK, 1);
   private static ToggleCommand switchCommand = new ToggleCommand("切换", Command.BACK, 1);
   /**
    * Entries of the option list shown in state 5. Entry 0 only supplies the box width; selectable
    * labels start at entry 1.
    */
   private static ViewState[] listEntries = null;
   private static int menuX = 0;
   private static int menuY = 0;
   /**
    * Index into favorites of the highlighted bookmark. The row's own selected flag is kept in step
    * with it by every move.
    */
   private static int favoriteIndex = 0;
   // the chosen row of the option list (state 5); favoriteIndex is the bookmark list's
   private static int optionIndex = 0;
   /**
    * Horizontal shift of the sliding splash image. It grows by one per splash paint and wraps to 0
    * before the image passes the line end.
    */
   private static int loadingOffset = 0;
   /**
    * Tab bar built by setTabs from the shown tabs. Its selected item's type decides whether the
    * body is the article list (type 0) or channelView.
    */
   private static ItemBar tabMenu = null;
   /**
    * Theme colours as packed RGB ints. initScreen calls applyThemeColors, so these starting values
    * are overwritten before anything is drawn with them.
    */
   public static int accentColor = 1068169;
   public static int progressBgColor = 58623;
   public static int scrollThumbColor = 9934743;
   public static int scrollBgColor = 15395562;
   public static int backgroundColor = 12970239;
   public static int textColor = 16777215;
   public static int listTextColor = 0;
   public static int detailTextColor = 158402;
   public static int openedColor = 8224125;
   public static int highlightColor = 6796527;
   public static int borderColor = 1973790;
   public static int subtleColor = 8684676;
   public static int panelColor = 3355443;
   public static int midColor = 2763306;
   public static int popupSelectedTextColor = 12970239;
   public static int popupTextColor = 9013641;
   /**
    * Page viewer for articles, help, follow settings and bookmarked pages. It is created lazily by
    * openUrl or the help command and reused afterwards; active is false while a page is loading.
    */
   private static BrowserPage browser = null;
   /**
    * Last Graphics given to paint. It is reused to paint from command and response handlers
    * outside a paint call, so it is null until the first paint.
    */
   private static Graphics currentGraphics;
   /**
    * Second page viewer that shows tabs whose type is not 0, fed through openWithReferer with the
    * tab id as referer.
    */
   private static BrowserPage channelView = null;
   /**
    * Page requests waiting for channelView, each a {url, referer} pair. queuePage keeps at most
    * one per referer, and updateFrame serves the newest first.
    */
   private static Vector pendingPages = new Vector();
   public static MimeNo midlet;
   private static CityPicker weatherView;
   private static AboutPanel alertScreen;
   /**
    * When false, drawNews repaints only the selected row and its neighbours over the old frame.
    * Key moves clear it when no scrolling happened.
    */
   private boolean fullRedraw = true;
   /**
    * Background heartbeat helper. It is created on the first successful register or login and
    * watched by the frame-count timeout in updateFrame.
    */
   private static ConfigUpdater updater = null;
   /**
    * Tells the message-sync answer (kind 5) not to rebuild the visible tabs; the browser history
    * is cleared instead. It is set by openNews and reset after every answer.
    */
   private boolean tabShown = false;
   /**
    * Marks that a login has been sent or a register/login has succeeded. It stops the article list
    * from sending its one extra login.
    */
   private static boolean startupDone = false;
   /**
    * Count of failed register, login and other requests since the last success. The list sends its
    * extra login only while this is 0.
    */
   private static int failCount = 0;
   /**
    * Frames left before a pending page or channel load is abandoned. It restarts at 3000 on every
    * new load or cancel.
    */
   public static int loadTimeout = 3000;
   /**
    * True while state 9 waits for browser to become active after openUrl; cleared on timeout or
    * cancel.
    */
   public static boolean pageWaiting = false;
   /**
    * Frames left before a stuck background update is forced to stop. It resets to 3000 each time
    * it fires.
    */
   public static int updaterTimeout = 3000;
   /**
    * Array copy of favoriteList for drawing and indexing. It is rebuilt after every delete and on
    * each visit to the bookmarks.
    */
   private ListRow[] favorites = null;
   /**
    * Articles per tab id, each a Vector of DatedRecord. The newest sit at the front for heartbeat
    * and sync merges, and older pages are appended at the back.
    */
   private static OrderedMap articleCache = null;
   /**
    * Per tab id, a count kept as a String of recently merged articles. mergeArticles reads, trims
    * and rewrites it.
    */
   private OrderedMap newCounts = null;
   /**
    * Ordered copy of the selected tab's articles, rebuilt by loadArticlesFor, with up to three
    * priority items first.
    */
   private static DatedRecord[] articles = null;
   /**
    * Weather forecasts, loaded from the "city" store at start-up and replaced by setCities; a
    * non-empty array lets the weather command skip the request.
    */
   private static ItemInfo[] cities = null;
   private Vector favoriteList = null;
   /**
    * While false, paint skips the state's own drawing and only the soft keys and popups are drawn;
    * a non-zero command result clears it.
    */
   private static boolean paintEnabled = true;
   /**
    * True while the about panel is drawn over the article list; it changes the soft keys and lets
    * the 0x100 key bit reach the platform request.
    */
   private static boolean showingAbout;
   /**
    * True while a list refresh is in flight. It blocks a second refresh, swaps the soft keys for a
    * single cancel and draws the progress bar over the list.
    */
   public static boolean sending = false;
   /**
    * True when the runtime's total memory is at most 800000 bytes; saveArticleCache then keeps 15
    * articles per tab instead of 30.
    */
   public static boolean lowMemory = Runtime.getRuntime().totalMemory() <= 800000L;
   private static boolean progressHalfStep = false;
   /**
    * Comma list of orderable tab ids plus a requested one, built by selectTabByKey; the
    * message-sync answer marks a tab shown when its id occurs in this text.
    */
   private static String tabsToShow = "";
   /**
    * Upgrade link from the server. While it is non-empty, the article list opens the upgrade
    * prompt with its download command.
    */
   private static String downloadUrl = "";
   public static String followedTitle = "";
   private DataLoader httpTask = null;
   private int retryCount = 0;
   /**
    * Index into Globals.loadingMessages for the text under the state 9 bar.
    */
   private static int loadingTarget = 0;
   private Form recommendForm;
   private TextField recipientField;
   private TextField messageField;
   /**
    * Touch gesture flags. dragging marks a drag in progress, dragUpward and dragDownward drive the
    * row-by-row scroll animation in updateFrame, and swipeLeft and swipeRight ask the tab bar to
    * scroll.
    */
   public static boolean dragging = false;
   public static boolean dragDownward = false;
   public static boolean dragUpward = false;
   public static boolean swipeLeft = false;
   public static boolean swipeRight = false;
   public static int dragStartX;
   public static int dragStartY;
   /**
    * Selected index when a vertical swipe was recognised; the scroll animation stops about one
    * page away from it.
    */
   private static int dragIndex;

   /**
    * Detects a vendor platform through a carrier property or a probe for one of its graphics
    * classes. When found, it switches on alternateKeyMap before going full screen.
    */
   public MainCanvas(MimeNo midlet) {
      Globals.deviceModel = System.getProperty("microedition.platform");
      if (System.getProperty("com.mot.carrier.URL") != null) {
         Globals.deviceModel = "motorola";
      } else {
         try {
            // The probe class only exists on that platform, so a failed lookup of any kind, error
            // or exception, just leaves the model from the system property.
            Class.forName("com.motorola.graphics.j3d.Graphics3D");
            Globals.deviceModel = "motorola";
         } catch (Throwable e) {
         }
      }

      if ("motorola".equals(Globals.deviceModel)) {
         alternateKeyMap = true;
      }

      MainCanvas.midlet = midlet;
      this.setFullScreenMode(true);
   }

   /**
    * One-time setup: loads the splash images and reads or creates the "more" settings record,
    * whose four fields are night theme, device id, tab id and message stamp. It then applies
    * colours and soft keys, starts the loop and builds channelView.
    */
   public final void initScreen() {
      this.updateMetrics();
      this.backdropImage = Globals.loadImage("/startbackdrop.png");
      // On screens taller than 320 px the backdrop is stretched to the full height; drawSplash
      // tiles it only across the width.
      if (Globals.screenHeight > 320) {
         this.backdropImage = Globals.scaleImage(this.backdropImage, this.backdropImage.getWidth(), Globals.screenHeight);
      }

      this.logoImage = Globals.loadImage("/start_logo.png");
      this.loadingImage = Globals.loadImage("/startloading.png");
      RecordStoreWrapper store = new RecordStoreWrapper();
      store.open("more");
      String[] fields;
      // A stored record with fewer than four fields is ignored, which leaves the globals at their
      // defaults.
      if ((fields = store.load()) != null) {
         if (fields.length >= 4) {
            if (fields[0].equals("true")) {
               Globals.nightTheme = true;
               classicModeCommand.enabled = true;
               nightModeCommand.enabled = false;
            }

            if (fields[1].length() > 0) {
               Globals.deviceId = fields[1];
            }

            if (fields[2].length() > 0) {
               Globals.tabId = fields[2];
            }

            if (fields[3].length() > 0) {
               Globals.msgStamp = fields[3];
            }
         }
      } else {
         // First run: all four fields start empty, theme "false" and the device id are filled in,
         // and the tab id and stamp stay empty. That makes start-up step 2 register instead of log
         // in.
         String[] defaults = new String[4];

         for (int i = 0; i < defaults.length; ++i) {
            defaults[i] = "";
         }

         defaults[0] = "false";
         Globals.deviceId = Globals.getImei();
         if (Globals.deviceId == null || Globals.deviceId.length() == 0) {
            // no device id available: build one from the clock and a random suffix
            Random random = new Random();
            // For example, a clock of 123456 ms and a suffix of 7 give the id "1234567".
            Globals.deviceId = String.valueOf(System.currentTimeMillis()) + Math.abs(random.nextInt()) % 1000;
         }

         defaults[1] = Globals.deviceId;
         store.save(defaults);
      }

      store.closeStore();
      // Colours come before refreshSoftKeys because the command router is given its colours here.
      applyThemeColors();
      refreshSoftKeys();
      this.setCommandListener(this);
      this.start();
      // channelView needs the colours applyThemeColors just set, so it is built last.
      channelView = new BrowserPage(true);
      channelView.setColors(1644825, 7171437, 1143451, scrollBgColor, scrollThumbColor);
   }

   /**
    * Reads the current canvas size into the globals and passes it to the command router and tab
    * bar. paint calls it on every frame, so size changes are picked up.
    */
   private void updateMetrics() {
      Globals.screenWidth = this.getWidth();
      Globals.screenHeight = this.getHeight();
      if (commands != null) {
         CommandRouter.setScreenSize(Globals.screenWidth, Globals.screenHeight);
      }

      if (tabMenu != null) {
         tabMenu.width = Globals.screenWidth;
      }

      // A special case for the alternate key map at 204 px height. computeLayout sets visibleRows
      // again whenever it runs.
      if (alternateKeyMap && Globals.screenHeight == 204) {
         visibleRows = 5;
      }
   }

   /**
    * Derives page geometry from the theme images, so it must run after Globals.loadImages.
    */
   private static void computeLayout() {
      rowHeight = Globals.fybsBar.getHeight();
      softKeyHeight = Globals.ztlBackground.getHeight();
      headerHeight = Globals.dhlBackground.getHeight();
      Globals.pageHeight = Globals.screenHeight - softKeyHeight - headerHeight;
      // Makes room for one taller selected row. For example, header 40, soft keys 30 and screen
      // 320 give pageHeight 250; with rowHeight 50, visibleRows is (250 - 15 + 1) / 35 = 6 and
      // pageRows is 250 / 50 = 5.
      visibleRows = (Globals.pageHeight - (rowHeight - 35) + 1) / 35;
      pageRows = Globals.pageHeight / rowHeight;
   }

   /**
    * Rebuilds the tab bar from the tabs whose shown flag is 1 and re-applies the current theme
    * images and colours. A null or empty array leaves the old bar in place.
    */
   private static void setTabs(ElementInfo[] tabs) {
      if (tabs != null && tabs.length > 0) {
         ElementInfo[] shown = new ElementInfo[tabs.length];
         int count = 0;

         for (int i = 0; i < shown.length; ++i) {
            ElementInfo tab;
            if ((tab = tabs[i]).shown == 1) {
               shown[count] = tab;
               ++count;
            }
         }

         ElementInfo[] visible;
         // Copies the first count kept tabs into an array of exact length for ItemBar.
         for (int i = (visible = new ElementInfo[count]).length - 1; i >= 0; --i) {
            visible[i] = shown[i];
         }

         String selectedName = "";
         int selected = 0;
         // When a bar already existed, its selected position is carried over by index, not by id,
         // into the new bar.
         if (tabMenu != null) {
            selectedName = currentTabId();
            selected = tabMenu.selectedIndex;
         }

         tabMenu = null;
         tabMenu = new ItemBar(visible, Globals.dhlBackground, null, Globals.screenWidth);
         if (!selectedName.equals("")) {
            tabMenu.setSelectedIndex(selected);
         }

         tabMenu.setArrowImages(Globals.lightIcon, Globals.lightIcon);
         tabMenu.setCapImages(Globals.selectLeft, Globals.selectRight);
         tabMenu.setBackgrounds(Globals.selectMiddle, null);
         tabMenu.setColors(textColor, highlightColor);
      }
   }

   /**
    * Selects the tab whose id equals key and loads its articles, while gathering the ids of
    * orderable tabs. If no tab matches, the key is appended and stored in tabsToShow; for example,
    * orderable a and b with key c give "a,b,c".
    */
   public static boolean selectTabByKey(String key) {
      boolean found = false;
      MenuItem[] items = tabMenu.items;
      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < items.length; ++i) {
         if (items[i].tabId.equals(key)) {
            tabMenu.setSelectedIndex(i);
            loadArticlesFor(key);
            found = true;
         }

         if (items[i].canOrder == 1) {
            if (buffer.length() == 0) {
               buffer.append(items[i].tabId);
            } else {
               buffer.append(",").append(items[i].tabId);
            }
         }
      }

      if (!found) {
         buffer.append(",").append(key);
         tabsToShow = buffer.toString();
      }

      return found;
   }

   /**
    * Drops the splash images after start-up to free memory. The logo is kept because drawNews
    * still draws it while a channel tab loads.
    */
   private void clearImages() {
      this.backdropImage = null;
      this.loadingImage = null;
      System.gc();
   }

   /**
    * Per-tick logic. It returns true when something changed and the frame needs painting, and
    * false when nothing needs painting. Soft keys and popups get the keys first, and only
    * unclaimed keys reach the per-state handling.
    */
   public final boolean updateFrame() {
      // Watchdog for the background updater. After 3000 frames of loading it marks the updater
      // idle and closes its client, except on devices whose model starts with the checked prefix.
      if (updater != null && updater.loading) {
         if (updaterTimeout > 0) {
            updaterTimeout = updaterTimeout - 1;
         } else {
            updater.loading = false;
            if (Globals.deviceModel == null || !Globals.deviceModel.startsWith("Lenovo")) {
               updater.client.close();
            }

            updaterTimeout = 3000;
         }
      }

      int keys = this.takePressedKeys();
      // A result of 0 means the command router did not use the keys and no popup is open.
      int commandResult = commands.keyPressed(keys);
      if (!commands.popupOpen && commandResult == 0) {
         paintEnabled = true;
         switch (state) {
         // Count-down state: once progress reaches 0 the start-up sequence runs again.
         case 1:
            --progress;
            if (progress == 0) {
               state = 2;
            }
            break;
         case 2:
            // start-up sequence, one step per frame
            switch (progress) {
            // Step 1 creates the message panel, which every showMessage needs, before any request
            // can fail.
            case 1:
               Globals.clearLogs();
               Globals.initDateTime();
               alertScreen = new AboutPanel();
               alertScreen.setColors(borderColor, subtleColor, midColor, popupTextColor);
               break;
            // With a stored tab id, the saved tabs and articles are restored without the network
            // and loaded is set, so step 10 can leave. If no tabs are stored, a login is sent
            // instead.
            case 2:
               if (Globals.tabId != null && Globals.tabId.length() > 0) {
                  ElementInfo[] tabs;
                  if ((tabs = loadTabs()) == null) {
                     this.sendLogin(Globals.tabId, Globals.msgStamp);
                     break;
                  }

                  Globals.loadImages();
                  setTabs(tabs);
                  this.mergeArticles(loadArticleList(), 0);
                  returnState = 3;
                  refreshSoftKeys();
                  loadArticlesFor(currentTabId());
                  this.loaded = true;
                  break;
               }

               // No stored tab id: register as a new client with the id "-1"; handleResponse then
               // moves on to the list.
               this.sendInit("-1");
               break;
            // Images may already have been loaded in step 2; computeLayout needs them for its
            // heights.
            case 3:
               System.gc();
               if (Globals.dhlBackground == null) {
                  Globals.loadImages();
               }

               computeLayout();
               break;
            case 4:
               cities = loadCities();
               break;
            case 5:
               weatherView = new CityPicker(this);
               weatherView.setColors(borderColor, subtleColor, midColor, popupSelectedTextColor, popupTextColor);
               break;
            // Holds at step 9 (decrement here, increment below) until a stored or server tab list
            // sets loaded.
            case 9:
               if (!this.loaded) {
                  --progress;
               }
               break;
            // Leaves start-up for returnState, which step 2 set to 3, and frees the splash images.
            case 10:
               if (this.loaded) {
                  state = returnState;
                  progress = 0;
                  refreshSoftKeys();
                  this.clearImages();
               }
               break;
            default:
               break;
            }

            // Caps the step at 10 so step 10 keeps being retried until loaded.
            ++progress;
            if (progress > 10) {
               progress = 10;
            }

            this.clearKeys();
            return true;
         // Article list. Touch animations come first, then tab-bar swipes, then key bits; the
         // 0x100 and 0x200000 bits open the selection.
         case 3:
            if (!showingAbout) {
               if (tabMenu.getSelectedType() == 0) {
                  // Upward swipe: the list scrolls one row per frame until the last page shows or
                  // the selection is about a page past dragIndex. For example, with dragIndex 3
                  // and 6 visible rows it stops at index 8.
                  if (dragUpward && articles != null) {
                     int lastIndex = articles.length - 1;
                     if (scrollOffset >= visibleRows - lastIndex && articleIndex - visibleRows < dragIndex - 1) {
                        --scrollOffset;
                        ++articleIndex;
                     } else {
                        dragUpward = false;
                        dragging = false;
                     }

                     this.fullRedraw = true;
                     return true;
                  }

                  // Downward swipe: mirrors the upward case, stopping at the top or about a page
                  // before dragIndex.
                  if (dragDownward) {
                     if (articleIndex > 0 && scrollOffset < 0 && articleIndex + visibleRows > dragIndex + 1) {
                        --articleIndex;
                        ++scrollOffset;
                     } else {
                        dragDownward = false;
                        dragging = false;
                     }

                     this.fullRedraw = true;
                     return true;
                  }
               } else if ((dragUpward || dragDownward) && channelView.handleKey(keys, this)) {
                  return true;
               }

               // processScrollRequest answers 1 while the bar is still moving and 2 once another
               // tab is selected, which then needs its articles and a reset scroll.
               if (tabMenu != null && (swipeLeft || swipeRight)) {
                  int scrollResult;
                  if ((scrollResult = tabMenu.processScrollRequest()) == 1) {
                     return true;
                  }

                  if (scrollResult == 2) {
                     loadArticlesFor(currentTabId());
                     resetScroll();
                     this.fullRedraw = true;
                     return true;
                  }
               }

               this.fullRedraw = true;
               // The nested tests peel off key bits in order: open bits, move-down bits, move-up
               // bits, then the page and tab bits. The innermost branch is left for the refresh
               // bit and the jump-to-ends bit.
               if ((keys & 0x100) == 0 && (keys & 0x200000) == 0) {
                  if ((keys & 0x40) == 0 && (keys & 0x40000) == 0) {
                     if ((keys & 2) == 0 && (keys & 0x1000000) == 0) {
                        if ((keys & 4) == 0 && (keys & 0x20) == 0 && (keys & 0x2000000) == 0
                              && (keys & 0x800000) == 0 && (keys & 0x400000) == 0 && (keys & 0x100000) == 0) {
                           if ((keys & 0x8000000) != 0) {
                              if (!sending) {
                                 this.startRefresh();
                                 this.clearKeys();
                                 return true;
                              }
                           } else if ((keys & 0x10000000) != 0 && !tabMenu.focused) {
                              if (tabMenu.getSelectedType() == 0) {
                                 if (articles != null && articles.length > visibleRows) {
                                    if (articleIndex > visibleRows - 1) {
                                       articleIndex = 0;
                                       scrollOffset = 0;
                                       this.clearKeys();
                                       return true;
                                    }

                                    if (articleIndex < visibleRows && articles != null && articles.length > visibleRows) {
                                       articleIndex = articles.length - 1;
                                       scrollOffset = visibleRows - (articleIndex + 1);
                                       this.clearKeys();
                                       return true;
                                    }
                                 }
                              } else if (channelView.handleKey(keys, this)) {
                                 this.clearKeys();
                                 return true;
                              }
                           }
                        } else if (!tabMenu.focused && (keys & 0x2000000) == 0 && (keys & 0x800000) == 0) {
                           if (tabMenu.getSelectedType() == 0) {
                              if ((keys & 4) == 0 && (keys & 0x400000) == 0) {
                                 // Page down by visibleRows - 1 while keeping the screen row. For
                                 // example, with 20 articles and 6 rows, index 14 at offset -10
                                 // becomes 19 at -15. That passes the -14 limit, so the offset is
                                 // clamped and the index set to 4 + 14 = 18, still on row 4.
                                 if (((keys & 0x20) != 0 || (keys & 0x100000) != 0) && articles != null
                                       && articles.length > visibleRows) {
                                    int position;
                                    if (articleIndex < articles.length - visibleRows + 1) {
                                       articleIndex += visibleRows - 1;
                                       scrollOffset -= visibleRows - 1;
                                       if (scrollOffset < -(articles.length - visibleRows)) {
                                          position = articleIndex + scrollOffset;
                                          scrollOffset = -(articles.length - visibleRows);
                                          articleIndex = position - scrollOffset;
                                       }
                                    } else if (scrollOffset > -(articles.length - visibleRows)) {
                                       position = articleIndex + scrollOffset;
                                       scrollOffset = -(articles.length - visibleRows);
                                       articleIndex = position - scrollOffset;
                                    }

                                    this.clearKeys();
                                    return true;
                                 }
                              } else if (articles != null && articles.length > visibleRows && scrollOffset < 0) {
                                 int position = articleIndex + scrollOffset;
                                 articleIndex -= visibleRows - 1;
                                 scrollOffset = scrollOffset + visibleRows - 1;
                                 if (scrollOffset > 0 || articleIndex < 0) {
                                    scrollOffset = 0;
                                    articleIndex = position;
                                 }

                                 this.clearKeys();
                                 return true;
                              }
                           } else if (channelView.handleKey(keys, this)) {
                              this.clearKeys();
                              return true;
                           }
                        } else if (!sending && tabMenu != null && tabMenu.handleKey(keys)) {
                           loadArticlesFor(currentTabId());
                           resetScroll();
                           this.clearKeys();
                           return true;
                        }
                     } else if (!tabMenu.focused) {
                        if (tabMenu.getSelectedType() == 0) {
                           if (articleIndex == 0) {
                              channelView.suppressSelection = true;
                              tabMenu.focused = true;
                              this.clearKeys();
                              return true;
                           }

                           if (articleIndex > 0) {
                              --articleIndex;
                              this.fullRedraw = false;
                              // The test reduces to articleIndex + scrollOffset < 0, meaning the
                              // new selection lies above the first visible row, so the list
                              // scrolls by one.
                              if (headerHeight + (articleIndex + scrollOffset) * 35 < headerHeight) {
                                 ++scrollOffset;
                                 this.fullRedraw = true;
                              }

                              this.clearKeys();
                              return true;
                           }
                        } else {
                           if (channelView.isAtTop()) {
                              channelView.suppressSelection = true;
                              tabMenu.focused = true;
                              this.clearKeys();
                              return true;
                           }

                           if (channelView.handleKey(keys, this)) {
                              this.clearKeys();
                              return true;
                           }
                        }
                     }
                  } else {
                     // Down first takes focus back from the tab bar before moving the selection.
                     if (tabMenu.focused) {
                        channelView.suppressSelection = false;
                        tabMenu.focused = false;
                        this.clearKeys();
                        return true;
                     }

                     if (tabMenu.getSelectedType() == 0) {
                        if (articles != null && articleIndex >= 0 && articleIndex < articles.length && articleIndex < articles.length - 1) {
                           ++articleIndex;
                           this.fullRedraw = false;
                           // Scrolls when the taller selected row would cross the soft-key bar.
                           // For example, with header 40, rowHeight 50, screen 320 and soft keys
                           // 30, row 6 ends at 300 > 290.
                           if (headerHeight + (articleIndex + scrollOffset) * 35 + rowHeight > Globals.screenHeight - softKeyHeight) {
                              --scrollOffset;
                              this.fullRedraw = true;
                           }

                           this.clearKeys();
                           return true;
                        }
                     } else if (channelView.handleKey(keys, this)) {
                        this.clearKeys();
                        return true;
                     }
                  }
               } else {
                  // Opening needs a session id from register or login; until then only a wait
                  // message is shown.
                  if (Globals.sessionId == null || Globals.sessionId.equals("")) {
                     showMessage("正在登录服务器，请稍候..", 1);
                     return false;
                  }

                  if (tabMenu.getSelectedType() == 0) {
                     if (!tabMenu.focused && articles != null && articles.length > 0) {
                        if (articleIndex < articles.length) {
                           // The article is logged as read, shown in the browser through openUrl
                           // and drawn in the opened colour afterwards.
                           DatedRecord article = articles[articleIndex];
                           subMode = 0;
                           logRead(article.url);
                           if (browser != null) {
                              browser.active = false;
                              browser.title = article.title;
                           }

                           loadTimeout = 3000;
                           openUrl(article.url);
                           article.opened = true;
                        }

                        this.clearKeys();
                        return true;
                     }
                  } else {
                     subMode = 0;
                     if (!channelView.suppressSelection && channelView.handleKey(keys, this)) {
                        this.clearKeys();
                        return true;
                     }
                  }
               }
            } else if ((keys & 0x100) != 0) {
               try {
                  midlet.platformRequest("tel:4000000000");
                  if (Globals.deviceModel != null && Globals.deviceModel.startsWith("Lenovo")) {
                     midlet.exit();
                  }
               } catch (SecurityException e) {
               } catch (ConnectionNotFoundException e) {
               }
            }

            // A pending upgrade link turns into the download prompt; showMessage leaves state 3,
            // so this fires again only after the panel closes with the link still set.
            if (downloadUrl != null && !downloadUrl.equals("")) {
               showMessage(Globals.errorMessages[0], 6);
            }

            // Feeds queued channel pages one at a time, newest first, and only while channelView
            // is idle and fetching no image.
            if (channelView != null && channelView.active && pendingPages.size() > 0 && channelView.pendingImageIndex == -1) {
               String[] pending = (String[]) pendingPages.elementAt(pendingPages.size() - 1);
               channelView.openWithReferer(pending[0], pending[1]);
               pendingPages.removeElementAt(pendingPages.size() - 1);
            }

            // The restored-from-store path never logged in, so the list sends one login while no
            // request has failed.
            if (!startupDone && failCount < 1) {
               this.sendLogin(Globals.tabId, Globals.msgStamp);
               startupDone = true;
            }

            // Nothing is loading and no channel page is missing, so the frame needs no redraw.
            if (!sending && (channelView == null || tabMenu.getSelectedType() == 0 || channelView.getSnapshot(currentTabId()) != null)) {
               break;
            }

            // A channel load or refresh gets 3000 frames; after that it is aborted and an error
            // panel shown.
            if (sending && tabMenu.getSelectedType() != 0) {
               if (loadTimeout <= 0) {
                  loadTimeout = 3000;
                  progress = 0;
                  channelView.active = true;
                  sending = false;
                  refreshSoftKeys();
                  if (channelView.parser != null) {
                     channelView.abortLoad();
                  }

                  showMessage(Globals.errorMessages[1], 1);
                  this.clearKeys();
                  return true;
               }

               --loadTimeout;
            }

            // Animates the bar to full width, then restarts it at 0.
            if (progress < Globals.screenWidth - 0) {
               advanceProgress();
               this.clearKeys();
               return true;
            }

            progress = 0;
            break;
         // Browser page. The browser gets the keys first, then its timer ticks, and while a page
         // loads the frame counts down loadTimeout.
         case 4:
            if (browser == null) {
               return false;
            }

            if (browser.handleKey(keys, this)) {
               this.clearKeys();
               return true;
            }

            browser.tickTimer();
            if (!browser.active) {
               if (loadTimeout > 0) {
                  --loadTimeout;
                  if (progress < Globals.screenWidth - 0) {
                     // On the first loading frame the soft keys switch to cancel only, because the
                     // browser is inactive.
                     if (progress == 0) {
                        refreshSoftKeys();
                     }

                     advanceProgress();
                     this.clearKeys();
                     return true;
                  }

                  // Wrapping to 1 rather than 0 keeps the soft keys from being rebuilt on every
                  // lap of the bar.
                  progress = 1;
                  break;
               }

               // Timed out: stop the parser, step back in history and report the error.
               loadTimeout = 3000;
               progress = 0;
               browser.active = true;
               refreshSoftKeys();
               if (browser.parser != null) {
                  browser.parser.stop();
               }

               browser.back();
               showMessage(Globals.errorMessages[1], 1);
               this.clearKeys();
               return true;
            }
            break;
         // Option list. The confirm bit marks the chosen entry checked and the others unchecked,
         // then returns to the browser.
         case 5:
            if ((keys & 0x100) != 0) {
               for (int i = 0; i < listEntries.length; ++i) {
                  listEntries[i].checked = i == optionIndex;
               }

               state = 4;
               listEntries = null;
               this.clearKeys();
               return true;
            }

            if ((keys & 0x40) != 0) {
               // Entry 0 is never selectable. With 4 entries, moving on from 3 wraps to 1.
               optionIndex = optionIndex < listEntries.length - 1 ? optionIndex + 1 : 1;
               this.clearKeys();
               return true;
            }

            if ((keys & 2) != 0) {
               // With 4 entries, moving back from 1 gives 4 - 1 = 3, and from 3 gives 2.
               optionIndex = (optionIndex > 1 ? optionIndex : listEntries.length) - 1;
               this.clearKeys();
               return true;
            }
            break;
         case 7:
            if (weatherView.handleKey(keys)) {
               this.clearKeys();
               return true;
            }
            break;
         // Message panel. Every key is consumed here, and the progress bar animates while the
         // panel is visible.
         case 8:
            if (alertScreen.visible) {
               if (progress < Globals.screenWidth - 0) {
                  advanceProgress();
                  this.clearKeys();
                  return true;
               }

               progress = 0;
            }

            this.clearKeys();
            return true;
         // Loading state. After openUrl it waits for the browser page: once the browser becomes
         // active it switches to state 4, and after 3000 frames it gives up and returns to the
         // list.
         case 9:
            if (pageWaiting) {
               if (browser != null && browser.active) {
                  loadTimeout = 3000;
                  progress = 0;
                  state = 4;
                  refreshSoftKeys();
                  this.clearKeys();
                  return true;
               }

               if (loadTimeout <= 0) {
                  pageWaiting = false;
                  loadTimeout = 3000;
                  browser.goHome();
                  browser.parser = null;
                  progress = 0;
                  state = 3;
                  showMessage(Globals.errorMessages[1], 1);
                  this.clearKeys();
                  return true;
               }

               --loadTimeout;
            }

            // Without pageWaiting, for example while a request is in flight, the bar just keeps
            // animating until a response changes the state.
            if (progress < Globals.screenWidth - 0) {
               advanceProgress();
               this.clearKeys();
               return true;
            }

            progress = 0;
            break;
         // Bookmarks. Swipe animation works like the article list's, but uses pageRows and moves
         // the row's selected flag along with the index.
         case 10:
            if (dragUpward) {
               if (this.favorites != null && this.favorites.length - 1 > 0) {
                  int count = this.favorites.length;
                  int rows = pageRows;
                  if (favScrollOffset > rows - count && favoriteIndex - rows < dragIndex - 1) {
                     this.favorites[favoriteIndex].selected = false;
                     --favScrollOffset;
                     ++favoriteIndex;
                     this.favorites[favoriteIndex].selected = true;
                  } else {
                     if (headerHeight + rowHeight * (favoriteIndex + 1 + favScrollOffset) > Globals.screenHeight - softKeyHeight) {
                        --favScrollOffset;
                     }

                     dragUpward = false;
                     dragging = false;
                  }

                  return true;
               }

               dragUpward = false;
               dragging = false;
               return false;
            }

            if (dragDownward) {
               // The downward swipe works out whole rows from the live page height rather than
               // from pageRows.
               int rows = (Globals.screenHeight - headerHeight - softKeyHeight) / rowHeight;
               if (this.favorites != null && favoriteIndex > 0 && favScrollOffset < 0 && favoriteIndex + rows > dragIndex + 1) {
                  this.favorites[favoriteIndex].selected = false;
                  --favoriteIndex;
                  ++favScrollOffset;
                  this.favorites[favoriteIndex].selected = true;
               } else {
                  dragDownward = false;
                  dragging = false;
               }

               return true;
            }

            // The confirm bit opens the highlighted bookmark with subMode 2, so returnToList comes
            // back here.
            if ((keys & 0x100) != 0) {
               if (this.favorites != null && this.favorites.length > 0) {
                  subMode = 2;
                  openUrl(this.favorites[favoriteIndex].url);
               }

               this.clearKeys();
               return true;
            }

            if ((keys & 0x40) == 0 && (keys & 0x40000) == 0) {
               if ((keys & 2) == 0 && (keys & 0x1000000) == 0) {
                  break;
               }

               if (this.favorites == null) {
                  return false;
               }

               // Up and down keys move the selected flag. The list scrolls when the row leaves the
               // top, or when its bottom passes the soft-key bar.
               this.favorites[favoriteIndex].selected = false;
               if (favoriteIndex > 0) {
                  --favoriteIndex;
                  if (rowHeight * (favoriteIndex + favScrollOffset) < 0) {
                     ++favScrollOffset;
                  }
               }

               this.favorites[favoriteIndex].selected = true;
               this.clearKeys();
               return true;
            }

            if (this.favorites == null) {
               return false;
            }

            this.favorites[favoriteIndex].selected = false;
            if (favoriteIndex < this.favorites.length - 1) {
               ++favoriteIndex;
               if (headerHeight + rowHeight * (favoriteIndex + 1 + favScrollOffset) > Globals.screenHeight - softKeyHeight) {
                  --favScrollOffset;
               }
            }

            this.favorites[favoriteIndex].selected = true;
            this.clearKeys();
            return true;
         default:
            break;
         }

         this.clearKeys();
         return false;
      } else if (commandResult != 0) {
         paintEnabled = false;
         if (commandResult == 3) {
            paintEnabled = true;
         }

         this.clearKeys();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Grows progress by one pixel on every second call, so the bar moves at half the frame rate;
    * four calls add 2.
    */
   private static void advanceProgress() {
      if (progressHalfStep) {
         ++progress;
      }

      progressHalfStep = !progressHalfStep;
   }

   /**
    * Id of the selected tab; the tab bar must already exist.
    */
   public static String currentTabId() {
      return tabMenu.getSelectedItem().tabId;
   }

   public static String currentTabPageUrl() {
      return tabMenu.getSelectedPageUrl();
   }

   /**
    * Re-applies full-screen mode and sizes on every paint, then draws the current state, with the
    * soft keys and their popups always last on top.
    */
   public final void paint(Graphics graphics) {
      this.setFullScreenMode(true);
      this.updateMetrics();
      Globals.pageHeight = Globals.screenHeight - softKeyHeight - headerHeight;
      graphics.setFont(Globals.font);
      currentGraphics = graphics;
      if (paintEnabled) {
         switch (state) {
         case 2:
            if (this.fullRedraw) {
               this.drawSplash(graphics);
            }
            break;
         case 3:
            this.drawNews(graphics);
            if (showingAbout) {
               alertScreen.paintAbout(graphics);
            }
            break;
         case 4:
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
            graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
            if (browser != null) {
               browser.paint(graphics);
               // While the page loads, the bar and the first loading message replace the clock in
               // the soft-key area.
               if (!browser.active) {
                  drawProgress(graphics, Globals.loadingMessages[0], 0, Globals.screenHeight - softKeyHeight - 7, Globals.screenWidth - 0, Globals.screenWidth - 0);
                  break;
               }

               this.drawClock(graphics);
            }
            break;
         case 5:
            drawMenu(graphics);
            break;
         case 7:
            weatherView.paint(graphics);
            break;
         case 8:
            graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
            alertScreen.paintText(graphics);
            if (alertScreen.visible) {
               graphics.drawImage(Globals.ztlBackground, 0, Globals.screenHeight - softKeyHeight, Graphics.TOP | Graphics.LEFT);
               drawProgress(graphics, Globals.loadingMessages[0], 0, Globals.screenHeight - softKeyHeight - 7, Globals.screenWidth - 0, Globals.screenWidth - 0);
               break;
            }

            this.drawClock(graphics);
            break;
         case 9:
            graphics.drawImage(Globals.ztlBackground, 0, Globals.screenHeight - softKeyHeight, Graphics.TOP | Graphics.LEFT);
            drawProgress(graphics, Globals.loadingMessages[loadingTarget], 0, Globals.screenHeight - softKeyHeight - 7, Globals.screenWidth - 0, Globals.screenWidth - 0);
            break;
         case 10:
            this.drawFavorites(graphics);
            break;
         default:
            break;
         }
      }

      // The clip is reset because the state painters narrow it to the page area.
      graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
      commands.paint(graphics);
   }

   /**
    * Centres clockText in the soft-key bar. With a 30 px bar and a 16 px font the text starts 7 px
    * below the bar's top.
    */
   public final void drawClock(Graphics graphics) {
      graphics.setColor(textColor);
      graphics.drawString(clockText, Globals.screenWidth >> 1, Globals.screenHeight - softKeyHeight + (softKeyHeight - Globals.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
   }

   private void drawSplash(Graphics graphics) {
      int tiles = Globals.screenWidth / this.backdropImage.getWidth() + 1;

      for (int i = 0; i < tiles; ++i) {
         graphics.drawImage(this.backdropImage, i * this.backdropImage.getWidth() - 1, 0, Graphics.TOP | Graphics.LEFT);
      }

      graphics.drawImage(this.logoImage, Globals.screenWidth >> 1, Globals.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      int lineY = (Globals.screenHeight >> 1) + this.logoImage.getHeight() + 20;
      graphics.setColor(3121620);
      graphics.drawLine(20, lineY, Globals.screenWidth - 20, lineY);
      graphics.drawImage(this.loadingImage, 20 + loadingOffset, lineY - (this.loadingImage.getHeight() >> 1) + 1, Graphics.TOP | Graphics.LEFT);
      ++loadingOffset;
      // With a 240 px screen and a 20 px image the slide wraps after offset 180, keeping it 20 px
      // from both ends.
      if (loadingOffset > Globals.screenWidth - 40 - this.loadingImage.getWidth()) {
         loadingOffset = 0;
      }
   }

   /**
    * Draws a 7 px bar with a 5 px fill of progress * width / total; progress 120 of 240 fills
    * half. The text always goes on the bottom line, whatever y is.
    */
   private static void drawProgress(Graphics graphics, String text, int x, int y, int width, int total) {
      graphics.setColor(progressBgColor);
      graphics.fillRect(x, y, width, 7);
      graphics.setColor(accentColor);
      graphics.fillRect(x, y + 1, progress * width / total, 5);
      graphics.setColor(textColor);
      graphics.drawString(text, Globals.screenWidth >> 1, Globals.screenHeight - Globals.fontHeight, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Draws the header and soft-key backgrounds and, in the browser state, the header logo or
    * title.
    */
   public static void drawHeader(Graphics graphics) {
      graphics.drawImage(Globals.dhlBackground, 0, 0, 0);
      graphics.drawImage(Globals.ztlBackground, 0, Globals.screenHeight - softKeyHeight, Graphics.TOP | Graphics.LEFT);
      // The article list gets no separator line because the tab bar covers the header there.
      if (state != 3) {
         if (Globals.nightTheme) {
            graphics.setColor(77126);
         } else {
            graphics.setColor(2055834);
         }

         graphics.drawLine(0, headerHeight - 2, Globals.screenWidth, headerHeight - 2);
      }

      String title = "";
      // Article and bookmarked pages show the logo, while help and follow settings show a text
      // title.
      if (state == 4) {
         graphics.setColor(textColor);
         switch (subMode) {
         case 0:
         case 2:
            graphics.drawImage(Globals.mimenoLogo, 0, headerHeight - Globals.mimenoLogo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            return;
         case 1:
            title = "帮助";
            break;
         case 3:
            title = "关注设置";
            break;
         default:
            break;
         }

         graphics.drawString(title, 0, headerHeight - Globals.fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws the tab bar and then either the article rows or the channel page, clipped to the page
    * area. It finishes with the clock, or with the progress bar while loading.
    */
   private void drawNews(Graphics graphics) {
      graphics.setColor(backgroundColor);
      if (this.fullRedraw) {
         graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
      }

      if (tabMenu != null) {
         tabMenu.paint(graphics);
      }

      graphics.drawImage(Globals.ztlBackground, 0, Globals.screenHeight - softKeyHeight, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, headerHeight, Globals.screenWidth, Globals.screenHeight - headerHeight - softKeyHeight);
      if (tabMenu.getSelectedType() == 0) {
         if (articles != null && articles.length > 0) {
            int count;
            int rows = count = articles.length;
            // becomes 1 once the taller selected row has been drawn
            int expanded = 0;
            // At most visibleRows rows plus one more, so a partly visible last row is still drawn.
            if (count >= visibleRows) {
               rows = visibleRows;
            }

            // expanded turns to 1 after the taller selected row. For example, with header 40 and
            // rowHeight 50 and selected row 2 at y 110, row 3 is drawn at 40 + 2 * 35 + 50 = 160.
            for (int row = 0; row < rows + 1; ++row) {
               int y = headerHeight + (row - expanded) * 35;
               if (row - scrollOffset >= count) {
                  break;
               }

               DatedRecord article;
               String title = (article = articles[row - scrollOffset]).title;
               // The selected row gets a plain band while the tab bar has focus, or the selection
               // bar image otherwise, plus a second line for source and date.
               if (articleIndex == row - scrollOffset) {
                  if (tabMenu.focused) {
                     if (Globals.nightTheme) {
                        graphics.setColor(2565927);
                        graphics.fillRect(0, y, Globals.screenWidth, rowHeight);
                        graphics.setColor(3355443);
                        graphics.drawLine(0, y + (Globals.fybsBar.getHeight() - 1), Globals.screenWidth, y + (rowHeight - 1));
                     } else {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, y, Globals.screenWidth, rowHeight);
                        graphics.setColor(15329769);
                        graphics.drawLine(0, y + (Globals.fybsBar.getHeight() - 1), Globals.screenWidth, y + (rowHeight - 1));
                     }
                  } else {
                     graphics.drawImage(Globals.fybsBar, 0, y, Graphics.TOP | Graphics.LEFT);
                  }

                  if (tabMenu.focused) {
                     graphics.setColor(listTextColor);
                  } else {
                     graphics.setColor(textColor);
                  }

                  // The icon shows opened articles first, then priority ones, then the rest;
                  // opened rows also use the opened colour.
                  if (article.opened) {
                     graphics.setColor(openedColor);
                     graphics.drawImage(Globals.picIcon, 0, y + expanded * rowHeight + (35 - Globals.searchIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  } else if (article.priority == 1) {
                     graphics.drawImage(Globals.searchIcon, 0, y + (rowHeight - Globals.searchIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawImage(Globals.collectionIcon, 1, y + (rowHeight - Globals.collectionIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  }

                  int textY = y + (rowHeight - 2 * Globals.fontHeight >> 1);
                  // Titles wider than the screen less 14 px are cut: characters are added until
                  // the text is too wide, the last one is dropped and ".." is added.
                  truncate: {
                     if (Globals.font.stringWidth(title) > Globals.screenWidth - 10 - 4) {
                        StringBuffer buffer = new StringBuffer("");
                        int index = 0;
                        do {
                           if (index >= title.length()) {
                              break truncate;
                           }

                           buffer.append(title.charAt(index++));
                        } while (this.font.stringWidth(buffer.toString()) <= Globals.screenWidth - 10 - 4);

                        buffer.deleteCharAt(buffer.length() - 1);
                        buffer.append("..");
                        title = buffer.toString();
                     }
                  }

                  graphics.drawString(title, 10, textY, Graphics.TOP | Graphics.LEFT);
                  graphics.setColor(detailTextColor);
                  if (article.opened) {
                     graphics.setColor(openedColor);
                  }

                  if (article.source != null && article.source.length() > 0) {
                     graphics.drawString(article.source, 10, textY + Globals.fontHeight, Graphics.TOP | Graphics.LEFT);
                  }

                  graphics.drawString(article.displayDate, Globals.screenWidth - 4, textY + Globals.fontHeight, Graphics.TOP | Graphics.RIGHT);
                  expanded = 1;
               } else if (this.fullRedraw || articleIndex == row - scrollOffset + 1 || articleIndex == row - scrollOffset - 1) {
                  drawRowBackground(graphics, y + expanded * rowHeight);
                  graphics.setColor(listTextColor);
                  if (article.opened) {
                     graphics.setColor(openedColor);
                     graphics.drawImage(Globals.picIcon, 0, y + expanded * rowHeight + (35 - Globals.searchIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  } else if (article.priority == 1) {
                     graphics.drawImage(Globals.searchIcon, 0, y + expanded * rowHeight + (35 - Globals.searchIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawImage(Globals.collectionIcon, 1, y + expanded * rowHeight + (35 - Globals.collectionIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  }

                  graphics.drawString(title, 10, y + expanded * rowHeight + (35 - Globals.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
               }
            }

            // The scrollbar appears once the list reaches visibleRows articles; -scrollOffset is
            // the number of rows scrolled.
            if (count + 1 > visibleRows) {
               this.drawScrollbar(graphics, -scrollOffset, Globals.pageHeight, 35, count);
               graphics.drawString("", Globals.screenWidth, 0, Graphics.TOP | Graphics.LEFT);
            }
         }
      } else if (channelView.getSnapshot(currentTabId()) != null || sending) {
         channelView.paint(graphics);
      }

      graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
      // A refresh draws the bar over the current content. A channel tab with no snapshot clears
      // the page and shows the logo and loading bar instead of the clock.
      if (tabMenu.getSelectedType() != 0 && channelView.getSnapshot(currentTabId()) == null || sending) {
         if (sending) {
            drawProgress(graphics, Globals.loadingMessages[1], 0, Globals.screenHeight - softKeyHeight - 7, Globals.screenWidth - 0, Globals.screenWidth - 0);
            return;
         }

         graphics.setColor(backgroundColor);
         graphics.fillRect(0, headerHeight, Globals.screenWidth, Globals.pageHeight);
         graphics.setColor(listTextColor);
         if (this.logoImage != null) {
            graphics.drawImage(this.logoImage, Globals.screenWidth >> 1, Globals.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         }

         drawProgress(graphics, Globals.loadingMessages[0], 0, Globals.screenHeight - softKeyHeight - 7, Globals.screenWidth - 0, Globals.screenWidth - 0);
         return;
      }

      this.drawClock(graphics);
   }

   /**
    * Paints one 35 px unselected row in the theme colours, with a separator on its last pixel
    * line.
    */
   private static void drawRowBackground(Graphics graphics, int y) {
      if (Globals.nightTheme) {
         graphics.setColor(2565927);
         graphics.fillRect(0, y, Globals.screenWidth, 35);
         graphics.setColor(3355443);
      } else {
         graphics.setColor(16777215);
         graphics.fillRect(0, y, Globals.screenWidth, 35);
         graphics.setColor(15329769);
      }

      graphics.drawLine(0, y + 34, Globals.screenWidth, y + 34);
   }

   /**
    * The thumb height is viewHeight * (viewHeight - 2) / (itemCount * itemHeight). For example, a
    * view of 250 with 20 rows of 35 gives 250 * 248 / 700 = 88.
    */
   private void drawScrollbar(Graphics graphics, int offset, int viewHeight, int itemHeight, int itemCount) {
      graphics.setColor(scrollBgColor);
      graphics.fillRoundRect(Globals.screenWidth - 4, 1 + headerHeight, 4, Globals.pageHeight - 2, 4, 4);
      graphics.setColor(scrollThumbColor);
      this.scrollThumbHeight = viewHeight * (viewHeight - 2) / (itemCount * itemHeight);
      // The thumb moves through the free track in steps of scrolled rows. With the numbers above,
      // 13 steps (20 - 250 / 35), each of 160 / 13 px; a divisor of 0 is replaced by 1.
      this.scrollThumbPos = offset * (viewHeight - 2 - viewHeight * (viewHeight - 2) / (itemCount * itemHeight)) / (itemCount - viewHeight / itemHeight == 0 ? 1 : itemCount - viewHeight / itemHeight) + 1 + headerHeight;
      graphics.fillRoundRect(Globals.screenWidth - 3, this.scrollThumbPos, 2, this.scrollThumbHeight, 2, 2);
   }

   /**
    * Bookmark screen: each row is rowHeight tall and starts favScrollOffset rows above the page
    * top. A scrollbar appears when there are more rows than pageRows.
    */
   private void drawFavorites(Graphics graphics) {
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
      drawHeader(graphics);
      graphics.setColor(textColor);
      graphics.drawString("书签", 0, headerHeight - Globals.fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, headerHeight, Globals.screenWidth, Globals.screenHeight - headerHeight - softKeyHeight);
      if (this.favorites != null && this.favorites.length > 0) {
         int height = rowHeight;
         int y = headerHeight + favScrollOffset * height;

         for (int i = 0; i < this.favorites.length; ++i) {
            this.favorites[i].paint(graphics, 0, y, textColor, listTextColor);
            y += height;
         }

         if (this.favorites.length > pageRows) {
            this.drawScrollbar(graphics, -favScrollOffset, Globals.pageHeight, height, this.favorites.length);
         }
      }

      graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
      this.drawClock(graphics);
   }

   /**
    * Draws the option list as a box one font line per entry after entry 0, with the chosen line
    * highlighted.
    */
   private static void drawMenu(Graphics graphics) {
      int height = (listEntries.length - 1) * Globals.fontHeight;
      int y;
      // Opens below menuY unless the box would reach the soft-key bar, in which case it opens
      // above menuY.
      if ((y = menuY + Globals.fontHeight) + height > Globals.screenHeight - softKeyHeight) {
         y = menuY - height;
      }

      graphics.setColor(100, 100, 100);
      graphics.fillRect(menuX, y, listEntries[0].width, height);
      graphics.setColor(9868483);
      graphics.fillRect(menuX + 1, y + 1, listEntries[0].width - 2, height - 2);
      graphics.setColor(9952506);
      graphics.fillRect(menuX + 1, y + (optionIndex - 1) * Globals.fontHeight + 1, listEntries[0].width - 2, Globals.fontHeight);

      for (int i = 1; i < listEntries.length; ++i) {
         graphics.setColor(255);
         graphics.drawString(listEntries[i].label, menuX, y + (i - 1) * Globals.fontHeight, 0);
      }
   }

   public static synchronized void refreshSoftKeys() {
      // loading threads call it too: the game loop paints the new keys once they are all in place
      addSoftKeys();
      needsRepaint = true;
   }

   /**
    * Rebuilds the soft keys for the current state. Some states end with only the right key set,
    * and cases that break out of the switch also set the menu focus image.
    */
   private static void addSoftKeys() {
      commands.clear();
      switch (state) {
      // Full list menu: refresh, weather, bookmarks, settings and help, with nested theme and help
      // items and exit on the right.
      case 3:
         if (sending) {
            commands.setCurrentCommand(cancelCommand);
            return;
         }

         if (showingAbout) {
            commands.setCurrentCommand(backCommand);
            return;
         }

         commands.addCommand(refreshCommand);
         commands.addCommand(weatherCommand);
         commands.addCommand(bookmarksCommand);
         commands.addCommand(settingsCommand);
         commands.addSubCommand(followSettingsCommand, settingsCommand);
         commands.addSubCommand(themeCommand, settingsCommand);
         // The menu shows the theme pair's enabled flags fresh on every rebuild: in night mode
         // classic is enabled and night mode disabled.
         classicModeCommand.enabled = Globals.nightTheme;
         nightModeCommand.enabled = !Globals.nightTheme;
         commands.addSubCommand(classicModeCommand, themeCommand);
         commands.addSubCommand(nightModeCommand, themeCommand);
         commands.addCommand(helpMenuCommand);
         commands.addSubCommand(recommendCommand, helpMenuCommand);
         commands.addSubCommand(usageHelpCommand, helpMenuCommand);
         commands.addSubCommand(checkVersionCommand, helpMenuCommand);
         commands.addSubCommand(aboutCommand, helpMenuCommand);
         commands.setCurrentCommand(exitCommand);
         break;
      // Article pages get the full page menu only once loaded. Help, follow settings and
      // bookmarked pages get just back.
      case 4:
         if (subMode == 0) {
            if (!browser.active) {
               commands.setCurrentCommand(cancelCommand);
               return;
            }

            commands.addCommand(forwardNewsCommand);
            commands.addCommand(collectCommand);
            commands.addCommand(shortcutsCommand);
            commands.addSubCommand(refreshCommand, shortcutsCommand);
            commands.addSubCommand(homeCommand, shortcutsCommand);
            commands.addSubCommand(forwardCommand, shortcutsCommand);
            commands.addSubCommand(backwardCommand, shortcutsCommand);
            commands.addSubCommand(pageEndsCommand, shortcutsCommand);
            commands.addCommand(themeCommand);
            classicModeCommand.enabled = Globals.nightTheme;
            nightModeCommand.enabled = !Globals.nightTheme;
            commands.addSubCommand(classicModeCommand, themeCommand);
            commands.addSubCommand(nightModeCommand, themeCommand);
            commands.setItemImage(Globals.menuFocus);
         }

         commands.setCurrentCommand(backCommand);
         return;
      case 7:
         if (CityPicker.selecting) {
            commands.setCurrentCommand(backCommand);
            return;
         }

         commands.addCommand(weatherRefreshCommand);
         commands.setCurrentCommand(backCommand);
         return;
      // Keys follow the panel mode: 0 retry/exit, 1 back, 2 ok/cancel, 3 and 5 cancel, 6
      // download/cancel, 7 yes/no, 8 retry/back. Any other mode leaves no keys.
      case 8:
         switch (alertScreen.mode) {
         case 0:
            commands.addCommand(retryCommand);
            commands.setCurrentCommand(exitCommand);
            return;
         case 1:
            commands.setCurrentCommand(backCommand);
            return;
         case 2:
            commands.addCommand(okCommand);
            commands.setCurrentCommand(cancelCommand);
            return;
         case 3:
            commands.setCurrentCommand(cancelCommand);
            return;
         case 5:
            commands.setCurrentCommand(cancelCommand);
            return;
         case 6:
            commands.addCommand(downloadCommand);
            commands.setCurrentCommand(cancelCommand);
            return;
         case 7:
            commands.addCommand(yesCommand);
            commands.setCurrentCommand(noCommand);
            return;
         case 8:
            commands.addCommand(retryCommand);
            commands.setCurrentCommand(backCommand);
            return;
         default:
            return;
         }
      case 9:
         commands.setCurrentCommand(cancelCommand);
         return;
      case 10:
         commands.addCommand(openCommand);
         commands.addCommand(deleteCommand);
         commands.setCurrentCommand(backCommand);
         break;
      default:
         return;
      }

      commands.setItemImage(Globals.menuFocus);
   }

   /**
    * Leaves a page for the bookmarks when it was opened from there, otherwise for the article
    * list, and gives focus back to the list body.
    */
   public static void returnToList() {
      state = subMode == 2 ? 10 : 3;
      subMode = 0;
      refreshSoftKeys();
      channelView.suppressSelection = false;
      tabMenu.focused = false;
   }

   public static void openUrl(String url) {
      pageWaiting = true;
      enterLoading(0);
      if (url != null && !url.startsWith("http://")) {
         url = "http://" + url;
      }

      if (browser != null) {
         browser.navigateTo(url, false);
         return;
      }

      browser = new BrowserPage(url);
      browser.setColors(1644825, 7171437, 1143451, scrollBgColor, scrollThumbColor);
   }

   /**
    * Opens the option list. The last entry whose checked flag is set becomes the chosen one; with
    * none checked, entry 1 is chosen.
    */
   public static void showMenu(int x, int y, Vector entries) {
      optionIndex = 1;
      menuX = x;
      menuY = y;
      int size;
      listEntries = new ViewState[size = entries.size()];

      for (int i = 0; i < size; ++i) {
         listEntries[i] = (ViewState) entries.elementAt(i);
         if (listEntries[i].checked) {
            optionIndex = i;
         }
      }

      state = 5;
   }

   /**
    * Reuses the single updater from ConfigUpdater.getInstance and starts it.
    */
   private void startUpdater() {
      if (updater == null) {
         updater = ConfigUpdater.getInstance(this);
      }

      updater.start();
   }

   /**
    * Starts a fresh DataLoader for the payload against the fixed service address, passing this
    * canvas to it. The previous loader is only forgotten, not stopped.
    */
   private void startRequest(Payload payload, OrderedMap params) {
      this.httpTask = null;
      DataLoader loader;
      (loader = new DataLoader()).configure(payload, "http://s.newsapp.example/", params, this);
      this.httpTask = loader;
      loader.start();
   }

   /**
    * Sets the running loader's phase to 3. commandAction uses this wherever it abandons a pending
    * request.
    */
   private void cancelRequest() {
      if (this.httpTask != null) {
         this.httpTask.phase = 3;
      }
   }

   /**
    * Kind 4: sends the stored tab id and stamp, the current tab and the read and share logs; the
    * answer clears both logs.
    */
   private void sendHeartbeat() {
      Payload payload;
      (payload = new Payload(1, 4)).body = RequestBuilder.buildHeartbeat(Globals.tabId, Globals.msgStamp, currentTabId(), Globals.readLog, Globals.shareLog);
      this.startRequest(payload, null);
   }

   /**
    * Kind 2 registers a client; start-up uses id "-1" when no tab id is stored.
    */
   private void sendInit(String id) {
      Payload payload;
      (payload = new Payload(1, 2)).body = RequestBuilder.buildRegister(id);
      this.startRequest(payload, null);
   }

   /**
    * Kind 3 logs in with the stored tab id and message stamp; handleResponse treats its answer
    * like a register.
    */
   private void sendLogin(String tabId, String msgStamp) {
      Payload payload;
      (payload = new Payload(1, 3)).body = RequestBuilder.buildLogin(tabId, msgStamp);
      this.startRequest(payload, null);
   }

   /**
    * Kind 5 needs a session id. Its answer is a message sync that may change the visible tabs.
    */
   private void requestDescribe(String id) {
      if (Globals.sessionId.length() == 0) {
         showMessage("正在登录服务器，请稍候..", 1);
         return;
      }

      Payload payload;
      (payload = new Payload(1, 5)).body = RequestBuilder.buildDescribe(id);
      this.startRequest(payload, null);
   }

   /**
    * Requests message details for id, with the browser shown as loading. The loading bar then
    * waits in state 9 with the list as the return state; loadingTarget keeps its last value.
    */
   public final void openNews(String id, boolean tabShown) {
      browser.active = false;
      browser.paint(currentGraphics);
      this.tabShown = tabShown;
      this.requestDescribe(id);
      returnState = 3;
      state = 9;
      refreshSoftKeys();
   }

   /**
    * Kind 6 needs a session id; its answer fills the forecasts and opens the weather picker.
    */
   public final void requestWeather(String city) {
      if (Globals.sessionId.length() == 0) {
         showMessage("正在登录服务器，请稍候..", 1);
         return;
      }

      Payload payload;
      (payload = new Payload(1, 6)).body = RequestBuilder.buildUpdateWeather(city);
      this.startRequest(payload, null);
   }

   /**
    * Kind 8 asks whether a newer client exists; the answer may set downloadUrl.
    */
   private void requestIsNewest() {
      Payload payload;
      (payload = new Payload(1, 8)).body = RequestBuilder.buildIsNewest();
      this.startRequest(payload, null);
   }

   /**
    * Handles soft-key and form commands by state. Branches that break out of the switch end with a
    * repaint request; the recommend form's commands are handled after it.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (displayable == this) {
         switch (state) {
         case 2:
            return;
         case 3:
            // Exit first asks for confirmation (mode 2); its ok or exit key then saves and quits
            // through state 8.
            if (command == exitCommand) {
               paintEnabled = true;
               this.paint(currentGraphics);
               showMessage(Globals.errorMessages[2], 2);
               return;
            }

            if (command == switchCommand) {
               if (tabMenu != null) {
                  tabMenu.selectNext();
                  loadArticlesFor(currentTabId());
                  resetScroll();
                  needsRepaint = true;
               }
               return;
            }

            if (command == refreshCommand) {
               if (!sending) {
                  this.startRefresh();
               }
               return;
            }

            // Cancelling a refresh stops the channel load too when the tab is a page tab.
            if (command == cancelCommand) {
               if (sending) {
                  sending = false;
                  progress = 0;
                  if (tabMenu.getSelectedType() != 0) {
                     channelView.abortLoad();
                  }

                  refreshSoftKeys();
               }
               return;
            }

            // Stored forecasts open the picker at once; without any, the forecast is requested
            // behind the loading bar.
            if (command == weatherCommand) {
               if (cities != null && cities.length > 0) {
                  CityPicker.setForecasts(cities);
                  System.gc();
                  CityPicker.loadIcons();
                  state = 7;
                  refreshSoftKeys();
                  return;
               }

               this.requestWeather(Globals.weatherCity);
               enterLoading(0);
               return;
            }

            // The bookmark list is read from the store once and kept. The array copy is rebuilt on
            // every visit, with the first row selected.
            if (command == bookmarksCommand) {
               if (this.favoriteList == null) {
                  this.favoriteList = loadFavorites();
               }

               this.favorites = null;
               if (this.favoriteList.size() > 0) {
                  this.favorites = new ListRow[this.favoriteList.size()];

                  for (int i = 0; i < this.favorites.length; ++i) {
                     this.favorites[i] = (ListRow) this.favoriteList.elementAt(i);
                  }

                  this.favorites[0].selected = true;
               }

               state = 10;
               favoriteIndex = 0;
               refreshSoftKeys();
               needsRepaint = true;
               return;
            }

            // Help is parsed from a bundled resource into the browser; errors from reading or
            // parsing leave the page as it is.
            if (command == usageHelpCommand) {
               paintEnabled = true;
               this.paint(currentGraphics);
               subMode = 1;
               if (browser == null) {
                  browser = new BrowserPage(false);
                  browser.setColors(1644825, 7171437, 1143451, scrollBgColor, scrollThumbColor);
               }

               state = 4;
               refreshSoftKeys();
               browser.reloadPage();

               try {
                  browser.parser.parse(loadResource("/help.htm"), 0);
               } catch (Exception e) {
               }

               needsRepaint = true;
               return;
            }

            if (command == aboutCommand) {
               showingAbout = true;
               refreshSoftKeys();
               needsRepaint = true;
               return;
            }

            // Follow settings open a fixed page in the browser with subMode 3, so back clears the
            // whole history.
            if (command == followSettingsCommand) {
               paintEnabled = true;
               this.paint(currentGraphics);
               subMode = 3;
               openUrl("http://news.newsapp.example/gzh.aspx?pid=2.301");
               browser.title = "关注设置";
               needsRepaint = true;
               return;
            }

            if (command == classicModeCommand) {
               this.setNightMode(false);
               needsRepaint = true;
               return;
            }

            if (command == nightModeCommand) {
               this.setNightMode(true);
               needsRepaint = true;
               return;
            }

            if (command == recommendCommand) {
               this.showRecommendForm("我正在使用能免费提供最新新闻的手机软件“讯达”，简单好用，推荐给你使用，请点击下载http://wap.newsapp.example。");
               return;
            }

            // Shows a cancellable wait panel (mode 5); the kind 8 answer restores the previous
            // state.
            if (command == checkVersionCommand) {
               paintEnabled = true;
               this.paint(currentGraphics);
               this.requestIsNewest();
               showMessage(Globals.loadingMessages[4], 5);
               return;
            }

            if (command == backCommand) {
               showingAbout = false;
               refreshSoftKeys();
               needsRepaint = true;
               return;
            }
            return;
         case 4:
            // Back stops any load in progress first, then either clears the history (follow
            // settings) or steps back one page.
            if (command == backCommand) {
               if (!browser.active) {
                  if (browser.parser != null) {
                     browser.parser.stop();
                  }

                  browser.abortLoad();
                  loadTimeout = 3000;
               }

               if (subMode == 3) {
                  browser.clearHistory();
               } else {
                  browser.back();
               }

               needsRepaint = true;
               return;
            }

            // Cancel stops loading. It also goes back one page when the current title equals
            // followedTitle.
            if (command == cancelCommand) {
               if (browser.parser != null) {
                  browser.parser.stop();
               }

               browser.abortLoad();
               loadTimeout = 3000;
               if (browser.title.equals(followedTitle)) {
                  browser.back();
                  return;
               }
               return;
            }

            if (command == collectCommand) {
               this.addFavorite();
               return;
            }

            if (command == refreshCommand) {
               browser.refresh();
               needsRepaint = true;
               return;
            }

            if (command == homeCommand) {
               browser.clearHistory();
               needsRepaint = true;
               return;
            }

            if (command == forwardCommand) {
               browser.onAction();
               needsRepaint = true;
               return;
            }

            if (command == backwardCommand) {
               browser.back();
               needsRepaint = true;
               return;
            }

            if (command == pageEndsCommand) {
               browser.jumpToEnds();
               needsRepaint = true;
               return;
            }

            if (command == forwardNewsCommand) {
               this.showRecommendForm("我用讯达看到(" + browser.title + Globals.currentPageUrl + "),一起来看下吧");
               return;
            }

            if (command == classicModeCommand) {
               this.setNightMode(false);
               needsRepaint = true;
               return;
            }

            if (command == nightModeCommand) {
               this.setNightMode(true);
               needsRepaint = true;
               return;
            }
            return;
         // Back leaves an open city selection first, and only a second back leaves the picker.
         // Leaving drops its icons and abandons any pending request.
         case 7:
            if (command == backCommand) {
               if (!CityPicker.selecting) {
                  state = 3;
                  this.cancelRequest();
                  refreshSoftKeys();
                  CityPicker.releaseIcons();
               } else {
                  CityPicker.selecting = false;
                  CityPicker.resetSelection();
                  refreshSoftKeys();
               }

               needsRepaint = true;
               return;
            }

            if (command == weatherRefreshCommand) {
               this.requestWeather(Globals.weatherCity);
               enterLoading(1);
               return;
            }
            return;
         // Message panel: exit and ok fall through to save and quit; the other commands act
         // according to the panel's mode.
         case 8:
            if (command != exitCommand && command != okCommand) {
               if (command == downloadCommand) {
                  // The upgrade link goes to the platform. If that is refused, the panel closes
                  // and the link is dropped; with no handler the panel stays.
                  try {
                     midlet.platformRequest(downloadUrl);
                     return;
                  } catch (SecurityException e) {
                     state = alertScreen.returnState;
                     downloadUrl = null;
                     refreshSoftKeys();
                     needsRepaint = true;
                     return;
                  } catch (ConnectionNotFoundException e) {
                     return;
                  }
               }

               // Retry resends the payload kept with the panel, reset to status 1. The start-up
               // screen redraws its splash, and other screens show the loading bar.
               if (command == retryCommand) {
                  if (alertScreen.context != null) {
                     alertScreen.context.status = 1;
                     this.startRequest(alertScreen.context, null);
                     state = alertScreen.returnState;
                     this.paint(currentGraphics);
                     if (state == 2) {
                        this.fullRedraw = true;
                        refreshSoftKeys();
                     } else {
                        enterLoading(0);
                     }
                  }

                  needsRepaint = true;
                  return;
               }

               if (command != cancelCommand && command != backCommand) {
                  // With the bookmark list full (mode 7), yes drops the last and oldest bookmark,
                  // since new ones go in front, and adds the current page again.
                  if (command == yesCommand) {
                     if (alertScreen.mode == 7) {
                        this.favoriteList.removeElementAt(this.favoriteList.size() - 1);
                        this.addFavorite();
                        return;
                     }
                     return;
                  }

                  if (command == noCommand && alertScreen.mode == 7) {
                     state = alertScreen.returnState;
                     refreshSoftKeys();
                     break;
                  }
                  return;
               }

               // Mode 5 aborts the pending request and any page load. Other modes abort the page
               // load for their return screen and drop the upgrade link.
               switch (alertScreen.mode) {
               case 5:
                  if (browser != null) {
                     browser.active = true;
                  }

                  if (browser != null && returnState == 3) {
                     pageWaiting = false;
                     browser.abortLoad();
                     browser.goHome();
                  } else if (browser != null && returnState == 4) {
                     browser.abortLoad();
                  }

                  loadTimeout = 3000;
                  this.cancelRequest();
                  state = alertScreen.returnState;
                  refreshSoftKeys();
                  needsRepaint = true;
                  return;
               default:
                  if (browser != null && alertScreen.returnState == 4) {
                     if (command == backCommand) {
                        browser.reloadPending = false;
                     }

                     browser.abortLoad();
                  }

                  if (browser != null && alertScreen.returnState == 3) {
                     browser.abortLoad();
                     browser.goHome();
                  }

                  downloadUrl = null;
                  state = alertScreen.returnState;
                  refreshSoftKeys();
                  needsRepaint = true;
                  return;
               }
            }

            // Saves the article cache and theme before quitting.
            this.saveSettings();
            midlet.exit();
            return;
         // Cancel abandons the page or request being waited for and returns to the screen that
         // started loading.
         case 9:
            if (command == cancelCommand) {
               if (browser != null) {
                  browser.active = true;
               }

               if (browser != null && returnState == 3) {
                  pageWaiting = false;
                  browser.abortLoad();
                  browser.goHome();
               } else if (browser != null && returnState == 4) {
                  browser.abortLoad();
               }

               loadTimeout = 3000;
               this.cancelRequest();
               state = returnState;
               refreshSoftKeys();
               break;
            }
            return;
         // Back resets the bookmark selection and scroll, so the next visit starts at the top.
         case 10:
            if (command == backCommand) {
               if (this.favorites != null) {
                  this.favorites[favoriteIndex].selected = false;
               }

               favScrollOffset = 0;
               favoriteIndex = 0;
               state = 3;
               refreshSoftKeys();
               break;
            }

            if (command == openCommand) {
               if (this.favorites != null && this.favorites.length > 0) {
                  subMode = 2;
                  openUrl(this.favorites[favoriteIndex].url);
               }

               needsRepaint = true;
               return;
            }

            // Deleting rebuilds the array, selecting the same index at 0 or the previous row
            // otherwise; deleting row 3 of 5 selects row 2. An emptied list deletes the record
            // store.
            if (command == deleteCommand) {
               if (this.favoriteList != null && this.favoriteList.size() > 0) {
                  this.favoriteList.removeElement(this.favorites[favoriteIndex]);
                  this.favorites = null;
                  if (this.favoriteList.size() > 0) {
                     this.favorites = new ListRow[this.favoriteList.size()];

                     for (int i = 0; i < this.favorites.length; ++i) {
                        this.favorites[i] = (ListRow) this.favoriteList.elementAt(i);
                        this.favorites[i].hasMark = true;
                     }

                     if (this.favorites.length > 0) {
                        if (favoriteIndex == 0) {
                           this.favorites[0].selected = true;
                        } else {
                           this.favorites[--favoriteIndex].selected = true;
                           if (favoriteIndex + favScrollOffset < 0) {
                              ++favScrollOffset;
                           }
                        }
                     }
                  }

                  saveFavorites(this.favoriteList);
               }
               break;
            }
            return;
         default:
            return;
         }

         needsRepaint = true;
         return;
      }

      // Recommend form: back returns to the canvas and discards the form; send checks the input
      // and sends the text by SMS.
      if (displayable == this.recommendForm) {
         if (command == backCommand) {
            Globals.display.setCurrent(this);
            this.recommendForm.deleteAll();
            this.recommendForm = null;
            return;
         }

         if (command == recommendCommand) {
            // Numbers shorter than 11 characters, or an empty message, are refused with an info
            // alert.
            if (this.recipientField.getString().length() < 11 || this.messageField.getString().length() == 0) {
               Alert alert = new Alert("提示", "手机号码不正确，请重新输入", null, AlertType.INFO);
               Globals.display.setCurrent(alert);
               return;
            }

            if (!sendSms(this.recipientField.getString(), this.messageField.getString())) {
               Alert alert = new Alert("提示", "短信发送失败，请稍后重试", null, AlertType.ERROR);
               Globals.display.setCurrent(alert);
               return;
            }

            // A sent message with a link, sent while a page was open, is logged as a share of that
            // link's text.
            int linkStart;
            if ((linkStart = this.messageField.getString().indexOf("http")) >= 0 && state == 4) {
               logShare(this.messageField.getString().substring(linkStart), this.recipientField.getString());
            }
         }
      }
   }

   /**
    * Starts a list refresh: article tabs send a heartbeat, and page tabs reload their page.
    * sending and returnState let the response and cancel restore the list.
    */
   private void startRefresh() {
      sending = true;
      progress = 0;
      loadTimeout = 3000;
      returnState = state;
      if (tabMenu.getSelectedType() == 0) {
         this.sendHeartbeat();
      } else {
         channelView.stopLoading();
         channelView.openWithReferer(currentTabPageUrl(), currentTabId());
      }

      refreshSoftKeys();
   }

   /**
    * Keeps a heartbeat answer's stamps and takes its new items and weather; the background
    * heartbeat (ConfigUpdater) uses it too.
    */
   public final void applyHeartbeat(ItemGroup group) {
      // Only non-empty stamps replace the stored ones, in fields 2 and 3 of the settings record,
      // the same slots initScreen reads.
      RecordStoreWrapper store;
      (store = new RecordStoreWrapper()).open("more");
      if (group.tabId != null && group.tabId.length() > 0) {
         Globals.tabId = group.tabId;
         store.setField(Globals.tabId, 2);
      }

      if (group.msgStamp != null && group.msgStamp.length() > 0) {
         Globals.msgStamp = group.msgStamp;
         store.setField(Globals.msgStamp, 3);
      }

      store.closeStore();
      if (group.articles != null && group.articles.length > 0) {
         this.setArticles(group.articles);
      }

      if (group.cities != null && group.cities.length > 0) {
         this.setCities(group.cities);
      }
   }

   /**
    * Saves the open page as a bookmark dated month-day, newest first. A full list of 50 asks
    * whether to overwrite, and a title already saved is refused.
    */
   public final void addFavorite() {
      if (this.favoriteList == null) {
         this.favoriteList = loadFavorites();
      }

      if (this.favoriteList == null) {
         this.favoriteList = new Vector();
      }

      if (this.favoriteList.size() >= 50) {
         browser.paint(currentGraphics);
         showMessage("您收藏的资讯数量已达到上限，继续收藏会覆盖已收藏资讯，是否继续？", 7);
         return;
      }

      int size = this.favoriteList.size();

      // Duplicates are detected by title, not by url.
      for (int i = 0; i < size; ++i) {
         if (((ListRow) this.favoriteList.elementAt(i)).text.equals(browser.title)) {
            browser.paint(currentGraphics);
            showMessage("您已经收藏过此资讯！", 1);
            return;
         }
      }

      ListRow row;
      (row = new ListRow()).setText(browser.title);
      row.date = Globals.currentMonth + "-" + Globals.currentDay;
      row.url = Globals.currentPageUrl;
      if (this.favoriteList.size() == 0) {
         this.favoriteList.addElement(row);
      } else {
         this.favoriteList.insertElementAt(row, 0);
      }

      saveFavorites(this.favoriteList);
      browser.paint(currentGraphics);
      showMessage(Globals.errorMessages[3], 1);
      refreshSoftKeys();
      needsRepaint = true;
   }

   /**
    * Result of a request, keyed by status and kind. Status 2 and 3 are failures, and status 4
    * carries parsed data whose type depends on the kind.
    */
   public final void handleResponse(Payload payload) {
      this.httpTask = null;
      switch (payload.status) {
      // Any failure ends a refresh and counts in failCount. On the start-up screen the splash is
      // no longer fully redrawn.
      case 2:
      case 3:
         if (sending) {
            sending = false;
            refreshSoftKeys();
         }

         this.tabShown = false;
         ++failCount;
         if (state == 2) {
            this.fullRedraw = false;
         }

         if (payload.status == 2) {
            // A failed login or kind 1 request is retried up to twice, switching
            // Globals.directConnection each time. After that, early requests offer retry and exit,
            // and others offer retry and back.
            if (this.retryCount < 2 && (payload.kind == 3 || payload.kind == 1)) {
               Globals.directConnection = !Globals.directConnection;
               ++this.retryCount;
               if (payload.kind == 3) {
                  this.sendLogin(Globals.tabId, Globals.msgStamp);
                  return;
               }

               this.sendInit("-1");
               return;
            }

            switch (payload.kind) {
            case 1:
            case 2:
            case 3:
               showMessage(payload, Globals.errorMessages[9], 0);
               return;
            default:
               showMessage(payload, Globals.errorMessages[9], 8);
               return;
            }
         }

         // Status 3 ends the application.
         midlet.exit();
         break;
      case 4:
         failCount = 0;
         switch (payload.kind) {
         case 2:
         case 3: {
            InitResponse response;
            if ((response = (InitResponse) payload.data) != null && response.ret == 0) {
               if (updater == null) {
                  updater = ConfigUpdater.getInstance(this);
               }

               String intervals;
               int comma;
               // The heartbeat span must be "a,b" with text before the comma; "60,300" gives "60"
               // and "300". Without a comma, or with one at the start, the intervals stay as they
               // were.
               if ((comma = (intervals = response.heartbeatSpan).indexOf(",")) > 0) {
                  updater.setIntervals(intervals.substring(0, comma), intervals.substring(comma + 1));
               }

               Globals.tabId = response.tabId;
               Globals.msgStamp = response.msgStamp;
               Globals.hisStamp = response.hisStamp;
               RecordStoreWrapper store;
               (store = new RecordStoreWrapper()).open("more");
               store.setField(Globals.tabId, 2);
               store.setField(Globals.msgStamp, 3);
               store.closeStore();
               Globals.sessionId = response.sessionId;
               if (response.cities != null && response.cities.length > 0) {
                  this.setCities(response.cities);
               }

               if (response.tabs != null && response.tabs.length > 0) {
                  this.saveTabs(response.tabs);
               }

               if (response.articles != null && response.articles.length > 0) {
                  this.mergeArticles(response.articles, 1);
                  saveArticleCache();
                  loadArticlesFor(currentTabId());
               }

               startupDone = true;
               // Success leaves start-up for the list, leaves loading for its return screen, or
               // closes a retry panel onto the screen it came from.
               if (state == 2) {
                  progress = 0;
                  state = 3;
                  refreshSoftKeys();
               } else if (state == 9) {
                  state = returnState;
                  refreshSoftKeys();
               } else if (state == 8) {
                  state = alertScreen.returnState;
                  refreshSoftKeys();
               }

               // A non-empty link makes the list show the upgrade prompt, with the server's text
               // when one is given.
               if (response.downloadUrl != null && !response.downloadUrl.equals("")) {
                  downloadUrl = response.downloadUrl;
                  if (response.upgradePrompt != null && response.upgradePrompt.length() > 0) {
                     Globals.errorMessages[0] = response.upgradePrompt;
                  }
               }

               this.clearImages();
               needsRepaint = true;
               this.loaded = true;
               this.startUpdater();
               break;
            }

            refreshSoftKeys();
            startupDone = false;
            ++failCount;
            showMessage(payload, Globals.errorMessages[5], 0);
            break;
         }
         // The logs were sent with the heartbeat, so they are cleared whatever the answer. A
         // failed answer returns to the list without changes.
         case 4: {
            Globals.clearLogs();
            sending = false;
            ItemGroup group;
            if ((group = (ItemGroup) payload.data) != null && group.ret != -1) {
               this.applyHeartbeat(group);
               state = returnState;
               refreshSoftKeys();
               needsRepaint = true;
               break;
            }

            state = returnState;
            refreshSoftKeys();
            this.flushRepaint();
            return;
         }
         // Message sync: keeps the stamps, rebuilds the shown tabs from tabsToShow unless tabShown
         // is set, and merges the messages at the front of each tab.
         case 5: {
            MessageSyncResponse response;
            if ((response = (MessageSyncResponse) payload.data) != null && response.ret == 0) {
               RecordStoreWrapper store = new RecordStoreWrapper();
               if (response.msgStamp != null && response.msgStamp.length() > 0) {
                  Globals.msgStamp = response.msgStamp;
                  store.open("more");
                  store.setField(Globals.msgStamp, 3);
               }

               if (response.hisStamp != null && response.hisStamp.length() > 0) {
                  Globals.hisStamp = response.hisStamp;
               }

               store.closeStore();
               String selectTab = "";
               // Orderable tabs found in tabsToShow are shown; the others are hidden and lose
               // their cached articles and counts. Coming from a page, a tab whose id ends the
               // list becomes the one to select.
               if (!this.tabShown) {
                  ElementInfo[] tabs;
                  int count = (tabs = loadTabs()).length;

                  for (int i = 0; i < count; ++i) {
                     ElementInfo tab;
                     if ((tab = tabs[i]).canOrder == 1) {
                        if (tabsToShow.indexOf(tab.id) >= 0) {
                           tab.shown = 1;
                           if (returnState == 4 && tabsToShow.endsWith(tab.id)) {
                              selectTab = tab.id;
                           }
                        } else {
                           tab.shown = 0;
                           if (articleCache != null && articleCache.get(tab.id) != null) {
                              articleCache.remove(tab.id);
                           }

                           if (this.newCounts != null && this.newCounts.get(tab.id) != null) {
                              this.newCounts.remove(tab.id);
                           }
                        }

                        tabs[i] = tab;
                     }
                  }

                  this.saveTabs(tabs);
               } else if (browser != null) {
                  browser.clearHistory();
               }

               this.mergeArticles(response.msgs, 3);
               if (response.msgs != null) {
                  saveArticleCache();
               }

               loadArticlesFor(currentTabId());

               // From a page, the list is shown only when the chosen tab could be selected;
               // otherwise the page stays.
               int nextState;
               if (returnState == 4) {
                  resetScroll();
                  nextState = selectTab.length() > 0 ? (selectTabByKey(selectTab) ? 3 : returnState) : returnState;
               } else {
                  nextState = returnState;
               }

               state = nextState;
               if (!this.tabShown && state == 3 && browser != null) {
                  browser.goHome();
               }

               this.tabShown = false;
               refreshSoftKeys();
               this.flushRepaint();
               break;
            }

            this.tabShown = false;
            state = returnState;
            refreshSoftKeys();
            this.flushRepaint();
            showMessage(payload, Globals.errorMessages[8], 1);
            break;
         }
         // Data of type String means the server answered with an error text. A forecast array
         // replaces the stored one, and the picker opens in either case.
         case 6: {
            Object data;
            if ((data = payload.data) != null) {
               if (data instanceof String) {
                  refreshSoftKeys();
                  this.flushRepaint();
                  showMessage(payload, Globals.errorMessages[7], 1);
                  return;
               }

               if (((ItemInfo[]) payload.data).length > 0) {
                  this.setCities((ItemInfo[]) data);
               }
            }

            state = 7;
            CityPicker.loadIcons();
            refreshSoftKeys();
            this.flushRepaint();
            break;
         }
         // Kind 7 brings a further page for the current tab, appended at the end of its list (mode
         // 2).
         case 7: {
            TabInfo response;
            if ((response = (TabInfo) payload.data) != null && response.ret == 0) {
               RecordStoreWrapper store = new RecordStoreWrapper();
               if (response.tabId != null && !response.tabId.equals("")) {
                  Globals.tabId = response.tabId;
                  store.open("more");
                  store.setField(Globals.tabId, 2);
               }

               if (response.hisStamp != null && !response.hisStamp.equals("")) {
                  Globals.hisStamp = response.hisStamp;
               }

               store.closeStore();
               // When the server reports no more articles and sends none, the selection steps back
               // one row.
               if (response.noMore.equals("1") && (response.entries == null || response.entries.length == 0) && articleIndex > 0) {
                  --articleIndex;
               }

               this.mergeArticles(response.entries, 2);
               if (response.entries != null && response.entries.length > 0) {
                  saveArticleCache();
               }

               loadArticlesFor(currentTabId());
               state = 3;
               refreshSoftKeys();
               this.flushRepaint();
               break;
            }

            state = 3;
            refreshSoftKeys();
            this.flushRepaint();
            showMessage(payload, Globals.errorMessages[6], 1);
            break;
         }
         // A newer version leaves downloadUrl set, so the list shows the prompt. Otherwise a fixed
         // notice says the client is current, or the server is busy when a message came back.
         case 8: {
            RequestInfo response;
            String message;
            if ((response = (RequestInfo) payload.data) != null && response.status == 0) {
               if (response.downloadUrl != null && !response.downloadUrl.equals("")) {
                  downloadUrl = response.downloadUrl;
                  if (response.upgradePrompt != null && response.upgradePrompt.length() > 0) {
                     Globals.errorMessages[0] = response.upgradePrompt;
                  }
               }

               state = alertScreen.returnState;
               refreshSoftKeys();
               needsRepaint = true;
               if (downloadUrl != null && !downloadUrl.equals("")) {
                  break;
               }

               message = "您使用的已经是最新版本！";
            } else {
               state = alertScreen.returnState;
               refreshSoftKeys();
               needsRepaint = true;
               if (response == null || response.message == null || response.message.length() <= 0) {
                  break;
               }

               message = "服务器忙，请稍后重试！";
            }

            showMessage(message, 1);
            break;
         }
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Opens the message panel. It records where closing should return, keeping the return of a
    * loading or message screen it replaces, so panels never stack, and stores the payload for
    * retry.
    */
   private static void showMessage(Payload context, String text, int mode) {
      if (state == 9) {
         alertScreen.returnState = returnState;
      } else if (state == 8) {
         // The replaced panel's screen is restored and painted first, so the new panel opens over
         // it.
         state = alertScreen.returnState;
         MimeNo.canvas.paint(currentGraphics);
      } else {
         alertScreen.returnState = state;
      }

      state = 8;
      alertScreen.mode = mode;
      refreshSoftKeys();
      alertScreen.setText(text);
      alertScreen.context = context;
   }

   public static void showMessage(String text, int mode) {
      showMessage(null, text, mode);
   }

   /**
    * Merges new articles at the front of each tab, saves the cache, and reloads the list when an
    * article tab is selected.
    */
   public final void setArticles(DatedRecord[] records) {
      this.mergeArticles(records, 1);
      if (records != null) {
         saveArticleCache();
      }

      if (tabMenu.getSelectedType() == 0) {
         loadArticlesFor(currentTabId());
      }

      needsRepaint = true;
   }

   public final void saveTabs(ElementInfo[] tabs) {
      if (tabs != null && tabs.length > 0) {
         String[] fields = new String[7];
         String[] rows = new String[tabs.length];
         RecordStoreWrapper store;
         (store = new RecordStoreWrapper()).open("tab");

         for (int i = 0; i < rows.length; ++i) {
            ElementInfo tab = tabs[i];
            fields[0] = tab.id;
            fields[1] = tab.text;
            fields[2] = String.valueOf(tab.shown);
            fields[3] = String.valueOf(tab.canOrder);
            fields[4] = tab.isDefault;
            fields[5] = String.valueOf(tab.type);
            fields[6] = tab.url;
            rows[i] = RecordStoreWrapper.join(fields, '\u00ff');
         }

         store.save(rows);
         store.closeStore();
      }

      setTabs(tabs);
   }

   /**
    * Keeps the forecasts, hands them to the picker and stores each as 9 fields. The first
    * forecast's city becomes the weather city.
    */
   public final void setCities(ItemInfo[] forecasts) {
      cities = forecasts;
      CityPicker.setForecasts(cities);
      if (cities != null && cities.length > 0) {
         int count = cities.length;
         RecordStoreWrapper store;
         (store = new RecordStoreWrapper()).open("city");
         String[] fields = new String[9];
         String[] rows = new String[count];

         for (int i = 0; i < count; ++i) {
            ItemInfo forecast = cities[i];
            if (i == 0) {
               Globals.weatherCity = forecast.cityCode;
            }

            fields[0] = String.valueOf(forecast.day);
            fields[1] = forecast.time;
            fields[2] = forecast.date;
            fields[3] = forecast.city;
            fields[4] = forecast.cityCode;
            fields[5] = String.valueOf(forecast.icon);
            fields[6] = forecast.description;
            fields[7] = forecast.temperature;
            fields[8] = forecast.wind;
            rows[i] = RecordStoreWrapper.join(fields, '\u00ff');
         }

         store.save(rows);
         store.closeStore();
      }

      needsRepaint = true;
   }

   /**
    * Builds articles for an article tab from the cache, or starts the page load for any other tab
    * type. With no cache at all, articles is left as it was.
    */
   private static void loadArticlesFor(String name) {
      if (tabMenu.getSelectedType() == 0) {
         if (articleCache == null) {
            return;
         }

         Vector cached = (Vector) articleCache.get(name);
         Vector ordered = new Vector();
         DatedRecord[] records = null;
         if (cached != null && cached.size() > 0) {
            int size = cached.size();
            // at most three priority articles are kept on top
            int pinned = 0;

            for (int i = 0; i < size; ++i) {
               DatedRecord record;
               // Priority is kept only for the first three such records, and the rest are demoted
               // for good. Priorities 0,1,1,0,1,1 come out in the order 1st,2nd,4th priority, then
               // the 0th, 3rd and 5th.
               if ((record = (DatedRecord) cached.elementAt(i)).priority == 1 && pinned < 3) {
                  ordered.insertElementAt(record, pinned);
                  ++pinned;
               } else {
                  record.priority = 0;
                  ordered.addElement(record);
               }
            }

            records = new DatedRecord[size];
            ordered.copyInto(records);
         }

         articles = records;
         ordered.removeAllElements();
         return;
      }

      // Page tabs resume the progress bar position stored on the tab item.
      progress = tabMenu.getSelectedItem().loadProgress;
      channelView.openWithReferer(currentTabPageUrl(), name);
   }

   /**
    * Queues a channel page unless one with the same referer is already waiting; the newer url is
    * then dropped.
    */
   public static void queuePage(String url, String referer) {
      int size = pendingPages.size();

      for (int i = 0; i < size; ++i) {
         String[] entry;
         if ((entry = (String[]) pendingPages.elementAt(i))[1].equals(referer)) {
            return;
         }
      }

      String[] entry;
      (entry = new String[2])[0] = url;
      entry[1] = referer;
      pendingPages.addElement(entry);
   }

   /**
    * Distributes records into each article tab's cached list by tab id. Mode 0 (stored list) and 2
    * (next page) append, while 1 (heartbeat) and 3 (sync) prepend. Page tabs lose their cache.
    */
   private void mergeArticles(DatedRecord[] records, int mode) {
      try {
         if (records == null) {
            return;
         }

         MenuItem[] items;
         if ((items = tabMenu.items) == null || items.length < 1) {
            return;
         }

         if (articleCache == null) {
            articleCache = new OrderedMap();
         }

         if (this.newCounts == null) {
            this.newCounts = new OrderedMap();
         }

         int count = records.length;

         for (int i = items.length - 1; i >= 0; --i) {
            int newCount = 0;
            String name = items[i].tabId;
            if (items[i].type != 0) {
               articleCache.remove(name);
            } else {
               Vector list;
               if ((list = (Vector) articleCache.get(name)) == null) {
                  list = new Vector();
               }

               // In mode 2 the current tab's recorded count of tail entries is removed before the
               // page is added, and the selection moves up by it. A count of 3 turns index 10 at
               // offset -6 into 7 at -3.
               if (this.newCounts.get(name) != null) {
                  newCount = Integer.parseInt((String) this.newCounts.get(name));
                  this.newCounts.remove(name);
                  if (mode == 2 && list.size() > 0 && name.equals(currentTabId())) {
                     for (int j = newCount; j > 0; --j) {
                        if (list.size() > 0) {
                           list.removeElementAt(list.size() - 1);
                        }
                     }

                     if (articleIndex >= newCount) {
                        articleIndex -= newCount;
                        scrollOffset += newCount;
                        if (scrollOffset > 0) {
                           scrollOffset = 0;
                        }
                     }

                     newCount = 0;
                  }
               }

               for (int j = 0; j < count; ++j) {
                  DatedRecord record;
                  if ((record = records[j]).tabId.equals(name)) {
                     // Prepending reverses the incoming order: records A, B into list X give B, A,
                     // X. An empty list takes the first record by append.
                     if (!list.isEmpty() && mode != 2 && mode != 0) {
                        list.insertElementAt(record, 0);
                     } else {
                        list.addElement(record);
                     }

                     // Mode 0 stops filling a tab at 30 records. Modes 1 and 3 trim from the end
                     // past 30 only while a recorded count remains.
                     switch (mode) {
                     case 0:
                        if (list.size() >= 30) {
                           j = count;
                        }
                        break;
                     case 1:
                     case 3:
                        if (newCount > 0 && list.size() > 30) {
                           list.removeElementAt(list.size() - 1);
                           --newCount;
                        }
                        break;
                     default:
                        break;
                     }
                  }
               }

               // Counts are stored as strings under the tab id: the list size in mode 0, the
               // remaining count in mode 1, and in mode 2 only for tabs other than the current
               // one.
               if (mode == 0 && list != null && list.size() > 0) {
                  this.newCounts.put(String.valueOf(list.size()), name);
               } else if (newCount > 0 && mode == 1 || mode == 2 && newCount > 0 && !name.equals(currentTabId())) {
                  this.newCounts.put(String.valueOf(newCount), name);
               }

               articleCache.remove(name);
               articleCache.put(list, name);
               System.gc();
            }
         }
      } catch (OutOfMemoryError e) {
         System.gc();
      }
   }

   /**
    * Reads the stored tabs, or null when none are stored. Records with only five fields keep the
    * default type and url.
    */
   private static ElementInfo[] loadTabs() {
      RecordStoreWrapper store;
      (store = new RecordStoreWrapper()).open("tab");
      String[] rows;
      if ((rows = store.load()) == null) {
         store.closeStore();
         return null;
      }

      ElementInfo[] tabs = new ElementInfo[rows.length];

      for (int i = 0; i < rows.length; ++i) {
         ElementInfo tab = new ElementInfo();
         String[] fields = StringUtil.split(rows[i], '\u00ff');
         tab.id = fields[0];
         tab.text = fields[1];
         tab.shown = Integer.parseInt(fields[2]);
         tab.canOrder = Integer.parseInt(fields[3]);
         tab.isDefault = fields[4];
         if (fields.length > 5) {
            tab.type = Integer.parseInt(fields[5]);
            tab.url = fields[6];
         }

         tabs[i] = tab;
      }

      store.closeStore();
      return tabs;
   }

   /**
    * Reads the stored bookmarks as marked, padded rows; an empty store gives an empty Vector,
    * never null.
    */
   private static Vector loadFavorites() {
      RecordStoreWrapper store;
      (store = new RecordStoreWrapper()).open("favorites");
      String[] rows = store.load();
      Vector list = new Vector();
      if (rows != null) {
         for (int i = 0; i < rows.length; ++i) {
            ListRow row = new ListRow();
            String[] fields = StringUtil.split(rows[i], '\u00ff');
            row.hasMark = true;
            row.setPadding(14, 2);
            row.setText(fields[0]);
            row.date = fields[1];
            row.url = fields[2];
            list.addElement(row);
         }
      }

      store.closeStore();
      return list;
   }

   /**
    * Rewrites all bookmarks as title, date and url. An empty list deletes the store, ignoring
    * errors, and a null list changes nothing.
    */
   private static void saveFavorites(Vector list) {
      if (list != null && list.size() > 0) {
         String[] fields = new String[3];
         String[] rows = new String[list.size()];
         RecordStoreWrapper store;
         (store = new RecordStoreWrapper()).open("favorites");

         for (int i = 0; i < rows.length; ++i) {
            ListRow row = (ListRow) list.elementAt(i);
            fields[0] = row.text;
            fields[1] = row.date;
            fields[2] = row.url;
            rows[i] = RecordStoreWrapper.join(fields, '\u00ff');
         }

         store.save(rows);
         store.closeStore();
      } else if (list != null) {
         try {
            RecordStore.deleteRecordStore("favorites");
         } catch (Exception e) {
         }
      }
   }

   /**
    * Reads the stored forecasts, or null when none are stored. The day-0 forecast sets the weather
    * city, and a null record leaves a null slot.
    */
   private static ItemInfo[] loadCities() {
      RecordStoreWrapper store;
      (store = new RecordStoreWrapper()).open("city");
      String[] rows;
      if ((rows = store.load()) == null) {
         store.closeStore();
         return null;
      }

      ItemInfo[] result = new ItemInfo[rows.length];

      for (int i = 0; i < rows.length; ++i) {
         if (rows[i] != null) {
            ItemInfo forecast = new ItemInfo();
            String[] fields = StringUtil.split(rows[i], '\u00ff');
            forecast.day = Integer.parseInt(fields[0]);
            forecast.time = fields[1];
            forecast.date = fields[2];
            forecast.city = fields[3];
            forecast.cityCode = fields[4];
            forecast.icon = Integer.parseInt(fields[5]);
            forecast.description = fields[6];
            forecast.temperature = fields[7];
            forecast.wind = fields[8];
            if (forecast.day == 0) {
               Globals.weatherCity = forecast.cityCode;
            }

            result[i] = forecast;
         }
      }

      store.closeStore();
      return result;
   }

   /**
    * Reads the stored articles for start-up. The seventh field "0" marks an article as opened;
    * older records without it count as unopened.
    */
   private static DatedRecord[] loadArticleList() {
      RecordStoreWrapper store;
      (store = new RecordStoreWrapper()).open("list");
      String[] rows;
      if ((rows = store.load()) == null) {
         store.closeStore();
         return null;
      }

      DatedRecord[] records = new DatedRecord[rows.length];

      for (int i = 0; i < rows.length; ++i) {
         DatedRecord record = new DatedRecord();
         String[] fields = StringUtil.split(rows[i], '\u00ff');
         record.tabId = fields[0];
         record.priority = Integer.parseInt(fields[1]);
         record.url = fields[2];
         record.title = fields[3];
         record.parseDate(fields[4]);
         if (fields.length > 5) {
            record.source = fields[5];
         }

         if (fields.length > 6) {
            record.opened = fields[6].equals("0");
         }

         records[i] = record;
      }

      store.closeStore();
      return records;
   }

   /**
    * Writes up to 30 articles per tab, or 15 on low-memory devices, breaking after the 15th (j ==
    * 14). Opened articles lose their priority as they are saved.
    */
   private static void saveArticleCache() {
      try {
         Vector all = new Vector();
         if (articleCache == null) {
            return;
         }

         int size = articleCache.size;

         for (int i = 0; i < size; ++i) {
            Vector list;
            if ((list = (Vector) articleCache.valueAt(i)) != null && list.size() > 0) {
               int count = list.size();

               for (int j = 0; j < count; ++j) {
                  all.addElement(list.elementAt(j));
                  // keep fewer articles per tab on low-memory devices
                  if (j == 14 && lowMemory || j == 29) {
                     break;
                  }
               }
            }
         }

         if (all.size() > 0) {
            String[] fields = new String[7];
            String[] rows = new String[all.size()];
            RecordStoreWrapper store;
            (store = new RecordStoreWrapper()).open("list");

            for (int i = 0; i < rows.length; ++i) {
               DatedRecord record = (DatedRecord) all.elementAt(i);
               fields[0] = record.tabId;
               if (record.opened) {
                  record.priority = 0;
               }

               fields[1] = String.valueOf(record.priority);
               fields[2] = record.url;
               fields[3] = record.title;
               fields[4] = record.rawDate;
               fields[5] = record.source;
               fields[6] = record.opened ? "0" : "1";
               rows[i] = RecordStoreWrapper.join(fields, '\u00ff');
            }

            // The collected references are released before saving to leave more memory for the
            // store write. Running out of memory before the write leaves the stored list
            // untouched.
            all.removeAllElements();
            System.gc();
            store.save(rows);
            store.closeStore();
         }
      } catch (OutOfMemoryError e) {
      }
   }

   /**
    * Records the read time under the article url, removing any earlier entry first. It also
    * updates the month and day that bookmarks are dated with.
    */
   private static void logRead(String url) {
      DateTime now;
      Globals.currentMonth = (now = new DateTime()).month;
      Globals.currentDay = now.day;
      if (Globals.readLog.get(url) != null) {
         Globals.readLog.remove(url);
      }

      Globals.readLog.put(now.formatDateTime(), url);
   }

   /**
    * Records the recipient under the shared link; repeat shares append numbers with '|', so shares
    * to n1 and then n2 store "n1|n2".
    */
   private static void logShare(String url, String number) {
      String existing;
      if ((existing = (String) Globals.shareLog.get(url)) == null) {
         Globals.shareLog.put(number, url);
      } else {
         Globals.shareLog.remove(url);
         Globals.shareLog.put(existing + "|" + number, url);
      }
   }

   /**
    * Sends one text SMS built from a fixed prefix and the number, and reports any failure as
    * false. The connection is closed either way, with close errors ignored.
    */
   private static boolean sendSms(String number, String text) {
      String address = "sms://+86" + number;
      boolean sent;
      MessageConnection connection = null;

      try {
         connection = (MessageConnection) Connector.open(address);
         TextMessage message = (TextMessage) connection.newMessage("text");
         message.setAddress(address);
         message.setPayloadText(text);
         connection.send(message);
         sent = true;
      } catch (Throwable e) {
         sent = false;
      }

      try {
         if (connection != null) {
            connection.close();
         }
      } catch (Throwable e) {
      }

      return sent;
   }

   /**
    * Shows a form with an 11-character phone field and a 700-character message pre-filled with
    * text; its send and back commands return to commandAction.
    */
   public final void showRecommendForm(String text) {
      this.recommendForm = new Form("推荐");
      this.recipientField = new TextField("收件人：", "", 11, TextField.PHONENUMBER);
      this.messageField = new TextField("信息", text, 700, TextField.ANY);
      this.recommendForm.append(this.recipientField);
      this.recommendForm.append(this.messageField);
      this.recommendForm.addCommand(recommendCommand);
      this.recommendForm.addCommand(backCommand);
      this.recommendForm.setCommandListener(this);
      Globals.display.setCurrent(this.recommendForm);
   }

   /**
    * Paints at once instead of waiting for the next tick, so a response's new state shows before
    * any message panel.
    */
   private void flushRepaint() {
      this.repaint();
      this.serviceRepaints();
   }

   public static void resetScroll() {
      articleIndex = 0;
      scrollOffset = 0;
   }

   /**
    * Shows the loading bar. It takes its return screen from a message panel being replaced, keeps
    * the one already set when loading again, and otherwise uses the current screen.
    */
   public static void enterLoading(int target) {
      if (state == 8) {
         returnState = alertScreen.returnState;
      } else if (state != 9) {
         returnState = state;
      }

      state = 9;
      progress = 0;
      loadingTarget = target;
      refreshSoftKeys();
   }

   /**
    * Saves the article cache and writes the night theme flag into field 0 of the settings record.
    */
   private void saveSettings() {
      saveArticleCache();
      RecordStoreWrapper store;
      (store = new RecordStoreWrapper()).open("more");
      store.setField(String.valueOf(Globals.nightTheme), 0);
      store.closeStore();
   }

   /**
    * When the canvas shows again, the layout is recomputed; before the theme images are loaded
    * this is skipped, since computeLayout needs them.
    */
   public final void showNotify() {
      if (Globals.ztlBackground != null && Globals.dhlBackground != null) {
         this.setFullScreenMode(true);
         this.updateMetrics();
         computeLayout();
      }
   }

   public final void hideNotify() {
   }

   /**
    * A press first goes to the soft keys. On the list, a press in the body selects a row and a
    * press in the header selects a tab; on bookmarks it selects the pressed row.
    */
   public final void pointerPressed(int x, int y) {
      if (commands.pointerPressed(x, y)) {
         needsRepaint = true;
         return;
      }

      switch (state) {
      case 3:
         if (!showingAbout) {
            if (y > headerHeight && y < Globals.screenHeight - softKeyHeight) {
               channelView.suppressSelection = false;
               tabMenu.focused = false;
               if (tabMenu.getSelectedType() == 0) {
                  // Only a press outside the selected row's band moves the selection. With header
                  // 40 and rowHeight 50, a press at y 140 maps to row (140 - 40 - 15) / 35 = 2.
                  if (x < Globals.screenWidth && (y - headerHeight > (articleIndex + scrollOffset) * 35 + rowHeight || y - headerHeight < (articleIndex + scrollOffset) * 35)) {
                     int row = (y - headerHeight - (rowHeight - 35)) / 35;
                     if (articles != null && row < visibleRows && row - scrollOffset < articles.length) {
                        articleIndex = row - scrollOffset;
                        needsRepaint = true;
                     }
                     return;
                  }
                  return;
               }

               if (channelView.selectItemAt(x, y)) {
                  break;
               }
               return;
            }

            // A tab pressed in the header takes focus, loads its articles and starts at the top.
            if (tabMenu.handlePress(x, y)) {
               channelView.suppressSelection = true;
               tabMenu.focused = true;
               loadArticlesFor(currentTabId());
               articleIndex = 0;
               scrollOffset = 0;
               break;
            }
         }
         return;
      case 4:
         if (browser.selectItemAt(x, y)) {
            break;
         }
         return;
      case 7:
         weatherView.handlePointerPressed(x, y);
         return;
      case 10:
         // The pressed row is (y - header) / rowHeight on screen, which becomes index row -
         // favScrollOffset.
         if (y > headerHeight && y < Globals.screenHeight - softKeyHeight && x < Globals.screenWidth) {
            int row = (y - headerHeight) / rowHeight;
            if (this.favorites != null && row <= this.favorites.length - 1) {
               if (row - favScrollOffset > this.favorites.length - 1) {
                  return;
               }

               this.favorites[favoriteIndex].selected = false;
               favoriteIndex = row - favScrollOffset;
               this.favorites[favoriteIndex].selected = true;
               break;
            }
            return;
         }
         return;
      default:
         return;
      }

      needsRepaint = true;
   }

   /**
    * A release ends a gesture: a vertical drag of more than 50 px starts the scroll animation, a
    * release on the selected row opens it, and a header drag of more than 50 px asks the tab bar
    * to scroll.
    */
   public final void pointerReleased(int x, int y) {
      if (commands.pointerReleased(x, y, this)) {
         paintEnabled = true;
         needsRepaint = true;
         return;
      }

      switch (state) {
      case 3:
         if (!showingAbout) {
            if (y > headerHeight && y < Globals.screenHeight - softKeyHeight) {
               if (tabMenu.getSelectedType() == 0) {
                  if (handleSwipe(y, articleIndex)) {
                     needsRepaint = true;
                  }

                  // Opening from a tap also needs a session id, just like the open keys.
                  if (x < Globals.screenWidth && y - headerHeight < (articleIndex + scrollOffset) * 35 + rowHeight && y - headerHeight > (articleIndex + scrollOffset) * 35) {
                     if (Globals.sessionId != null && !Globals.sessionId.equals("")) {
                        if (articles != null && articles.length > 0) {
                           if (articleIndex < articles.length) {
                              DatedRecord article = articles[articleIndex];
                              subMode = 0;
                              if (browser != null) {
                                 browser.active = false;
                              }

                              openUrl(article.url);
                              logRead(article.url);
                              article.opened = true;
                           }
                           break;
                        }
                        return;
                     }

                     showMessage("正在登录服务器，请稍候..", 1);
                     return;
                  }
                  return;
               }

               if (channelView.activateItemAt(x, y)) {
                  break;
               }
               return;
            }

            // A drag that began in the header sets swipeLeft when released more than 50 px to the
            // right, and swipeRight when more than 50 px to the left. Anything else clears the
            // gesture.
            if (y < headerHeight && dragging) {
               channelView.suppressSelection = true;
               tabMenu.focused = true;
               if (dragStartY < headerHeight) {
                  if (x - 50 > dragStartX) {
                     swipeLeft = true;
                     return;
                  }

                  if (x + 50 < dragStartX) {
                     swipeRight = true;
                     return;
                  }

                  clearDragState();
                  return;
               }

               clearDragState();
               return;
            }

            clearDragState();
            return;
         }

         clearDragState();
         alertScreen.handleTap(x, y);
         return;
      case 4:
         if (browser.activateItemAt(x, y)) {
            break;
         }
         return;
      case 7:
         weatherView.handlePointerReleased(x, y);
         return;
      case 10:
         if (y > headerHeight && y < Globals.screenHeight - softKeyHeight) {
            if (handleSwipe(y, favoriteIndex)) {
               needsRepaint = true;
            }

            if (x < Globals.screenWidth && y > headerHeight + (favoriteIndex + favScrollOffset) * rowHeight && y < headerHeight + (favoriteIndex + favScrollOffset) * rowHeight + rowHeight) {
               int row = (y - headerHeight) / rowHeight;
               if (this.favorites != null && row <= this.favorites.length - 1 + favScrollOffset) {
                  if (this.favorites != null && this.favorites.length > 0) {
                     subMode = 2;
                     openUrl(this.favorites[favoriteIndex].url);
                  }
                  break;
               }
               return;
            }
         }
         return;
      default:
         return;
      }

      needsRepaint = true;
   }

   /**
    * The first drag event on the list, a page or the bookmarks records where the drag began; other
    * screens treat a drag as a press.
    */
   public final void pointerDragged(int x, int y) {
      if (commands.pointerPressed(x, y)) {
         needsRepaint = true;
         return;
      }

      switch (state) {
      case 3:
      case 4:
      case 10:
         if (!dragging) {
            dragStartX = x;
            dragStartY = y;
            dragging = true;
            return;
         }
         break;
      default:
         this.pointerPressed(x, y);
         break;
      }
   }

   /**
    * Turns a drag into an animation when it moved more than 50 px vertically, remembering the
    * index it started from. It returns true whenever a drag was in progress, even when that drag
    * was too short and has been cleared.
    */
   private static boolean handleSwipe(int y, int index) {
      if (dragging) {
         if (y < dragStartY - 50) {
            dragUpward = true;
            dragIndex = index;
         } else if (y > dragStartY + 50) {
            dragDownward = true;
            dragIndex = index;
         } else {
            clearDragState();
         }

         return true;
      }

      return false;
   }

   public static void clearDragState() {
      dragDownward = false;
      dragUpward = false;
      swipeLeft = false;
      swipeRight = false;
      dragging = false;
   }

   /**
    * Switches the theme at once: colours, images and the tab bar artwork. The choice is stored
    * only when the application exits through saveSettings.
    */
   private void setNightMode(boolean night) {
      Globals.nightTheme = night;
      classicModeCommand.enabled = night;
      nightModeCommand.enabled = !night;
      applyThemeColors();
      Globals.loadThemeImages();
      tabMenu.background = Globals.dhlBackground;
      tabMenu.setArrowImages(Globals.lightIcon, Globals.lightIcon);
      tabMenu.setCapImages(Globals.selectLeft, Globals.selectRight);
      tabMenu.setBackgrounds(Globals.selectMiddle, null);
      alertScreen.setColors(borderColor, subtleColor, midColor, popupTextColor);
   }

   /**
    * Sets the full day or night palette and pushes it to the command router and to whichever views
    * already exist.
    */
   private static void applyThemeColors() {
      if (Globals.nightTheme) {
         accentColor = 1465777;
         progressBgColor = 73537;
         scrollThumbColor = 864093;
         scrollBgColor = 1052948;
         backgroundColor = 2565927;
         textColor = 158402;
         listTextColor = 1718870;
         detailTextColor = 158402;
         openedColor = 3223857;
         highlightColor = 417715;
         borderColor = 1973790;
         subtleColor = 8684676;
         panelColor = 3355443;
         midColor = 2763306;
         popupSelectedTextColor = 5814777;
         popupTextColor = 9013641;
      } else {
         accentColor = 58623;
         progressBgColor = 1068169;
         scrollThumbColor = 11717858;
         scrollBgColor = 16777215;
         backgroundColor = 16777215;
         textColor = 16777215;
         listTextColor = 537436;
         detailTextColor = 9879514;
         openedColor = 8224125;
         highlightColor = 6796527;
         borderColor = 1016259;
         subtleColor = 16777215;
         panelColor = 12900070;
         midColor = 15332606;
         popupSelectedTextColor = 16777215;
         popupTextColor = 0;
      }

      // The last router colour is a fixed value in night mode and the text colour in day mode.
      if (Globals.nightTheme) {
         commands.setColors(borderColor, subtleColor, panelColor, midColor, popupSelectedTextColor, popupTextColor, 4888778);
      } else {
         commands.setColors(borderColor, subtleColor, panelColor, midColor, popupSelectedTextColor, popupTextColor, textColor);
      }

      if (weatherView != null) {
         weatherView.setColors(borderColor, subtleColor, midColor, popupSelectedTextColor, popupTextColor);
      }

      if (tabMenu != null) {
         tabMenu.setColors(textColor, highlightColor);
      }

      if (browser != null) {
         browser.setColors(1644825, 7171437, 1143451, scrollBgColor, scrollThumbColor);
      }

      if (channelView != null) {
         channelView.setColors(1644825, 7171437, 1143451, scrollBgColor, scrollThumbColor);
      }
   }

   /**
    * Reads a bundled resource into bytes in 1 KB chunks; a read error returns the bytes read so
    * far.
    */
   private static byte[] loadResource(String path) {
      InputStream input = midlet.getClass().getResourceAsStream(path);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];

      try {
         int read;
         while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
         }

         input.close();
      } catch (IOException e) {
      }

      return output.toByteArray();
   }
}
