/*
 * Builds a street landscape. It sets the view's scale and parallax, then nests sky, land and a
 * season book that holds backdrops, air traffic, ground layers and a street-life context with its
 * cars, people and decorations. A wind model, plus a sound controller when the stage has a sound
 * manager, follows the landscape's play state through doContentPlay and is released in doDispose.
 * setupScreenshot and setupVideoCapture clear the street-life context and place a fixed cast of
 * vehicles and creatures: static for screenshots, started and moving for video. Both rely on the
 * streetLife field that doInit sets.
 */
package yo.lib.gl.landscape;

import dragonBones.Armature;
import dragonBones.animation.Animation;

import rs.lib.FloatRange;
import rs.lib.MathUtil;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;
import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.houses.FirstLinePart;
import yo.lib.gl.landscape.line.SecondLinePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.town.bike.Bike;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.FordCrown;
import yo.lib.gl.town.car.Mustang;
import yo.lib.gl.town.car.Pobeda;
import yo.lib.gl.town.car.SchoolBus;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBody;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.dog.DogBody;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.NewMan;
import yo.lib.gl.town.motorbike.Harley;
import yo.lib.gl.town.motorbike.Motorbike;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.MotorbikesController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.sound.americana.AmericanaSoundController;

public class StreetLifeLandscape extends Landscape {

    /**
     * Public handles to the street-life parts are set in doInit and nulled in doDispose, so they
     * are only valid between those calls.
     */
    public FirstLinePart streetController;
    public SecondLinePart secondLine;
    private AmericanaSoundController soundController;
    public LandscapeContext streetLife;
    private DynamicWindModel windModel;
    public BalloonsPart balloons;


    @Override
    protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		// Almost every later position is given in vector units and multiplied by this scale
		// (1.0666667).
		view.setVectorScale(1.0666667f);
		view.setLandParallaxRadiusVector(40, 20);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(220);
		setView(view);
        ClassicSkyPart skyPart = new ClassicSkyPart("sky");
        view.addSkyPart(skyPart);
		LandPart landPart = new LandPart("land");
		view.addLandPart(landPart);
        SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
        seasonBook.setServerResidenceForNativeLandscape(this, 0);
        landPart.add(seasonBook);
		// Pixels per meter follow from the vector scale: 1.0666667 × 3.967742 ≈ 4.232.
		getView().setPixelsPerMeter(getView().getVectorScale() * 3.967742f);

		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
        // The wind model starts in the landscape's current play state; doContentPlay keeps it in
        // sync afterwards.
        windModel.setPlay(this.isPlay());

        SkyBackdropPart skyBackdrop = new SkyBackdropPart();
        seasonBook.add(skyBackdrop);

        LandscapePart farBackdrop = new FarBackdropPart();
        farBackdrop.setParallaxDistance(700);
        seasonBook.add(farBackdrop);

        LandscapePart midBackdrop = new MidBackdropPart();
        midBackdrop.setParallaxDistance(500);
        seasonBook.add(midBackdrop);

        WaterPumpPart waterPump = new WaterPumpPart();
        seasonBook.add(waterPump);

        WaterTowerPart waterTower = new WaterTowerPart();
        seasonBook.add(waterTower);

        AirplanesPart airplanesPart = new AirplanesPart();
        airplanesPart.yRange = new FloatRange(500, 850);
        airplanesPart.distanceRange = new FloatRange(500, 2500);
        seasonBook.add(airplanesPart);

        balloons = new BalloonsPart("balloons", "trees");
        balloons.zRange = new FloatRange(350, 1200);
        // The ground level is 865 vector units, about 922.7 pixels at this scale.
        balloons.setGroundLevel(865*view.getVectorScale());
        seasonBook.add(balloons);

        secondLine = new SecondLinePart("secondLine");
        secondLine.setParallaxDistance(275);
        seasonBook.add(secondLine);

        // This ground layer is added inside secondLine, not the season book, so it lives under
        // that part.
        AirCoveredPart airCoveredPart2 = new AirCoveredPart("ground2", 250, 280);
        airCoveredPart2.snowInWinter = true;
        secondLine.add(airCoveredPart2);

