/*
 * Loads and shows web pages over HTTP and handles what the user does on them: following links,
 * editing text fields, ticking boxes, submitting forms, going back, and timed refreshes. Each load
 * runs on its own thread: startLoading calls loadPage, which goes through prepareLoader and
 * sendRequest to NetClient and ends in finishLoad; finishLoad lays out the rows, arms the refresh
 * timer and starts an ImageLoader. Relative URLs resolve against the static host shared by every
 * page, and visited pages are kept in historyStack as seven-slot entries that findHistoryIndex and
 * restoreHistoryEntry read back. In channel mode, finished pages are kept in snapshotCache by key
 * rather than navigated in place, and links are handed to MainCanvas.
 */
package unnamed;

import com.mimeno.MimeNo;

import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BrowserPage
extends ArticleView
implements CommandListener {
    /**
     * URL of the page being left; pushHistory puts it on backStack, so callers set it before
     * navigating.
     */
    private String pageUrl = "";
    public static String host = "";
    /**
     * Directory part of the current page, from baseUrlOf, which is prefixed to relative links that
     * do not start with "/".
     */
    private String baseUrl = "";
    /**
     * URLs of earlier pages for goBack, kept to at most nine by trimBackStack.
     */
    private Stack backStack = new Stack();
    /**
     * Flat stack of history entries, seven objects each with the URL on top; trimHistoryStack caps
     * it at 70 objects (ten entries), or 7 (one entry) when MainCanvas.lowMemory is set.
     */
    private Stack historyStack = new Stack();
    public String refreshSpec = "";
    /**
     * Absolute time in milliseconds at which tickTimer reloads; -1 means no refresh is armed.
     */
    private long refreshTimer = -1;
    /**
     * When false, the next saveState records nothing and sets it back to true, so it suppresses
     * exactly one history entry.
     */
    public boolean historyEnabled = true;
    private Command backCommand;
    private Command okCommand;
    /**
     * Set true by sendRequest; finishLoad caches a channel snapshot only once it is false again.
     */
    public boolean awaitingContent;
    private TextBox inputBox;
    /**
     * Form body for the next POST; sendRequest sends it and then drops it.
     */
    private byte[] postData;
    private String currentUrl;
    public XmlParser2 parser;
    /**
     * The stashed state below is taken by reloadCurrent so that abortLoad can put the old page
     * back; goBack discards it.
     */
    private int[] savedState = null;
    private Vector savedRows = null;
    private Vector savedForms = null;
    private Image[] savedImages = null;
    public boolean reloadPending = false;
    public boolean active = false;
    private HtmlTagHandler tagHandler = null;
    private NetClient requestTask = null;
    private ImageLoader imageTask = null;
    private String referer;
    private String formMethod = "POST";
    /**
     * Most recently started load thread; finishLoad ignores any other thread doing a fresh load,
     * so only the newest load can finish.
     */
    private volatile Thread loadThread = null;

    /**
     * A channel page starts active and loads nothing; the parser is created later, when a load
     * needs it.
     */
    public BrowserPage(boolean channelMode) {
        this.suppressSelection = channelMode;
        this.channelMode = channelMode;
        this.mode = 0;
        this.resetState();
        this.active = true;
        this.tagHandler = new HtmlTagHandler(this);
    }

    /**
     * Starts loading at once, and the page stays inactive until finishLoad. A null or empty URL
     * becomes "", for which splitUrl returns null, so the host is kept and sendRequest sends
     * nothing.
     */
    public BrowserPage(String url) {
        this.loading = true;
        this.mode = 0;
        this.currentUrl = "".equals(url) || url == null ? "" : url;
        Globals.currentPageUrl = this.currentUrl;
        this.resetState();
        this.tagHandler = new HtmlTagHandler(this);
        this.parser = new XmlParser2(this.tagHandler);
        // An empty host in the URL means it is relative, so the last known static host is reused.
        // A non-empty host replaces the shared host for every page; an empty URL keeps it.
        String[] parts = BrowserPage.splitUrl(this.currentUrl);
        if (parts != null && !"".equals(parts[0])) {
            host = parts[0];
        } else if (parts != null) {
            parts[0] = host;
        }
        this.startLoading();
    }

    /**
     * Runs the stop on a fresh thread and returns at once. If a refresh was pending, it puts back
     * the rows, forms and images that reloadCurrent stashed, replacing the placeholder rows.
     */
    public final void abortLoad() {
        Thread thread = new Thread(){
            private final BrowserPage owner;
            {
                this.owner = BrowserPage.this;
            }

            public final void run() {
                synchronized (this) {
                    BrowserPage.stopTasks(this.owner);
                }
                this.owner.active = true;
                MainCanvas.refreshSoftKeys();
                if (this.owner.reloadPending) {
                    this.owner.rows = BrowserPage.getSavedRows(this.owner);
                    this.owner.formTargets = BrowserPage.getSavedForms(this.owner);
                    this.owner.images = BrowserPage.getSavedImages(this.owner);
                    this.owner.reloadPending = false;
                }
            }
        };
        thread.start();
    }

    /**
     * Sets the cancel flags before closing, so a task that is not closed still sees that it was
     * cancelled. On one device model family, close is skipped and only the flags stop the tasks.
     * imageTask is dropped here but requestTask is kept.
     */
    private void releaseTasks() {
        if (this.requestTask != null) {
            this.requestTask.cancelled = true;
            if (Globals.deviceModel == null || !Globals.deviceModel.startsWith("Lenovo")) {
                this.requestTask.close();
            }
        }
        if (this.imageTask != null) {
            this.imageTask.stopped = true;
            if (Globals.deviceModel == null || !Globals.deviceModel.startsWith("Lenovo")) {
                this.imageTask.close();
            }
            this.imageTask = null;
        }
        this.parser = null;
        this.loading = false;
        this.loadCancelled = true;
    }

    /**
     * Each call starts a new thread and makes it loadThread. A thread started earlier that reaches
     * finishLoad later is then ignored.
     */
    private void startLoading() {
        Thread thread = new Thread(){
            private final BrowserPage owner;
            {
                this.owner = BrowserPage.this;
            }

            public final void run() {
                // Clearing the flag first means a cancel set before this point does not stop the
                // new load; one set afterwards is caught by loadPage's checks.
                this.owner.loadCancelled = false;
                try {
                    // The referer doubles as the key that loadPage passes on to cacheSnapshot and
                    // ImageLoader; it is null unless openWithReferer set it.
                    this.owner.loadPage(BrowserPage.getReferer(this.owner));
                }
                catch (Exception exception) {
                    // Any exception during the load, including a bad refresh field in finishLoad,
                    // ends in the generic error message.
                    this.owner.showLoadError();
                }
            }
        };
        this.loadThread = thread;
        thread.start();
    }

    private void resetState() {
        this.clearState();
        this.resetPage();
    }

    /**
     * When keepImages is set (by cacheSnapshot on a restored snapshot), pendingImageIndex is kept
     * so the cached images are not dropped. Clearing refreshSpec and refreshTimer disarms any
     * pending refresh until a new page arms it again.
     */
    private void clearState() {
        this.loadCancelled = false;
        if (!this.keepImages) {
            this.pendingImageIndex = -1;
        }
        this.refreshTimer = -1;
        this.refreshSpec = "";
        this.valueTexts = null;
    }

    /**
     * In channel mode, images survive the reset because they belong to the cached snapshot;
     * reset() then clears the inherited view state before the repaint is requested.
     */
    public final void resetPage() {
        this.focusKind = 0;
        if (!this.channelMode) {
            this.images = null;
        }
        this.imageUrlArray = null;
        this.inputBox = null;
        this.dirtyFlag = false;
        this.reset();
        this.markForRepaint();
    }

    /**
     * The loadCancelled flag is checked twice so that a cancel arriving before the request is sent
     * aborts the load and clears loading. A pending load skips the network request and only
     * re-lays out rows that are already parsed.
     */
    public final void loadPage(String key) {
        // dirtyFlag true means the rows are already parsed, so this call only re-lays them out and
        // leaves loading alone.
        if (!this.dirtyFlag) {
            this.loading = true;
        }
        if (this.loadCancelled) {
            this.loadCancelled = false;
            this.loading = false;
            return;
        }
        if (this.dirtyFlag) {
            // A relayout drops focus and zeroes lastRow; finishLoad recomputes lastRow from the
            // rows.
            this.focusKind = 0;
            this.lastRow = 0;
        }
        if (this.loadCancelled) {
            this.loadCancelled = false;
            this.loading = false;
            return;
        }
        if (!this.dirtyFlag) {
            this.prepareLoader();
        }
        this.finishLoad(key);
    }

    private void prepareLoader() {
        // The parser may have been dropped by releaseTasks, clearHistory or followLink, so it is
        // rebuilt here; stopped is cleared so parsing of the new response is not cut short.
        if (this.parser == null) {
            this.parser = new XmlParser2(this.tagHandler);
        }
        this.parser.stopped = false;
        this.sendRequest();
        // Only a request to the runtime to collect the previous page's data before the new
        // response arrives.
        System.gc();
    }

    /**
     * The request path is "/" plus the path part, which already starts with "/" for absolute
     * URLs; NetClient sends it with one slash. A POST consumes postData. A GET restores
     * formMethod to the POST default, so each submission must set its method again.
     */
    private void sendRequest() {
        String[] parts;
        // With no URL, nothing is sent and awaitingContent stays unchanged.
        if ((parts = BrowserPage.splitUrl(this.currentUrl)) == null) {
            return;
        }
        // For "page.htm" the parts are {"", "page.htm"}, the static host is used and the path sent
        // is "/page.htm".
        if (!"".equals(parts[0])) {
            host = parts[0];
        } else {
            parts[0] = host;
        }
        this.awaitingContent = true;
        this.requestTask = null;
        // A new client is made for each request; the previous one is not closed here.
        this.requestTask = new NetClient(this);
        // The method is compared case-insensitively, so a form method of "post" also posts; with
        // no form body the POST is sent with null data.
        if (this.formMethod.toUpperCase().equals("POST")) {
            this.requestTask.retries = 0;
            this.requestTask.request("/" + parts[1], this.postData, "POST", this.referer);
            this.postData = null;
            return;
        }
        this.requestTask.retries = 0;
        this.requestTask.request("/" + parts[1], null, "GET", this.referer);
        this.formMethod = "POST";
    }

    public static String[] splitUrl(String url) {
        if (url == null || "".equals(url)) {
            return null;
        }
        String[] parts = new String[]{"", ""};
        if (url.toLowerCase().startsWith("http://")) {
            if ((url = url.substring(7, url.length())).indexOf("/") > 0) {
                parts[0] = url.substring(0, url.indexOf("/"));
                parts[1] = url.substring(url.indexOf("/"));
            } else {
                parts[0] = url;
            }
        } else {
            parts[0] = "";
            parts[1] = url;
        }
        return parts;
    }

    private void finishLoad(String key) {
        // A load that a later one replaced ends here: the page, its timer and its flags are the later load's.
        if (!this.dirtyFlag && Thread.currentThread() != this.loadThread) {
            return;
        }
        if (!this.dirtyFlag) {
            // Only a fresh load moves the image URLs gathered during parsing into the arrays
            // ImageLoader reads.
            this.flushImageUrls();
        }
        if (this.dirtyFlag && this.rows != null) {
            // After a relayout, lastRow becomes the index of the final row.
            this.lastRow = this.rows.size() - 1;
        }
        // If the scroll position would show rows past lastRow, the view jumps back
        // to the top. The number of visible rows is (pageHeight - topY) / rowStride.
        if (this.scrollRow + (Globals.pageHeight - this.topY) / this.rowStride - 1 > this.lastRow) {
            this.scrollRow = 1;
        }
        if (!this.dirtyFlag) {
            this.loading = false;
            // Mode 9 is left as it is; any other mode becomes 1 when a fresh load finishes.
            if (this.mode != 9) {
                this.mode = 1;
            }
            if (!"".equals(this.refreshSpec)) {
                // refreshSpec looks like "seconds;...". The first field gives the time at which
                // tickTimer reloads, so "5;url" reloads five seconds from now. A non-numeric first
                // field throws NumberFormatException.
                this.refreshTimer = System.currentTimeMillis() + Integer.parseInt(Globals.split(this.refreshSpec, ';')[0]) * 1000L;
            }
            this.active = true;
            // A channel page is kept as the snapshot MainCanvas paints, once its content arrived.
            if (this.channelMode && !this.awaitingContent) {
                this.cacheSnapshot(key, true);
                MainCanvas.sending = false;
            }
            // The soft keys of a loaded page (a link loads in state 4 under 取消).
            MainCanvas.refreshSoftKeys();
        }
        // Images are fetched after the page is shown. Any running loader is stopped first so that
        // only one fills the arrays.
        if (!this.dirtyFlag && this.pendingImageIndex != -1) {
            this.loadCancelled = false;
            if (this.imageTask != null) {
                this.imageTask.stopped = true;
                this.imageTask.close();
                this.imageTask = null;
            }
            this.imageTask = new ImageLoader(this.imageUrlArray, this, key);
            this.imageTask.start();
        }
        // Clearing dirtyFlag here stops repaintWait from laying the page out again on its next
        // pass.
        if (this.dirtyFlag) {
            this.markForRepaint();
            this.dirtyFlag = false;
        }
    }

    /**
     * This sizes the image arrays to pendingImageIndex + 1 and fills the URL slots from imageUrls.
     * Slots with no pending link get "" so that ImageLoader sees a non-null entry. imageUrls is then
     * replaced with a fresh vector.
     */
    private void flushImageUrls() {
        // For example, pendingImageIndex 3 with two collected URLs gives arrays of length 4 and
        // the URL slots {u0, u1, "", ""}. In channel mode the images go to channelImages,
        // otherwise to images.
        if (this.pendingImageIndex != -1) {
            if (this.channelMode) {
                this.channelImages = new Image[this.pendingImageIndex + 1];
            } else {
                this.images = new Image[this.pendingImageIndex + 1];
            }
            this.imageUrlArray = new String[this.pendingImageIndex + 1];
            for (int i = 0; i < this.pendingImageIndex + 1; ++i) {
                if (i < this.imageUrls.size()) {
                    this.imageUrlArray[i] = (String)this.imageUrls.elementAt(i);
                    continue;
                }
                this.imageUrlArray[i] = "";
            }
            this.imageUrls = null;
            this.imageUrls = new Vector();
        }
    }

    /**
     * The action key does the same as the select key.
     */
    public final void onAction() {
        this.onSelectKey();
    }

    public final boolean showSnapshot(String key) {
        return this.restoreSnapshot(key);
    }

    /**
     * The back key leaves the page entirely; goBack is reached through the 9 key instead.
     */
    public final void onBackKey() {
        this.clearHistory();
    }

    public final void onStarKey() {
        this.refresh();
    }

    public final void onNum9Key() {
        this.back();
    }

    public final void showLoadError() {
        MainCanvas.showMessage(Globals.errorMessages[10], 1);
    }

    /**
     * Does nothing while the page is inactive, for example during a load. focusKind 1 is a link, 3
     * a text field, 4 a submit button, 10 a select shown as a menu, 11 a checkbox and 12 a radio
     * button; other values do nothing.
     */
    public final void onSelectKey() {
        if (!this.active) {
            return;
        }
        switch (this.focusKind) {
            case 1: {
                if (this.channelMode) {
                    String[] link;
                    try {
                        // linkList is indexed from focusedItem - 1, so focused items count from 1;
                        // an index out of range shows the error message.
                        link = (String[])this.linkList.elementAt(this.focusedItem - 1);
                    }
                    catch (Exception exception) {
                        MainCanvas.showMessage(Globals.errorMessages[10], 1);
                        return;
                    }
                    String href;
                    if ((href = link[0]) == null) {
                        return;
                    }
                    // A "GoTonav" link selects a tab by whatever follows "id=": "...id=7" selects
                    // tab "7". Other links are made absolute against the static host and opened by
                    // MainCanvas instead of this page.
                    if (href != null && href.startsWith("GoTonav")) {
                        int idIndex;
                        if ((idIndex = href.indexOf("id=")) > 0) {
                            href = href.substring(idIndex + 3).trim();
                            MainCanvas.selectTabByKey(href);
                        }
                    } else {
                        if (!href.startsWith("http://")) {
                            href = href.startsWith("/") ? "http://" + host + href : "http://" + host + "/" + href;
                        }
                        MainCanvas.openUrl(href);
                    }
                    return;
                }
                this.followLink();
                return;
            }
            case 3: {
                this.showInputBox();
                return;
            }
            case 4: {
                this.submitForm();
                return;
            }
            case 10: {
                // The select row is passed whole to the menu, which opens at the item's screen
                // position.
                MainCanvas.showMenu(this.itemX, this.itemY, (Vector)this.rows.elementAt(this.selectedLine));
                return;
            }
            case 11: {
                Vector control = (Vector)this.rows.elementAt(this.selectedLine);
                ViewState viewState = (ViewState)control.elementAt(0);
                viewState.checked = !viewState.checked;
                return;
            }
            case 12: {
                // Clears every radio button on the page, not only those with the same name, before
                // checking the chosen one. Rows that are not Vectors are plain text and are
                // skipped.
                for (int i = 1; i < this.rows.size(); ++i) {
                    Object row;
                    if (!((row = this.rows.elementAt(i)) instanceof Vector)) continue;
                    ViewState viewState = (ViewState)((Vector)row).elementAt(0);
                    if (!"radio".equals(viewState.type)) continue;
                    viewState.checked = false;
                }
                Vector control = (Vector)this.rows.elementAt(this.selectedLine);
                ViewState viewState = (ViewState)control.elementAt(0);
                viewState.checked = true;
            }
        }
    }

    /**
     * OK stores the typed text in the field and back discards it. Both return to the canvas in
     * mode 1, and any other command is ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            this.setFieldValue(this.inputBox.getString());
        } else if (command != this.backCommand) {
            return;
        }
        this.mode = 1;
        Globals.display.setCurrent(MimeNo.canvas);
    }

    private void setFieldValue(String value) {
        // selectedLine must still point at the row the input box was opened for, since the text is
        // written to that row's first ViewState.
        Vector control = (Vector)this.rows.elementAt(this.selectedLine);
        ViewState viewState = (ViewState)control.elementAt(0);
        viewState.value = value;
    }

    /**
     * Empties both stacks, then resets and returns to the list. An in-flight load is flagged
     * cancelled only in mode 0 or 9.
     */
    public final void clearHistory() {
        if (this.historyStack != null) {
            this.historyStack.removeAllElements();
        }
        if (this.backStack != null && !this.backStack.empty()) {
            this.backStack.removeAllElements();
        }
        this.loading = false;
        if (this.mode == 0 || this.mode == 9) {
            this.loadCancelled = true;
        }
        this.parser = null;
        MainCanvas.pageWaiting = false;
        this.active = false;
        this.resetState();
        MainCanvas.returnToList();
        System.gc();
    }

    /**
     * Like clearHistory, but it stops the parser instead of dropping it, does not return to the
     * list, and also clears any pending relayout.
     */
    public final void goHome() {
        this.loading = false;
        this.dirtyFlag = false;
        if (this.historyStack != null) {
            this.historyStack.removeAllElements();
        }
        if (this.backStack != null && !this.backStack.empty()) {
            this.backStack.removeAllElements();
        }
        if (this.mode == 0 || this.mode == 9) {
            this.loadCancelled = true;
        }
        if (this.parser != null) {
            this.parser.stop();
        }
        this.resetState();
        this.active = false;
        System.gc();
    }

    /**
     * The form is identified by the cursor field's formIndex into formTargets. A target array
     * holds action, method, then name/value pairs from index 2. Arrays longer than four are
     * treated as multi-field forms that gather every field, not only fields with the same selected
     * index.
     */
    private void submitForm() {
        ViewState submitState = (ViewState)((Vector)this.rows.elementAt(this.selectedLine)).elementAt(0);
        // A negative formIndex makes the submit key do nothing; an index with no target shows
        // error message 11.
        int formIndex = submitState.formIndex;
        String[] target = null;
        StringBuffer body = new StringBuffer();
        if (formIndex >= 0) {
            if (formIndex < this.formTargets.size()) {
                target = (String[])this.formTargets.elementAt(formIndex);
            }
            if (target == null) {
                MainCanvas.showMessage(Globals.errorMessages[11], 1);
                return;
            }
            int rowCount = this.rows.size();
            // The last row is excluded from the scan. Checkboxes and radios are sent unencoded and
            // only when checked. Text, txt and password fields and kind-2 fields are URL-encoded
            // and skipped when empty. A select (kind 0) sends the value of its chosen option.
            for (int i = 0; i < rowCount  - 1; ++i) {
                Object row;
                if (!((row = this.rows.elementAt(i)) instanceof Vector)) continue;
                ViewState fieldState = (ViewState)((Vector)row).elementAt(0);
                // With a target of four or fewer elements, only fields whose formIndex matches are
                // sent; longer targets collect fields from every form.
                if (fieldState.formIndex != formIndex && target.length <= 4) continue;
                if (fieldState.kind == 0) {
                    for (int j = 1; j < ((Vector)row).size(); ++j) {
                        ViewState option = (ViewState)((Vector)row).elementAt(j);
                        if (!option.checked || option.value == null) continue;
                        // Each checked option with a value adds one pair: field "c" with option
                        // value "a b" adds "c=" plus the encoded "a b".
                        body.append(body.length() == 0 ? "" : "&").append(fieldState.name).append("=").append(StringUtil.encodeUrl(option.value));
                    }
                    continue;
                }
                if (fieldState.kind == 1) {
                    if ("checkbox".equals(fieldState.type) || "radio".equals(fieldState.type)) {
                        if (fieldState.value == null || !fieldState.checked) continue;
                        if (body.length() == 0) {
                            body.append(fieldState.name).append("=").append(fieldState.value);
                            continue;
                        }
                        body.append("&").append(fieldState.name).append("=").append(fieldState.value);
                        continue;
                    }
                    if (!"text".equals(fieldState.type) && !"txt".equals(fieldState.type) && !"password".equals(fieldState.type) || fieldState.value == null || fieldState.value.equals("")) continue;
                    if (body.length() == 0) {
                        body.append(fieldState.name).append("=").append(StringUtil.encodeUrl(fieldState.value));
                        continue;
                    }
                    body.append("&").append(fieldState.name).append("=").append(StringUtil.encodeUrl(fieldState.value));
                    continue;
                }
                if (fieldState.kind != 2 || fieldState.value == null || fieldState.value.equals("")) continue;
                if (body.length() == 0) {
                    body.append(fieldState.name).append("=").append(StringUtil.encodeUrl(fieldState.value));
                    continue;
                }
                body.append("&").append(fieldState.name).append("=").append(StringUtil.encodeUrl(fieldState.value));
            }
            // The button's own name and value always come after the fields.
            if (body.length() == 0) {
                body.append(submitState.name).append("=").append(StringUtil.encodeUrl(submitState.value));
            } else {
                body.append("&").append(submitState.name).append("=").append(StringUtil.encodeUrl(submitState.value));
            }
            // A target {"act", "post", "k1", "v1", "k2", "$x"} adds "&k1=v1" and skips k2, whose
            // value starts with "$". The loop stops at the first null name or value.
            if (target.length > 4) {
                for (int i = 2; i < target.length - 1 && target[i] != null && target[i + 1] != null; i += 2) {
                    if (target[i + 1].startsWith("$")) continue;
                    body.append("&" + target[i] + "=" + StringUtil.encodeUrl(target[i + 1]));
                }
            } else if (target[2] != null && target[3] != null) {
                body.append("&" + target[2] + "=" + StringUtil.encodeUrl(target[3]));
            }
            String bodyText = body.toString();
            // A null method keeps the current formMethod, which is "POST" unless a GET is still
            // pending.
            if (target[1] != null) {
                this.formMethod = target[1];
            }
            if (target[0] != null) {
                if (!target[0].startsWith("http://")) {
                    int queryIndex = Globals.currentPageUrl.indexOf("?");
                    String url = Globals.currentPageUrl;
                    if (queryIndex > 0) {
                        url = Globals.currentPageUrl.substring(0, queryIndex);
                    }
                    // replace the last path segment of the page URL with the form action
                    if (!url.endsWith("/" + target[0])) {
                        char[] chars = url.toCharArray();
                        int i = chars.length - 1;
                        while (i >= 0) {
                            if (chars[i] == '\\' || chars[i] == '/') {
                                url = url.substring(0, i + 1) + target[0];
                                break;
                            }
                            --i;
                        }
                    }
                    this.currentUrl = url;
                } else {
                    this.currentUrl = target[0];
                }
            }
            if (this.formMethod.toUpperCase().equals("POST")) {
                try {
                    // The body is sent as UTF-8 bytes, or in the platform default encoding if
                    // UTF-8 is not available.
                    this.postData = bodyText.getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    this.postData = bodyText.getBytes();
                }
            } else {
                // For GET, the body becomes the query string and nothing is left in postData.
                this.currentUrl = this.currentUrl + "?" + bodyText;
            }
            // Channel pages do not load in place; the resolved URL is handed to
            // MainCanvas.openUrl.
            if (this.channelMode) {
                String localUrl = this.currentUrl;
                if (localUrl == null) {
                    return;
                }
                if (!localUrl.startsWith("http://")) {
                    localUrl = localUrl.startsWith("/") ? "http://" + host + localUrl : "http://" + host + "/" + localUrl;
                }
                MainCanvas.openUrl(localUrl);
                return;
            }
            this.active = false;
            MainCanvas.progress = 0;
            this.pageUrl = Globals.currentPageUrl;
            MainCanvas.enterLoading(0);
            // The form page is saved to history before leaving. focusKind is still 4, so
            // navigateTo always fetches the result instead of showing a cached copy.
            this.saveState();
            this.navigateTo(this.currentUrl, true);
        }
    }

    private void followLink() {
        String[] link;
        try {
            link = (String[])this.linkList.elementAt(this.focusedItem - 1);
        }
        catch (Exception exception) {
            this.showLoadError();
            return;
        }
        String href;
        if ((href = link[0]) == null) {
            return;
        }
        // A load still running is flagged to stop before the new navigation starts.
        if (this.loading) {
            this.loadCancelled = true;
        }
        this.dirtyFlag = false;
        this.active = false;
        MainCanvas.progress = 0;
        // With "subid=", the news item after it is opened and the page stays active. Because "||"
        // short-circuits, the tab lookup by id runs only when there is no subid. A found tab with
        // no subid goes home and leaves the page inactive.
        if (href != null && href.startsWith("GoTonav")) {
            int idIndex;
            if ((idIndex = href.indexOf("id=")) > 0) {
                String navId = href.substring(idIndex + 3).trim();
                int subIdIndex;
                if ((subIdIndex = href.indexOf("subid=")) > 0 || MainCanvas.selectTabByKey(navId)) {
                    MainCanvas.resetScroll();
                    MainCanvas.returnToList();
                    if (subIdIndex > 0) {
                        String subId = href.substring(subIdIndex + 6).trim();
                        MimeNo.canvas.openNews(subId, MainCanvas.selectTabByKey(subId));
                    } else {
                        this.goHome();
                        return;
                    }
                }
                this.active = true;
                return;
            }
            return;
        }
        // "GoToNav" with a capital N is a separate form: only id 1 acts, by clearing history and
        // returning to the list.
        if (href != null && href.startsWith("GoToNav")) {
            int idIndex;
            if ((idIndex = href.indexOf("id=")) > 0) {
                String navId = href.substring(idIndex + 3).trim();
                if ("1".equals(navId)) {
                    this.clearHistory();
                }
            }
            return;
        }
        if (href != null && href.startsWith("AddFav")) {
            this.active = true;
            MainCanvas.refreshSoftKeys();
            MimeNo.canvas.addFavorite();
            return;
        }
        if (href.startsWith("javascript:")) {
            return;
        }
        // The parser is dropped so that navigateTo builds a fresh one for the new page.
        this.parser = null;
        MainCanvas.followedTitle = super.title;
        this.pageUrl = Globals.currentPageUrl;
        // pageUrl and baseUrl are taken from the page being left, before Globals.currentPageUrl
        // moves on.
        this.baseUrl = baseUrlOf(Globals.currentPageUrl);
        this.currentUrl = href;
        if (!this.currentUrl.startsWith("http://")) {
            if (this.currentUrl.startsWith("/")) {
                if (!host.startsWith("http://")) {
                    host = "http://" + host;
                }
                this.currentUrl = host + href;
            } else {
                this.currentUrl = this.baseUrl + href;
            }
        }
        // The page being left is saved before navigating so that goBack can restore it from
        // history.
        this.saveState();
        this.navigateTo(this.currentUrl, true);
    }

    /**
     * When history contains the URL, the cached entry is shown without a network load. Form
     * submissions, which use focusKind 4, always reload. pushHistory records the previous
     * pageUrl, not the new URL.
     */
    public final void navigateTo(String url, boolean pushBack) {
        // Clearing the referer means loads started here pass a null key to loadPage.
        this.referer = null;
        if (this.parser == null) {
            this.parser = new XmlParser2(this.tagHandler);
        }
        // Set before the lookup, because restoreHistoryEntry reads the host from
        // Globals.currentPageUrl.
        Globals.currentPageUrl = url;
        if (pushBack) {
            this.pushHistory();
        }
        int historyIndex = this.findHistoryIndex(url);
        if (this.focusKind == 4) {
            historyIndex = -1;
        }
        this.currentUrl = url;
        // A cached entry is shown and stays in historyStack; there is no network traffic and the
        // page becomes active at once.
        if (historyIndex != -1) {
            this.active = true;
            this.restoreHistoryEntry(historyIndex);
        } else {
            this.loadCancelled = true;
            this.loading = true;
            this.clearState();
            this.startLoading();
        }
        return;
    }

    public final void openWithReferer(String url, String referer) {
        this.dirtyFlag = false;
        // The snapshot cache is bypassed while sending. A fresh load only starts if the page is
        // active and has no pending image index. Otherwise a differing referer is recorded in
        // MainCanvas history; a null referer (none yet, or reset by navigateTo) differs.
        if (MainCanvas.sending || !this.restoreSnapshot(referer)) {
            if (this.active && this.pendingImageIndex == -1) {
                if (this.parser == null) {
                    this.parser = new XmlParser2(this.tagHandler);
                }
                Globals.currentPageUrl = url;
                this.currentUrl = url;
                this.loadCancelled = true;
                this.loading = true;
                this.active = false;
                this.clearState();
                // The referer is stored so that the load thread receives it as its key through
                // getReferer.
                this.referer = referer;
                this.startLoading();
            } else {
                if (this.referer == null || !this.referer.equals(referer)) {
                    MainCanvas.queuePage(url, referer);
                }
            }
        }
    }

    /**
     * Resets the flags and the parser for a new load but starts no thread itself.
     */
    public final void reloadPage() {
        this.dirtyFlag = false;
        if (this.parser == null) {
            this.parser = new XmlParser2(this.tagHandler);
        }
        this.parser.stopped = false;
        this.loadCancelled = true;
        this.loading = true;
        this.active = true;
        this.clearState();
    }

    /**
     * index is the URL slot. The six slots below it, from index-1 down to index-6, hold rows,
     * linkList, images, the int triple, formTargets and the title. This mirrors the push
     * order in saveState in reverse.
     */
    private void restoreHistoryEntry(int index) {
        Vector history = this.historyStack;
        // Only references are restored, so later edits to the rows also change the stored entry.
        this.rows = (Vector)history.elementAt(index - 1);
        this.linkList = (Vector)history.elementAt(index - 2);
        this.images = (Image[])history.elementAt(index - 3);
        int[] position = (int[])history.elementAt(index - 4);
        this.focusedItem = position[0];
        this.scrollRow = position[1];
        this.lastRow = position[2];
        this.formTargets = (Vector)history.elementAt(index - 5);
        super.title = (String)history.elementAt(index - 6);
        this.mode = 1;
        String[] parts = BrowserPage.splitUrl(Globals.currentPageUrl);
        // A relative current URL leaves the shared host unchanged.
        if (!"".equals(parts[0])) {
            host = parts[0];
        }
        this.atBottom = false;
    }

    // each history entry takes seven stack slots with its URL on top
    private int findHistoryIndex(String url) {
        // With 14 objects, slots 13 and 6 are checked. Slots below 6 cannot hold an entry's URL,
        // so the loop stops there; the search runs from the newest entry to the oldest.
        Vector history;
        if ((history = this.historyStack) == null || history.size() == 0) return -1;
        int index = history.size() - 1;
        while (index >= 6) {
            if (url.equals(history.elementAt(index))) {
                return index;
            }
            --index;
            --index;
            --index;
            --index;
            --index;
            --index;
            --index;
        }
        return -1;
    }
    
    private void pushHistory() {
        // Records the page being left, not the destination.
        this.backStack.push(this.pageUrl);
        this.trimBackStack();
    }

    private void trimBackStack() {
        // Each push adds one URL and this removes one, so the stack never goes past nine.
        if (this.backStack.size() > 9) {
            Object oldest = this.backStack.firstElement();
            this.backStack.removeElement(oldest);
            oldest = null;
        }
    }
    
    /**
     * This pushes seven items per entry in a fixed order: title, formTargets, {focusedItem,
     * scrollRow, lastRow}, images, linkList, rows, URL. findHistoryIndex and
     * restoreHistoryEntry depend on exactly this layout.
     */
    private void saveState() {
        // One-shot suppression: a caller that clears historyEnabled skips exactly one save.
        if (!this.historyEnabled) {
            this.historyEnabled = true;
            return;
        }
        this.historyStack.push(super.title);
        this.trimHistoryStack();
        this.historyStack.push(this.formTargets);
        this.trimHistoryStack();
        int[] position = new int[3];
        position[0] = this.focusedItem;
        position[1] = this.scrollRow;
        position[2] = this.lastRow;
        this.historyStack.push(position);
        this.trimHistoryStack();
        this.historyStack.push(this.images);
        this.trimHistoryStack();
        this.historyStack.push(this.linkList);
        this.trimHistoryStack();
        this.historyStack.push(this.rows);
        this.trimHistoryStack();
        this.historyStack.push(Globals.currentPageUrl);
        this.trimHistoryStack();
    }

    /**
     * Each push removes at most one oldest object. At the 70-object cap, one seven-push entry
     * removes seven oldest objects, the whole oldest entry, so the entries stay aligned to
     * multiples of seven.
     */
    private void trimHistoryStack() {
        Object oldest = null;
        if (MainCanvas.lowMemory) {
            if (this.historyStack.size() > 7) {
                oldest = this.historyStack.firstElement();
                this.historyStack.removeElement(oldest);
                oldest = null;
            }
        } else if (this.historyStack.size() > 70) {
            oldest = this.historyStack.firstElement();
            this.historyStack.removeElement(oldest);
            oldest = null;
        }
    }
    
    public final void cacheSnapshot(String key, boolean restore) {
        // While sending, an existing entry for the key is rebuilt from the current channel data,
        // and a key not yet cached is not added. Otherwise an existing entry is kept as it is.
        if (MainCanvas.sending && this.snapshotCache != null) {
            if (this.snapshotCache.get(key) == null) {
                return;
            }
            this.snapshotCache.remove(key);
        }
        if (this.snapshotCache != null && this.snapshotCache.get(key) != null) {
            return;
        }
        Vector snapshot = new Vector();
        // The write order is the slot layout that restoreSnapshot and updateSnapshot read back.
        snapshot.addElement(this.channelFormTargets);
        snapshot.addElement(this.channelImages);
        snapshot.addElement(this.channelLinks);
        snapshot.addElement(this.channelRows);
        snapshot.addElement(Globals.currentPageUrl);
        if (this.snapshotCache == null) {
            this.snapshotCache = new OrderedMap();
        }
        this.snapshotCache.put(snapshot, key);
        // keepImages is true only when the key is the current tab and a restore was asked for;
        // clearState then keeps pendingImageIndex for the restored images.
        this.keepImages = false;
        if (MainCanvas.currentTabId().equals(key) && restore) {
            this.keepImages = true;
            this.restoreSnapshot(key);
        }
    }

    public final boolean restoreSnapshot(String key) {
        if (this.snapshotCache != null) {
            Vector snapshot;
            if ((snapshot = this.getSnapshot(key)) == null) {
                return false;
            }
            // Slot 0 holds channelFormTargets and is read back as formTargets, and slot 2 (channelLinks)
            // as linkList. Reordering the writes in cacheSnapshot changes which field each value
            // restores into.
            this.formTargets = (Vector)snapshot.elementAt(0);
            this.images = (Image[])snapshot.elementAt(1);
            this.linkList = (Vector)snapshot.elementAt(2);
            this.rows = (Vector)snapshot.elementAt(3);
            Globals.currentPageUrl = (String)snapshot.elementAt(4);
            String[] parts = BrowserPage.splitUrl(Globals.currentPageUrl);
            if (!"".equals(parts[0])) {
                host = parts[0];
            }
            // A restored snapshot always opens at the top, with lastRow at the final row index, or
            // 0 when there are no rows.
            this.focusedItem = 1;
            this.scrollRow = 1;
            this.lastRow = this.rows != null ? this.rows.size() - 1 : 0;
            this.atBottom = false;
            return true;
        }
        return false;
    }

    public final Vector getSnapshot(String key) {
        Vector snapshot = null;
        if (this.snapshotCache != null) {
            snapshot = (Vector)this.snapshotCache.get(key);
        }
        return snapshot;
    }

    /**
     * Replaces only the images and rows slots of an existing entry in place; an unknown key
     * changes nothing.
     */
    public final void updateSnapshot(String key, Vector rows, Image[] images) {
        if (this.snapshotCache != null) {
            Vector snapshot;
            if ((snapshot = (Vector)this.snapshotCache.get(key)) == null) {
                return;
            }
            snapshot.setElementAt(images, 1);
            snapshot.setElementAt(rows, 3);
        }
    }

    /**
     * Does nothing unless a snapshot cache exists.
     */
    public final void stopLoading() {
        if (this.snapshotCache != null) {
            this.releaseTasks();
            this.pendingImageIndex = -1;
        }
    }

    private void showInputBox() {
        // Ignored while a load is running.
        if (this.loading) {
            return;
        }
        ViewState viewState = null;
        Object row;
        // A control row gives its ViewState value. A text row is a String[] whose element at
        // initialCount * 7 + 2 is split on '&', and its third field is used.
        String text = (row = this.rows.elementAt(this.selectedLine)) instanceof Vector ? (viewState = (ViewState)((Vector)row).elementAt(0)).value : Globals.split(((String[])this.rows.elementAt(this.selectedLine))[this.initialCount * 7 + 2], '&')[2];
        int constraints = 0;
        if (viewState != null && "password".equals(viewState.type)) {
            constraints = TextField.PASSWORD;
        }
        // A null value, one starting with "*", or the prompt text itself opens the box empty.
        text = (text != null && !text.startsWith("*")) ? ("请输入内容".equals(text) ? "" : text) : "";
        // Input is limited to 150 characters; password fields are masked by the PASSWORD
        // constraint.
        this.inputBox = new TextBox("请输入内容:", text, 150, constraints);
        // The two commands are created once and reused by every later input box.
        if (this.backCommand == null) {
            this.backCommand = new Command("返回", Command.CANCEL, 1);
        }
        if (this.okCommand == null) {
            this.okCommand = new Command("确定", Command.OK, 1);
        }
        this.inputBox.addCommand(this.okCommand);
        this.inputBox.addCommand(this.backCommand);
        this.inputBox.setCommandListener(this);
        Globals.display.setCurrent(this.inputBox);
    }

    /**
     * The 250 ms sleep paces this repaint loop, also while the view is painting, when nothing
     * else is done.
     */
    public final void repaintWait(String key) {
        // While the view is painting, nothing is laid out or repainted and the call only sleeps.
        if (!this.painting) {
            if (this.parser == null) {
                this.parser = new XmlParser2(this.tagHandler);
            }
            // A pending relayout runs here, on the caller's thread, through loadPage.
            if (this.dirtyFlag) {
                this.loadPage(key);
            }
            MimeNo.canvas.repaint();
        }
        try {
            Thread.sleep(250L);
        }
        catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }

    /**
     * Called once a frame. The timer is inactive at -1. It fires reloadCurrent once its time has
     * come, and reloadCurrent sets it back to -1.
     */
    public final void tickTimer() {
        if (this.refreshTimer > -1 && System.currentTimeMillis() >= this.refreshTimer) {
            this.reloadCurrent();
        }
    }

    /**
     * The current rows, forms and images are stashed before the reload so that abortLoad can put
     * them back when reloadPending is set. The new rows vector starts with a single "0"
     * placeholder.
     */
    private void reloadCurrent() {
        if (this.parser == null) {
            this.parser = new XmlParser2(this.tagHandler);
        }
        // In channel mode, a refresh reloads the page of the current tab rather than the last URL.
        if (this.channelMode) {
            this.currentUrl = MainCanvas.currentTabPageUrl();
        }
        this.savedState = new int[3];
        this.savedState[0] = this.focusedItem;
        this.savedState[1] = this.scrollRow;
        this.savedState[2] = this.lastRow;
        this.savedRows = this.rows;
        this.savedForms = this.formTargets;
        this.savedImages = this.images;
        this.loading = true;
        // The old vector is only stashed, not cleared, so abortLoad can put it back.
        this.rows = null;
        this.rows = new Vector();
        this.rows.addElement("0");
        // clearState sets refreshTimer back to -1, so each armed refresh fires once until the
        // reloaded page arms it again.
        this.clearState();
        this.reloadPending = true;
        this.startLoading();
    }

    public final void refresh() {
        // A running image loader is stopped before the reload; on one device model family its
        // connection is not closed, only flagged.
        if (this.imageTask != null) {
            this.imageTask.stopped = true;
            if (Globals.deviceModel == null || !Globals.deviceModel.startsWith("Lenovo")) {
                this.imageTask.close();
            }
            this.imageTask = null;
        }
        MainCanvas.enterLoading(0);
        this.active = false;
        this.reloadCurrent();
    }

    /**
     * Drops the stash from any refresh, since the page is changing.
     */
    private void goBack() {
        int historyIndex;
        String url;
        this.savedRows = null;
        this.savedForms = null;
        this.savedImages = null;
        if (this.backStack != null && !this.backStack.empty()) {
            url = (String)this.backStack.pop();
            this.currentUrl = url;
            Globals.currentPageUrl = this.currentUrl;
            // A cached page is restored directly; otherwise it is fetched again without pushing to
            // backStack, so going back does not add a back entry.
            if ((historyIndex = this.findHistoryIndex(url)) != -1) {
                this.loadCancelled = true;
                this.restoreHistoryEntry(historyIndex);
                return;
            }
            this.active = false;
            this.navigateTo(url, false);
        } else {
            // With nothing to go back to, the page is left.
            this.clearHistory();
        }
    }
    
    public final void back() {
        // Any exception while going back is swallowed, so the 9 key never ends in an error.
        try {
            this.goBack();
        }
        catch (Exception exception) {}
    }

    /**
     * These static accessors give the anonymous load and stop threads access to private state.
     */
    public static void stopTasks(BrowserPage page) {
        page.releaseTasks();
    }

    public static Vector getSavedRows(BrowserPage page) {
        return page.savedRows;
    }

    public static Vector getSavedForms(BrowserPage page) {
        return page.savedForms;
    }

    public static Image[] getSavedImages(BrowserPage page) {
        return page.savedImages;
    }

    public static String getReferer(BrowserPage page) {
        return page.referer;
    }
}
