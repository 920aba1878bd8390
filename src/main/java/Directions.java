/*
 * A driving-directions MIDlet. It reads service hosts, paths and limits from application
 * properties, then loads its images on a background thread behind a splash screen. After that it
 * shows a carousel main menu, from which the user finds places, builds a route, pages through
 * route steps and fetches maps. Every screen sends its commands to commandAction, which dispatches
 * on the string in currentScreen, so each show method must set that field to the name its handler
 * tests for. Each network task runs on a new thread kept in worker and reports through the one
 * resultListener, whose next and error screens are set before the thread starts. Places, the last
 * map, the route and settings persist through Favorites, RouteStore and Settings, and are written
 * back on pause and on unconditional destroy.
 */
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

public class Directions extends MIDlet implements CommandListener {

    // debugging switches
    private static final String PROP_FAVORITES = "Favorites-Key";

    /**
     * Filled from the MIDlet-Version property. initApplication resets Settings whose stored name
     * differs from it, and the license screen prints it and stores it as the settings name on
     * first run.
     */
    private static String version;
    /**
     * Base license date fields, used only on first run: showLicense passes year, month and day to
     * settings.setDate when the year field is nonzero, so a zero year keeps whatever date Settings
     * already holds.
     */
    private static int licenseYear = 2010;
    private static int licenseMonth = 10;
    private static int licenseDay = 3;
    /**
     * Property whose integer value replaces licensePeriodDays when present; a value that is not a
     * decimal integer makes Integer.parseInt throw during start-up.
     */
    private static final String PROP_LICENSE_PERIOD = "Midlet-License-Period";
    /**
     * Trial length in days. On first run, when the base date lies more than this many days from
     * now, showLicense passes this value to settings.addDays before saving.
     */
    private static int licensePeriodDays = 10;   // days

    // WebService constants
    private static final String PROP_MAP_HOST = "Map-Host";
    /**
     * Names of the application properties for each service host and path; readAppProperties copies
     * each into the matching instance field, and an absent property leaves that field null.
     */
    private static final String PROP_MAP_SVC = "Map-Service";
    private static final String PROP_GEOCODE_HOST = "Geocode-Host";
    private static final String PROP_GEOCODE_SVC = "Geocode-Service";
    private static final String PROP_ROUTE_HOST = "Route-Host";
    private static final String PROP_ROUTE_SVC = "Route-Service";
    private static final String PROP_RESOURCE_HOST = "Resource-Host";
    private static final String PROP_RESOURCE_SVC = "Resource-Service";
    /**
     * The identifier read from this property is passed as the service id to the geocode and route
     * services and as the map id to the map canvas.
     */
    private static final String PROP_SERVICE_ID = "Service-Identifier";

    // application hosts
    private String mapHost;
    /**
     * Host and path pairs handed to the worker objects just before each thread starts: map to
     * MapScreen, geocode to GeocodeService, route to RouteService, and resource to both ImageCache
     * and AirportTable.
     */
    private String mapService;
    private String geocodeHost;
    private String geocodeService;
    private String routeHost;
    private String routeService;
    private String resourceHost;
    private String resourceService;
    private String serviceIdentifier;
    /**
     * addDemoPlaces calls equals on this value directly, so the Favorites-Key property must be
     * present by the time the first-run license screen runs.
     */
    private String favoritesKey;

    /**
     * MIDlet-Data-Size parsed as an int, or 0 when the property is absent; initApplication hands
     * it to Settings.setMaxStorage.
     */
    private int dataSize;

    // images
    private static String splashImageName = "polly.png";
    /**
     * Colour components for the splash background; createSplash applies them after setting black
     * as the general background colour.
     */
    private static int splashRed = 0, splashGreen = 0, splashBlue = 0;
    /**
     * Image names requested from the resource loader; loadImages fetches them back from the cache
     * by the same names, so a renamed image must change in both places through these fields.
     */
    private static String routeCmdImageName = "routecmd.png";
    private static String mapCmdImageName   = "mapcmd.png";
    private static String redBallImageName  = "redball.png";
    private static String bgImageName       = "bg.png";
    private static String bgSmallImageName  = "bgsmall.png";

    /**
     * All four stay null until initMainScreen calls loadImages; createMainMenu reads widths and
     * heights from every one of them, so the main menu can only be built after image loading has
     * finished.
     */
    Image routeIcon = null;
    Image mapIcon = null;
    Image redBallIcon = null;
    Image backgroundImage = null;

    // display variable
    Display display = null;

    // first run indicator and announcement ticker
    private static boolean firstRun = true;
    private Ticker       ticker = null;
    // flag for check if the application has been correctly started
    private boolean started; 
    /**
     * Text of the Default-Ticker property, placed on the connection form when it is created and
     * again on each showConnection.
     */
    private static String tickerText;


    // Objects
    ImageCache  resourceLoader = null;
    /**
     * Record store of saved places. It also holds the last location and the last map under keys
     * that begin with three dots. It is null until image loading completes, and saveState uses
     * that null to tell that there is nothing to save yet.
     */
    Favorites   favorites = null;
    Settings    settings = null;
    
    /**
     * The place the user is working with. The address and intersection forms, the airport list, My
     * Places and the map Use command each replace it, and saveState stores it under the
     * last-location key.
     */
    private static Place  currentPlace;
    /**
     * Last single place shown on a map, stored under the last-map key each time a one-place map is
     * displayed, and offered as the last item of the map menu.
     */
    private static Place  lastMap;
    /**
     * Map canvas reused across zoom steps and the map-matches help page. Leaving the map, any task
     * error and showStepAt set it to null, and each map entry point creates a new one when it
     * finds null.
     */
    private static MapScreen  mapCanvas;
    /**
     * Airport lookup result; it is both the worker's Runnable and the data source for the airport
     * list, whose indices match its own.
     */
    private static AirportTable  airportTable;
    /**
     * One listener instance shared by every background task; its next and error screens belong to
     * whichever task set them last.
     */
    private static TaskListener  resultListener;
    /**
     * Set to this MIDlet in initApplication; every screen registers it, so every command reaches
     * commandAction.
     */
    private static CommandListener commandListener;

    /**
     * Set just before the image loader starts. onStatus checks it before any next-screen target,
     * runs initMainScreen once, and initMainScreen clears it so later task completions follow
     * nextScreen.
     */
    private boolean         resourcesReady;   // indicator that resources are ready to use
    /**
     * Set by startGeocode as the geocoder's decoder. showMapForLocation reads it once and sets it
     * to null, and showMainScreen also drops it.
     */
    private AddressParser   pendingResults; // hold results from geocode while display map
    /**
     * The listener joins it when a task ends and then clears it; each start method overwrites it
     * with the new thread before starting that thread.
     */
    private Thread          worker;  // last worker thread

    // Main screen
    private CarouselCanvas  mainScreen;
    
    // Forms
    private Form    connectionForm = null;
    /**
     * Kept while its screen is current so saveState can read what was typed; the form handlers
     * null it on Back, Main and Done.
     */
    private Form    addressForm = null;
    private Form    intersectionForm = null;
    /**
     * Rebuilt from favorites.getKeys each time My Places opens; handleFavorites reads the selected
     * string back and uses it as the record key.
     */
    private List    favoritesList = null;
    private String  favoritesReturnScreen = null;
    /**
     * Rows are in the same order as airportTable's entries, so the list's selected index is used
     * directly as the table index.
     */
    private List    airportList = null;
    private String  airportsReturnScreen = null;
    /**
     * Non-interactive gauge from 0 to 100, created with the connection form; showConnection sets
     * it to 0, onProgress raises it and onStatus sets it to 100.
     */
    private Gauge   progressGauge = null;
    /**
     * Zero-based index of the route step shown. handleStepScreen reads it back from the step
     * canvas on each command, and onStatus resets it to 0 when a new route arrives.
     */
    private int     stepIndex = 0;
    /**
     * Display mode handed to each new step canvas and read back from it on every command, so a
     * mode chosen on one step carries to the next.
     */
    private int     stepMode = 2;

   // map viewer logic
    private boolean         mapReady = false;

    // Route Types List
    private Form            routePrefsForm  = null;
    /**
     * Holds four entries for route modes 0, 1, 2 and 4. Mode 3 has no entry, so index 3 stands for
     * mode 4 in both showRoutePrefs and handleRoutePrefs.
     */
    private ChoiceGroup     routeTypeChoice = null;
    private ChoiceGroup     instructionsChoice = null;

    // Timezone form
    private Form timezoneForm = null;
    /**
     * Built with its form by showTimezones and set to null by handleTimezone after any command.
     */
    private ChoiceGroup timezoneChoice = null;


    // Commands
    private static final Command  exitCommand    = new Command("Exit",  Command.EXIT, 99);
    /**
     * Within one command type, MIDP places lower priority numbers first on the device menu, so
     * Stop, Done, OK and the other priority-1 commands lead their menus.
     */
    private static final Command  stopCommand    = new Command("Stop",  Command.STOP, 1);
    private static final Command  backCommand    = new Command("Back",  Command.BACK, 10);
    private static final Command  doneCommand    = new Command("Done",  Command.OK, 1);
    private static final Command  okCommand      = new Command("OK",    Command.OK, 1);
    private static final Command  routeCommand   = new Command("Route", Command.OK, 1);
    private static final Command  stepsCommand   = new Command("Steps", Command.OK, 1);
    private static final Command  showMapCommand = new Command("Show Map",  Command.OK, 1);
    private static final Command  nextCommand    = new Command("Next",  Command.OK, 1);
    private static final Command  useCommand     = new Command("Use",  Command.OK, 1);
    // secondary commands
    private static final Command  aboutCommand   = new Command("About",  Command.SCREEN, 30);
    /**
     * Secondary menu commands. Handlers compare Command objects, not labels, so the two "Options"
     * commands and the two "Route" labels (routeCommand and routeMenuCommand) each lead to their
     * own action.
     */
    private static final Command  clearFormCommand  = new Command("Clear Form",  Command.SCREEN, 4);
    private static final Command  clearRouteCommand = new Command("Clear Route", Command.SCREEN, 10);
    private static final Command  deleteCommand  = new Command("Delete",  Command.SCREEN, 3);
    private static final Command  findCommand    = new Command("Find",    Command.SCREEN, 6);
    private static final Command  firstCommand   = new Command("First",   Command.SCREEN, 5);
    private static final Command  infoCommand    = new Command("Info",    Command.SCREEN, 50);
    private static final Command  lastCommand    = new Command("Last",    Command.SCREEN, 6);
    private static final Command  licenseCommand = new Command("License", Command.SCREEN, 40);
    private static final Command  mainCommand    = new Command("Main",    Command.SCREEN, 20);
    private static final Command  stepMapCommand = new Command("Step Map", Command.SCREEN, 7);
    private static final Command  routeMapCommand = new Command("Route Map", Command.SCREEN, 7);
    private static final Command  mainOptionsCommand = new Command("Options",  Command.SCREEN, 99);
    private static final Command  prevCommand    = new Command("Prev",  Command.SCREEN, 2);
    private static final Command  returnRouteCommand = new Command("Return Route",  Command.SCREEN, 9);
    private static final Command  summaryOptionsCommand = new Command("Options",  Command.SCREEN, 99);
    private static final Command  routeMenuCommand   = new Command("Route",  Command.SCREEN, 8);
    private static final Command  zoomInCommand      = new Command("Zoom In",  Command.SCREEN, 3);
    private static final Command  zoomOutCommand     = new Command("Zoom Out",  Command.SCREEN, 4);
    private static final Command  zoomIn2xCommand    = new Command("Zoom In 2X", Command.SCREEN, 5);
    private static final Command  zoomOut2xCommand   = new Command("Zoom Out 2X", Command.SCREEN, 6);
    private static final Command helpCommand         = new Command("Help",  Command.SCREEN, 99);
    /**
     * Bound to the carousel's second soft key rather than added to its menu; handleMainCommand
     * shows diagnostics for the carousel's last action when it arrives.
     */
    private static final Command debugCommand        = new Command("DEBUG",  Command.SCREEN, 99);

