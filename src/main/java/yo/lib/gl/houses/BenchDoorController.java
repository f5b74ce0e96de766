/*
 * Routes men between a street gate, a house door and a bench in front of the house, using one busy
 * flag that is mirrored onto the gate location. attach installs the bench exit handler and the
 * door spawn handler, so it has to run before either is used. Arriving men get either a walk to a
 * reserved seat or a door script. Men spawned at the door either sit down or head for the gate.
 * Men leaving a seat either return through the door or go out to the street. The door, route and
 * seat scripts set busy when they start and clear it when they finish.
 */
package yo.lib.gl.houses;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.script.Script;
import rs.lib.script.ScriptGroup;
import yo.lib.gl.town.bench.BenchLocation;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.DoorScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;

public class BenchDoorController {
    public Street road;
    public BenchPart bench = null;
    public DoorLocation doorLocation = null;
    public GateLocation gateLocation = null;
    private boolean busy;
    private float zPosition;

    public BenchDoorController(Street road, BenchPart bench, DoorLocation doorLocation, GateLocation gateLocation, float z) {
        this.road = road;
        this.bench = bench;
        this.doorLocation = doorLocation;
        this.gateLocation = gateLocation;
        this.zPosition = z;
    }

    public void attach() {
        this.bench.exitHandler = this.exitHandler;
        this.doorLocation.spawnHandler = this.spawnHandler;
    }

    /**
     * A seat is reserved here, before the man walks to it. The bench is chosen only when it is in
     * good condition and has a vacant seat; otherwise the door script is used.
     */
    public Script createManScript(Man man) {
        // While the door is busy, the man is routed to the bench instead of the door when a usable seat is vacant.
        if (bench.isGoodCondition() && bench.haveVacantSeat() && ((man.canSitFront && Math.random() < 0.5) || busy)) {
            BenchSeat seat = bench.reserveSeat(man);
            return createSitRoute(seat);
        }
        return createDoorScript(man);
    }

    private ManRouteScript createSitRoute(BenchSeat seat) {
        Man man = seat.man;
        ArrayList<StreetLocation> list = new ArrayList<StreetLocation>();
        StreetLocation sl;
        sl = new StreetLocation();
        // The first waypoint assigns only z, 20 to 40 beyond zPosition; for example, a zPosition
        // of 100 gives 120 to 140. The route then goes to the seat's x, then to the bench's z, and
        // finally onto the seat itself.
        sl.z = (float) (zPosition + 20 + 20 * Math.random());
        list.add(sl);
        sl = new StreetLocation();
        sl.x = seat.getX();
        list.add(sl);
        sl = new StreetLocation();
        sl.z = bench.z;
        list.add(sl);
        list.add(new BenchLocation(seat));


        ManRouteScript script = new ManRouteScript(man, list);
        script.startFromCurrentLocation = true;
        return script;
    }

    private DoorScript createDoorScript(Man man) {
        // A busy door is only logged; the door script is still built and returned.
        if (this.busy) {
            Logger.logSevere("Door is busy");
        }
        DoorScript script = new DoorScript(man, doorLocation);
        // onReturnRouteFinished also uses direction 3, while the spawn-side scripts use 4.
        script.direction = 3;
        script.onStartSignal.add(event -> onDoorStart(event));
        script.onFinishSignal.add(event -> onDoorFinish(event));
        return script;
    }

    private void onDoorStart(Event event) {
        setBusy(true);
    }

    private void onDoorFinish(Event event) {
        setBusy(false);
    }





    /**
     * When a man stands up, he walks back to the door on a coin flip, but only while the door is
     * free. In every other case he leaves for the street.
     */
    private BenchPart.ExitHandler exitHandler = new BenchPart.ExitHandler() {
        @Override
        public void onExit(BenchSeat seat) {
            ManRouteScript script;
            if (Math.random() < 0.5 && !busy) {
                script = createReturnRoute(seat);
            } else {
                script = createLeaveRoute(seat);
            }
            seat.man.runScript(script);
        }
    };

    /**
     * The man is first spawned through the door. He then either walks to a reserved seat, on the
     * same test as arriving men except that busy never forces it, or takes the door enter script.
     * setBusy ignores repeated values, so these listeners and the scripts' own listeners change
     * the flag only once.
     */
    private DoorLocation.SpawnHandler spawnHandler = new DoorLocation.SpawnHandler() {
        @Override
        public void handleSpawn(DoorLocation location, Man man) {
            if (busy) Logger.logSevere("Door is busy");
            doorLocation.door.spawnMan(man);

            Script r;
            if ((man.canSitFront && bench.isGoodCondition() && bench.haveVacantSeat() && Math.random() < 0.5)) {
                BenchSeat seat = bench.reserveSeat(man);
                r = createSeatScript(seat);
            } else {
                r = createDoorEnterScript(man);
            }
            r.onStartSignal.add(event -> onSpawnStart(event));
            r.onFinishSignal.add(event -> onSpawnFinish(event));
            man.runScript(r);
        }

        private void onSpawnStart(Event event) {
            setBusy(true);
        }

        private void onSpawnFinish(Event event) {
            setBusy(false);
        }
    };





