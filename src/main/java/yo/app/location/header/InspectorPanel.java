package yo.app.location.header;

import rs.lib.gl.display.ColorRect;
import rs.lib.gl.ui.LayoutPanel;

import yo.app.phone.PhoneScreenController;

/**
 * The handle of the weather inspector: a short bar centred under the temperature folder that shows
 * the HUD can be pulled open. It stands at the position the screen gives, centred on its x.
 */
public class InspectorPanel {
    private static final float WIDTH = 24;
    private static final float HEIGHT = 3;
    private static final float GAP = 4;

    private final PhoneScreenController myController;
    private final LayoutPanel myPanel;
    private final ColorRect myBar = new ColorRect();
    private int myX = 0;
    private int myY = 0;

    public InspectorPanel(PhoneScreenController controller) {
        myController = controller;
        myBar.setColor(0xffffff);
        myBar.setAlpha(0.6f);
        myPanel = new LayoutPanel() {
            @Override
            protected void doLayout() {
                float scale = stage == null ? 1 : stage.getUiManager().dpiScale;
                float width = (float) Math.floor(WIDTH * scale);
                float height = (float) Math.max(1, Math.floor(HEIGHT * scale));
                myBar.resize(width, height);
                setSizeInternal(width, height, false);
                setX(myX - width / 2);
                setY(myY + (float) Math.floor(GAP * scale));
            }
        };
        myPanel.name = "inspectorHandle";
        myPanel.addChild(myBar);
    }

    public void dispose() {
        if (myPanel.parent != null) {
            myPanel.parent.removeChild(myPanel);
        }
        myPanel.dispose();
    }

    public LayoutPanel getPanel() {
        return myPanel;
    }

    /**
     * The point the handle hangs from: its top centre goes a gap below it.
     */
    public void setPosition(int x, int y) {
        if (myX == x && myY == y) return;
        myX = x;
        myY = y;
        myPanel.invalidate();
        myPanel.validate();
    }
}