    // Screen state
    private String currentScreen = null;
    /**
     * Screen the map viewer and route preferences go back to. It also serves as the error screen
     * for map fetches, so callers set it before starting the map worker.
     */
    private String returnScreen = null;
    /**
     * Screen that handleTransition opens when a message or help page is dismissed. A null target
     * means the message offered only Exit, and dismissing it destroys the MIDlet.
     */
    private String transitionTarget = null;

    // Some map diagnostic info
    private String diagMapInfo = null;


    /**
     * All real setup waits for startApp, where the display is fetched; started stays false until
     * initApplication has run.
     */
    public Directions() {
        started = false;
    }

    /**
     * The task listener: a ProgressListener that is also told which screen follows a task's
     * success and which its failure.
     */
    abstract static class TaskListener implements ProgressListener {
        /**
         * Screen name that onStatus switches to after a task succeeds; a null target sends the
         * user to the main screen.
         */
        public abstract void setNextScreen(String screen);

        public abstract void setErrorScreen(String screen);
    }


    /** Creates the main window and
        starts background thread to load images.
    */
   public void startApp() throws MIDletStateChangeException {

       // Fetched on each start and resume; releaseResources sets it to null on destroy.
       display = Display.getDisplay(this);

       // If first run then start application.
       if (!started) {
           // Full setup runs once: initApplication sets started to true, so later resumes skip it.
           initApplication();
       }
       // A pause closed My Places, so a resume opens it again.
       else if (favorites != null) {
           favorites = new Favorites("MyPlaces");
           favorites.setMaxBytes(3000);
           favorites.setMaxRecords(20);
       }
   }

   public void pauseApp() {
       // Stores the open form's place, the last location and settings, then closes the favorites
       // store; startApp reopens the store on resume.
       saveState();
   }

