/*
 * Sets up a house part with a garland child, one room holding two windows and a door, and a
 * ladybug sprite that a ticker listener keeps rotating while the part is attached. On the notable
 * date with id 2, the ladybug is hidden and a ValentineHeart built from a symbol is placed near it
 * instead. This is rechecked on attach and on every stage model change. The ladybug also receives
 * neon light coloring.
 */
package yo.lib.gl.houses;

import rs.lib.FloatRange;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointD;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RangeUtils;
import yo.lib.gl.effects.valentine.ValentineHeart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ValentineHouse extends SimpleHousePart {
	
	/**
	 * The room's wake and sleep times are drawn at random from these ranges each time rooms are
	 * added.
	 */
	private static FloatRange wakeRange = new FloatRange(8.0f, 8.1f);
	private static FloatRange sleepRange = new FloatRange(21.0f, 22.0f);

    public Door door;
    private DisplayObject ladybugDob;
    
    private EventListener<Event> spinListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            spin(event);
        }

        public void spin(Event event) {
            // deltaMs is converted to seconds, so spinSpeed is in radians per second: 5*PI/1800 is
            // PI/360, which gives one full turn every 720 seconds.
            float dt = stageModel.ticker.deltaMs / 1000f;
            float sr = spinSpeed * dt;
            float r = ladybugDob.getRotation();
            ladybugDob.setRotation(r + sr);
        }
    };
    private float spinSpeed = (float)Math.PI * 5 / 1800;
	private ValentineHeart heart;

    public ValentineHouse(String name, float distance) {
        super(name, distance);

        GarlandPart garland = new GarlandPart("garland");
        garland.setDistance(245);
        garland.period = 2000;
        garland.offPhase = 0.1f;
        garland.frameFraction = 0.5f;
        garland.setStyle(1);
        add(garland);
    }

    @Override
    protected void doAddRooms() {
        myHouse.getRoomFactory();
        Room room = new Room(myHouse, 2);
        room.wakeTime = RangeUtils.random(wakeRange);
        room.sleepTime = RangeUtils.random(sleepRange);
        room.addChild(new SimpleWindow(room, "w1"));
        room.addChild(new SimpleWindow(room, "w2"));
        door = new SimpleDoor(room);
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        door.enterScreenPoint = new PointD(496 * getVectorScale(), 1119 * getVectorScale());
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(1);
        room.addChild(door);
    }

    @Override
    protected void doAttach() {
        // The ladybug is fetched first, before super.doAttach() and before the spin listener
        // starts, so it is set before any code that reads it runs.
        ladybugDob = getContentContainer().getChildByName("ladybug");
        super.doAttach();
        stageModel.ticker.onTick.add(spinListener);

        updateHeartVisibility();
    }

    @Override
    protected void doDetach() {
        stageModel.ticker.onTick.remove(spinListener);
        setHeartVisible(false);
        super.doDetach();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        super.doStageModelChange(delta);

        updateHeartVisibility();
    }

    private void updateHeartVisibility() {
        boolean visible = stageModel.getDay().isNotableDate(2);
        setHeartVisible(visible);
        ladybugDob.setVisible(!visible);
    }

    private void setHeartVisible(boolean visible) {
        // Returns early when the heart's shown state, meaning it exists and has a container,
        // already matches the request.
        if ((heart != null && heart.container != null) == visible) return;
        if (!visible) {
            if (heart == null) return;
            if (heart.container == null) return;
            getContentContainer().removeChild(heart.container);
            heart.detach();
        }
        else {
            // The heart is created once and then reused; later calls only reattach it to a freshly
            // built symbol.
            if (heart == null) heart = new ValentineHeart(stageModel, myDistance);
            DisplayObjectContainer symbol = (DisplayObjectContainer)buildDobForKey("ValentineHeartSymbol");
            heart.attach(symbol);
            // The heart is offset from the ladybug by 2 and 8 vector units in x and y, scaled, and
            // is drawn at 75 percent size.
            heart.container.setX(ladybugDob.getX() + 2 * getVectorScale());
            heart.container.setY(ladybugDob.getY() + 8 * getVectorScale());
            heart.container.setScaleX(0.75f);
            heart.container.setScaleY(0.75f);
            getContentContainer().addChild(heart.container);
        }
    }

    @Override
    protected void doUpdateLight(float[] dayColorTransform, float[] nightColorTransform, boolean isNightTransform) {
        updateNeonLight(ladybugDob, dayColorTransform, nightColorTransform, isNightTransform);
    }
}
