/*
 * Builds the winter scene. doInit creates a parallax landscape view with a sky, a land part
 * carrying foreground flowers, and a season book holding the balloon, cloud, tree, house, fence,
 * ground, horse, bird, snowman, airplane, garland and pumpkin parts, plus an egg-hunt part when
 * that feature is enabled. It also owns a dynamic wind model and, only when the stage has a sound
 * manager, a StageSoundHandler fed by that wind model. Content-play toggles reach both, and
 * dispose releases both before the base class. The screenshot and video hooks clear the horses
 * part and place hand-positioned horses scaled by the view's vector scale.
 */
package yo.lib.gl.scene.winter;

import rs.lib.DeviceMetrics;
import rs.lib.FloatRange;
import rs.lib.util.Utils;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;

public class WinterLandscape extends Landscape {
	public HousePart housePart;
	public FlowerForegroundPart foregroundPart;
	public BalloonsPart balloonsPart;
	private StageSoundHandler soundHandler;
    private DynamicWindModel windModel;
	/**
	 * Shared by every instance and passed as the first BirdsPart constructor argument in doInit.
	 */
	private static float birdsWidth = 600;
    /**
     * Kept as a field so the screenshot and video hooks can clear and refill the same horses part
     * that doInit added to the book.
     */
    private HorsesPart horsesPart;

    @Override
    protected void doInit() {
		LandscapeView landscapeView = new LandscapeView(this);
		landscapeView.setParallaxFocalLength(1);
		// Several parts below also use a parallax distance of 500, the same value given here as
		// the distance to land.
		landscapeView.setParallaxDistanceToLand(500);
		setView(landscapeView);

		landscapeView.addSkyPart(new ClassicSkyPart("sky"));

		LandPart landPart = new LandPart("land");
		landscapeView.addLandPart(landPart);

		SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
		landPart.add(book);

        // The wind model is created before the parts because the sound handler built at the end of
        // doInit needs it, and it starts in the current content-play state.
        this.windModel = new DynamicWindModel();
        this.windModel.setStageModel(this.getStageModel());
        this.windModel.setPlay(this.myIsContentPlay);

        this.balloonsPart = new BalloonsPart("balloons", "trees_mc");
        // The ground level is given in vector units and converted by the view's vector scale; at a
        // scale of 2, for example, 855 becomes 1710.
        this.balloonsPart.setGroundLevel(855 * this.getView().getVectorScale());
        book.add(this.balloonsPart);

		CloudsPart cloudsPart = new CloudsPart();
		book.add(cloudsPart);

		SingleTreePart singleTreePart = new SingleTreePart("singleTreeContainer_mc");
		singleTreePart.setParallaxDistance(500);
		book.add(singleTreePart);

        this.housePart = new HousePart("house_mc");
        // The house's static parallax distance is reused for the trees, the distant fence and the
        // garland, so all four share one parallax depth.
        this.housePart.setParallaxDistance(HousePart.parallaxDistance);
        book.add(this.housePart);

		StaticObjectPart treesPart = new StaticObjectPart("trees_mc", HousePart.parallaxDistance);
		treesPart.setParallaxDistance(HousePart.parallaxDistance);
		// Snow is enabled on the trees and, further down, on the ground part; the other parts set
		// no such flag.
		treesPart.snowInWinter = true;
		book.add(treesPart);

		StaticObjectPart distantFencePart = new StaticObjectPart("distantFence_mc", HousePart.parallaxDistance);
		distantFencePart.setParallaxDistance(HousePart.parallaxDistance);
		book.add(distantFencePart);

		AirCoveredPart groundPart = new AirCoveredPart("ground_mc", 50, 1000);
		groundPart.setDistance(5000);
		groundPart.setParallaxDistance(500);
		book.add(groundPart);
		groundPart.snowInWinter = true;


		horsesPart = new HorsesPart("horses");
		horsesPart.setDistance(500);
		horsesPart.setParallaxDistance(500);
		book.add(horsesPart);
		
		foregroundPart = new FlowerForegroundPart("foreground");
		// The burdock assets are looked up under the stage model's clip directory, so a different
		// clip directory changes where the foreground loads from.
		foregroundPart.assetsDir = this.getStageModel().clipDir + "/stage/foreground/burdocks";
		foregroundPart.setParallaxDistance(300);
		landPart.add(foregroundPart);

		// The second name matches the balloons part's second argument, so both refer to the same
		// trees clip.
		BirdsPart birdsPart = new BirdsPart(birdsWidth, "birds", "trees_mc");
		birdsPart.birdType = "crow";
		birdsPart.setVectorHeight(125);
		book.add(birdsPart);

        SnowmanPart snowmanPart = new SnowmanPart("snowman");
        // Snowman coordinates are in vector units; the pumpkin below sits nearby at 320, 928.
        snowmanPart.vectorX = 330;
        snowmanPart.vectorY = 930;
        book.add(snowmanPart);
        snowmanPart.setParallaxDistance(500);

		AirplanesPart airplanesPart = new AirplanesPart();
		// Airplanes are confined to vertical positions between 550 and 750 and distances between
		// 1200 and 2000.
		airplanesPart.yRange = new FloatRange(550, 750);
		airplanesPart.distanceRange = new FloatRange(1200, 2000);
		book.add(airplanesPart);

        GarlandPart garlandPart = new GarlandPart("garland_mc");
        garlandPart.setParallaxDistance(HousePart.parallaxDistance);
        book.add(garlandPart);

        HalloweenPumpkinPart pumpkinPart = new HalloweenPumpkinPart(1000);
        pumpkinPart.setParallaxDistance(500);
        pumpkinPart.x = 320;
        pumpkinPart.y = 928;
        pumpkinPart.scaleRadiusPercent = 0.1f;
        pumpkinPart.identityScale = 0.75f;
        book.add(pumpkinPart);

        // The egg-hunt part is added only when the stage model reports the feature enabled, so it
        // is absent from the book otherwise.
        if (this.getStageModel().eggHuntModel.isEnabled()) {
            EggHuntPart eggHuntPart = new EggHuntPart();
            book.add(eggHuntPart);
        }

        if (this.getStageModel().soundManager != null) {
            // Sound is skipped entirely without a sound manager, which is why soundHandler may
            // stay null and is null-checked in doDispose and doContentPlay.
            soundHandler = new StageSoundHandler(this.getStageModel(), windModel);
            // Play state is applied before start(), so the first refresh that start() triggers
            // already runs under the current play state.
            soundHandler.setPlay(myIsContentPlay);
            soundHandler.start();
        }

	}