   /**
    * Honours only an unconditional request. A conditional one throws MIDletStateChangeException,
    * and the Exit handlers catch that by returning to the main screen.
    */
   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
       if (unconditional)  {
           if (started) {
                   // cleanup code here...
               saveState();
               releaseResources();
           }
           // notify the Application Management software that the
           // MIDlet has entered the 'destroyed' state using the
           // notifyDestroyed() method.
           notifyDestroyed();

       }
       else
       {
           // the MIDlet rejects the request. The destroyApp() throws
           // a MIDletStateChangeException to indicate the MIDlet
           // refusal.
           throw new MIDletStateChangeException("Directions");
       }

   }

   /**
    * Order matters: the open form is read into currentPlace before saveLastLocation writes it, and
    * settings are saved before favorites is closed, because saveLastLocation writes into that
    * store. A failure while closing is ignored.
    */
   private void saveState() {
       // Favorites opens when loading ends; a pause on the loading splash has nothing to save.
       if (favorites == null) {
           return;
       }
       // Read from screen to ensure last values preserved.

       if (currentScreen.equals("Address")) {
           // addressForm is still set while the Address screen is current, because the form
           // handlers only null it when the user leaves the screen.
           currentPlace = readAddressForm(addressForm);
       }
       else if (currentScreen.equals("Intersection")) {
           currentPlace = readIntersectionForm(intersectionForm);
       }
       saveLastLocation();
       settings.save();

       // save data base
       try {
           favorites.close();
       } catch (RecordStoreException ex) {
       }
   }

   /**
    * Drops references so their memory can be collected and clears the route data. Resetting
    * started means a later startApp would run initApplication again.
    */
   private void releaseResources() {
       display = null;
       mainScreen = null;
       connectionForm = null;
       mapReady = false;
       RouteStore.clear();  // unload route data to free memory
       addressForm = null;
       intersectionForm = null;
       resultListener = null;
       worker = null;
       favorites = null;
       airportTable = null;
       settings = null;
       started = false;
   }

    /**
     * Order matters. Properties come first because version and data size feed Settings. The
     * listener is built next because createSplash needs it. The connection form follows because
     * onProgress uses its gauge. loadResources comes last because it starts the first worker.
     */
    private void initApplication() {
       readAppProperties();

       // Check the expiration date
       settings = Settings.load();
          // See if settings are from a different version of the application.
       if (!settings.nameEquals(version)) {
           // Indicates there was an update.  Zero setting struct.
           settings = Settings.reset();
       }
       // Storage limit comes from the MIDlet-Data-Size property, which is 0 when that property is
       // absent.
       Settings.setMaxStorage(dataSize);

       // Set up result listener for WebService tasks.
       commandListener = this;
       // Listener for every background task. The task that finishes calls onStatus, or onError if
       // it fails. Each caller sets nextScreen and errorScreen before it starts its worker, so the
       // answer depends on which task ran last. setCancelled sets the flag that onProgress hands
       // back to the worker; a cancelled task ends without changing the screen.
       resultListener = new TaskListener() {
                   // Per-task targets, overwritten by each caller before its worker starts. A null
                   // errorScreen makes onError's message offer only Exit.
                   String nextScreen = null;
                   String errorScreen = null;
                   boolean cancelled = false;

                   // Cleared by each start method right before its thread starts, so a Stop
                   // pressed during an earlier task cannot cancel the new one.
                   public void setCancelled(boolean cancel) {
                               // set by user to cancel
                           cancelled = cancel;
                   }

                   public void setNextScreen(String screen) {
                       nextScreen = screen;
                   }

                   public void setErrorScreen(String screen) {
                       errorScreen = screen;
                   }

                   // Runs when a task reports success. It updates the connection title when given
                   // a message, fills the gauge, joins the worker, then chooses the next screen
                   // unless the task was cancelled.
                   public void onStatus(String message) {
                       if (message != null) {
                           connectionForm.setTitle(message);
                       }
                       progressGauge.setValue(100);
                       // Joins the finished worker before switching screens so at most one worker
                       // is referenced; a worker that reports its own end is not joined, as a
                       // thread cannot wait for itself. The finally block clears the field even if
                       // the join is interrupted.
                       if (worker != null) {
                           try {
                           if (worker != Thread.currentThread()) {
                               worker.join();
                           }
                           }
                           catch(InterruptedException ex) {
                           }
                           finally {
                               worker = null;
                           }
                       }

                       // A task the user stopped leaves the screen to the user.
                       if (cancelled) {
                           return;
                       }
                       // Checked before nextScreen because the image loader sets nextScreen to
                       // SplashScreen, yet its completion must build the main screen first.
                       if (resourcesReady) {
                               // Initialization has just completed of resources.
                           initMainScreen();
                       }
                       else if (nextScreen == null) {
                           showMainScreen();
                       }
                        else if (nextScreen.equals("RouteSummary")) {
                            // A new route starts at its first step. If saveRoute returns a
                            // message, it is shown first, and its OK leads on to the summary
                            // through transitionTarget.
                            stepIndex = 0;
                            String msg = saveRoute();
                            if (msg != null) {
                                transitionTarget = nextScreen;
                                showTransitionMessage("Route Status", msg, nextScreen);
                            }
                            else {
                                Runtime.getRuntime().gc();
                                showRouteSummary();
                            }
                        }
                        else if (nextScreen.equals("Airports")) {
                            Runtime.getRuntime().gc();
                            showAirports();
                        }
                        else if (nextScreen.equals("MapViewer")) {
                            // Keeps the canvas log for the diagnostics page, then shows the map
                            // or, in multi-match mode, the matches help page first.
                            diagMapInfo = mapCanvas.getLog();
                            setupMapCommandsForCanvas();
                        }
                        else if (nextScreen.equals("SplashScreen")) {
                            Runtime.getRuntime().gc();
                            // Target used when the loader's own completion arrives after
                            // initialization, so the splash is shown again with its OK key.
                            createSplash(true, resourceLoader.getImage(splashImageName));
                        }
                        else if (nextScreen.equals("ShowMap")) {
                            Runtime.getRuntime().gc();
                            showMapForLocation();
                        }
                    }

                    // Joins and clears the worker like onStatus, then drops the map canvas so the
                    // next map request builds a fresh one. A cancelled task shows no message,
                    // since Stop already returned to the main screen.
                    public void onError(String title, String message) {
                        if (worker != null) {
                            try {
                            if (worker != Thread.currentThread()) {
                                worker.join();
                            }
                            }
                            catch(InterruptedException ex) {
                            }
                            finally {
                                worker = null;
                            }
                        }
                        Runtime.getRuntime().gc();
                        if (mapCanvas != null) {
                            diagMapInfo = mapCanvas.getLog();
                        }
                        mapCanvas = null;
                        if (!cancelled) {
                            showTransitionMessage(title, message, errorScreen);
                        }
                    }

                    // The return value tells the worker whether the user pressed Stop. A progress
                    // of 0 or less changes only the title, so a message-only report does not move
                    // the gauge back.
                    public boolean onProgress(int progress, String message) {
                        if (message != null) {
                            connectionForm.setTitle(message);
                        }
                        if (progress > 0) {
                            progressGauge.setValue(progress);
                        }
                        return cancelled;
                    }

        };

       // No task is running yet; loadResources sets the first worker.
       worker = null;
       connectionForm = createConnectionForm(commandListener);
       loadResources();  // resource load appropriately calls initialization.
       started = true;
   }

   /**
    * Reads every application property once at start. A present but non-numeric data size or
    * license period makes Integer.parseInt throw NumberFormatException, which stops
    * initialization.
    */
   private void readAppProperties() {
       String dataSizeText = getAppProperty("MIDlet-Data-Size");
       dataSize = (dataSizeText == null) ? 0 : Integer.parseInt(dataSizeText);

        version = getAppProperty("MIDlet-Version");
        tickerText = getAppProperty("Default-Ticker");
        String periodText = getAppProperty(PROP_LICENSE_PERIOD);
        if (periodText != null) {
            licensePeriodDays = Integer.parseInt(periodText);
        }

       mapHost = getAppProperty(PROP_MAP_HOST);
       mapService = getAppProperty(PROP_MAP_SVC);
       geocodeHost = getAppProperty(PROP_GEOCODE_HOST);
       geocodeService = getAppProperty(PROP_GEOCODE_SVC);
       routeHost = getAppProperty(PROP_ROUTE_HOST);
       routeService = getAppProperty(PROP_ROUTE_SVC);
       resourceHost = getAppProperty(PROP_RESOURCE_HOST);
       resourceService = getAppProperty(PROP_RESOURCE_SVC);
       serviceIdentifier = getAppProperty(PROP_SERVICE_ID);

       favoritesKey = getAppProperty(PROP_FAVORITES);
   }

   /**
    * Runs when image loading reports success. Images are loaded before createMainMenu needs their
    * sizes, favorites is opened before loadLastLocation reads from it, and RouteStore is loaded
    * before its size is recorded.
    */
   private void initMainScreen() {
        // Called when resource loading is complete
        loadImages();
        // Records how many bytes the image loader fetched in Settings, then detaches the splash
        // from the loader so later loader events do not reach it.
        Settings.setCurrentImage(resourceLoader.getBytesLoaded());
        resourceLoader.setListener(null);

        favorites     = new Favorites("MyPlaces");
        favorites.setMaxBytes(3000);
        favorites.setMaxRecords(20);

        RouteStore.load();
        mapReady = false;
        Settings.setCurrentRoute(RouteStore.getStoreSize());

        loadLastLocation();  // reads currentPlace and lastMap

        mainScreen = createMainMenu();
        mainScreen.setCommandListener(commandListener);
        routePrefsForm = createRoutePrefsForm(commandListener);

        // Check the expiration date
        if (isLicenseValid()) {
            showMainScreen(); // valid
        }
        else {
                // license screen is just wrapper for entire readme
            showLicense(); // expired
        }

        resourcesReady = false; // only want initialization to trigger once
    }

    // Pick up the loaded images from the resource loader.
    private void loadImages() {
        routeIcon = resourceLoader.getImage(routeCmdImageName);
        mapIcon = resourceLoader.getImage(mapCmdImageName);
        redBallIcon = resourceLoader.getImage(redBallImageName);
        // Uses the same height test as loadResources, so the background name asked for here is the
        // one that was requested: height 120 picks the large image, height 100 the small one.
        backgroundImage = resourceLoader.getImage(resourceLoader.getHeight() > 100? bgImageName : bgSmallImageName);
    }

    /**
     * False both when no license date has been stored (first run) and when the stored date is
     * past; initMainScreen sends both cases to showLicense, which stores the date on first run.
     */
    private boolean isLicenseValid() {
        if (!settings.isDateSet()) {
            // First run: license date not yet set.
            return false;
        }

        // check for expired application
        if (settings.isPast()) {
            return false;
        }

        // app still good
        return true;
    }

    /**
     * LEFT at the first step and RIGHT at the last open the route menu.
     */
    private StepScreen createStepScreen(CommandListener commandListener) {
        // A new step canvas is built for every step shown; both soft keys carry the route menu
        // command.
        StepScreen stepcanvas;
        stepcanvas = new StepScreen(display);
        stepcanvas.addCommand(nextCommand);
        stepcanvas.addCommand(firstCommand);
        stepcanvas.addCommand(lastCommand);
        stepcanvas.addCommand(stepMapCommand);
        stepcanvas.addCommand(mainCommand);
        stepcanvas.addCommand(backCommand);
        stepcanvas.addCommand(routeMenuCommand);
        stepcanvas.addCommand(helpCommand);
        stepcanvas.setLeftCommand(routeMenuCommand);
        stepcanvas.setRightCommand(routeMenuCommand);
        stepcanvas.setCommandListener(commandListener);
        return stepcanvas;
    }

    /**
     * Also assigns progressGauge as a side effect. The gauge's maximum of 100 matches the value
     * onStatus sets when a task finishes.
     */
    private Form createConnectionForm(CommandListener commandListener) {
        Form form = new Form("Route Status");
        progressGauge = new Gauge(null, false, 100, 0);
        form.append(progressGauge);
        form.setTicker(new Ticker(tickerText));
        form.addCommand(stopCommand);
        form.setCommandListener(commandListener);
        return form;
    }

    /**
     * Item order is the contract with handleOptions, which maps indices 0, 1 and 2 to route
     * preferences, timezone and the help toggle. The help label reflects the current setting, so
     * handleOptions rebuilds the list after each toggle.
     */
    private List createOptionsList(CommandListener commandListener) {
        List menu;
        menu = new List("Options", Choice.IMPLICIT);
        menu.append("Route Prefs", null);
        menu.append("Set Timezone", null);
        if (settings.isHelpEnabled()) {
            menu.append("Help is ON", null);
        }
        else {
            menu.append("Help is OFF", null);
        }
        menu.addCommand(doneCommand);
        menu.addCommand(backCommand);
        menu.setCommandListener(commandListener);
        if (settings.isHelpEnabled()) {
            menu.setTicker(new Ticker("Set routing preferences, set time zone for use in route ticker, or turn off tickers tips."));
        }
        return menu;
    }

   private Form createRoutePrefsForm(CommandListener commandListener) {
       Form form = new Form("Route Prefs");

       // Entries follow the mode names for 0, 1, 2 and 4, in that order; showRoutePrefs and
       // handleRoutePrefs both translate between mode numbers and these positions.
       routeTypeChoice = new ChoiceGroup("Route Type:", Choice.EXCLUSIVE);
       routeTypeChoice.append(Settings.routeTypeName(0), null);
       routeTypeChoice.append(Settings.routeTypeName(1), null);
       routeTypeChoice.append(Settings.routeTypeName(2), null);
       routeTypeChoice.append(Settings.routeTypeName(4), null);
       form.append(routeTypeChoice);

       instructionsChoice = new ChoiceGroup("Instructions:", Choice.EXCLUSIVE);
       instructionsChoice.append("Brief", null);
       instructionsChoice.append("Extended", null);
       form.append(instructionsChoice);

       form.addCommand(backCommand);
       form.addCommand(doneCommand);
       form.setCommandListener(commandListener);
       if (settings.isHelpEnabled()) {
           form.setTicker(new Ticker("Select " + doneCommand.getLabel() + " when finished"));
       }
       return form;
   }

   /**
    * Builds a new form each time. The stored zone is matched by prefix: a stored "PST" fails
    * against GMT through MT and selects index 6. When no entry matches, the EXCLUSIVE group keeps
    * its default first selection.
    */
   private Form createTimezoneForm(CommandListener commandListener) {
       Form form = new Form("Timezone");
       timezoneChoice = new ChoiceGroup("Select Timezone:", Choice.EXCLUSIVE);

       String[] zones = {  "GMT",
                           "EST",
                           "EDT",
                           "CST",
                           "CDT",
                           "MT",
                           "PST",
                           "PDT"
                           };
       String currentZone = settings.getTimeZone();
       for (int i = 0; i < zones.length; i++) {
           timezoneChoice.append(zones[i], null);
           if (zones[i].startsWith(currentZone)) {
               timezoneChoice.setSelectedIndex(i, true);
           }
       }

       if (settings.isHelpEnabled()) {
           form.setTicker(new Ticker("Select local timezone. Some phones require this to be GMT"));
       }

       form.append(timezoneChoice);

       form.addCommand(backCommand);
       form.addCommand(doneCommand);
       form.setCommandListener(commandListener);
       return form;
   }

   /**
    * Lays out the carousel from image sizes. Example: canvas 240x320, background 100 high, icons
    * 40 wide and 20 high, selector 10 wide. menuHeight is 308 and spaceLeft is 308-130=178, so
    * topMargin is 59 and the background sits at y 59. The route icon goes at y 228 and x
    * (240-50)/2+10=105, and the map icon at y 243.
    */
   private CarouselCanvas createMainMenu() {
        CarouselCanvas carousel;
        carousel = new CarouselCanvas (display);

        // get the indentation for the center of the carousel
        Font menuFont = null;
        int  menuHeight = carousel.getHeight() - 12; // some room at bottom
        int  menuWidth = carousel.getWidth();
        carousel.setSelector(redBallIcon);

        int menuOffset = 0;
        // menuOffset ends as the wider command icon plus the selector width, so the x computation
        // centres the selector-and-icon pair and then steps right past the selector.
        if (routeIcon.getWidth() > menuOffset) {
            menuOffset = routeIcon.getWidth();
        }
        if (mapIcon.getWidth() > menuOffset) {
            menuOffset = mapIcon.getWidth();
        }
        menuOffset += redBallIcon.getWidth();

        // set spacing
        int itemSpacing = 15;
        // Twice the item spacing is reserved below the background for the two menu rows when
        // checking whether the scroll indicator fits.
        int spacer = 2 * itemSpacing;

        // set indicator positions
        carousel.setIndicatorVisible(true);
        int bgHeight = backgroundImage.getHeight();
        int bgWidth = backgroundImage.getWidth();
        int spaceLeft = menuHeight - (bgHeight + spacer);
        if (spaceLeft < 0) {  // too small.  remove scroller
            carousel.setIndicatorVisible(false);
            spaceLeft = 0;
        }
        int topMargin = spaceLeft/3;
        int y = topMargin;
        carousel.setOverlay(backgroundImage, -1, y);  // set y position, -1 means center horizontally
        // Moves below the background by another top margin, then to the vertical centre of the
        // first icon row.
        y += topMargin + bgHeight + routeIcon.getHeight() / 2;

        int x = (menuWidth - menuOffset) / 2 + redBallIcon.getWidth();  // ref to redball for x
        carousel.addSimpleItem(routeIcon, x, y);
        y += itemSpacing;
        carousel.addSimpleItem(mapIcon, x, y);
        y += itemSpacing;

        carousel.addCommand(exitCommand);
        carousel.addCommand(okCommand);
        carousel.addCommand(mainOptionsCommand);
        carousel.addCommand(aboutCommand);
        carousel.addCommand(infoCommand);
        carousel.addCommand(helpCommand);
        // OK sits on the first soft key and DEBUG on the second, and debugCommand is not added to
        // the menu.
        carousel.setFirstCommand(okCommand);
        carousel.setSecondCommand(debugCommand);
       return carousel;
    }

    /**
     * Item order matches handleFindPlace's cases 0 to 3: address form, intersection form, state
     * chooser for airports, and My Places.
     */
    private List createPlaceMenu(String title, CommandListener commandListener) {
        List menu;
        menu = new List(title, Choice.IMPLICIT);
        menu.append("Address", null);
        menu.append("Intersection", null);
        menu.append("Airport", null);
        menu.append("My Places", null);
        menu.addCommand(routeMenuCommand);
        menu.addCommand(backCommand);
        menu.addCommand(mainCommand);
        menu.setCommandListener(commandListener);

        if (settings.isHelpEnabled()) {
            menu.setTicker(new Ticker("Enter an address or intersection, or choose an airport or saved location."));
        }
        return menu;
    }

    /**
     * Field order is the contract with readAddressForm and clearForm, which read items 0 to 4 by
     * position.
     */
    private Form createAddressForm(String title, Place place,
                                  CommandListener commandListener) {
        Form form;
        TextField num;
        TextField str;
        TextField cty;
        TextField ste;
        TextField zip;

        form = new Form(title);
        num = new TextField("Number", "", 6, TextField.NUMERIC);
        str = new TextField("Street:", "", 30, TextField.ANY);
        cty = new TextField("City:", "", 20, TextField.ANY);
        ste = new TextField("State:", "", 3, TextField.ANY);
        zip = new TextField("Zip:", "", 5, TextField.NUMERIC);

        if (place != null) {
            // In MIDP, setString throws IllegalArgumentException when text breaks a field's
            // constraints or maximum size, and substring throws for a zip shorter than five
            // characters. The catch then stops prefilling, so fields after the failing one stay
            // empty while the form still opens.
            try {
                if (place.getAddress() != null) {
                    num.setString(place.getAddress());
                }
                if (place.getStreet() != null) {
                    str.setString(place.getStreet());
                }
                if (place.getCity() != null) {
                    cty.setString(place.getCity());
                }
                if (place.getState() != null) {
                    ste.setString(place.getState());
                }
                if (place.getZip() != null) {
                    // Only the first five characters fit the 5-character zip field: "62701-1234"
                    // becomes "62701".
                    zip.setString(place.getZip().substring(0,5));
                }
            }
            catch (Exception ex) {

            }
        }

        form.append(num);
        form.append(str);
        form.append(cty);
        form.append(ste);
        form.append(zip);
        form.addCommand(doneCommand);
        form.addCommand(clearFormCommand);
        form.addCommand(backCommand);
        form.addCommand(helpCommand);
        form.setCommandListener(commandListener);
        if (settings.isHelpEnabled()) {
            // Help is on so show the tool tip
            form.setTicker(new Ticker("Choose " + doneCommand.getLabel() + " when finished.  See 'Help' for more information."));
        }
        return form;
    }
    /**
     * Same five-field layout as the address form, except that item 0 is the street and item 1 the
     * cross street, as readIntersectionForm and clearForm expect.
     */
    private Form createIntersectionForm(String title, Place place,
                                        CommandListener commandListener) {
        Form form;
        TextField str1;
        TextField str2;
        TextField cty;
        TextField ste;
        TextField zip;

        form = new Form(title);
        str1 = new TextField("Street:", "", 30, TextField.ANY);
        str2 = new TextField("Cross Street:", "", 30, TextField.ANY);
        cty = new TextField("City:", "", 20, TextField.ANY);
        ste = new TextField("State:", "", 3, TextField.ANY);
        zip = new TextField("Zip:", "", 5, TextField.NUMERIC);

        if (place != null) {
            try {
                if (place.getStreet() != null) {
                    str1.setString(place.getStreet());
                }
                if (place.getCrossStreet() != null) {
                    str2.setString(place.getCrossStreet());
                }
                if (place.getCity() != null) {
                    cty.setString(place.getCity());
                }
                if (place.getState() != null) {
                    ste.setString(place.getState());
                }
                if (place.getZip() != null) {
                    zip.setString(place.getZip().substring(0,5));
                }
            }
            catch (Exception ex) {

            }
        }

        form.append(str1);
        form.append(str2);
        form.append(cty);
        form.append(ste);
        form.append(zip);
        form.addCommand(doneCommand);
        form.addCommand(clearFormCommand);
        form.addCommand(backCommand);
        form.addCommand(helpCommand);
        form.setCommandListener(commandListener);
        if (settings.isHelpEnabled()) {
            // HELP is on so show tool tip
            form.setTicker(new Ticker("Choose " + doneCommand.getLabel() + " when finished.  See 'Help' for more information."));
        }
        return form;
    }

    /**
     * Called once, from the first-run branch of showLicense. It seeds My Places with two sample
     * places only when favoritesKey equals a fixed key. Each save failure is ignored so that
     * start-up continues.
     */
    private void addDemoPlaces() {
        Place place = new Place();

        if (favoritesKey.equals("RAND")) {
            place.setName("Example Company");
            place.setAddress("123");
            place.setStreet("Example Ave");
            place.setCity("Springfield");
            place.setState("IL");
            place.setZip("62701");
            try {
                favorites.save(place);
            }
            catch (Exception ex) {

            }

            // A new Place for the second sample, an intersection with no house number and no zip.
            place = new Place();
            place.setAddress(null);
            place.setName("Haight & Ashbury");
            place.setStreet("Haight St");
            place.setCrossStreet("Ashbury St");
            place.setCity("San Francisco");
            place.setState("CA");
            place.setZip(null);
            try {
                favorites.save(place);
            }
            catch (Exception ex) {

            }
        }
    }

    /**
     * Returns a new Place rather than changing currentPlace. The cross street is set to empty so
     * the place reads as a street address.
     */
    private Place readAddressForm(Form form) {
        Place aplace = new Place();
        String addr;

        addr = ((TextField)form.get(0)).getString();
        // A leading minus, which the NUMERIC field accepts, is stripped: "-12" becomes "12".
        if (addr != null && addr.startsWith("-")) {
            // Junk as leading input
            aplace.setAddress(addr.substring(1));
        }
        else {
            aplace.setAddress(addr);
        }
        aplace.setStreet(((TextField)form.get(1)).getString());
        aplace.setCity(((TextField)form.get(2)).getString());
        // State is trimmed and cut to two characters: " ca " becomes "ca" and "CAL" becomes "CA".
        String state = ((TextField)form.get(3)).getString().trim();
        aplace.setState(state.length() > 2 ? state.substring(0,2) : state);
        aplace.setZip(((TextField)form.get(4)).getString());
        aplace.setCrossStreet("");
        return aplace;
    }

    private Place readIntersectionForm(Form form) {
        Place aplace = new Place();
        aplace.setStreet(((TextField)form.get(0)).getString());
        aplace.setCrossStreet(((TextField)form.get(1)).getString());
        aplace.setCity(((TextField)form.get(2)).getString());
        String state = ((TextField)form.get(3)).getString().trim();
        aplace.setState(state.length() > 2 ? state.substring(0,2) : state);
        aplace.setZip(((TextField)form.get(4)).getString());
        // The house number is set to empty so the place reads as an intersection.
        aplace.setAddress("");
        return aplace;
    }

    /**
     * On the first call after loading, it shows the splash with an OK key instead. That OK calls
     * this method again, which now takes the else branch. Dropping the map canvas and pending
     * geocode results before the gc frees map data.
     */
    private void showMainScreen() {
        if (firstRun) {
            // startup logo
            firstRun = false;
            createSplash(true, resourceLoader.getImage(splashImageName));
         }
        else {
            mapCanvas = null;
            pendingResults = null;
            Runtime.getRuntime().gc();
            display.setCurrent(mainScreen); // return from sub screen
            currentScreen = "Main";
        }
    }

    /**
     * A new menu is built each time, so the help ticker follows the current setting.
     */
    private void showFindPlace() {
        currentScreen = "FindPlace";
        List menu = createPlaceMenu("Find Place", commandListener);
        display.setCurrent(menu);
    }

    /**
     * Item order maps to handleUsePlace's cases 0 to 3. currentPlace must not be null, since the
     * title uses its display name.
     */
    private void showUsePlace() {
        Runtime.getRuntime().gc();
        List menu = new List("Use Place: " +
                             currentPlace.getDisplayName(), Choice.IMPLICIT);
        menu.append("Use as Orig", null);
        menu.append("Use as Dest", null);
        menu.append("Show Map", null);
        menu.append("Save Place", null);
        menu.addCommand(backCommand);
        menu.addCommand(mainCommand);
        menu.addCommand(routeMenuCommand);
        menu.setCommandListener(commandListener);
        menu.setTicker(new Ticker("Choose 'Save Place' to save location in your 'My Places' list."));
        currentScreen = "UsePlace";
        display.setCurrent(menu);
    }

    /**
     * Positions matter: handleMapPlace acts on indices 0, 2, 3, 4 and 6. Indices 1 and 5 are
     * headings and do nothing when chosen.
     */
    private void showMapPlace() {
        Runtime.getRuntime().gc();
        List menu = new List("Show Map Of:", Choice.IMPLICIT);
        menu.append("  -New Place", null);
        menu.append("Route Maps:", null);
        Place aplace = RouteStore.getOrigin();
        menu.append("  -" + ((aplace == null) ? "<None>" : aplace.getDisplayName()), null);
        aplace = RouteStore.getDestination();
        menu.append("  -" + ((aplace == null) ? "<None>" : aplace.getDisplayName()), null);
        // The overview row is real only when the stored route is fresh for the current route mode;
        // handleMapPlace repeats the same check before mapping it.
        if (RouteStore.isFresh(settings.getRouteMode())) {
            menu.append("  -Overview", null); // run map with overview bitmap map
        } else {
            menu.append("  -<None>", null);
        }
        menu.append("Last Map:", null);
        aplace = lastMap;
        menu.append("  -" + ((aplace == null) ? "<None>" : aplace.getDisplayName()), null);
        menu.addCommand(backCommand);
        menu.addCommand(mainCommand);
        menu.setCommandListener(commandListener);
        if (settings.isHelpEnabled()) {
            menu.setTicker(new Ticker("Select map you wish to retrieve"));
        }
        currentScreen = "MapPlace";
        display.setCurrent(menu);
    }

    /**
     * The name field is prefilled with the place's display name; handleNamePlace keeps the old
     * name when the field is left empty.
     */
    private void showNamePlace() {
        Form form = new Form("Name Place?");
        form.append(new TextField("Name:",
                           currentPlace.getDisplayName(), 30, TextField.ANY));
        form.addCommand(doneCommand);
        form.addCommand(backCommand);
        form.setCommandListener(commandListener);
        if (settings.isHelpEnabled()) {
            form.setTicker(new Ticker("Choose name to be used in 'My Places' list."));
        }
        currentScreen = "NamePlace";
        display.setCurrent(form);
    }

    /**
     * A new form each time, prefilled from currentPlace, which changes from this form only on Done
     * or when saveState runs on pause.
     */
    private void showAddressForm() {
        addressForm = createAddressForm( "Address",
                                       currentPlace, commandListener);
        display.setCurrent(addressForm);
        currentScreen = "Address";
    }

    private void showIntersectionForm() {
        intersectionForm = createIntersectionForm( "Intersection",
                                       currentPlace, commandListener);
        display.setCurrent(intersectionForm);
        currentScreen = "Intersection";
    }

    /**
     * An empty store shows a message that returns to Find Place; otherwise the list shows the
     * store's keys, which handleFavorites uses to load or delete.
     */
    private void showFavorites() {
        if (favorites.getCount() == 0) {
            showTransitionMessage("No Places",
                                   "No locations currently defined in My Places",
                                   "FindPlace");
        }
        else {
            favoritesList = new List("My Places", Choice.IMPLICIT, favorites.getKeys(), null);
            favoritesList.addCommand(okCommand);
            favoritesList.addCommand(deleteCommand);
            favoritesList.addCommand(backCommand);
            favoritesList.setCommandListener(commandListener);
            favoritesList.setTicker(new Ticker("Choose a saved place to use for origin, destination or new map."));

            display.setCurrent(favoritesList);
            currentScreen = "Favorites";
        }
    }

    /**
     * The airport table is both the Runnable and the result holder. Targets are set before
     * showConnection, and the cancel flag is cleared just before start. Errors return to the
     * current screen, which is the state chooser.
     */
    private void startAirportSearch(String state)  {
        Runtime.getRuntime().gc();
        airportTable = new AirportTable(state, resultListener);
        airportTable.setHost(resourceHost);
        airportTable.setPath(resourceService);
        worker = new Thread(airportTable);
        resultListener.setNextScreen("Airports");
        resultListener.setErrorScreen(currentScreen);
        showConnection();
        resultListener.setCancelled(false);
        worker.start();
    }
    /**
     * Called from onStatus once the airport worker finishes. An empty result shows a message that
     * returns to the state chooser.
     */
    private void showAirports() {
        if (airportTable.getCount() == 0) {
            showTransitionMessage("No Airports",
                                   "No major airports found in " +
                                   airportTable.getCode(),
                                   "StateChooser");
        }
        else {
            String[] choices = airportTable.getDescriptions();
            airportList = new List(airportTable.getCode() + " Airports",
                                   Choice.IMPLICIT,
                                   choices,
                                   null);
            airportList.addCommand(infoCommand);
            airportList.addCommand(backCommand);
            airportList.setCommandListener(commandListener);
            if (settings.isHelpEnabled()) {
                // Show the help text
                airportList.setTicker(new Ticker("Choose Menu > " + infoCommand.getLabel() + " to see airport name"));
            }
            display.setCurrent(airportList);
            currentScreen = "Airports";
        }
    }

    /**
     * A new chooser is built each time; handleStateChooser reads the chosen code from the current
     * displayable on OK.
     */
    private void showStateChooser() {
        StateChooserList chooser = new StateChooserList(display);
        chooser.setCommandListener(commandListener);
        chooser.addCommand(backCommand);
        chooser.addCommand(okCommand);
        chooser.setFirstCommand(okCommand);
        display.setCurrent(chooser);
        currentScreen = "StateChooser";
    }

    /**
     * A null place goes straight back to the main menu.
     */
    private void startGeocode() {
        if (currentPlace == null) {
            // nothing to geocode
            showMainScreen();
            return;
        }

        // The geocoder writes its matches into pendingResults through the decoder. On success
        // onStatus goes to ShowMap, whose showMapForLocation consumes them; errors return to the
        // Use Place menu.
        GeocodeService service = new GeocodeService(resultListener);
        service.setHost(geocodeHost);
        service.setPath(geocodeService);
        service.setServiceId(serviceIdentifier);
        service.setServiceName("Locations");
        service.setLocation(currentPlace);
        pendingResults = new AddressParser();
        service.setDecoder(pendingResults);
        worker = new Thread(service);
        resultListener.setNextScreen("ShowMap");
        resultListener.setErrorScreen("UsePlace");
        showConnection();
        resultListener.setCancelled(false);
        worker.start();
    }

    /**
     * Sets Directions as the return screen so Back on the map reopens the step. A canvas that
     * already holds an image is shown again without a fetch; otherwise the current step is framed
     * and fetched.
     */
    private void showStepScreen() {
        returnScreen = "Directions";
        if (mapCanvas != null && mapCanvas.hasMapImage()) {
            setupMapCommandsForCanvas(); // map already loaded
        }
        else {
            if (mapCanvas == null) {
                mapCanvas = new MapScreen(display);
            }
            mapCanvas.showArea((RouteStep) RouteStore.getSegment(stepIndex));
            // Titles are one-based: stepIndex 0 of a 12-step route reads "Step 1 of 12".
            mapCanvas.setMapTitle("Step " + (stepIndex+1) + " of " + RouteStore.getRouteSize());
            startMapViewer();
        }
    }

    /**
     * Frames the whole route between the stored origin and destination; callers set returnScreen
     * first, since it becomes the error target.
     */
    private void showRouteMap() {
        if (mapCanvas == null) {
            mapCanvas = new MapScreen(display);
        }
        mapCanvas.showRoute(RouteStore.getOrigin(), RouteStore.getDestination(), RouteStore.getRouteName());
        startMapViewer();
    }

    /**
     * Three-way choice. A place with coordinates is mapped directly. Waiting geocode results are
     * mapped as one place or many markers. Otherwise a usable place is geocoded first, and that
     * geocode's success calls this method again, which then finds pendingResults.
     */
    private void showMapForLocation() {
        if (mapCanvas == null) {
            mapCanvas = new MapScreen(display);
        }
        if (currentPlace != null && currentPlace.hasPoint()) {
            mapCanvas.showPlace(currentPlace);
            startMapViewer();
        }
        else if (pendingResults != null && pendingResults.getAddresses() != null) {
            // Use pending address results if present
            Vector addrs = pendingResults.getAddresses();
            pendingResults = null;
            // One match maps that place but keeps the typed place's name as the title; several
            // matches put a marker for each, and setupMapCommandsForCanvas then shows the matches
            // help page.
            if (addrs.size() == 1) {
                // One hit, update text to reflect geocode result
                mapCanvas.showPlace((Place) addrs.elementAt(0));
                mapCanvas.setMapTitle(currentPlace.getDisplayName());
            }
            else {
                // Multiple hits, display a marker for each
                mapCanvas.showPlaces(addrs);
                mapCanvas.setCustomTitle(currentPlace.getDisplayName());
            }
            startMapViewer();
        }
        else {
            // Search location not set
            if (currentPlace != null && currentPlace.isUsable()) {
                // Geocode if a place is set
                startGeocode();  // worker to geocode current place
            }
            else {
                // None set.  Simple error.
                showTransitionMessage("No Location",
                                      "Must define location before getting a map",
                                      "FindPlace");
            }
        }
    }

    /**
     * Reuses the last single-place map as the current place; with none stored, a message returns
     * to the map menu.
     */
    private void showLastMap() {
        if (lastMap != null) {
            currentPlace = lastMap;
            if (mapCanvas == null) {
                mapCanvas = new MapScreen(display);
            }
            mapCanvas.showPlace(currentPlace);
            startMapViewer();
        }
        else {
            showTransitionMessage("No Map",
                                    "No previous map location currently defined",
                                    "MapPlace");
        }
    }

    /**
     * The canvas itself is the Runnable. Errors return to returnScreen, so every caller sets
     * returnScreen before this runs.
     */
    private void startMapViewer() {
        mapCanvas.setListener(resultListener);
        mapCanvas.setHost(mapHost);
        mapCanvas.setPath(mapService);
        mapCanvas.setMapId(serviceIdentifier);
        worker = new Thread(mapCanvas);
        resultListener.setNextScreen("MapViewer");
        resultListener.setErrorScreen(returnScreen);
        showConnection();
        resultListener.setCancelled(false);
        worker.start();
    }

    /**
     * Runs after a map fetch succeeds and when an already loaded map is reopened. Zoom and help
     * commands are removed before being added again, so the menu follows the current zoom range on
     * a reused canvas; Back is added each time.
     */
    private void setupMapCommandsForCanvas() {
        if (mapCanvas.getSinglePlace() != null) {
            lastMap = mapCanvas.getSinglePlace();
            saveLastMap();
        }

        mapCanvas.removeCommand(zoomInCommand);
        mapCanvas.removeCommand(zoomOutCommand);
        mapCanvas.removeCommand(zoomIn2xCommand);
        mapCanvas.removeCommand(zoomOut2xCommand);
        mapCanvas.removeCommand(helpCommand);

        mapCanvas.addCommand(backCommand);

        if (mapCanvas.isSingleMode()) {
            // Zoom In depends on getZoomInLevels and Zoom Out on getZoomOutLevels. One level adds
            // the single step, two or more also add the 2X step.
            int maxZoom = mapCanvas.getZoomInLevels();
            // One available level adds the single step, two or more add the 2X step too. For
            // example, 1 level in and 3 out gives Zoom In, Zoom Out and Zoom Out 2X.
            if (maxZoom >= 1) {
                mapCanvas.addCommand(zoomInCommand);
            }
            if (maxZoom >= 2) {
                mapCanvas.addCommand(zoomIn2xCommand);
            }
            maxZoom = mapCanvas.getZoomOutLevels();
            if (maxZoom >= 1) {
                mapCanvas.addCommand(zoomOutCommand);
            }
            if (maxZoom >= 2) {
                mapCanvas.addCommand(zoomOut2xCommand);
            }
        }

        // Use is offered only when the canvas has no search spec, and it is removed otherwise
        // because the canvas may carry it from an earlier map.
        if (mapCanvas.hasSearchSpec()) {
            mapCanvas.removeCommand(useCommand);
        }
        else {
            mapCanvas.addCommand(useCommand);
        }

        mapCanvas.setCommandListener(commandListener);
        // In multi-match mode the map is shown only after the matches help is dismissed, through
        // transitionTarget MapViewer in handleTransition.
        if (mapCanvas.isMultiMode()) {
            mapCanvas.addCommand(helpCommand);
            showMapMatches(); // explain the multiple matches
        }
        else {
            display.setCurrent(mapCanvas);
            currentScreen = "MapViewer";
        }
    }

    /**
     * Both counts come from the canvas's markers, and its OK returns to the already loaded map
     * without a new fetch.
     */
    private void showMapMatches() {
        PagedTextCanvas mapFind = new PagedTextCanvas(display);
        mapFind.setTitle("" + mapCanvas.getMarkerCount() + " matches");
        mapFind.appendText("The location " + mapCanvas.getMapTitle() +
                              " matched " + mapCanvas.getMarkerCount() + " locations.");
        mapFind.setTextPadded("Use UP/DOWN keys to highlight each icon.", 1);
        mapFind.setTextPadded("Icon addresses are displayed at the top of the screen.", 1);
        mapFind.setTextPadded("Use LEFT/RIGHT keys to shift the text.", 1);
        mapFind.setTextPadded("Use 2/8/6/4 keys to move to N/S/E/W-most icons.", 1);
        mapFind.appendText("Finally, choose USE to select icon for routing or further mapping.");
        mapFind.addCommand(okCommand);
        mapFind.setCommandListener(commandListener);
        currentScreen = "Transition";
        transitionTarget = "MapViewer";
        display.setCurrent(mapFind);
    }

    /**
     * Dismissing it goes through handleTransition to showStepAt, which rebuilds the step canvas at
     * stepIndex.
     */
    private void showStepHelp() {
        PagedTextCanvas stepHelp = new PagedTextCanvas(display);
        stepHelp.setTitle("Step Help");
        stepHelp.appendText("Use RIGHT/LEFT keys to move to NEXT/PREV route steps");
        stepHelp.appendText("Use UP/DOWN keys to page the text");
        stepHelp.appendText("Use 1/2/3 keys to select text size");
        stepHelp.appendText("Use # key to toggle ETA screen");
        stepHelp.appendText("Use the Menu->Step Map to display a map of route step");
        stepHelp.addCommand(okCommand);
        stepHelp.setCommandListener(commandListener);
        currentScreen = "Transition";
        transitionTarget = "Directions";
        display.setCurrent(stepHelp);
    }


    /**
     * The target names the form to reopen; handleTransition then calls showAddressForm or
     * showIntersectionForm, which rebuild it from currentPlace.
     */
    private void showAddressHelp(String title, String target) {
        PagedTextCanvas addrHelp = new PagedTextCanvas(display);
        addrHelp.setTitle(title);
        addrHelp.setTextPadded("The only required fields are City/State or ZIP code.", 1);
        addrHelp.setTextPadded("Use other fields to further specify address.", 1);
        addrHelp.setTextPadded("Choose 'Done' when desired fields are filled in.", 1);
        addrHelp.addCommand(okCommand);
        addrHelp.setCommandListener(commandListener);
        currentScreen = "Transition";
        transitionTarget = target;
        display.setCurrent(addrHelp);
    }

    /**
     * Makes the splash a progress listener as well, clearing the cancel flag first. Passing false
     * for addKey during loading leaves it without OK, so the user cannot leave before the images
     * arrive.
     */
    private ProgressScreen createSplash(boolean addKey, Image splashImage) {
        int index;
        Vector copyrights = new Vector();

        ProgressScreen splash = new ProgressScreen(display);
        resultListener.setCancelled(false);
        splash.setListener(resultListener);

        splash.setBackgroundColor(0, 0, 0);
        splash.setImage(splashImage);
        splash.setBackground(splashRed, splashGreen, splashBlue);
        splash.clearMessage();
        splash.clearProgress();


        for (index = 1; ; index++) {
            String line = getAppProperty("Copyright-" + index);
            if (line == null) {
                break;
            }
            copyrights.addElement(line);
        }
        splash.setLines(copyrights);
        splash.repaint();
        if (addKey) {
            splash.addCommand(okCommand);
            splash.setCommandListener(commandListener);
            splash.setFirstCommand(okCommand);
        }

        // The splash counts as the SplashScreen screen, whose handler accepts any command as a
        // move to the main screen.
        currentScreen = "SplashScreen";
        display.setCurrent(splash);
        return splash;
    }

    /** Starts the background thread that loads the images
     while the splash screen shows progress.
     */
    private void loadResources() {
        // First splash has no image and no OK; the image loader reports progress to it.
        ProgressScreen splash = createSplash(false, null);

        firstRun = true; // show resource screen as main screen
        resourceLoader = new ImageCache(display);
        // The device height decides which background is requested: above 100 pixels the large one,
        // otherwise the small one.
        int height = resourceLoader.getHeight();
        resourceLoader.setHost(resourceHost);
        resourceLoader.setBasePath(resourceService);
        resourceLoader.setListener(splash);
        resourceLoader.queueImage(splashImageName, false); // has text
        resourceLoader.requestImage(routeCmdImageName);
        resourceLoader.requestImage(mapCmdImageName);
        resourceLoader.requestImage(redBallImageName);
        if (height > 100) {
            resourceLoader.requestImage(bgImageName);
        }
        else {
            resourceLoader.requestImage(bgSmallImageName);
        }

        worker = new Thread(resourceLoader);
        // Set before the worker starts, so its success runs initMainScreen instead of the
        // SplashScreen target named below.
        resourcesReady = true;
        resultListener.setNextScreen("SplashScreen");
        // A null error screen makes a failed load's message offer only Exit.
        resultListener.setErrorScreen(null);
        resultListener.setCancelled(false);
        worker.start();
    }



    private void showLicense() {
        PagedTextCanvas license = new PagedTextCanvas(display);
        int index;
        String line;

        license.setTitle("License");
        if (!settings.isDateSet()) {
            // First run, OK.  Set expiration date.
            if (licenseYear != 0)
            {
                settings.setDate(licenseYear, licenseMonth, licenseDay);
            }
            // When the base date lies farther from now than the trial length, the trial length is
            // passed to addDays; the result is saved together with the version as the settings
            // name.
            if (settings.daysFromNow() > licensePeriodDays) {
                settings.addDays(licensePeriodDays);
            }
            settings.setName(version);
            settings.save();
            addDemoPlaces();
            int days = settings.daysFromNow();
            String expires = settings.formatDate();
            license.appendText("This demonstration midlet can be run for " + days + " days until " + expires);
            license.addCommand(okCommand);
        }
        // check for expired application
        else if (settings.isPast()) {
            // daysFromNow is zero or negative for a past date, so negating it gives days since
            // expiry: 0 reads "today", 1 "yesterday", 5 "5 days ago on" the stored date.
            int days = - settings.daysFromNow();
            String text = "";
            if (days == 0) {
                text = "today";
            }
            else if (days == 1) {
                text = "yesterday";
            }
            else {
                text = days + " days ago on " + settings.formatDate();
            }
            license.appendText("This demonstration midlet license expired " + text);
            license.addCommand(exitCommand);
        }
        else {
            // app still good
            int days = settings.daysFromNow();
            String expires = settings.formatDate();
            license.appendText("This demonstration midlet can be run for " + days + " days until " + expires);
            license.addCommand(okCommand);
        }

        license.appendText("");

        // Print the splash screen copyrights from jad
        for (index = 1; ; index++) {
            line = getAppProperty("Copyright-" + index);
            if (line == null) {
                break;
            }
            license.appendText(line);
        }

            // Print the EULA screen from jad
        license.appendText("");
        // Version line comes from the MIDlet-Version property, printed before the EULA lines.
        license.setTextPadded("Version " + version, 1);
        for (index = 1; ; index++) {
            line = getAppProperty("EULA-" + index);
            if (line == null) {
                break;
            }
            license.appendText(line);
        }

        license.setCommandListener(commandListener);
        currentScreen = "License";
        display.setCurrent(license);
    }

    /**
     * A null next screen gives the message only Exit, and handleTransition destroys the MIDlet
     * when it is dismissed; otherwise OK leads to the named screen.
     */
    private void showTransitionMessage(String title, String msg, String nextScreen) {
        PagedTextCanvas transition = new PagedTextCanvas(display);
        transition.setTitle(title);
        transition.setText(msg);
        if (nextScreen == null) {
            transition.addCommand(exitCommand);
        }
        else {
                transition.addCommand(okCommand);
            }
        transition.setCommandListener(commandListener);
        currentScreen = "Transition";
        transitionTarget = nextScreen;
        display.setCurrent(transition);
    }

    /**
     * Resets the title and gauge for the new task and makes the connection form current, where
     * Stop is the only command.
     */
    private void showConnection() {
        connectionForm.setTicker(new Ticker(tickerText));
        connectionForm.setTitle("Connection");
        progressGauge.setValue(0);
        display.setCurrent(connectionForm);
        currentScreen = "Connection";
    }


    /** Show page showing origin and destination, with route summary.
     */
    private void showRouteSummary() {
        // A route counts only when it is fresh for the current route mode; a stale one is
        // discarded. Steps, map and return-route commands appear with a route, Route appears only
        // when both ends are usable, and Find, Clear Route, Options, Back and Main appear in every
        // case.
        PagedTextCanvas route = new PagedTextCanvas(display);
        // Green background on colour displays, black otherwise; the white accent and list colours
        // read on either.
        if (display.isColor()) {
            route.setBackgroundColor(0, 128, 0);
        }
        else {
            route.setBackgroundColor(0, 0, 0);
        }
        route.setAccentColor(255, 255, 255);
        route.setListColor(255, 255, 255);

        route.setTitle("Route Summary");
        Place aplace = RouteStore.getOrigin();
        if (aplace != null && aplace.isUsable()) {
            route.appendText("Orig: " + aplace.getDisplayName());
        }
        else {
            route.appendText("Orig: Not selected");
        }

        aplace = RouteStore.getDestination();
        if (aplace != null && aplace.isUsable()) {
            route.appendText("Dest: " + aplace.getDisplayName());
        }
        else {
            route.appendText("Dest: Not selected");
        }

        // Compares the stored route with the current route mode, so changing the mode in
        // preferences makes the next summary discard the old route.
        boolean haveRoute = RouteStore.isFresh(settings.getRouteMode());
        if (!haveRoute) {
            // Check for stale route (different route params)
            RouteStore.discard();
        }
        if (haveRoute) {
            route.appendText("Dist: " + RouteStore.getDistanceText());
            route.appendText("Time: " + RouteStore.getDurationText());
            route.appendText("Mode: " + Settings.routeTypeName(RouteStore.getRouteMode()));
            route.appendText("Route steps: " + RouteStore.getSegmentCount());
            route.appendText("Overview: " + RouteStore.getHeader());
            route.addCommand(stepsCommand);
            route.addCommand(routeMapCommand);
            route.addCommand(returnRouteCommand);
            route.setRightCommand(stepsCommand);
            if (settings.isHelpEnabled()) {
                route.appendText(null);
                route.appendText("Choose Menu:");
                route.appendText(stepsCommand.getLabel() + " or RIGHT key to view steps");
                route.appendText(returnRouteCommand.getLabel() + " for return route");
                route.appendText(clearRouteCommand.getLabel() + " to clear route");
            }
        }
        else if (hasOriginAndDestination()) {
            route.addCommand(routeCommand); // only offered when both ends are set
            if (settings.isHelpEnabled()) {
                route.appendText(null);
                route.appendText("Choose Menu:");
                route.appendText(routeCommand.getLabel() + " to calculate route");
            }
        }
        else {
            route.appendText(null);
            route.appendText("Choose Menu:");
            route.appendText(findCommand.getLabel() + " to select origin or destination");
        }
        route.addCommand(findCommand);  // allow you to change origin or destination
        route.addCommand(clearRouteCommand);
        route.addCommand(summaryOptionsCommand);
        route.addCommand(backCommand);
        route.addCommand(mainCommand);



        route.setCommandListener(commandListener);
        display.setCurrent(route);
        currentScreen = "RouteSummary";
    }


    /**
     * Discards the old route and stamps the current mode before the fetch, so the freshness check
     * later compares against this mode. Errors return to the screen that asked, which here is the
     * route summary.
     */
    private void requestRoute(String nextScreen) {
        RouteStore.discard();
        RouteStore.setRouteMode(settings.getRouteMode());
        WebService service = new RouteService(resultListener);
        service.setServiceName("Route");
        service.setHost(routeHost);
        service.setPath(routeService);
        service.setServiceId(serviceIdentifier);
        worker = new Thread(service);
        resultListener.setNextScreen(nextScreen);
        resultListener.setErrorScreen(currentScreen);
        resultListener.setCancelled(false);
        showConnection();
        worker.start();
    }

    /**
     * Builds a fresh step canvas with the saved mode. Dropping the map canvas makes Step Map fetch
     * a map for the new step rather than reuse the old one.
     */
    private void showStepAt(int index) {
        StepScreen stepcanvas = createStepScreen(commandListener);
        stepcanvas.setMode(stepMode);
        stepcanvas.showStep(index);
        mapReady = false;
        mapCanvas = null;
        display.setCurrent(stepcanvas);
        currentScreen = "Directions";
    }

    /**
     * Both ends must be present and usable; a place that exists but is not usable counts as
     * missing.
     */
    private boolean hasOriginAndDestination() {
        Place origin = RouteStore.getOrigin(), destination = RouteStore.getDestination();
        if (origin == null || !origin.isUsable() ) {
            return false;
        }
        if (destination == null || !destination.isUsable() ) {
            return false;
        }
        return true;
    }

    private void showOptions() {
        List current = createOptionsList(commandListener);
        display.setCurrent(current);
        currentScreen = "Options";
    }

    /**
     * Modes 0, 1, 2 and 4 map to indices 0 to 3. Any other mode selects the first entry. Terse
     * instructions select "Brief".
     */
    private void showRoutePrefs() {
        // Modes 0, 1 and 2 keep their index and mode 4 becomes 3; index starts at 0, so a mode
        // outside these cases selects the first entry.
        int index = 0;
        switch (settings.getRouteMode()) {
            case 0: {
                index = 0;
                break;
            }
            case 1: {
                index = 1;
                break;
            }
            case 2: {
                index = 2;
                break;
            }
            case 4: {
                index = 3;
                break;
            }
        }
        routeTypeChoice.setSelectedIndex(index, true);
        // Terse instructions select "Brief" at index 0, otherwise "Extended" at 1.
        instructionsChoice.setSelectedIndex(settings.isTerseInstructions()? 0 : 1, true);
        display.setCurrent(routePrefsForm);
        currentScreen = "RouteTypes";
    }

    private void showTimezones() {
        timezoneForm = createTimezoneForm(commandListener);
        display.setCurrent(timezoneForm);
        currentScreen = "TimeZones";
    }

    /**
     * Skips when an alert is already showing, so alerts do not stack. The alert stays until
     * dismissed, then returns to the screen that was current.
     */
    private void showAlert(String title, String message) {
        if (!(display.getCurrent() instanceof Alert)) {
            Alert alrt = new Alert(title, message, null, AlertType.INFO);
            alrt.setTimeout(Alert.FOREVER);
            display.setCurrent(alrt, display.getCurrent());
        }
    }

    /**
     * Reads both reserved records. A store exception leaves both null, and currentPlace then falls
     * back to an empty Place, since the forms and the Use Place menu read it.
     */
    private void loadLastLocation() {
        currentPlace = null;
        lastMap = null;
        try {
            currentPlace = favorites.load("...LastLoc");
            lastMap = favorites.load("...LastMap");
        } catch (RecordStoreException ex) {
        }
        if (currentPlace == null) {
            currentPlace = new Place();
        }
    }

    /**
     * Stored without a user-visible name, so it does not add a My Places entry under the place's
     * own name.
     */
    private void saveLastMap(){
        if (lastMap != null) {
            saveFavoriteAs("...LastMap", lastMap);
        }
    }

    private void saveLastLocation(){
        if (currentPlace != null) {
            saveFavoriteAs("...LastLoc", currentPlace);
        }
    }
  
    /**
     * Blanks the five text fields by position; it serves both forms because they share the
     * five-field layout.
     */
    private void clearForm(Form form) {
        ((TextField)form.get(0)).setString("");
        ((TextField)form.get(1)).setString("");
        ((TextField)form.get(2)).setString("");
        ((TextField)form.get(3)).setString("");
        ((TextField)form.get(4)).setString("");
    }

    /**
     * Waits for a command action then switches based on current screen.
     * @param c the command
     * @param d the displayable the command came from
     */
    public void commandAction(Command c, Displayable d) {
        // Dispatch uses currentScreen, not the displayable, so a screen shown without setting
        // currentScreen sends its commands to the previous screen's handler.
        if (c == null) return;

        // OK on the carousel goes straight to the selected item; every other main-screen command
        // goes through handleMainCommand.
        if (currentScreen.equals("Main") && c == okCommand) {
            handleMainMenuChoice(mainScreen.getSelectedIndex());
        }
        else if (currentScreen.equals("Main")) {
            handleMainCommand(c);
        }
        else if (currentScreen.equals("SplashScreen")) {
            handleSplashCommand(c);
        }
        else if (currentScreen.equals("License")) {
            handleLicense(c);
        }
        else if (currentScreen.equals("ResourceLoader")) {
            initMainScreen();
        }
        else if (currentScreen.equals("FindPlace")) {
            handleFindPlace(c);
        }
        else if (currentScreen.equals("UsePlace")) {
            handleUsePlace(c);
        }
        else if (currentScreen.equals("NamePlace")) {
            handleNamePlace(c);
        }
        else if (currentScreen.equals("GetMap")) {
            handleFindPlace(c);
        }
        else if (currentScreen.equals("Favorites")) {
            handleFavorites(c);
        }
        else if (currentScreen.equals("Airports")) {
            handleAirports(c);
        }
        else if (currentScreen.equals("Address")) {
            handleAddress(c);
        }
        else if (currentScreen.equals("Intersection")) {
            handleIntersection(c);
        }
        else if (currentScreen.equals("Connection")) {
            handleConnection(c);
        }
        else if (currentScreen.equals("Options")) {
            handleOptions(c);
        }
        else if (currentScreen.equals("RouteTypes")) {
            handleRoutePrefs(c);
        }
        else if (currentScreen.equals("TimeZones")) {
            handleTimezone(c);
        }
        else if (currentScreen.equals("Directions")) {
            handleStepScreen(c, d);
        }
        else if (currentScreen.equals("MapViewer")) {
            handleMapViewer(c);
        }
        else if (currentScreen.equals("StateChooser")) {
            handleStateChooser(c);
        }
        else if (currentScreen.equals("RouteSummary")) {
            handleRouteSummary(c);
        }
        else if (currentScreen.equals("MapPlace")) {
            handleMapPlace(c);
        }
        else if (currentScreen.equals("Transition")) {
            handleTransition(c);
        }
    }

    /**
     * The help page it builds goes back to the main screen through handleTransition.
     */
    private void handleMainCommand(Command c) {
        if (c.equals(infoCommand)) {
            showLicense();
        }
        else if (c.equals(okCommand)) {
            handleMainMenuChoice(mainScreen.getSelectedIndex());
        }
        else if (c.equals(mainOptionsCommand)) {
            showOptions();
        }
        else if (c.equals(aboutCommand)) {
            createSplash(true, resourceLoader.getImage(splashImageName));
        }
        else if (c.equals(debugCommand)) {
            showDiagnostics(mainScreen.getLastAction());
        }
        else if (c.equals(helpCommand)) {
            PagedTextCanvas mainHelp = new PagedTextCanvas(display);
            mainHelp.setTitle("Overview");
            mainHelp.setTextPadded("This program lets you get maximum use from the locations you enter.", 1);
            mainHelp.setTextPadded("Once you find a place you can use it as an origin, a destination, and/or to retrieve a map.", 1);
            mainHelp.setTextPadded("Your current location information remains available until you enter a new location.", 1);
            mainHelp.setTextPadded("After you find a place you can also use 'Save Place' to save the location in your 'My Places' list.", 1);
            mainHelp.setTextPadded("See 'Options' to select your route type, the length of route instructions, or to turn off the ticker tips.", 1);
            mainHelp.appendText("Be sure to check menu on all screens to see the options that are available.");
            mainHelp.addCommand(okCommand);
            mainHelp.setCommandListener(commandListener);
            currentScreen = "Transition";
            transitionTarget = "Main";
            display.setCurrent(mainHelp);
        }
        else if (c.equals(exitCommand)) {
            // Unconditional, so destroyApp saves state, releases resources and notifies the
            // platform; the catch is reached only if destroyApp throws.
            try {
                destroyApp(true);
            } catch (MIDletStateChangeException ex) {
                showMainScreen();
            }
        }
    }

    // receive command events from Main Menu
    private void handleMainMenuChoice(int index) {
        // Index 0 is the route icon and 1 the map icon, in the order createMainMenu added them;
        // other indices do nothing.
        switch (index) {
            case 0:
                showRouteSummary();
                break;

            case 1:
                showMapPlace();
                break;
        }
    }

    /**
     * Any command, including OK, leaves the splash for the main screen.
     */
    private void handleSplashCommand(Command command) {
        showMainScreen();
    }

    /*
     * Accepts a diagnostic option number
     * and displays the diagnostic information
     */
    private void showDiagnostics(int option) {
        // The option comes from the carousel's last action. Option 2 shows memory in KB, taken as
        // bytes divided by 1024 (2,097,152 free bytes reads 2048 KB), plus display facts and the
        // last map log. Option 4 shows only a label, and any other option is echoed back.
        PagedTextCanvas diagnostics = new PagedTextCanvas(display);
        int freeMem;
        int totalMem;

        switch (option) {
            case 2:
                    diagnostics.setTitle("DIAG 0002");
                    freeMem = (int) (Runtime.getRuntime().freeMemory() / 1024);
                    totalMem = (int) (Runtime.getRuntime().totalMemory() / 1024);
                    diagnostics.appendText("Total:"+totalMem+" KB");
                    diagnostics.appendText("Free :"+freeMem+" KB");
                    diagnostics.appendText("Used :"+(totalMem - freeMem)+" KB");
                    diagnostics.appendText("Thrds:"+Thread.activeCount());

                    diagnostics.appendText("TZ   : " + TimeZone.getDefault().getID());
                    diagnostics.appendText("Disp :"+mainScreen.getWidth()+"x"+mainScreen.getHeight());
                    diagnostics.appendText("#clrs: " + display.numColors());
                    diagnostics.appendText("2XBR?: " + mainScreen.isDoubleBuffered());
                    diagnostics.appendText("PtEv?: " + mainScreen.hasPointerEvents());

                    if (diagMapInfo != null) {
                        diagnostics.appendText(diagMapInfo);
                    } else {
                        diagnostics.appendText("No map diag");
                    }
            break;
            case 4:
                diagnostics.setTitle("DIAG 0004");
                diagnostics.appendText("Key codes echo toggle");
                break;
            default:
                diagnostics.setTitle("NO DIAG");
                diagnostics.appendText("Diag option " + option);
                break;
        }
        diagnostics.addCommand(okCommand);
        diagnostics.setCommandListener(commandListener);
        currentScreen = "Transition";
        transitionTarget = "Main";
        display.setCurrent(diagnostics);
       }

    /**
     * Any command other than Back, Main and Route is taken as the list's select, and the selected
     * index picks the form or list to open.
     */
    private void handleFindPlace(Command c) {
       if (c.equals(backCommand)) {
            showMainScreen();
        }
        else if (c.equals(mainCommand)) {
            showMainScreen();
        }
        else if (c.equals(routeMenuCommand)) {
            showRouteSummary();
        }
        else {
            List current = (List) display.getCurrent();
            switch (current.getSelectedIndex()) {
                case 0:
                    showAddressForm();
                    break;
                case 1:
                    showIntersectionForm();
                    break;
                case 2:
                    airportsReturnScreen = currentScreen;
                    showStateChooser();
                    break;
                case 3:
                    favoritesReturnScreen = currentScreen;
                    showFavorites();
                    break;
            }
        }
    }

    /**
     * Choosing origin or destination stores the place in RouteStore and saves the route;
     * saveRoute's status message is not shown on this path.
     */
    private void handleUsePlace(Command c) {
        if (c.equals(backCommand)) {
            showFindPlace();
        }
        else if (c.equals(mainCommand)) {
            showMainScreen();
        }
        else if (c.equals(routeMenuCommand)) {
            showRouteSummary();
        }
        else {
            List useScreen = (List) display.getCurrent();
            switch(useScreen.getSelectedIndex()) {
                case 0:  // origin
                    RouteStore.setOrigin(currentPlace);
                    saveRoute();
                    showRouteSummary();
                break;
                case 1:  // destination
                    RouteStore.setDestination(currentPlace);
                    saveRoute();
                    showRouteSummary();
                break;
                case 2:  // show map
                    returnScreen = "UsePlace";
                    showMapForLocation();
                break;
                case 3:
                    showNamePlace();
                break;
            }
        }
    }

    /**
     * Index 1 and index 5 are headings in showMapPlace, so selecting them leaves the screen
     * unchanged.
     */
    private void handleMapPlace(Command c) {
        if (c.equals(backCommand)) {
            showMainScreen();
        }
        else if (c.equals(mainCommand)) {
            showMainScreen();
        }
        else if (c.equals(routeMenuCommand)) {
            showRouteSummary();
        }
        else {
            List mapScreen = (List) display.getCurrent();
            int selected = mapScreen.getSelectedIndex();
            Place aplace = null;

            switch(selected) {
                case 0:  // new place lookup
                    showFindPlace();
                    break;
                case 2:  // show map on origin
                    aplace = RouteStore.getOrigin();
                    // Only null is checked here. A place without coordinates is geocoded by
                    // showMapForLocation when it is usable, and otherwise gets a No Location
                    // message.
                    if (aplace == null) {
                        showTransitionMessage("Origin Undefined",
                                          "Please define an origin first.",
                                          "MapPlace");
                    }
                    else {
                        returnScreen = "MapPlace";
                        currentPlace = aplace;
                        showMapForLocation();
                    }
                    break;
                case 3:   // show map on dest
                    aplace = RouteStore.getDestination();
                    if (aplace == null) {
                        showTransitionMessage("Destination Undefined",
                                          "Please define a destination first.",
                                          "MapPlace");
                    }
                    else {
                        returnScreen = "MapPlace";
                        currentPlace = aplace;
                        showMapForLocation();
                    }
                    break;
                case 4:  // show map on route
                    // Same freshness check as the menu row, so a route built under another mode is
                    // refused here too.
                    if (RouteStore.isFresh(settings.getRouteMode())) {
                        returnScreen = "MapPlace";
                        showRouteMap();
                    }
                    else {
                        showTransitionMessage("No Route", "Please create a route first.", "MapPlace");
                    }
                    break;
                case 6:  // show map on last map place
                    returnScreen = "MapPlace";
                    showLastMap();
                    break;
            }
        }
    }

    /**
     * Delete shows a message that returns to the list while entries remain, or to Find Place once
     * the list is empty. Any other command loads the selected key into currentPlace.
     */
    private void handleFavorites(Command c) {
       if (c.equals(backCommand)) {
            showFindPlace();
        }
        else if (c.equals(mainCommand)) {
            showMainScreen();
        }
        else if (c.equals(deleteCommand)) {
            String key = favoritesList.getString(favoritesList.getSelectedIndex());
            String screen;
            try {
                favorites.remove(key);
                if (favorites.getCount() > 0) {
                    screen = "Favorites";
                }
                else {
                    screen = "FindPlace";
                }
                showTransitionMessage("Deleted",
                                      key + " deleted from My Places",
                                      screen);
            }
            catch (Exception ex) {
                showTransitionMessage("Error",
                                      "Could not delete " + key,
                                      "FindPlace");
            }
        }
        else {
            String key = favoritesList.getString(favoritesList.getSelectedIndex());
            try {
                currentPlace = favorites.load(key);
                showUsePlace();
            }
            catch (Exception ex) {
                showTransitionMessage("Error",
                                      key + " not found in favorites",
                                      "FindPlace");
            }
        }
    }

    /**
     * An empty name keeps the place's existing name. The place is then saved under its display
     * name, and the Use Place menu is shown again.
     */
    private void handleNamePlace(Command c) {
        if (c.equals(backCommand)) {
            showUsePlace();
        }
        else if (c.equals(doneCommand)) {
            Form form = (Form) display.getCurrent();
            String name = ((TextField)(form.get(0))).getString();
            if (name != null && name.length() > 0) {
                currentPlace.setName(name);
            }
            saveFavorite(currentPlace);
            showUsePlace();
        }
        else {
            showUsePlace();
        }
    }

    /**
     * Every path ends with a gc, including OK, after the airport worker has started.
     */
    private void handleStateChooser(Command c) {
        if (c.equals(backCommand)) {
            Runtime.getRuntime().gc();
            showFindPlace();
        }
        else if (c.equals(mainCommand)) {
            showMainScreen();
        }
        else if (c.equals(okCommand)) {
            String stateCode = ((StateChooserList) display.getCurrent()).getSelection();
            startAirportSearch(stateCode);
        }
        Runtime.getRuntime().gc();
    }

    /**
     * The selected index is read before the command is tested, because Info and the select action
     * both need it.
     */
    private void handleAirports(Command c) {
        int selectedIndex = airportList.getSelectedIndex();
        if (c.equals(backCommand)) {
            airportTable = null;
            airportList = null;
            Runtime.getRuntime().gc();
            showStateChooser();
        }
        else if (c.equals(mainCommand)) {
            airportTable = null;
            airportList = null;
            showMainScreen();
        }
        else if (c.equals(infoCommand)) {
            showAlert("Airport Info", airportTable.getAirport(selectedIndex).describeLong());
        }
        else {  // Selection command
            // Builds the place from the airport's name, code and location, so showMapForLocation
            // can map it without geocoding.
            Airport airport = airportTable.getAirport(selectedIndex);
            currentPlace = new Place(airport.getName());
            currentPlace.setPlaceName(airport.getCode());
            currentPlace.setPoint(airport.getLocation());
            airportTable = null;
            airportList = null;
            Runtime.getRuntime().gc();
            showUsePlace(); // list of Orig/Dest/Map/Save
        }
    }

    /**
     * Done reads the form into a new currentPlace. A place with no display name goes back to Find
     * Place instead of the Use Place menu.
     */
    private void handleAddress(Command c) {
        if (c.equals(backCommand)) {
            addressForm = null;
            showFindPlace();
        }
        else if (c.equals(mainCommand)) {
            addressForm = null;
            showMainScreen();
        }
        else if (c.equals(doneCommand)) {
            currentPlace = readAddressForm(addressForm);
            addressForm = null;
            if (currentPlace.getDisplayName() != null) {
                showUsePlace();  // list of Orig/Dest/Map/Save
            }
            else {
                    showFindPlace();
            }
        }
        else if (c.equals(clearFormCommand)) {
            clearForm(addressForm);
        }
        else if (c.equals(helpCommand)) {
            showAddressHelp("Address", "Address");
        }
    }

    /**
     * Same flow as handleAddress, reading the intersection layout instead.
     */
    private void handleIntersection(Command c) {
        if (c.equals(backCommand)) {
            intersectionForm = null;
            showFindPlace();
        }
        else if (c.equals(mainCommand)) {
            intersectionForm = null;
            showMainScreen();
        }
        else if (c.equals(doneCommand)) {
            currentPlace = readIntersectionForm(intersectionForm);
            intersectionForm = null;
            if (currentPlace.getDisplayName() != null) {
                showUsePlace();
            }
            else {
                showFindPlace();
            }
        }
        else if (c.equals(clearFormCommand)) {
            clearForm(intersectionForm);
        }
        else if (c.equals(helpCommand)) {
            showAddressHelp("Intersection", "Intersection");
        }
    }



    /**
     * A store failure shows a message asking the user to delete an entry to free space.
     */
    private void saveFavorite(Place place) {
        try {
            favorites.saveRecord(place.getDisplayName(), place, true);
        }
        catch (RecordStoreException ex) {
            showTransitionMessage("Error",
                                  "Unable to save place.  First delete an entry first to free space",
                                  "UsePlace");
        }
    }

    /**
     * Used for the reserved last-location and last-map keys; a failure only skips persisting that
     * state.
     */
    private void saveFavoriteAs(String name, Place place) {
        try {
            favorites.saveRecord(name, place, false);
        }
        catch (RecordStoreException ex) {
            // do nothing but skip state persistence
        }
    }

    /**
     * Stop sets the flag the worker reads from onProgress and returns to the main screen at once.
     * When the worker later ends, the listener still joins it but does not change the screen.
     */
    private void handleConnection(Command c) {
        if (c.equals(stopCommand)) {
            resultListener.setCancelled(true);
           showMainScreen();
        }
    }

    /**
     * Sets Options as the return screen so Back and Done on route preferences come back here;
     * toggling help rebuilds this list with the new label.
     */
    private void handleOptions(Command c) {
        if (c.equals(backCommand)) {
            showMainScreen();
        }
        else if (c.equals(mainCommand)) {
            showMainScreen();
        }
        else if (c.equals(doneCommand)) {
            showMainScreen();
        }
        else {
            List current = (List) display.getCurrent();

            returnScreen = "Options";
            switch (current.getSelectedIndex()) {
                case 0:
                    showRoutePrefs();
                    break;
                case 1:
                    showTimezones();
                    break;
                case 2:
                    settings.setHelpEnabled(!settings.isHelpEnabled());
                    showOptions();
                    break;
            }
        }
    }

   /**
    * Back and Done both go to returnScreen; only Done writes the choices, translating index 3 to
    * mode 4, and saves settings.
    */
   private void handleRoutePrefs(Command c) {
       if (c.equals(backCommand)) {
            if (returnScreen.equals("RouteSummary")) {
                showRouteSummary();
            }
            else if (returnScreen.equals("Options")) {
                showOptions();
            }
            else {
                showMainScreen();
            }
        }
        else if (c.equals(mainCommand)) {
            showMainScreen();
        }
        else if (c.equals(doneCommand)) {
            switch (routeTypeChoice.getSelectedIndex()) {
                case 0:
                    settings.setRouteMode(0);
                    break;
                case 1:
                    settings.setRouteMode(1);
                    break;
                case 2:
                    settings.setRouteMode(2);
                    break;
                case 3:
                    settings.setRouteMode(4);
                    break;
            }
            switch (instructionsChoice.getSelectedIndex()) {
                case 0:
                    settings.setTerseInstructions(true);
                    break;
                case 1:
                    settings.setTerseInstructions(false);
                    break;
            }
            settings.save();
            if (returnScreen.equals("RouteSummary")) {
                showRouteSummary();
            }
            else if (returnScreen.equals("Options")) {
                showOptions();
            }
            else {
                showMainScreen();
            }
        }
    }

    /**
     * The form and choice are dropped after any command; showTimezones rebuilds them from settings
     * next time. The zone string is stored exactly as it appears in the list.
     */
    private void handleTimezone(Command c) {
        if (c.equals(backCommand)) {
            showOptions();
        }
        else if (c.equals(mainCommand)) {
            showMainScreen();
        }
        else if (c.equals(doneCommand)) {
            String zone = timezoneChoice.getString(timezoneChoice.getSelectedIndex());
            settings.setTimeZone(zone);
            settings.save();
            showOptions();
        }
        timezoneForm = null;
        timezoneChoice = null;
    }

    /**
     * Reads index and mode from the step canvas first, since keys on that canvas may have moved
     * them. Back at step 0 and Next at the last step go to the summary: with 12 steps, Next at
     * index 11 opens the summary.
     */
    private void handleStepScreen(Command c, Displayable d) {
        StepScreen screen = (StepScreen) d;
        stepIndex = screen.getStepIndex();
        stepMode = screen.getMode();
        if (c.equals(mainCommand)) {
            showMainScreen();
        }
        else if (c.equals(backCommand) || c.equals(prevCommand)) {
            if (stepIndex == 0) {
                showRouteSummary();
            }
            else {
                --stepIndex;
                showStepAt(stepIndex);
            }
        }
        else if (c.equals(nextCommand)) {
            if (stepIndex == RouteStore.getRouteSize()-1) {
                showRouteSummary();
            }
            else {
                ++stepIndex;
                showStepAt(stepIndex);
            }
        }
        else if (c.equals(firstCommand)) {
            stepIndex = 0;
            showStepAt(stepIndex);
        }
        else if (c.equals(lastCommand)) {
            stepIndex = RouteStore.getRouteSize()-1;
            showStepAt(stepIndex);
        }
        else if (c.equals(stepMapCommand)) {
            showStepScreen();
        }
        else if (c.equals(routeMenuCommand)) {
            showRouteSummary();
        }
        else if (c.equals(helpCommand)) {
            showStepHelp();
        }
    }

    private void handleRouteSummary(Command c) {
        // Set before any action so route preferences and map viewer Back return to the summary.
        returnScreen = "RouteSummary";
        if (c.equals(backCommand)) {
            showMainScreen();
        }
        else if (c.equals(mainCommand)) {
            showMainScreen();
        }
        else if (c.equals(routeCommand)) {
            requestRoute("RouteSummary");  // calculate
        }
        else if (c.equals(stepsCommand)) {
            showStepAt(stepIndex);
        }
        else if (c.equals(clearRouteCommand)) {
            // Frees the route in memory and deletes its stored copy, then redraws the summary
            // without a route.
            RouteStore.clear();   // remove contents to free memory
            RouteStore.deleteStore();  // delete external cache
            Runtime.getRuntime().gc();
            showRouteSummary();
        }
        else if (c.equals(returnRouteCommand)) {
            // Swaps the stored ends and saves them; the summary is then redrawn from RouteStore.
            Place temp = RouteStore.getOrigin();
            RouteStore.setOrigin(RouteStore.getDestination());
            RouteStore.setDestination(temp);
            saveRoute();
            Runtime.getRuntime().gc();
            showRouteSummary();
        }
        else if (c.equals(findCommand)) {
            // go find an origin or destination.
            showFindPlace();
        }
        else if (c.equals(summaryOptionsCommand)) {
            showRoutePrefs();
        }
        else if (c.equals(routeMapCommand)) {
            showRouteMap();
        }
    }

    /**
     * Back drops the canvas and follows returnScreen, and any value not listed goes to the main
     * screen.
     */
    private void handleMapViewer(Command c) {
        if (c.equals(backCommand)) {
            mapCanvas = null;
            if (returnScreen.equals("Directions")) {
                showStepAt(stepIndex);
            }
            else if (returnScreen.equals("UsePlace")) {
                showUsePlace();
            }
            else if (returnScreen.equals("RouteSummary")) {
                showRouteSummary();
            }
            else if (returnScreen.equals("MapPlace")) {
                showMapPlace();
            }
            else {
                showMainScreen();
            }
        }
        else if (c.equals(mainCommand)) {
            mapCanvas = null;
            showMainScreen();
        }
        // zoom commands
        else if ( c.equals(zoomInCommand) ) {
            // Each zoom changes the canvas level, then refetches through showMapForLocation, which
            // keeps the existing canvas because mapCanvas is not null.
            mapCanvas.zoomIn(1);
            showMapForLocation();
        }
        else if ( c.equals(zoomOutCommand) ) {
            mapCanvas.zoomOut(1);
            showMapForLocation();
        }
        else if ( c.equals(zoomIn2xCommand) ) {
            mapCanvas.zoomIn(2);
            showMapForLocation();
        }
        else if ( c.equals(zoomOut2xCommand) ) {
            mapCanvas.zoomOut(2);
            showMapForLocation();
        }
        else if (c.equals(useCommand)) {
            // Takes the place picked on the map as the current place before the canvas is dropped.
            currentPlace = mapCanvas.getCurrentPlace();
            mapCanvas = null;
            showUsePlace();
        }
        else if (c.equals(helpCommand)) {
            // Display map matches text
            showMapMatches();
        }
    }


    /**
     * Exit appears only on the expired-license page; any other command, such as OK, goes to the
     * main screen.
     */
    private void handleLicense(Command c) {
        if (c.equals(exitCommand)) {
            try {
                destroyApp(true);
            } catch (MIDletStateChangeException ex) {
                showMainScreen();
            }
        }
        else {
            Runtime.getRuntime().gc();
            showMainScreen();
        }
    }

    private void handleTransition(Command c) {
        // A null target comes from a message that offered only Exit, so dismissing it destroys the
        // MIDlet.
        if (transitionTarget == null) {
            try {
                destroyApp(true);
            } catch (MIDletStateChangeException ex) {
            }
            return;
        }
        Runtime.getRuntime().gc();
        if (transitionTarget.equals("Directions")) {
            showStepAt(stepIndex);
        }
        else if (transitionTarget.equals("FindPlace")) {
            showFindPlace();
        }
        else if (transitionTarget.equals("UsePlace")) {
            showUsePlace();
        }
        else if (transitionTarget.equals("RouteSummary")) {
            showRouteSummary();
        }
        else if (transitionTarget.equals("MapPlace")) {
            showMapPlace();
        }
        else if (transitionTarget.equals("StateChooser")) {
            showStateChooser();
        }
        else if (transitionTarget.equals("Favorites")) {
            showFavorites();
        }
        else if (transitionTarget.equals("Address")) {
            showAddressForm();
        }
        else if (transitionTarget.equals("Intersection")) {
            showIntersectionForm();
        }
        else if (transitionTarget.equals("MapViewer")) {
            // Shows the already loaded canvas again without a new fetch; it is used after the
            // map-matches help page.
            display.setCurrent(mapCanvas);
            currentScreen = transitionTarget;
        }
        else if (transitionTarget.equals("Main")) {
            showMainScreen();
        }
        else /* undefined */ {
            showMainScreen();
        }
    }

    /**
     * Saves the current route, first with maneuver highlighting, then without.
     * @return null if saved, otherwise a status message.
     */
    private String saveRoute() {
        // RouteStore.save returns null on success or a status text. If the first save fails and
        // the second succeeds, the reduced-save note is returned. If both fail, "Route Not Saved"
        // is followed by the second status.
        String state1 = RouteStore.save(true);
        if (state1 != null) {
            String state2 = RouteStore.save(false);
            if (state2 == null) {
                return "Route saved without maneuver highlighting due to space constraints.";
            }
            return "Route Not Saved: " + state2;
        }
        return state1; // null
    }
}
