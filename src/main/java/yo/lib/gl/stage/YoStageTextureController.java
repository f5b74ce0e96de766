/*
 * Lazily builds one composite task that loads the sky atlas, two sprite trees and six textures.
 * Each child task is kept in a public field so stage code can read the results, for example
 * YoStage.init checking the sky atlas. requestLoadTask creates the composite on its first call and
 * returns that same instance afterwards; running it is up to the caller. dispose releases loaded
 * atlas and texture data and then every task, but only if the composite was created; all fields
 * are null afterwards.
 */
package yo.lib.gl.stage;

import rs.lib.display.Renderer;
import rs.lib.display.SimpleTextureLoadTask;
import rs.lib.display.TextureLoadTask;
import rs.lib.gl.spritetree.AtlasLoadTask;
import rs.lib.gl.spritetree.SpriteTreeLoadTask;
import rs.lib.gl.spritetree.SpriteTreeTask;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.task.CompositeTask;

public class YoStageTextureController {
    private Renderer myRenderer;
    public AtlasLoadTask skyAtlasTask;
    public TextureLoadTask overcastTextureTask;
    public TextureLoadTask starTextureTask;
    public TextureLoadTask waveTextureTask;
    public TextureLoadTask rainTextureTask;
    public TextureLoadTask snowTextureTask;
    public SpriteTreeTask landscapeShareTask;
    public TextureLoadTask rainbowTextureTask;
    /**
     * Stays null until requestLoadTask runs, and dispose uses it to tell whether any child task
     * exists.
     */
    public CompositeTask myLoadTask;
    public SpriteTreeTask aircraftsTask;

    public YoStageTextureController(Renderer renderer) {
        myRenderer = renderer;
    }

    public void dispose() {
        if (myLoadTask != null) {
            // The atlas is null when loading never finished, so only a loaded atlas is disposed.
            TextureAtlas skyAtlas = skyAtlasTask.getAtlas();
            if (skyAtlas != null) {
                skyAtlas.dispose();
            }
            skyAtlasTask.dispose();
            skyAtlasTask = null;
            disposeTexture(overcastTextureTask);
            overcastTextureTask.dispose();
            overcastTextureTask = null;
            disposeTexture(starTextureTask);
            starTextureTask.dispose();
            starTextureTask = null;
            disposeTexture(waveTextureTask);
            waveTextureTask.dispose();
            waveTextureTask = null;
            disposeTexture(rainTextureTask);
            rainTextureTask.dispose();
            rainTextureTask = null;
            disposeTexture(snowTextureTask);
            snowTextureTask.dispose();
            snowTextureTask = null;
            // The sprite tree tasks are disposed directly, with no separate release of their
            // contents here.
            landscapeShareTask.dispose();
            landscapeShareTask = null;
            aircraftsTask.dispose();
            aircraftsTask = null;
            disposeTexture(rainbowTextureTask);
            rainbowTextureTask.dispose();
            rainbowTextureTask = null;
            // The composite is disposed last, after each of its child tasks.
            myLoadTask.dispose();
            myLoadTask = null;
        }

    }

    private static void disposeTexture(TextureLoadTask task) {
        // A texture that never loaded is skipped; only the task itself is disposed afterwards.
        if (task.getTexture() != null) {
            task.getTexture().dispose();
        }
    }

    public CompositeTask requestLoadTask() {
        // Only the first call builds the tasks, so repeated calls never load the assets twice.
        if (myLoadTask == null) {
            CompositeTask task = new CompositeTask();
            task.setName("YoStageTextureController");
            AtlasLoadTask atlas = new AtlasLoadTask(myRenderer, "sky");
            atlas.mode = 2;
            task.add(atlas);
            skyAtlasTask = atlas;

            SpriteTreeLoadTask landscapeShare = new SpriteTreeLoadTask(myRenderer, "landscape_share");
            task.add(landscapeShare);
            landscapeShareTask = landscapeShare;

            SpriteTreeLoadTask aircraftsShare = new SpriteTreeLoadTask(myRenderer, "clip/stage/sky/aircrafts");
            task.add(aircraftsShare);
            aircraftsTask = aircraftsShare;

            SimpleTextureLoadTask overcast = new SimpleTextureLoadTask(myRenderer, "oc1.png");
            task.add(overcast);
            overcastTextureTask = overcast;

            SimpleTextureLoadTask star = new SimpleTextureLoadTask(myRenderer, "star.png");
            task.add(star);
            starTextureTask = star;

            SimpleTextureLoadTask wave = new SimpleTextureLoadTask(myRenderer, "wave.png");
            task.add(wave);
            waveTextureTask = wave;

            SimpleTextureLoadTask rain = new SimpleTextureLoadTask(myRenderer, "rain.png");
            task.add(rain);
            rainTextureTask = rain;

            SimpleTextureLoadTask snow = new SimpleTextureLoadTask(myRenderer, "snow.png");
            task.add(snow);
            snowTextureTask = snow;

            SimpleTextureLoadTask rainbow = new SimpleTextureLoadTask(myRenderer, "rainbow_gradient.png");
            task.add(rainbow);
            rainbowTextureTask = rainbow;

            // Assigned only after every child task has been added and stored in its field.
            myLoadTask = task;
        }
        return myLoadTask;
    }
}
