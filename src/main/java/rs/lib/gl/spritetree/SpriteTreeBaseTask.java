/*
 * Composite task that owns the SpriteTree a subclass stores in client; disposing the task disposes
 * that tree and clears it, so getClient then returns null.
 */
package rs.lib.gl.spritetree;

import rs.lib.display.Renderer;
import rs.lib.task.CompositeTask;

public class SpriteTreeBaseTask extends CompositeTask {
    protected SpriteTree client;
    protected Renderer renderer;

    public SpriteTreeBaseTask(Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void doDispose() {
        if (this.client != null) {
            this.client.dispose();
            this.client = null;
        }

        super.doDispose();
    }

    public SpriteTree getClient() {
        return this.client;
    }
}
