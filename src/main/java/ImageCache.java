import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The ImageCache class will download images from a remote host
 * and move them into record store.  Images are checked against
 * record store before attempting to fetch from remote host.
 * <P>
 *
 */
public class ImageCache
    extends Canvas
    implements Runnable
{

    /** the cached images, indexed by record store name */
    private Hashtable images;

    /** the pending images to load */
    private Hashtable pendingImages;

    /** display to determine color capabilities */
    private Display display;

    /** remote host */
    private String host;

    /** path on remote host where images are found */
    private String basePath;

    /** status listener */
    private ProgressListener listener;

    /** thread is active */
    boolean loading = false;

    /** total data loaded this session in bytes */
    private int bytesLoaded;

    /** string buffer for debugging */
    private StringBuffer log;

    /**
     * Constructor for the ImageCache
     *
     * @param display required to determine color capabilities
     */
    public ImageCache(Display display)
    {
        // pendingImages stays null until the first queueImage call, and run needs it to be
        // non-null.
        this.display = display;
        this.host = null;
        this.basePath = null;
        this.images = new Hashtable();
        this.pendingImages = null;
        this.bytesLoaded = 0;
        log = new StringBuffer();
    }

    /**
     * Adds an image to the queue and marks it to be kept in memory once loaded.
     *
     * @param name application name of image to be downloaded
     */
    public void requestImage(String name)
    {
        queueImage(name, true);
    }

    /**
     * Queues a name for the next run. If keep is true, the loaded image is kept in memory; if
     * false, it is only fetched so it lands in the record store. Queuing the same name again
     * replaces its flag.
     */
    public void queueImage(String name, boolean keep)
    {
        if (pendingImages == null) {
            pendingImages = new Hashtable();
        }
        pendingImages.put(name, new Boolean(keep));
    }

    /**
     * Checks memory, then the record store, then the network. An image found this way is not added
     * to the in-memory table, and any IOException gives null.
     */
    public Image getImage(String name)
    {
        Image img = (Image) images.get(name);
        if (img == null) {
            try {
                img = fetchImage(name);
            } catch (IOException e) {
            }
        }
        return img;
    }

    /**
     * Sets the ProgressListener to be notified of status.
     *
     * @param listener that is to be notified of status.
     */
    public void setListener(ProgressListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns bytes downloaded this session.
     *
     * @return bytes downloaded this session
     */
    public int getBytesLoaded()
    {
        return this.bytesLoaded;
    }

    /**
     * Returns contents of log.
     *
     * @return log
     */
    public String toString()
    {
        return log.toString();
    }

    /**
     * Thread loop.  It will fetch all the pending images and load them into
     * the images hash.  An onProgress call is made as images are loaded.
     */
    public void run()
    {
        // A second call while a load is in progress returns at once without touching the queue.
        if (loading) {
            return;
        }
        loading = true;
        bytesLoaded = 0;
        // This runs outside the try, so setListener and at least one queueImage must come before
        // run.
        listener.onProgress(1, "Getting resources");
        Thread.yield();
        Image img = null;
        // Replaces the in-memory table, so images kept by an earlier run are dropped.
        images = new Hashtable(pendingImages.size());
        try {
            Enumeration e = pendingImages.keys();
            // The loop body only runs when there is at least one entry, so max is never zero. For
            // example, 3 entries report 33, 66 and 100.
            int max = pendingImages.size();
            int now = 0;
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                Boolean keep = (Boolean) pendingImages.get(name);
                // A kept entry whose fetch gives null makes Hashtable.put throw, which ends the
                // loop through the error path.
                img = fetchImage(name);
                if (keep.booleanValue()) {
                    images.put(name, img);
                }
                ++now;
                listener.onProgress((100 * now) / max, "Loading...");
                Thread.yield();
            }
            listener.onStatus("Finishing");
            // The queue is cleared only after every entry has loaded. After a failure it stays, so
            // the next run retries all of it.
            pendingImages = null;
            Runtime.getRuntime().gc();
        } catch (Exception ioe) {
            listener.onError("Sorry...", "Unable to load image resources. " +
                "This may be due to server availability or network issues. " +
                "Please try again later.");
        } finally {
            loading = false;
        }
    }

    /**
     * This method will look up the record store and return an Image instance
     * if found or null if not found or valid.
     *
     * @param name of the key to lookup in the record store
     * @return Image instance or null
     */
    private Image loadFromRecordStore(String name)
    {
        RecordStore rs = null;
        Image img = null;
        try {
            // Passing false means a missing store throws RecordStoreNotFoundException, and that is
            // caught below as a plain miss.
            rs = RecordStore.openRecordStore(name, false);
            // just get the first one
            int recId = 1;
            int size = rs.getRecordSize(recId);
            byte[] record = new byte[size];
            rs.getRecord(recId, record, 0);
            img = Image.createImage(record, 0, size);
            // this assumes only one record is stored per name        
            bytesLoaded += size;
            log.append("Restored " + name + ":" + size + " " + 
                img.getWidth() + "x" + img.getHeight() + "\n");
        } catch (RecordStoreException rsoe) {
        } finally {
            closeStore(rs);
        }
        return img;
    }

    private void saveToRecordStore(String name, byte[] data)
    {
        RecordStore rs = null;
        try {
            // Open/create the record store
            rs = RecordStore.openRecordStore(name, true);
            // if there are no records
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(data, 0, data.length);
            } // otherwise, there are records
            else {
                rs.setRecord(1, data, 0, data.length);
            }
            // A downloaded image is counted here once, not in fetchImage.
            bytesLoaded += data.length;
        } catch (RecordStoreNotFoundException rsnfe) {
            // Could not find/create record store, ignore
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Method called by platform to force display.
     *
     * @param g graphics context
     */
    public void paint(Graphics g)
    {
    }

    /**
     * Sets the host to download images from
     *
     * @param host domain name
     */
    public void setHost(String host)
    {
        this.host = host;
    }

    /**
     * Sets the base path on the host where images are found.
     *
     * @param path root path to download from
     */
    public void setBasePath(String path)
    {
        this.basePath = path;
    }

    /**
     * Will check record store for image.  If not found, it will be fetched
     * from the remote host.
     *
     * @param name image to fetch
     * @return Image instance
     * @exception IOException
     * @exception InterruptedIOException
     * @exception SecurityException
     */
    private Image fetchImage(String name)
        throws IOException, InterruptedIOException, SecurityException
    {
        Image img = loadFromRecordStore(name);
        if (img != null) {
            return img;
        }
        String uri = buildUrl(name);
        WebService web = new WebService();
        byte[] data = web.download(uri, null, null, log, null, 2000, false);
        if ((data == null) || (data.length==0)){
            log.append(name + " contains no data");
            return null;
        }
        // Decoding comes before saving, so data that throws on decoding is never written to the
        // record store.
        img = Image.createImage(data, 0, data.length);
        saveToRecordStore(name, data);
        log.append("Saved " + name + ":" + data.length + " " + 
            img.getWidth() + "x" + img.getHeight() + "\n");
        data = null;
        return img;
    }

    private String buildUrl(String name)
    {
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("http://");
        strbuf.append(host);
        strbuf.append(basePath);
        // Colour displays get the colour set. Otherwise 16 or more grey levels get the grey set,
        // and anything less gets the mono set.
        if (display.isColor()) {
            strbuf.append("/images/color/");
        } else if (display.numColors() >= 16) {
            strbuf.append("/images/gray/");
        } else {
            strbuf.append("/images/mono/");
        }
        strbuf.append(name);
        return strbuf.toString();
    }

    /**
     * Method used internally to close the record store specified by the given
     * object.
     *
     * @param store record store reference to close
     */
    private static void closeStore(RecordStore store)
    {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException rsnoe) {
            // ok
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
    }
}
