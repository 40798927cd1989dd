import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base class for the MIDlet. This class controls the application main
 * loop and basic lifecycle events.
 *
 * Subclasses implement init(), update(), draw() and afterDraw(), plus
 * onPause() and onResume(), which are called when the game application
 * is paused or resumed, and onExit() when the main loop ends.
 *
 * Each cycle of the running state measures the time since the previous
 * cycle, exposes it clamped to 10..40 ms in timeIntervalAux, then calls
 * update() and draw(), flushes the canvas and calls afterDraw(). The loop
 * sleeps so that one cycle lasts at least FRAME_RATE milliseconds.
 */
public abstract class GameMidlet extends MIDlet implements Runnable
{

    public GameMidlet()
    {
        // The constructor records the singleton that changeState and the game thread use for
        // callbacks.
        instance=this;
        state=STATE_NONE;
    }
        

    /********************************************************************/
    /***                                                              ***/
    /***     Management of midlet basic state                         ***/
    /***                                                              ***/
    /********************************************************************/
        
    public static final void requestStop()
    {
        stopRequested=true;
    }

    // started to active
    protected final void startApp()
    {
        changeState(STATE_RESUMED);
    }

    /** Called when MIDlet is finished. */
    protected final void destroyApp(boolean unconditional)
    {
        stopRequested=true;
    }

    /** Called to pause the midlet */
    protected final void pauseApp()
    {
        changeState(STATE_SUSPENDED);
    }

    /** Main loop */
    public final void run()
    {
        // Only the thread started by changeState may run the loop; any other caller gets
        // onInvalidThread and returns.
        if(Thread.currentThread()!=gameThread) {onInvalidThread();return;}
        lastTime = System.currentTimeMillis();
        while(!stopRequested)
        {
            // retrieve interval since last cycle
            curTime = System.currentTimeMillis();
            // The first interval is measured from just before the loop starts, so it is close to
            // zero.
            timeInterval = (int) (curTime - lastTime);
            lastTime = curTime;

            if(state == STATE_NONE)
            {
                // init the app
                init();
                state = STATE_RUNNING;
            }
            // one cycle of running
            else if(state == STATE_RUNNING)
            {
                if (keyPressed)
                {
                    keyPressed = false;
                }

                // Pause activity asked for from the running state is handled here on the game
                // thread, not on the caller's thread.
                if(pauseRequested) // after pause activity if necessary          
                {
                    instance.onPause();
                    pauseRequested=false;
                }

                if(resumeRequested) // after resume activity if necessary
                {
                    instance.onResume();
                    resumeRequested=false;
                }

                // clamp the interval so that very slow or very fast
                // cycles do not give extreme values
                timeIntervalAux = timeInterval;

                if( timeIntervalAux > 40 )
                {
                    timeIntervalAux = 40;
                }
                else if( timeIntervalAux < 10 )
                {
                    timeIntervalAux =  10;
                }

                // update the game logic and draw the scene
                GameScreen.prepareFrame();
                GameScreen.clearScreen();

                update();
                draw();

                // Required for double buffering when using standard
                // components Canvas and Graphics.
                GameScreen.canvas.flushGraphics();

                afterDraw();

                // allow other threads to run
                try
                {
                    Thread.sleep(0);
                }
                catch (InterruptedException ie)
                {
                }

                // avoid hogging the processor if the loop turns very fast
                final long sleep = FRAME_RATE - (System.currentTimeMillis() - curTime);
                if (sleep > 0)
                {
                    try
                    {
                        Thread.sleep(sleep);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
            else if(state == STATE_PAUSED)
            {
                // sleep while application is paused; sleeping 0.5 sec
                // at a time keeps the paused loop cheap
                try
                {
                    Thread.sleep(500);
                }
                catch(InterruptedException e)
                {
                }

                // Leaving the pause only happens here, after changeState has set resumeRequested.
                if(resumeRequested) // resume activity if necessary
                {
                    instance.onResume();
                    resumeRequested=false;
                    state=STATE_RUNNING;
                }
            }
        } // while(!stopRequested)
        // onExit runs on the game thread before notifyDestroyed so cleanup ends before the
        // platform tears the MIDlet down.
        onExit();
        state=STATE_EXIT;        
        display=null;
        gameThread=null;
        notifyDestroyed();
    }
  
  
    /** Change the midlets internal state */
    public static final void changeState(int newState)
    {
        // While GameState.current is SETUP, all state requests are ignored.
        if (GameState.current == GameState.SETUP) return;
        // Request codes 1, 3 and 4 are filtered out here.
        if (newState != 1 && newState != 3 && newState != 4)
        {
            if (newState == 4) keyPressed = true;
            switch(state)
            {
                case STATE_NONE:
                    // The first resume creates the display, screen and game thread once; display
                    // being null guards against a second start.
                    if (newState == STATE_RESUMED && display == null)
                    {
                        display = Display.getDisplay(instance);
                        new GameScreen();
                        display.setCurrent(GameScreen.canvas);
                        gameThread = new Thread(instance);
                        gameThread.start();
                        return;
                    }
                    return;
                case STATE_RUNNING:
                    if (newState != STATE_SUSPENDED && newState != 1)
                    {
                        if (newState != 5 && newState != 6) return;
                        pauseRequested = true;
                        break;
                    }
                    instance.onPause();
                    state = STATE_PAUSED;
                    return;
                case STATE_PAUSED:
                    if (newState != STATE_RESUMED && newState != 3) return;
                    break;
                default:
                    return;
            }
            // Resume work is only flagged here and is run on the game thread by the loop.
            resumeRequested = true;
        }
    }

   
    /********************************************************************/
    /***                                                              ***/
    /***     Memory Management                                        ***/
    /***                                                              ***/
    /********************************************************************/
   
    /** Request that the garbage collector be run and give it 0.1 seconds before
        returning */
    public static final void collectGarbage()
    {
        System.gc();

        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
        }
    }
   
    /********************************************************************/
   
    /** These methods must be implemented to exploit the main loop */
    protected abstract void init();
    protected abstract void onPause();
    protected abstract void onResume();
    protected abstract void onExit();
    protected abstract void onInvalidThread();
    public abstract void handleKey(int key);
    protected abstract void update();
    protected abstract void draw();
    protected abstract void afterDraw();
   
   
    /********************************************************************/
    /***                                                              ***/
    /***     Data                                                     ***/
    /***                                                              ***/
    /********************************************************************/

    /** Singleton for the midlet that is initialized by the constructor */
    public static GameMidlet instance;

    /** Singleton main thread for game */
    private static Thread gameThread;

    /***  STATE SUBGROUP  ***/

    /** State of the midlet flow: running, paused or other */
    private static volatile int state;

    //State values
    private final static int STATE_NONE=0;
    private final static int STATE_RUNNING=1;
    private final static int STATE_PAUSED=2;
    private final static int STATE_EXIT=3;

    // request codes passed to changeState() by pauseApp() and startApp()
    private final static int STATE_SUSPENDED=0;
    private final static int STATE_RESUMED=2;

    // variables for managing state transitions
    private static volatile boolean stopRequested = false;
    private static volatile boolean resumeRequested = false;
    private static boolean keyPressed=false;
    private static volatile boolean pauseRequested=false;

    /***  TIME AND TIME INTERVALS  ***/
   
    private static long curTime;   // in milisec.
    public static int timeInterval;// in milisec.
    private static long lastTime;  // in milisec.
      
    /** Minimum duration of one running cycle in milisec. */
    private final static int FRAME_RATE=10;

    /** Interval between two frames, clamped to 10..40 milisec. */
    public static int timeIntervalAux;
   
    public static Display display;
}