        AirCoveredPart airCoveredPart1 = new AirCoveredPart("ground1", 150, 250);
        airCoveredPart1.snowInWinter = true;
        airCoveredPart1.setParallaxDistance(220);
        seasonBook.add(airCoveredPart1);
        // This local variable shadows the field of the same name; the field is assigned from it
        // just below.
        LandscapeContext streetLife = new LandscapeContext("streetLife");
        streetLife.setParallaxDistance(220f);
        seasonBook.add(streetLife);

        this.streetLife = streetLife;
        // streetLines[1] must be a Street and streetLines[0] a CarStreet; otherwise the casts
        // throw ClassCastException.
        streetController = new FirstLinePart(streetLife, (Street) streetLife.streetLines[1], (CarStreet) streetLife.streetLines[0]);
        streetLife.add(streetController);

		BirdsPart birdsPart = new BirdsPart(400, "birds", "secondLine");
        birdsPart.setParallaxDistance(Float.NaN);
        birdsPart.birdType = "crow";
		seasonBook.add(birdsPart);
		// The vector height is set after the bird part has been added to the season book.
		birdsPart.setVectorHeight(150);

        NewyearTreePart newyearTreePart = new NewyearTreePart(244, "newyearTree", "shadow");

        newyearTreePart.vectorX = 578;
        newyearTreePart.vectorY = 1135;
        // A pseudo-Z of pixels-per-meter × 244 is about 4.232 × 244 ≈ 1032.7. The snowman below
        // uses the same value, so both sit at the same depth.
        newyearTreePart.setPseudoZ(getView().getPixelsPerMeter()*244);
        streetLife.add(newyearTreePart);

        SnowmanPart snowman = new SnowmanPart("snowman", "shadow");
        // The snowman scale is 0.6 × 1.0666667 = 0.64.
        snowman.scale = 0.6f * getView().getVectorScale();
        snowman.vectorX = 450;
        snowman.vectorY = 1130;
        snowman.setPseudoZ(getView().getPixelsPerMeter() * 244);
        snowman.setDistance(244);
        streetLife.add(snowman);


		streetLife.add(new StreetLifeDecor());

		// The egg hunt flag is read once, during init, so the part exists only if the hunt was
		// enabled at that moment.
		if (getStageModel().eggHuntModel.isEnabled()) {
		    EggHuntPart eggHuntPart = new EggHuntPart();
		    seasonBook.add(eggHuntPart);
        }

