import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frame collection supporting two modes: standard (atlas
 * with rect-based clipping) or pre-rendered (each frame pre-composited
 * from the atlas). Handles index remapping per component.
 */
public final class FrameSet {

    private Image image;
    private Image[] frames;
    // each rect packs height, width, y and x in 16-bit fields, lowest first
    private long[] frameRects;
    private byte[][] indexMap;
    private int frameCount;
    private boolean prerendered;

    public FrameSet()
    {
    }

    /**
     * Load from an atlas image with rect data and index mapping.
     * If drawPreRendered is true, pre-composites each frame from the atlas.
     */
    public static FrameSet load(int resIndex, long[] rects, byte[] mapIndex, byte[] mapComponent, boolean drawPreRendered)
    {
        FrameSet fs = new FrameSet();
        fs.image = GameScreen.loadImage(resIndex);
        fs.frames = null;
        fs.frameRects = rects;
        fs.frameCount = mapIndex.length;
        // Components are indexed 1..7; slot 0 stays null because component 0 means the frame index
        // is used unchanged.
        fs.indexMap = new byte[8][];
        fs.prerendered = false;

        for (int i = 0; i < fs.frameCount; i++)
        {
            int component = mapComponent[i] & 0x000000FF;
            int index = mapIndex[i] & 0x000000FF;
            if (component != 0)
            {
                if (fs.indexMap[component] == null)
                {
                    fs.indexMap[component] = new byte[fs.frameCount];
                }
                // The map takes a component-local index to the global frame; a local index must be
                // below frameCount.
                fs.indexMap[component][index] = (byte)i;
            }
        }

        if (drawPreRendered)
        {
            // The atlas is only held locally, so it can be freed after frames are pre-composited.
            Image atlas = fs.image;
            fs.image = null;
            fs.frames = new Image[fs.frameCount];
            fs.frameRects = null;
            fs.prerendered = true;

            for (int i = 0; i < fs.frameCount; i++)
            {
                long rect = rects[i];
                // Rect fields are 16 bits each: height lowest, then width, y and x in the top
                // bits.
                int h = (int) (rect & 0x0000FFFF);
                int w = (int) ((rect >>> 16) & 0x0000FFFF);
                int sy = (int) ((rect >>> 32) & 0x0000FFFF);
                int sx = (int) ((rect >>> 48) & 0x0000FFFF);

                fs.frames[i] = Image.createImage(w, h);
                // Drawing the atlas shifted by the frame origin leaves just that frame inside the
                // new image's bounds.
                fs.frames[i].getGraphics().drawImage(atlas, -sx, -sy, Graphics.TOP | Graphics.LEFT);
            }
        }
        return fs;
    }

    public final int getFrameCount()
    {
        return this.frameCount;
    }

    public final int getFrameWidth(int frameIndex)
    {
        int width;
        if (!this.prerendered)
        {
            width = (int) (this.frameRects[frameIndex] >>> 16) & 0x0000FFFF;
        }
        else
        {
            width = this.frames[frameIndex].getWidth();
        }
        return width;
    }

    public final int getFrameHeight(int frameIndex)
    {
        int height;
        if (!this.prerendered)
        {
            height = (int) this.frameRects[frameIndex] & 0x0000FFFF;
        }
        else
        {
            height = this.frames[frameIndex].getHeight();
        }
        return height;
    }

    /** Draw a frame at the given position (handles both modes) */
    public final void drawFrame(int frameIndex, int x, int y)
    {
        if (prerendered)
        {
            GameScreen.graphics.drawImage(this.frames[frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        long rect = this.frameRects[frameIndex];
        int h = (int) (rect & 0x0000FFFF);
        int w = (int) ((rect >>> 16) & 0x0000FFFF);
        int sy = (int) ((rect >>> 32) & 0x0000FFFF);
        int sx = (int) ((rect >>> 48) & 0x0000FFFF);

        Graphics g = GameScreen.graphics;
        g.clipRect(x, y, w, h);
        g.drawImage(this.image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full screen so later drawing is not confined to this frame.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public final int getWidthForIndex(int frameIndex, int component)
    {
        // A component with no map entries has a null array, so using it throws.
        return this.getFrameWidth(component == 0 ? frameIndex : this.indexMap[component][frameIndex] & 0xFF);
    }

    public final int getHeightForIndex(int frameIndex, int component)
    {
        return this.getFrameHeight(component == 0 ? frameIndex : this.indexMap[component][frameIndex] & 0xFF);
    }

    /** Remap index to component if needed, then draw */
    public final void drawMapped(int frameIndex, int component, int x, int y)
    {
        this.drawFrame(component == 0 ? frameIndex : this.indexMap[component][frameIndex] & 0xFF, x, y);
    }
}