    /**
     * The waypoints are: the seat's x at the bench's z, then bench.z - 2, then an x near the
     * door's enter point, then a random z on the road. Only a route that is not cancelled
     * continues to the gate's leave route.
     */
    private ManRouteScript createLeaveRoute(BenchSeat seat) {
        Man man = seat.man;
        Door door = doorLocation.door;
        ArrayList<StreetLocation> list = new ArrayList<StreetLocation>();
        StreetLocation sl;
        sl = new StreetLocation();
        sl.x = seat.getX();
        sl.z = bench.z;
        list.add(sl);
        sl = new StreetLocation();
        sl.x = seat.getX();
        sl.z = bench.z - 2;
        list.add(sl);
        sl = new StreetLocation();
        // Gives an x within enterRadius of the enter x. For example, an enter x of 897 with radius
        // 8 gives a value between 889 and 905.
        sl.x = (float) (door.enterScreenPoint.x + 2 * door.enterRadius * (0.5 - Math.random()));
        list.add(sl);
        sl = new StreetLocation();
        sl.road = road;
        sl.z = ((Street) sl.road).randomiseZ();
        list.add(sl);

        ManRouteScript script = new ManRouteScript(man, list);
        script.onFinishCallback = (finished) -> {
            onLeaveFinished(man, finished);
        };
        return script;
    }

    /**
     * A cancelled walk stops here, so the man is not sent on a second route.
     */
    private void onLeaveFinished(Man man, Script script) {
        if (script.isCancelled()) return;
        runLeaveScript(man);
    }

    /**
     * Uses the same first three waypoints as createLeaveRoute. Its own listeners hold busy while
     * the man walks back to the door.
     */
    private ManRouteScript createReturnRoute(BenchSeat seat) {
        if (busy) Logger.logSevere("Door is busy");
        Man man = seat.man;
        ArrayList<StreetLocation> list = new ArrayList<StreetLocation>();

        StreetLocation sl;
        sl = new StreetLocation();
        sl.x = seat.getX();
        sl.z = bench.z;
        list.add(sl);
        sl = new StreetLocation();
        sl.x = seat.getX();
        sl.z = bench.z - 2;
        list.add(sl);
        Door door = doorLocation.door;
        sl = new StreetLocation();
        sl.x = (float) (door.enterScreenPoint.x + 2 * door.enterRadius * (0.5 - Math.random()));
        list.add(sl);

        ManRouteScript r = new ManRouteScript(man, list);
        r.onFinishCallback = (finished) -> onReturnRouteFinished(man, finished);
        r.onStartSignal.add(event -> onRouteStart(event));
        r.onFinishSignal.add(event -> onRouteFinish(event));
        return r;
    }

    /**
     * A door script takes the man through the door only if the walk back completed.
     */
    private void onReturnRouteFinished(Man man, Script script) {
        if (script.isCancelled()) return;
        DoorScript r = new DoorScript(man, doorLocation);
        r.direction = 3;
        r.onStartSignal.add(event -> onDoorStart(event));
        r.onFinishSignal.add(event -> onDoorFinish(event));
        man.runScript(r);
    }

    private void onRouteStart(Event event) {
        setBusy(true);
    }

    private void onRouteFinish(Event event) {
        setBusy(false);
    }







    /**
     * Groups a door script, which ends at the bench's z through z2, with a walk to the seat's x
     * and onto the seat. Only the door part carries busy listeners.
     */
    private ScriptGroup createSeatScript(BenchSeat seat) {
        if (busy) Logger.logSevere("Door is busy");
        Man man = seat.man;
        ScriptGroup r;
        r = new ScriptGroup();
        DoorScript s1 = new DoorScript(man, doorLocation);
        s1.direction = 4;
        s1.z2 = bench.z;
        s1.onStartSignal.add(event -> onSeatStart(event));
        s1.onFinishSignal.add(event -> onSeatFinish(event));
        r.add(s1);
        ArrayList<StreetLocation> list = new ArrayList<StreetLocation>();
        StreetLocation sl = new StreetLocation();
        sl.x = seat.getX();
        list.add(sl);
        list.add(new BenchLocation(seat));
        ManRouteScript s2 = new ManRouteScript(man, list);
        s2.startFromCurrentLocation = true;
        r.add(s2);
        return r;
    }

    private void onSeatStart(Event event) {
        setBusy(true);
    }

    private void onSeatFinish(Event event) {
        setBusy(false);
    }





    /**
     * Builds a door script whose z2 is this controller's zPosition rather than the bench's z.
     */
    private Script createDoorEnterScript(Man man) {
        if (busy) Logger.logSevere("Door is busy");
        DoorScript temp5 = new DoorScript(man, doorLocation);
        temp5.direction = 4;
        temp5.z2 = zPosition;
        temp5.onStartSignal.add(event -> onEnterStart(event));
        temp5.onFinishSignal.add((event) -> onEnterFinish(man, event));
        return temp5;
    }

    private void onEnterStart(Event event) {
        setBusy(true);
    }

    /**
     * If the door script was cancelled, this method neither clears busy nor starts a leave route.
     * Otherwise the man walks on from the gate.
     */
    private void onEnterFinish(Man man, Event event) {
        Script s = ((Script.ScriptEvent) event).script;
        if (s.isCancelled()) return;
        setBusy(false);
        runLeaveScript(man);
    }

    /**
     * Asks the men controller for a finish that starts from the gate, lets its router fill the
     * waypoint list from the gate to that finish, and runs the list as a route. A finish equal to
     * the gate is only logged.
     */
    private void runLeaveScript(Man man) {
        MenController menController = man.getStreetLife().getMenController();
        GateLocation L1 = gateLocation;
        StreetLocation finish = menController.randomiseRouteFinish(man, L1);
        if (finish == L1) Logger.logSevere("start == finish");
        ArrayList<StreetLocation> me = new ArrayList<StreetLocation>();
        menController.getRouter().buildRoute(L1, finish, me);
        man.runScript(new ManRouteScript(man, me));
    }


    /**
     * Equal values return early, so the gate location only sees real changes.
     */
    private void setBusy(boolean busy) {
        if (this.busy == busy) return;
        this.busy = busy;
        updateBusy();
    }

    private void updateBusy() {
        gateLocation.setBusy(busy);
    }

}