    @Override
    protected void doDispose() {
        // The wind model is nulled here, and doContentPlay calls it without a null check, so
        // doContentPlay must not run after dispose.
        this.windModel.dispose();
        this.windModel = null;
        if (this.soundHandler != null) {
            this.soundHandler.dispose();
        }
        super.doDispose();
    }

    @Override
    protected void doContentPlay(boolean play) {
        super.doContentPlay(play);
        this.windModel.setPlay(play);
        if (this.soundHandler != null) {
            this.soundHandler.setPlay(play);
        }
    }

    // Places the horses for the screenshot identified by key, with separate layouts for tablets
    @Override
	public void setupScreenshot(String key) {
        // Every scripted horse uses the first walking area of the horses part.
        HorseWalkingArea area = this.horsesPart.areas.get(0);
        // Existing horses are removed first, so a key other than "0" or "1" leaves the horses part
        // empty.
        this.horsesPart.getContentContainer().removeChildren();
        float vectorX;
        float vectorY;
        // Positions below are in vector units multiplied by this scale; at a scale of 2, for
        // example, 82.089554 puts the first horse at about 164.18.
        float scale = this.getView().getVectorScale();
        // Tablets get their own layouts because their screen proportions differ from phones.
        if (DeviceMetrics.isTablet) {
            if (Utils.equal(key, "0")) {
                WalkingHorsePart horsePart = this.horsesPart.createHorsePart(0, area);
                this.horsesPart.add(horsePart);
                Horse horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("start_walk_head_down_left").finish();
                horse.setX(scale * 82.089554f);
                vectorY = scale * 860.44775f;
                horse.setY(vectorY);
                horsePart = this.horsesPart.createHorsePart(1, area);
                this.horsesPart.add(horsePart);
                horse = horsePart.getHorse();
                // This horse is posed at frame 11 of its walk track rather than at the track's
                // start.
                horse.getTrackStack().addTrack("start_walk_left").getTimeline().setFrame(11);
                horse.setDirection(1);
                vectorX = scale * 820.8955f;
                horse.setX(vectorX);
                horse.setY(vectorY);
                horsePart = this.horsesPart.createHorsePart(1, area);
                this.horsesPart.add(horsePart);
                horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("graze_left");
                horse.setDirection(1);
                vectorX = scale * 671.6418f;
                horse.setX(vectorX);
                vectorY = scale * 895.52234f;
                horse.setY(vectorY);
                // The factor is applied to the horse's current scale, so this horse ends at 1.5
                // times the scale createHorsePart gave it.
                float s = horse.getScale();
                horse.setScale(s * 1.5f);
            } else if (Utils.equal(key, "1")) {
                WalkingHorsePart horsePart = this.horsesPart.createHorsePart(0, area);
                this.horsesPart.add(horsePart);
                Horse horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("start_walk_head_down_left").finish();
                horse.setX(scale * 320.8955f);
                vectorY = scale * 869.40295f;
                horse.setY(vectorY);
                horsePart = this.horsesPart.createHorsePart(1, area);
                this.horsesPart.add(horsePart);
                horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("graze_left");
                vectorX = scale * 82.089554f;
                horse.setX(vectorX);
                vectorY = scale * 873.1343f;
                horse.setY(vectorY);
                float s = horse.getScale();
                // Here the grazing horse is enlarged by 1.3 instead of turned, since no direction
                // is set for it.
                horse.setScale(s * 1.3f);
                horsePart = this.horsesPart.createHorsePart(1, area);
                this.horsesPart.add(horsePart);
                horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("graze_left");
                horse.setDirection(1);
                vectorX = scale * 783.5821f;
                horse.setX(vectorX);
                vectorY = scale * 860.44775f;
                horse.setY(vectorY);
            }
        } else {
            if (Utils.equal(key, "0")) {
                WalkingHorsePart horsePart = this.horsesPart.createHorsePart(0, area);
                this.horsesPart.add(horsePart);
                Horse horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("start_walk_head_down_left").finish();
                horse.setX(scale * 253.73134f);
                vectorY = scale * 865.67163f;
                horse.setY(vectorY);
                horsePart = this.horsesPart.createHorsePart(1, area);
                this.horsesPart.add(horsePart);
                horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("start_walk_left").getTimeline().setFrame(11);
                horse.setDirection(1);
                vectorX = scale * 708.9552f;
                horse.setX(vectorX);
                vectorY = scale * 860.44775f;
                horse.setY(vectorY);
                float s = horse.getScale();
                // On phones the walking horse is shrunk to 0.9 and the grazing one enlarged to 1.1
                // of their created scales.
                horse.setScale(s * 0.9f);
                horsePart = this.horsesPart.createHorsePart(1, area);
                this.horsesPart.add(horsePart);
                horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("graze_left");
                horse.setDirection(1);
                vectorX = scale * 634.32837f;
                horse.setX(vectorX);
                vectorY = scale * 880.597f;
                horse.setY(vectorY);
                s = horse.getScale();
                horse.setScale(s * 1.1f);
            } else if (Utils.equal(key, "1")) {
                WalkingHorsePart horsePart = this.horsesPart.createHorsePart(0, area);
                this.horsesPart.add(horsePart);
                Horse horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("start_walk_head_down_left").finish();
                horse.setX(scale * 320.8955f);
                vectorY = scale * 869.40295f;
                horse.setY(vectorY);
                horsePart = this.horsesPart.createHorsePart(1, area);
                this.horsesPart.add(horsePart);
                horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("start_walk_left").getTimeline().setFrame(11);
                horse.setDirection(1);
                vectorX = scale * 708.9552f;
                horse.setX(vectorX);
                vectorY = scale * 860.44775f;
                horse.setY(vectorY);
                float s = horse.getScale();
                horse.setScale(s * 0.9f);
                horsePart = this.horsesPart.createHorsePart(1, area);
                this.horsesPart.add(horsePart);
                horse = horsePart.getHorse();
                horse.getTrackStack().addTrack("graze_left");
                // Unlike every other grazing horse here, this one gets direction 2 instead of 1.
                horse.setDirection(2);
                vectorX = scale * 634.32837f;
                horse.setX(vectorX);
                vectorY = scale * 880.597f;
                horse.setY(vectorY);
                s = horse.getScale();
                horse.setScale(s * 1.1f);
            }
        }
    }

    @Override
    public void setupVideoCapture(String target) {
        HorseWalkingArea area = this.horsesPart.areas.get(0);
        // All horses are removed through removeAll here, rather than by clearing the content
        // container as setupScreenshot does.
        this.horsesPart.removeAll();

        WalkingHorsePart horsePart = this.horsesPart.createHorsePart(0, area);
        this.horsesPart.add(horsePart);
        Horse horse = horsePart.getHorse();
        horse.getTrackStack().addTrack("start_walk_head_down_left").finish();
        float scale = this.getView().getVectorScale();
        horse.setX(scale * 82.089554f);
        // Both video horses share this vertical position, matching the tablet screenshot "0"
        // layout for the first two horses.
        float y = scale * 860.44775f;
        horse.setY(y);
        // browse() is called on each horse only after its track, direction and position are set.
        horsePart.browse();

        horsePart = this.horsesPart.createHorsePart(1, area);
        this.horsesPart.add(horsePart);
        horse = horsePart.getHorse();
        horse.getTrackStack().addTrack("start_walk_left").getTimeline().setFrame(11);
        horse.setDirection(1);
        horse.setX(scale * 820.8955f);
        horse.setY(y);
        horsePart.browse();

    }
}
