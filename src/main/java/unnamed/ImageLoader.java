/*
 * Fetches a page's images on its own thread and hands the decoded images to the owning
 * BrowserPage. run walks the URLs in order, downloads each one through requestBytes, and decodes
 * it. Before every request it stops if the loader was stopped, the owner's mode is 0, or the
 * owner's load was cancelled. Once done, it moves each image into the owner's page array or
 * channel array, depending on channelMode, notifies the owner, and then loops on repaintWait until
 * the owner clears dirtyFlag. The HTTP connection and stream are fields, so close can end them
 * from requestBytes on either side of a request.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ImageLoader implements Runnable
{
    /**
     * Cleared once the loop ends, so a later run returns at once.
     */
    private String urls[];
    /**
     * Parallel to urls; a slot stays null when its download or decoding failed.
     */
    private Image images[];
    private BrowserPage owner;
    private Thread worker;
    /**
     * Never reset, so a non-image response is retried only once over the loader's whole life, not
     * once per URL.
     */
    private int retryCount;
    public boolean stopped;
    private HttpConnection connection;
    private DataInputStream input;
    private String pageKey;

    /**
     * urlArray must not be null, because its length sizes the image array. The thread is created
     * here but only starts in start().
     */
    public ImageLoader(String[] urlArray, BrowserPage ownerPage, String pageKey)
    {
        urls = null;
        worker = null;
        retryCount = 0;
        stopped = false;
        connection = null;
        input = null;
        this.pageKey = pageKey;
        owner = ownerPage;
        urls = urlArray;
        images = new Image[urls.length];
        worker = new Thread(this);
    }
    
    /**
     * Call it once: starting the same Thread twice throws IllegalThreadStateException.
     */
    public final void start()
    {
        worker.start();
    }
    
    public final void run()
    {
        if(urls == null)
            return;
        int urlCount = urls.length;
        for(int index = 0; index < urlCount; index++)
        {
            // The stop flag and the owner flags are checked before every download so a page that
            // is left or cancelled stops fetching after at most one more request.
            if(stopped)
                break;
            
            if(owner.mode == 0)
                break;
            
            if(owner.loadCancelled)
                break;
            
            try
            {
                // A null result from download makes createImage throw, and the catch below turns
                // that into an empty slot.
                byte downloadedData[] = download(urls[index]);
                images[index] = Image.createImage(downloadedData, 0, downloadedData.length);
                continue;
            }
            catch(OutOfMemoryError e)
            {
                // Running out of memory empties only this slot; the loop goes on with the next
                // URL.
                images[index] = null;
            }
            catch(Exception e)
            {
                images[index] = null;
                if(stopped) return;
            }
        }

        urls = null;

        if(stopped)
        {
            urls = null;
            images = null;
            // The owner's pendingImageIndex is reset to -1 when the loader ends early.
            owner.pendingImageIndex = -1;
            return;
        }

        if(owner.mode == 0 || owner.loadCancelled)
        {
            owner.pendingImageIndex = -1;
            return;
        }
        // Set before the images are copied, so dirtyFlag means downloading ended, not that the page
        // arrays are filled.
        owner.dirtyFlag = true;
        if(stopped)
            return;

        if(images == null)
            return;

        int imageCount = images.length;
        for(int imageIndex = 0; imageIndex < imageCount; imageIndex++)
        {
            if(!owner.channelMode)
            {
                // Each image is moved into the page array or the channel array depending on
                // channelMode, and its local slot is cleared; a missing target array leaves the image
                // here.
                if(images[imageIndex] == null || owner.images == null)
                    continue;
                owner.images[imageIndex] = images[imageIndex];
                images[imageIndex] = null;
                continue;
            }
            if(images[imageIndex] == null || owner.channelImages == null)
                continue;
            
            owner.channelImages[imageIndex] = images[imageIndex];
            images[imageIndex] = null;
        }

        // Runs only after every decoded image has been moved. In channel mode a snapshot of the
        // page is cached under the same key.
        owner.onImagesLoaded(pageKey);
        if(owner.channelMode)
            owner.cacheSnapshot(pageKey, true);
        // The page takes the new rows into its layout once it is not painting.
        while(owner.dirtyFlag)
            owner.repaintWait(pageKey);
        return;
    }

    /**
     * A null or empty URL is skipped without opening a connection.
     */
    private byte[] download(String url)
    {
        if(url == null || "".equals(url))
            return null;

        return requestBytes(url, "GET");
    }

    private byte[] requestBytes(String requestUrl, String method)
    {
        byte[] data = null;
        String targetUrl;
        // Drops one slash, so "//img/a.png" becomes "/img/a.png" and is then treated as a path on
        // BrowserPage.host.
        if(requestUrl.startsWith("//"))
        	requestUrl = requestUrl.substring(1, requestUrl.length());
        int slashIndex = -1;
        String headerHost = BrowserPage.host;
        // Without a direct connection the request goes through the gateway proxy,
        // and the real host is sent in the X-Online-Host header.
        if(requestUrl.startsWith("http://"))
        {
            if(Globals.directConnection)
            	targetUrl = requestUrl;
            else
            {
            	slashIndex = requestUrl.indexOf("/", 7);
            	headerHost = requestUrl.substring(7, slashIndex);
            	// requestUrl stays absolute, so the retry below asks the same host again.
            	targetUrl = Globals.gateway + requestUrl.substring(slashIndex);
            }
        } else
        {
            String hostUrl = "http://" + BrowserPage.host;
            if(Globals.directConnection)
            	targetUrl = hostUrl + requestUrl;
            else
            	targetUrl = Globals.gateway + requestUrl;
        }
        // The session id is added unless "tomesid" already appears anywhere in the URL. "/a.png"
        // gains "?tomesid=…", and "/a.png?x=1" gains "&tomesid=…".
        if(targetUrl.indexOf("tomesid") < 0)
            if(targetUrl.indexOf("?") > 0)
                targetUrl = targetUrl + "&tomesid=" + Globals.sessionId;
            else
                targetUrl = targetUrl + "?tomesid=" + Globals.sessionId;
        
        try
        {
            // Drops any connection still open from an earlier request before opening a new one.
            close();
            connection = (HttpConnection)Connector.open(targetUrl);
            
            if(!Globals.directConnection)
                connection.setRequestProperty("X-Online-Host", headerHost);
            connection.setRequestMethod(method);
            for(int i = 0; i < Globals.httpHeaders.length; i++)
                connection.setRequestProperty(Globals.httpHeaders[i][0], Globals.httpHeaders[i][1]);

            connection.setRequestProperty("Content-Length", "0");
            // Reading a response header sends the request, so every request property must be set
            // before this line.
            String contentType = connection.getHeaderField("Content-Type");
            
            if(contentType == null || !contentType.startsWith("image"))
            {
                if(retryCount < 1)
                {
                    retryCount++;
                    // The retry uses the unchanged requestUrl, so the URL rewriting above runs
                    // again. Its own finally closes its connection.
                    return requestBytes(requestUrl, method);
                } else
                {
                    return null;
                }
            }

            input = connection.openDataInputStream();
            // getLength gives -1 when the server sends no length; the body is then read in
            // 6144-byte chunks until end of stream.
            int length = (int)connection.getLength();
            
            if(length == -1)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[6144];
                int readLength;
                while((readLength = input.read(buffer, 0, buffer.length)) != -1)
                    baos.write(buffer, 0, readLength);
                data = baos.toByteArray();
                baos.close();
            } else
            {
                byte[] buffer = new byte[length];
                int offset = 0;
                while(offset < length)
                {
                    int bytesRead = 0;
                    if((bytesRead = input.read(buffer, offset, length - offset)) == -1)
                        break;
                    offset += bytesRead;
                }

                // A stream that ends before the announced length yields null rather than a
                // truncated image.
                if(offset < length)
                    return null;
                data = buffer;
            }
            // Asks the canvas to repaint after each fetched body.
            MainCanvas.needsRepaint = true;
            if(stopped)
            {
                MainCanvas.needsRepaint = true;
                return null;
            }
            return data;
        }
        catch(OutOfMemoryError o)
        {
            if(!stopped)
            {
                MainCanvas.needsRepaint = true;
            }
            // data is still null here unless the body had already been read in full.
            return data;
        }
        catch(Exception e) { }
        finally
        {
        	close();
        }
        // Reached after any other exception, once finally has closed the connection.
        return null;
    }

    /**
     * Stream and connection are closed separately. Each field is cleared even when its close
     * throws, so a second call does nothing.
     */
    public final void close()
    {
        if(input != null)
            try
            {
            	input.close();
            }
            catch(IOException e) { }
            finally
            {
            	input = null;
            }
        if(connection != null)
            try
            {
            	connection.close();
            }
            catch(IOException e) { }
            finally
            {
            	connection = null;
            }
    }
}