		// Without a sound manager, soundController stays null, which is why doDispose and
		// doContentPlay null-check it.
		if (getStageModel().soundManager != null) {
		    soundController = new AmericanaSoundController(getStageModel(), windModel);
		    soundController.setPlay(isPlay());
		    soundController.start();
        }
    }

    @Override
	protected void doDispose() {
		// This assumes doInit has run; otherwise windModel is null and this call throws.
		windModel.dispose();
		windModel = null;
		if (soundController != null) {
			soundController.dispose();
		}
		soundController = null;
		streetController = null;
		secondLine = null;
		streetLife = null;
        // Own resources are released before the base class disposes the rest.
        super.doDispose();
	}

    @Override
    protected void doContentPlay(boolean value) {
        super.doContentPlay(value);
        windModel.setPlay(value);
        if (soundController != null) {
            soundController.setPlay(value);
        }
    }

    @Override
    public void setupScreenshot(String name) {
        LandscapeContext c = streetLife;
        c.clear();
        // The men controller is saturated with 15 here, compared with 10 in video capture.
        c.getMenController().saturate(15);

        Car car;
        StreetLocation loc;

        CarStreet street0 = (CarStreet)c.streets.get(0);
        loc = new StreetLocation();
        loc.lane = street0.lanes[1];
        float scale = getView().getVectorScale();
        // At this scale x = 180 × 1.0666667 = 192 pixels. None of these cars is started, so the
        // scene stays still.
        loc.x = 180*scale;
        car = new SchoolBus(c);
        car.setStreetLocation(loc);

        loc = new StreetLocation();
        loc.lane = street0.lanes[0];
        loc.x = 520 * scale;
        car = new Pobeda(c);
        car.setColor(0x577BA3);
        car.setStreetLocation(loc);

        loc = new StreetLocation();
        loc.lane = street0.lanes[0];
        loc.x = 900*scale;
        FordCrown crown = new FordCrown(c);
        crown.police = true;
        car = crown;
        car.setStreetLocation(loc);
        // Only the police car gets the stage ticker and play, which lets its beacon run even in
        // the frozen scene.
        crown.setTicker(getStageModel().ticker);
        crown.setPlay(true);
        crown.setBeaconOn(true);

        loc = new StreetLocation();
        loc.lane = street0.lanes[1];
        loc.x = 1090*scale;
        Taxi taxi = new Taxi(c);
        taxi.taxi = false;
        taxi.setColor(0xD1789B);
        car = taxi;
        car.setStreetLocation(loc);

        CarStreet street3 = (CarStreet)c.streets.get(3);
        loc = new StreetLocation();
        loc.lane = street3.lanes[0];
        loc.x = 825*scale;
        car = new Mustang(c);
        car.setColor(0x65A357);
        car.setStreetLocation(loc);

        // The cat is drawn in profile at x = 800 vector units, on the z2 edge of street 1.
        Cat cat = (Cat)ClassicCreatureFactory.create(c.getCreatureContext(), "cat");
        cat.vectorScale = 0.5f*scale;
        cat.setDirection(1);
        Street street1 = c.streets.get(1);
        CatBody catBody = cat.getCatBody();
        catBody.setStyle(CatBody.BLACK);
        catBody.selectArmature("Profile");
        cat.setX(800*scale);
        cat.setZ(street1.z2 - 0*scale);
        c.addActor(cat);

        MenController menController = c.getMenController();
        Man man = menController.getFactory().createMan("new_man");
        ManBody manBody = man.getManBody();
        man.profileProjection = true;
        man.randomise();
        loc = new StreetLocation();
        // Pedestrians are placed on the roads list, which is indexed separately from streets.
        Street street2 = (Street)c.roads.get(1);
        loc.road = street2;
        loc.x = 380*scale;
        loc.z = street2.z2 - 0*scale;
        loc.direction = 2;
        man.selectStreetLocation(loc);
        Animation animation = manBody.getCurrentArmature().getAnimation();
        animation.gotoAndStop("default");
        // Stops the man on the default animation and advances it by 0.8, fixing a mid-animation
        // pose for the shot.
        animation.advanceTime(0.8f);

        Dog dog = (Dog)ClassicCreatureFactory.create(c.getCreatureContext(), "dog");
        DogBody dogBody = dog.getDogBody();
        dogBody.color = 0;
        dog.randomise();
        dogBody.selectArmature("Profile");
        dog.vectorScale = 0.35f*scale;
        // The dog stands 20 pixels from the man on the side given by his direction sign, and
        // copies his z, direction and speed.
        dog.setX(man.getX() + MathUtil.directionToSign(man.getDirection())*20);
        dog.setZ(man.getZ());
        dog.setDirection(man.getDirection());
        dog.setSpeed(man.getSpeed());
        c.addActor(dog);

        Motorbike driveBike = new Harley(c);
        driveBike.randomise();
        Man manDriver = (Man)ClassicCreatureFactory.create(c.getCreatureContext(), "new_man");
        manDriver.setInteractive(false);
        manDriver.canBeBig = false;
        manDriver.setProjector(null);
        manDriver.setZ(driveBike.getZ());
        manDriver.role = NewMan.BIKER;
        manDriver.randomise();
        // Selects the Sit armature and hides its four right-side limb bones before the man is
        // assigned as the Harley's driver.
        Armature armatureObsolete = manDriver.getBody().selectArmature("Sit");
        Animation sitAnimation = armatureObsolete.getAnimation();
        sitAnimation.gotoAndStop("harley_driver");
        armatureObsolete.findBone("ShoulderRight").setVisible(false);
        armatureObsolete.findBone("ForearmRight").setVisible(false);
        armatureObsolete.findBone("ThighRight").setVisible(false);
        armatureObsolete.findBone("LegRight").setVisible(false);
        driveBike.selectDriver(manDriver);
        CarStreet carRoad1 = (CarStreet)c.streets.get(0);
        loc = new StreetLocation();
        loc.lane = carRoad1.lanes[1];
        loc.x = 680*scale;
        driveBike.setStreetLocation(loc);

        Man man2 = (Man)ClassicCreatureFactory.create(c.getCreatureContext(), "new_man");
        // man2 uses the dog's vector scale, 0.35 × scale.
        man2.vectorScale = dog.vectorScale;
        man2.canBeBig = false;
        man2.randomise();
        man2.setDirection(1);
        DisplayObjectContainer bikeSymbol = (DisplayObjectContainer) c.getActorsSpriteTree().createDisplayObject("BikeSymbol");
        Bike bike = new Bike(c.getActorsSpriteTree(), c.getLandscapeView(), man2, bikeSymbol);
        bike.build();



        loc = new StreetLocation();
        Street road0 = (Street)c.roads.get(4);
        loc.road = road0;
        loc.x = 590*scale;
        loc.z = road0.z2 - 0*scale;
        // man2 is added to the context before its z and x are set from the road location.
        c.addActor(man2);
        man2.setZ(loc.z);
        man2.setX(loc.x);

        CafeChairLocation[] chairs = c.getCafe().getChairPair();
        // Two men are seated, one in each chair of the cafe's chair pair.
        menController.spawnManInChair(chairs[0]);
        menController.spawnManInChair(chairs[1]);


    }

    @Override
	public void setupVideoCapture(String name) {
        LandscapeContext c = streetLife;
        c.clear();
        c.getMenController().saturate(10);
        // Particles are cleaned as well as actors, unlike in setupScreenshot.
        c.getParticleManager().clean();

        Car car;
        StreetLocation loc;

        CarStreet street0 = (CarStreet)c.streets.get(0);
        loc = new StreetLocation();
        loc.lane = street0.lanes[1];
        float scale = getView().getVectorScale();
        // A negative x of −106.7 pixels places the bus before the visible start of the lane, and
        // start() sets it moving.
        loc.x = -100*scale;
        car = new SchoolBus(c);
        car.setStreetLocation(loc);
        car.start();

        loc = new StreetLocation();
        loc.lane = street0.lanes[1];
        loc.x = 890*scale;
        Taxi taxi = new Taxi(c);
        taxi.taxi = false;
        taxi.setColor(0xD1789B);
        car = taxi;
        car.setStreetLocation(loc);
        car.start();

        loc = new StreetLocation();
        loc.lane = street0.lanes[0];
        loc.x = 750 * scale;
        car = new Pobeda(c);
        car.setColor(0x577BA3);
        car.setStreetLocation(loc);
        car.start();

        loc = new StreetLocation();
        loc.lane = street0.lanes[0];
        loc.x = 1490*scale;
        FordCrown crown = new FordCrown(c);
        crown.police = true;
        car = crown;
        crown.setBeaconOn(true);
        car.setStreetLocation(loc);
        crown.setTicker(getStageModel().ticker);
        // The preferred speed is SPEED/1000 = 200 × 1.0666667 / 1000 ≈ 0.2133. Both Mustangs share
        // this value.
        float SPEED = 200*scale;
        crown.setPreferredSpeed(SPEED/1000);
        car.start();


        CarStreet street3 = (CarStreet)c.streets.get(3);
        loc = new StreetLocation();
        loc.lane = street3.lanes[0];
        loc.x = 800 * scale;
        car = new Mustang(c);
        car.setColor(0x65A357);
        car.setPreferredSpeed(SPEED/1000);
        car.setStreetLocation(loc);
        car.start();

        car = new Mustang(c);
        car.setColor(0x786852);
        loc = new StreetLocation();
        loc.lane = street3.lanes[1];
        loc.x = 100*scale;
        car.setPreferredSpeed(SPEED/1000);
        car.setStreetLocation(loc);
        car.start();

        MotorbikesController motorbikesController = c.getMotorbikesController();
        Motorbike bike = motorbikesController.randomise(MotorbikesController.HARLEY);
        CarStreet carRoad1 = (CarStreet)c.streets.get(0);
        loc = new StreetLocation();
        loc.lane = carRoad1.lanes[1];
        loc.x = 80*scale;
        // The Harley is faster: 350 × 1.0666667 / 1000 ≈ 0.3733.
        float SPEED_BIKE = 350*scale;
        bike.setPreferredSpeed(SPEED_BIKE/1000);
        bike.setStreetLocation(loc);
        bike.start();

        MenController menController  = c.getMenController();
        // Two each of bikes, dog walkers and cats are spawned, each call with false.
        c.getBikesController().spawn(false);
        c.getBikesController().spawn(false);
        c.getDogWalkersController().spawn(false);
        c.getDogWalkersController().spawn(false);
        c.getCatController().spawn(false);
        c.getCatController().spawn(false);

        CafeChairLocation[] chairs = c.getCafe().getChairPair();
        menController.spawnManInChair(chairs[0]);
        menController.spawnManInChair(chairs[1]);
    }

}
