/*
 * Shows a server-rendered map of a search area, a route, one place or several places, with cross
 * markers over the places and a title naming the selected one. A show call sets the mode fields,
 * then run, on a background thread, builds an HTTP request from them. For several places it first
 * downloads a text description giving marker positions and the image location. It then downloads
 * and decodes the image, reporting progress and errors to the ProgressListener. Keys move the
 * selection among places or markers and shift the title alignment, and paint draws the image below
 * a title strip.
 */
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen extends CommandCanvas implements Runnable
{
    private String host;
    private String path;
    private String mapId;
    private Image mapImage;
    private ProgressListener listener;
    /**
     * Set while run is working so that a second call returns at once.
     */
    boolean running;
    private RouteStep searchArea;
    /**
     * Shape string sent as the sp parameter; set for search areas and routes, cleared by showPlace
     * and showPlaces.
     */
    private String searchSpec;
    private Place singlePlace;
    private Vector places;
    /**
     * Kept between 1 and 10 by setZoom; sent only for maps of a single place.
     */
    private int zoomLevel;
    private boolean singleMode;
    private boolean multiMode;
    private Font smallFont;
    private Font font;
    private String title;
    private String customTitle;
    /**
     * One of Graphics.LEFT, HCENTER or RIGHT; the left and right keys step it one position at a
     * time.
     */
    private int titleAlignment;
    /**
     * Height of the medium font; the image and markers are drawn this far down to leave room for
     * the title, and the requested image height is reduced by it.
     */
    private int fontHeight;
    /**
     * The same index picks both the place whose name is the title and the marker drawn
     * highlighted; -1 means no selection.
     */
    private int selectedIndex;
    /**
     * True when the image can be requested directly; buildRequest sets it false for several
     * places, where a description request must come first.
     */
    private boolean mapFlag;
    /**
     * Filled by buildRequest, replaced by parseDescription with the image location, and cleared
     * after each download.
     */
    private String requestUrl;
    private String requestQuery;

    // Marker positions on the map as returned by the server,
    // stored as short (16 bit) coordinates.
    private Vector markers;

    // Last Error
    private String errorMessage;
    /**
     * Recreated on every load; gathers the title, download details and image size for getLog.
     */
    private StringBuffer log;

    public MapScreen(Display display)
    {
        super(display);
        errorMessage = null;
        log = null;
        mapImage = null;
        markers = null;
        host = null;
        path = null;
        searchArea = null;
        searchSpec = null;
        mapId = null;
        singlePlace = null;
        places = null;
        title = null;
        customTitle = null;
        titleAlignment = Graphics.HCENTER;
        zoomLevel = 9;
        singleMode = false;
        multiMode = false;
        running = false;
        mapFlag = true;
        requestUrl = null;
        requestQuery = null;

        // White background, unlike the black default set by CommandCanvas.
        super.bgBlue = super.bgGreen = super.bgRed = 255;

        smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                 Font.STYLE_PLAIN,
                                 Font.SIZE_SMALL);

        font = Font.getFont(Font.FACE_PROPORTIONAL,
                                 Font.STYLE_PLAIN,
                                 Font.SIZE_MEDIUM);

        // Cached because paint, drawCross and buildRequest all offset by it.
        fontHeight = font.getHeight();
    }

    /**
     * Retrieve the map image, initiated by a background thread
     */
    public void run()
    {
        if(running)
        {
            return;
        }
        running = true;

        // Drops the previous image before downloading so two images are not held at once.
        clearImage();

        errorMessage = null;
        mapImage = loadMapImage();
        if(mapImage == null)
        {
            // loadMapImage leaves errorMessage unset only when an unexpected Throwable such as
            // running out of memory hit the download, so a generic message is shown instead.
            if(errorMessage != null)
            {
                listener.onError("Sorry...", errorMessage);
            }
            else
            {
                listener.onError( "Sorry...",
                        "Unable to retrieve map from server. This may be due to network availabilty or the server may be unavailable. Please try again.");
            }
        }
        else
        {
            listener.onStatus("Finishing");
        }
        // Cleared on success and failure alike so the next run can proceed.
        running = false;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setMapId(String mapId)
    {
        this.mapId = mapId;
    }

    /**
     * Throws NullPointerException for a null area, since getShape is called on it.
     */
    public void showSearchArea(String title, RouteStep selectedArea)
    {
        this.title = title;

        searchArea = selectedArea;

        searchSpec = selectedArea.getShape();
        
        // Area to be shown
        places = null;
        markers = null;
        singlePlace = null;
        singleMode = false;
        multiMode = false;
        // With places null, getCurrentPlace and moveSelection ignore this index.
        selectedIndex = -1;
    }

    public void showRoute(Place end, Place start, String shape)
    {
        searchArea = null;

        markers = null;
        singlePlace = null;
        singleMode = false;
        multiMode = false;

        // Start is element 0 and end element 1, so selection index 0 shows the start place and its
        // name becomes the title.
        places = new Vector(2);
        places.addElement(start);
        places.addElement(end);

        searchSpec = shape;
        selectedIndex = 0;
        title = start.getDisplayName();
    }

    public boolean hasSearchSpec()
    {
        return searchSpec != null;
    }

    public void showArea(RouteStep area)
    {
        showSearchArea(null, area);
    }

    public Place getSinglePlace()
    {
        return singlePlace;
    }

    public void showPlace(Place place)
    {
        places = null;
        markers = null;

        singlePlace = place;

        searchArea = null;
        searchSpec = null;

        singleMode = true;
        multiMode = false;

        title = place.getDisplayName();
        selectedIndex = -1;
    }

    /**
     * An empty vector throws ArrayIndexOutOfBoundsException when element 0 is read for the title.
     */
    public void showPlaces(Vector search)
    {
        places = search;

        markers = null;

        selectedIndex = 0;

        singlePlace = null;
        searchArea = null;
        searchSpec = null;

        singleMode = false;
        multiMode = true;

        title = ((Place)places.elementAt(selectedIndex)).getDisplayName();
    }

    /**
     * Returns at least 1: a null vector, no markers and one marker all count as 1.
     */
    public int getMarkerCount()
    {
        if(markers != null && markers.size() > 1)
        {
            return markers.size();
        }
        return 1;
    }

    public void setMapTitle(String title)
    {
        this.title = title;
    }

    public void setCustomTitle(String title)
    {
        this.customTitle = title;
    }

    public String getMapTitle()
    {
        if(customTitle != null)
        {
            return customTitle;
        }
        return title;
    }

    /**
     * Clamps out-of-range results: zoomIn(3) at level 9 gives 12, stored as 10.
     */
    private void setZoom(int zoom)
    {
        zoomLevel = zoom;

        if(zoomLevel < 1) zoomLevel = 1;
        if(zoomLevel > 10) zoomLevel = 10;

    }

    public boolean isSingleMode()
    {
        return singleMode;
    }

    public boolean isMultiMode()
    {
        return multiMode;
    }

    public void zoomIn(int i)
    {
        setZoom(zoomLevel + i);
    }

    public void zoomOut(int i)
    {
        setZoom(zoomLevel - i);
    }

    /**
     * Together with getZoomOutLevels the sum is always 9; at level 9 one step in and eight out
     * remain.
     */
    public int getZoomInLevels()
    {
        return 10 - zoomLevel;
    }

    public int getZoomOutLevels()
    {
        return zoomLevel - 1;
    }

    public void setListener(ProgressListener listener)
    {
        this.listener = listener;
    }

    public boolean hasMapImage()
    {
        return mapImage !=null;
    }

    /**
     * Dropping the reference and asking for a collection frees image memory before a new download.
     */
    public void clearImage()
    {
        if (mapImage == null)
        {
            return;
        }

        mapImage = null;
        System.gc();
    }

    public String getLog()
    {
        if(log == null)
        {
            return null;
        }
        else
        {
            return log.toString();
        }
    }

    /**
     * Places win over singlePlace; selectedIndex is 0 after showRoute or showPlaces and kept in
     * range by moveSelection.
     */
    public Place getCurrentPlace()
    {
        if(places != null && places.size() > 0)
        {
            return (Place)places.elementAt(selectedIndex);
        }
        else if(singlePlace != null)
        {
            return singlePlace;
        }
        else
        {
            return null;
        }
    }

    protected void keyPressed(int keycode)
    {
        // Fire recentres the title.
        if (keycode == super.keyFire)
        {
            titleAlignment = Graphics.HCENTER;
        }
        else if (keycode == super.keyUp)
        {
            moveSelection(-1);
        }
        else if (keycode == super.keyDown)
        {
            moveSelection(+1);
        }
        else if (keycode == super.keyLeft)
        {
            // Left steps the alignment right to centre to left and does nothing once it is already
            // left.
            switch(titleAlignment)
            {
                case Graphics.HCENTER:
                    titleAlignment = Graphics.LEFT;
                    break;
                case Graphics.RIGHT:
                    titleAlignment = Graphics.HCENTER;
                    break;
            }
        }
        else if (keycode == super.keyRight)
        {
            // Right mirrors the left key: left to centre to right, then stays.
            switch(titleAlignment)
            {
                case Graphics.HCENTER:
                    titleAlignment = Graphics.RIGHT;
                    break;
                case Graphics.LEFT:
                    titleAlignment = Graphics.HCENTER;
                    break;
            }
        }
        else if (keycode == super.keyGameA
              || keycode == super.keyGameB
              || keycode == super.keyGameC
              || keycode == super.keyGameD)
        {
            // Don't do anything
        }
        else if(keycode >= '0' && keycode <= '9')
        {
            // Keypad digits 2, 4, 6 and 8 jump the selection to the top, left, right or bottom
            // marker; selectOutermostMarker ignores other digits.
            selectOutermostMarker(keycode-'0');
        }
        // Repaints after every key, including ignored ones.
        repaint();
    }

    /**
     * Scans every marker, starting from the selected one, and keeps the first strictly more
     * extreme position, so ties keep the current choice. With posY values 40, 10, 10 and index 0
     * selected, digit 2 picks index 1. The title is then read from places at the marker's index.
     */
    protected void selectOutermostMarker(int digit)
    {
        if(markers == null || markers.size() <= 1)
        {
            return;
        }

        int total = markers.size();
        // Requires selectedIndex to be a valid marker index.
        MapPoint selected = (MapPoint)markers.elementAt(selectedIndex);

        switch(digit) {
            // Select the topmost marker
            case 2:
                 for (int i = 0; i < total; i++)
                {
                    MapPoint point = ((MapPoint)markers.elementAt(i));
                    if(point.posY < selected.posY)
                    {
                        selected = point;
                        selectedIndex = i;
                    }
                }
                title = ((Place)places.elementAt(selectedIndex)).getDisplayName();
                break;
                // Select the leftmost marker
            case 4:
                 for (int i = 0; i < total; i++)
                {
                    MapPoint point = ((MapPoint)markers.elementAt(i));
                    if(point.posX < selected.posX)
                    {
                        selected = point;
                        selectedIndex = i;
                    }
                }
                title = ((Place)places.elementAt(selectedIndex)).getDisplayName();
                break;
                // Select the rightmost marker
            case 6:
                 for (int i = 0; i < total; i++)
                {
                    MapPoint point = ((MapPoint)markers.elementAt(i));
                    if(point.posX > selected.posX)
                    {
                        selected = point;
                        selectedIndex = i;
                    }
                }
                title = ((Place)places.elementAt(selectedIndex)).getDisplayName();
                break;
                // Select the bottommost marker
            case 8:
                 for (int i = 0; i < total; i++)
                {
                    MapPoint point = ((MapPoint)markers.elementAt(i));
                    if(point.posY > selected.posY)
                    {
                        selected = point;
                        selectedIndex = i;
                    }
                }
                title = ((Place)places.elementAt(selectedIndex)).getDisplayName();
                break;
            default:
                break;
        }
         repaint();
    }

    /**
     * Wraps around both ends: with three places and index 0, a step of -1 gives -1, which becomes
     * 2.
     */
    private void moveSelection(int update)
    {
        if(places == null)
        {
            return;
        }
        int max = places.size();

        if(max == 0)
        {
            return;
        }

        selectedIndex += update;
        if(selectedIndex < 0)
        {
            selectedIndex = max-1;
        }
        if(selectedIndex >= max)
        {
            selectedIndex = 0;
        }

        title = ((Place)places.elementAt(selectedIndex)).getDisplayName();
    }

    protected void paint(Graphics g)
    {

        // Clears the whole screen before drawing, since the image may not cover it.
        g.setColor(super.bgRed,super.bgGreen,super.bgBlue);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (mapImage != null)
        {
            // Drawn below the title strip, whose height the request already subtracted.
            g.drawImage(mapImage, 0, fontHeight, Graphics.TOP | Graphics.LEFT);

            if(markers != null)
            {
                drawMarkers(g);
            }

            // Drawn after the markers so the title strip covers any cross near the top edge.
            if(title != null)
            {
                drawTitle(g);
            }
            
        }
        else
        {
            g.setColor(0, 0, 0);
            g.drawString(
                    "Map Unavailable",
                    getWidth() / 2,
                    0,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawTitle(Graphics g)
    {
        Font current = font;
        // Falls back to the small font when the text is at least the screen width; small text may
        // still be clipped.
        if(current.stringWidth(title) >= getWidth())
        {
            current = smallFont;
        }

        g.setFont(current);

        int align = Graphics.HCENTER;
        // Any value other than LEFT or RIGHT keeps the centred default.
        switch(titleAlignment) {
            case Graphics.LEFT:
                align = Graphics.LEFT;
                break;
             case Graphics.RIGHT:
                align = Graphics.RIGHT;
                break;
             case Graphics.HCENTER:
                align = Graphics.HCENTER;
                break;
        }

        int x = 0;
        int y = 0;

        switch(align)
        {
            case Graphics.LEFT:
                x = 0;
                break;
            case Graphics.RIGHT:
                // With the RIGHT anchor, x at the full width puts the text's right edge on the
                // screen edge.
                x = getWidth();
                break;
            default:
                x = getWidth()/2;
        }
        y = 0;

        // Two pixels taller than the font: the text sits one pixel down at y+1.
        int height = current.getHeight()+2;
 
        // Blanks the strip with the background colour so the map does not show through behind the
        // text.
        g.setColor(super.bgRed,super.bgGreen,super.bgBlue);
        g.fillRect(0,y,getWidth(),height);
        if(display.isColor())
        {
            g.setColor(0xff,0x00,0x00);
        }
        else
        {
            g.setGrayScale(0);
        }
        
        g.drawString(title, x, y+1, align | Graphics.TOP);
    }

    private void drawMarkers(Graphics g)
    {
        if(markers == null)
        {
            return;
        }
        int max = markers.size();

        int cross;
        // Fewer markers get larger crosses: up to 2 use 7, up to 10 use 6, more use 5.
        if(max <= 2)
        {
            cross = 7;
        }
        else if(max <= 10)
        {
            cross = 6;
        }
        else
        {
            cross = 5;
        }

        if(display.isColor())
        {
            g.setColor(0x00,0xc0,0xc0);
        }
        else
        {
            g.setGrayScale(128);
        }
        for(int i = 0; i < markers.size(); i++)
        {
            // The selected marker is skipped here and drawn last so it sits on top of the others.
            if(i == selectedIndex)
            {
                continue;
            }
            MapPoint point = (MapPoint)markers.elementAt(i);
            drawCross(g, point.posX, point.posY, cross);
        }
        if(display.isColor())
        {
            g.setColor(0xff,0x00,0x00);
        }
        else
        {
            g.setGrayScale(0);
        }
        MapPoint point = (MapPoint)markers.elementAt(selectedIndex);
        // Drawn in red or black, one pixel larger than the others.
        drawCross(g, point.posX, point.posY,cross+1);
  }
 
    // Draw a cross centered at point x,y with its arms extending out by length
    // pixels on each side of x,y
    private void drawCross(Graphics g, int x, int y, int length)
    {
        // Marker positions are relative to the image, which starts fontHeight below the top.
        y += fontHeight;

        // Arm length chooses the stroke thickness: a length of 7, the selected marker among two
        // places, gives 2, that is, five parallel lines per diagonal.
        int i;
        if(length <= 5)
        {
            i = 1;
        }
        else if(length <= 7)
        {
            i = 2;
        }
        else if(length <= 9)
        {
            i = 3;
        }
        else
        {
            i = 4;
        }

        // Draw center cross
        for(int offset = -i; offset <= i; offset++)
        {
            // Both diagonals are shifted sideways by offset, so each is 2i+1 pixels thick; at
            // offset 0 they run from x-7 to x+7 for a length of 7.
            g.drawLine(x - length + offset, y - length, x + length + offset, y + length);
            g.drawLine(x - length + offset, y + length, x + length + offset, y - length);
        }
    }

    /**
     * Retrieve a map image
     * @return
     * Map image or null on failure, in which case errorMessage may describe the failure
     */
    private Image loadMapImage()
    {
        // Returns null on any failure; errorMessage then holds the reason except after an
        // unexpected Throwable.
        Image image = null;

        errorMessage = null;

        // A fresh log each time, so getLog reports only the latest load.
        log = new StringBuffer();

        if(title != null)
        {
            log.append("\n" + title);
        }

        // Sets requestUrl, requestQuery and mapFlag from the current mode.
        buildRequest();

        // For several places the marker positions and the image location
        // are retrieved from the web service first
        if (!mapFlag)
        {
            // Replaces requestUrl and requestQuery with the image location read from the
            // description and fills markers.
            downloadDescription();
        }

        // Only download if no errors encountered in description phase
        if(errorMessage == null)
        {
            // Download the actual bitmap
            image = downloadImage();
        }

        // The final log line records either the failure or the decoded image size.
        log.append((image == null)?"\nNo map image":"\nMap H:" + image.getHeight() + " W:" + image.getWidth());

        return (image);
    }

    /**
     * Download a map image from a web service
     * @return
     * The map image or null if the image cannot be retrieved
     */
    private Image downloadImage()
    {
        Image image = null;
        byte[] imageBytes = null;
        try
        {
            // Resets the cancel flag first so an earlier cancellation does not stop this download.
            listener.setCancelled(false);

            WebService service = new WebService();
            // Uses the request from buildRequest or, for several places, the location read by
            // parseDescription.
            imageBytes = service.download(
                    requestUrl,
                    requestQuery,
                    listener,
                    log,
                    "Getting map...",
                    4000,
                    requestQuery != null);
            // Cleared at once so a later load cannot reuse a spent request.
            requestUrl = null;
            requestQuery = null;
            service = null;

            // An empty response keeps any earlier message, or else is reported as having no data.
            if (imageBytes == null || imageBytes.length == 0)
            {
                if(errorMessage == null)
                {
                    errorMessage = "Map contains no data";
                }
                imageBytes = null;
                return (null);
            }
            try
            {
                // Progress 99 marks decoding, the last step before the image is ready.
                listener.onProgress(99,"Creating image");

                // createImage decodes the whole array; the catches below map its documented
                // exceptions to messages.
                image = Image.createImage(
                    imageBytes,
                    0,
                    imageBytes.length);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                errorMessage = "Map image data specifies an invalid range";
            }
            catch (NullPointerException e)
            {
                errorMessage = "Map image is null";
            }
            catch (IllegalArgumentException e)
            {
                errorMessage = "Map image data is incorrectly formatted or otherwise cannot be decoded";
            }

        }
        catch (InterruptedIOException ioe)
        {
            errorMessage = "Interrupted while retrieving map from server " + ioe.toString();
        }
        catch (IOException ioe)
        {
            errorMessage = "Map Error: Error retrieving map from server " + ioe.toString();
        }
        catch (Exception e)
        {
            errorMessage = "Map Error: " + e.toString();
        }
        catch (Throwable t)
        {
            // Errors such as running out of memory leave the image unset
        }
        finally
        {
            // Cleared on every exit path, including failures, so the next load starts fresh.
            imageBytes = null;
            requestUrl = null;
            requestQuery = null;
        }
        return image;
    }

    /**
     * Retrieve a small piece of text from the map web service containing
     * the location of the map image and the positions of the markers on it.
     */
    private void downloadDescription()
    {
        // Failures only set errorMessage, which loadMapImage checks to skip the image download.
        try
        {
            listener.setCancelled(false);

            WebService service = new WebService();
            byte[] descBytes = service.download(
                requestUrl,
                requestQuery,
                listener,
                log,
                "Getting map desc...",
                800,
                true);

            // The request is spent; parseDescription fills it again from the response.
            service = null;
            requestUrl = null;
            requestQuery = null;

            try
            {
                // Decoded with the platform default encoding; any failure inside parsing, such as
                // a bad number, ends up in the catch below.
                parseDescription(new String(descBytes));
            }
            catch (Exception e)
            {
                errorMessage = "Unable to determine map location";
            }
            finally
            {
                descBytes = null;
            }

        }
        catch (InterruptedIOException ioe)
        {
            errorMessage = "Map Error: Interrupted while retrieving map description from server ";
        }
        catch (IOException ioe)
        {
            errorMessage = "Map Error: IO Error retrieving map description from server " + ioe;
        }
        catch (Exception e)
        {
            errorMessage = "Error while retrieving map description from server " + e;
        }
    }

    /**
     * Expects three lines: a first one that is skipped, a location line whose text after '=' holds
     * the image URL and query split at '?', and a marker line whose text after '=' lists the
     * markers. A location line "L=u?q" yields url "u" and query "q".
     */
    private void parseDescription(String text)
    {
        // Temp parameter used to hold the value of the marker set
        String markerParams = null;

        int length = text.length();

        int start = 0;
        int end = 0;

        // Find end of Content Length line
        for (int i = start; i < length; i++)
        {
            // Without any newline start stays 0 and the location search begins at the first
            // character.
            if (text.charAt(i) == '\n')
            {
                start = i + 1;

                break;
            }
        }

        // Find end of Location line
        for (int i = start; i < length; i++)
        {
            if (text.charAt(i) == '\n')
            {
                end = i;

                // Extract location line
                int keyStart = text.indexOf("=", start);
                if (keyStart >= 0)
                {
                    // With no '?' keyEnd is -1 and substring throws, which downloadDescription
                    // reports as an unknown map location.
                    int keyEnd = text.indexOf("?", keyStart);

                    requestUrl = text.substring(keyStart + 1, keyEnd);

                    requestQuery = text.substring(keyEnd + 1, end);
                }
                // The marker search starts on the line after the location.
                start = end + 1;

                break;
            }
        }

        // Find end of marker line, which may also end the text
        for (end = start; end < length && text.charAt(end) != '\n'; end++)
        {
        }

        // Extract marker line
        int keyStart = text.indexOf("=", start);
        // A marker line without '=' leaves markerParams null, which parseMarkers turns into no
        // markers.
        if (keyStart >= 0)
        {
            markerParams = text.substring(keyStart + 1, end);
        }
        
        parseMarkers(markerParams);    
    }
           

    /**
     * @param icons
     * Marker descriptions separated by '@'
     * @throws NumberFormatException
     * If a marker position cannot be parsed
     */
    private void parseMarkers(String icons)
    {
        if(icons == null)
        {
            markers = null;
            return;
        }

        // Sized for one marker per place and trimmed after parsing.
        markers = new Vector(places.size());

        int start = 0;
        int end = 0;
        // Splits on '@': "1,2,3,4@5,6,7,8" yields two markers, the last one parsed after the loop.
        while ((end = icons.indexOf("@", start)) > 0)
        {
            parseMarker(icons.substring(start, end));
            start = end + 1;
        }
        parseMarker(icons.substring(start));

        markers.trimToSize();
}

    /**
     * Reads four comma-separated integers and places the marker at the centre of the box they
     * give: "10,20,30,40" yields x 20 and y 30. MapPoint stores both as shorts.
     */
    private void parseMarker(String icon)
    {
        int start = 0;
        int end = 0;

        end = icon.indexOf(",", start);
        int llx = Integer.parseInt(icon.substring(start, end));
        start = end + 1;

        end = icon.indexOf(",", start);
        int lly = Integer.parseInt(icon.substring(start, end));
        start = end + 1;

        end = icon.indexOf(",", start);
        int urx = Integer.parseInt(icon.substring(start, end));
        start = end + 1;

        int ury = Integer.parseInt(icon.substring(start));
        
        int x = (llx + urx)/2;
        int y = (lly + ury)/2;

        markers.addElement(new MapPoint(this, x, y));
    }

    /**
     * Build a request to retrieve a map from the server. The request is
     * stored as the server url and the query string.
     */
    private void buildRequest()
    {
        requestUrl = null;
        requestQuery = null;

        Settings settings = Settings.getInstance();

        // The same URL is used for direct image requests and for description requests.
        requestUrl = ("http://" + host + path);

        StringBuffer sb = new StringBuffer();

        // Modes are checked in order: search area, single place, one place in the list, several
        // places. A route has two places and a shape, so it takes the last branch and also gets
        // sp.
        if (searchArea != null)
        {
            // Margin in pixels around the area, sent as llmar.
            int latlonMarginPixels = 10;

            sb.append("&t=s");
            sb.append("&llmin=" + searchArea.getLatLonMin());
            sb.append("&llmax=" + searchArea.getLatLonMax());
            sb.append("&llmar=" + latlonMarginPixels);

            mapFlag = true;
        }
        else if (singlePlace != null)
        {
            sb.append("&t=m");
            sb.append("&ll=" + singlePlace.getPoint());
            sb.append("&z=" + zoomLevel);
            // The single marker is placed at the place's own point.
            sb.append("&icon=" + singlePlace.getPoint() + ",,,,");

            mapFlag = true;
        }
        else if (places != null && places.size() == 1)
        {
            GeoPoint point = ((Place)places.elementAt(0)).getPoint();

            sb.append("&t=m");
            sb.append("&ll=" + point);
            sb.append("&z=" + zoomLevel);
            sb.append("&icon=" + point + ",,,,");

            mapFlag = true;
        }
        else if(places != null && places.size() > 1)
        {
            // A 1 by 1 icon, e.gif, is named for each place; the crosses drawn locally mark the
            // places.
            int iconWidth = 1;
            int iconHeight = 1;

            String iconUrl = "e.gif";

            // Bounds cover all places, enlarged to at least 500 m across.
            GeoBounds bounds = buildBounds();

            sb.append("&t=m");

            sb.append("&llmin=" + bounds.getMin());
            sb.append("&llmax=" + bounds.getMax());
            sb.append("&icd=" + iconWidth + "," + iconHeight );
            for(int i = 0; i < places.size(); i++)
            {
                // One ficon per place, in the order of places, which selectedIndex also follows.
                sb.append("&ficon=" + ((Place)places.elementAt(i)).getPoint() + "," + "," + iconUrl + ",,");
            }
             sb.append("&llmar=15");
            // Marker positions are retrieved with a description first
            mapFlag = false;
        }

        // Search areas and routes add their shape; place modes cleared it earlier.
        if (searchSpec != null)
        {
            sb.append("&sp=" + searchSpec);
        }

        // The units code follows the avoid-highways setting, K when it is on and R otherwise.
        sb.append("&units=" + (settings.isAvoidHighways() ? "K" : "R" ));
        sb.append("&fmt=png");
        sb.append("&gdt=0");
        sb.append("&cr=0");

        sb.append("&w=" + getWidth());
        // Height minus fontHeight so the image fits below the title strip.
        sb.append("&h=" + (getHeight() - fontHeight)); // Make room for Screen title

        if(mapId != null)
        {
            sb.append("&id=" + mapId);
        }

        // Added only when the image is requested directly; for several places the description
        // request omits it.
        if(mapFlag)
        {
            sb.append("&map=1"); 
        }

        requestQuery = sb.toString();
    }

    /**
     * Generate a geographic window large enough to hold all places.
     * If there is only one place then the window is centered on
     * that point.
     */
    private GeoBounds buildBounds()
    {
        // With one place the bounds are a single point and are then expanded equally on all sides.
        if(places == null || places.size() == 0)
        {
            return null;
        }

        GeoBounds bounds = new GeoBounds(((Place)places.elementAt(0)).getPoint());
        for(int i = 1; i < places.size(); i++)
        {
            bounds.includePoint(((Place)places.elementAt(i)).getPoint());
        }
        // Span in meters, taking the larger of the two directions.
        int span = Math.max(bounds.getLonSpan(),bounds.getLatSpan());
        if(span < 500)
        {
            // Widens small bounds to at least 500 m: a span of 100 expands by 200 on each side,
            // giving 500 in that direction.
            bounds.expand((500 - span)/2);
        }
        return bounds;
    }

  }
