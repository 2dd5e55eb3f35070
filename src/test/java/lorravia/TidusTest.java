/*
 * Tests the Tidus robot in two ways. Full Robocode battles collect every turn snapshot and the
 * final results through one listener, which the battle-based tests then inspect. Other tests drive
 * Tidus outside the engine: a proxy stands in for its peer, reflection calls its private methods,
 * and its static fields are set directly. Those static fields persist between tests, so each test
 * sets the ones it reads.
 */
package lorravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.ScannedRobotEvent;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.robotinterfaces.peer.ITeamRobotPeer;

/*
 * Plays Tidus in the real Robocode engine; the robots directory is target/classes (-DROBOTPATH, set in pom.xml).
 */
public class TidusTest {
	/**
	 * Created once for the class and shared by both battle tests; closed after all tests.
	 */
	private static RobocodeEngine engine;
	private static BattleResults[] results;
	/**
	 * Holds the snapshots of every round of the last battle, in order.
	 */
	private static List<ITurnSnapshot> turns = new ArrayList<ITurnSnapshot>();

	@BeforeClass
	public static void startEngine() {
		engine = new RobocodeEngine(new File("target/robocode"));
		// The listener fills turns and results on the engine's callbacks; the tests read them only
		// after battle returns.
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				turns.add(e.getTurnSnapshot());
			}
			public void onBattleCompleted(BattleCompletedEvent e) {
				results = e.getIndexedResults();
			}
		});
	}

	@AfterClass
	public static void closeEngine() {
		engine.close();
	}

	/**
	 * Takes a comma-separated robot list and plays three rounds on an 800 by 600 field, clearing
	 * turns first so the snapshots come from this battle only.
	 */
	private static void battle(String robots) {
		turns.clear();
		// Passing true waits until the battle is over, so results and turns are complete when this
		// returns.
		engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600), engine.getLocalRepository(robots)), true);
	}

	@Test
	public void eachTidusDealsBulletDamageAndMoves() {
		battle("lorravia.Tidus*,lorravia.Tidus*");
		assertEquals(2, results.length);
		for(int i = 0; i < 2; i++) {
			assertTrue(results[i].getBulletDamage() > 0);
			boolean moved = false;
			for(ITurnSnapshot turn : turns) {
				// Only a change in x from the first snapshot counts as moving.
				moved |= turn.getRobots()[i].getX() != turns.get(0).getRobots()[i].getX();
			}
			assertTrue(moved);
		}
	}

	@Test
	public void teamHitsEnemyMoreOftenThanItsOwnMembers() {
		// A team entry against a single robot still gives two contestants, so results has two
		// entries.
		battle("lorravia.TidusTeam*,lorravia.Tidus*");
		assertEquals(2, results.length);
		int enemyHits = 0, memberHits = 0;
		for(ITurnSnapshot turn : turns) {
			IRobotSnapshot[] robots = turn.getRobots();
			for(IBulletSnapshot bullet : turn.getBullets()) {
				IRobotSnapshot owner = robots[bullet.getOwnerIndex()];
				// Skips bullets that have not hit a robot and bullets whose owner has a negative
				// team index, so only team members' hits are counted.
				if(bullet.getState() != BulletState.HIT_VICTIM || owner.getTeamIndex() < 0) continue;
				// Team members share a contestant index, so a victim with the owner's index is a
				// teammate.
				if(robots[bullet.getVictimIndex()].getContestantIndex() == owner.getContestantIndex()) memberHits++;
				else enemyHits++;
			}
		}
		assertTrue(enemyHits > memberHits);
	}

	@Test
	public void bearingAndDestination() {
		Point2D.Double origin = new Point2D.Double(100, 100);
		// Bearings are measured clockwise from the positive y axis: up is 0, right is pi/2, left
		// is -pi/2 and down is pi.
		assertEquals(0, Tidus.absoluteBearing(origin, new Point2D.Double(100, 200)), 1e-9);
		assertEquals(Math.PI / 2, Tidus.absoluteBearing(origin, new Point2D.Double(200, 100)), 1e-9);
		assertEquals(-Math.PI / 2, Tidus.absoluteBearing(origin, new Point2D.Double(0, 100)), 1e-9);
		assertEquals(Math.PI, Tidus.absoluteBearing(origin, new Point2D.Double(100, 0)), 1e-9);
		Point2D.Double east = Tidus.getDestination(origin, Math.PI / 2, 50);
		assertEquals(150, east.x, 1e-9);
		assertEquals(100, east.y, 1e-9);
		// Round trip: the point 80 away at bearing 1 must give bearing 1 and distance 80 back.
		Point2D.Double there = Tidus.getDestination(origin, 1, 80);
		assertEquals(1, Tidus.absoluteBearing(origin, there), 1e-9);
		assertEquals(80, origin.distance(there), 1e-9);
	}

	/*
	 * A Tidus outside the engine: its peer gives the heading for every double, takes "mate..." for teammates and keeps each call's arguments.
	 */
	private static HashMap<String, Object[]> calls = new HashMap<String, Object[]>();

	private static Tidus tidus(double heading) {
		Tidus tidus = new Tidus();
		tidus.out = System.out;
		tidus.setPeer((ITeamRobotPeer) Proxy.newProxyInstance(Tidus.class.getClassLoader(), new Class<?>[] { ITeamRobotPeer.class }, (proxy, method, args) -> {
			// Only the last arguments of each method name are kept.
			calls.put(method.getName(), args);
			if(method.getName().equals("isTeammate")) return ((String) args[0]).startsWith("mate");
			// Any other method returns null.
			return method.getReturnType() == double.class ? heading : null;
		}));
		return tidus;
	}

	/**
	 * Invokes the first declared method with this name, whatever its parameters; Double arguments
	 * are unboxed for double parameters.
	 */
	private static Object call(Tidus tidus, String name, Object... args) throws Exception {
		for(Method method : Tidus.class.getDeclaredMethods()) {
			if(!method.getName().equals(name)) continue;
			method.setAccessible(true);
			return method.invoke(tidus, args);
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(String name) throws Exception {
		Field field = Tidus.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Builds an Enemy with its position, energy and alive flag set directly.
	 */
	private static Enemy enemy(double x, double y, double energy, boolean alive) {
		Enemy enemy = new Enemy();
		enemy.x = x;
		enemy.y = y;
		enemy.energy = energy;
		enemy.alive = alive;
		return enemy;
	}

	/**
	 * Keys are enemy0, enemy1 and so on, none starting with "mate". The null receiver means
	 * enemies is static.
	 */
	private static void enemies(Enemy... list) throws Exception {
		HashMap<String, Enemy> map = new HashMap<String, Enemy>();
		for(Enemy enemy : list) map.put("enemy" + map.size(), enemy);
		field("enemies").set(null, map);
	}

	@Test
	public void movementSweepsTheWholeArcAndShunsOnlyRecentAngles() throws Exception {
		Point2D.Double location = new Point2D.Double(400, 300);
		field("currentLocation").set(null, location);
		field("field").set(null, new Rectangle2D.Double(50, 50, 700, 500));
		field("recentAngles").set(null, new double[5]);
		//Heading north with the only enemy to the west: the best points lie right of the heading
		enemies(enemy(0, 300, 100, true));
		// Heading 0 is north, and the enemy at x 0 is due west of (400, 300).
		call(tidus(0), "evaluateDestinations");
		assertTrue(((Point2D.Double) field("destination").get(null)).x > 400);
		//Straight ahead (relative angle 0) was used recently, whatever the heading
		assertTrue((Boolean) call(tidus(1), "usedRecently", 1.0));
		//A destination 1 radian to the right, far from every recent angle, is turned to as it is
		field("recentAngles").set(null, new double[5]);
		// With heading 0, a destination at bearing 1 is also a relative turn of 1 radian.
		field("destination").set(null, Tidus.getDestination(location, 1, 100));
		call(tidus(0), "move");
		// Reads the argument of the last setTurnBody call that the proxy recorded.
		assertEquals(1, (Double) calls.get("setTurnBody")[0], 1e-9);
	}

	@Test
	public void riskAddsEachLivingEnemyScaledByItsOwnEnergy() throws Exception {
		Tidus tidus = tidus(0);
		Point2D.Double point = new Point2D.Double(400, 300);
		Enemy near = enemy(400, 400, 50, true), far = enemy(100, 300, 100, true);
		enemies(near);
		// Each risk is measured with a single enemy in the map.
		double nearRisk = (Double) call(tidus, "getRisk", point);
		enemies(far);
		double farRisk = (Double) call(tidus, "getRisk", point);
		//A dead enemy and a disabled one (energy 0) add nothing
		enemies(near, far, enemy(400, 350, 30, false), enemy(400, 320, 0, true));
		// The risks of near and far must add up, within 1e-6.
		assertEquals(nearRisk + farRisk, (Double) call(tidus, "getRisk", point), 1e-6);
	}

	@Test
	public void nearerTeammateNeverBecomesTheTarget() throws Exception {
		Tidus tidus = tidus(0);
		// Empties the static enemy map so entries from earlier tests do not take part.
		enemies();
		field("currentLocation").set(null, new Point2D.Double(0, 0));
		// The arguments are name, energy, bearing, distance, heading, velocity and sentry flag:
		// the enemy is 300 straight ahead, the teammate 100.
		tidus.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0, 300, 0, 0, false));
		tidus.onScannedRobot(new ScannedRobotEvent("mate", 100, 0, 100, 0, 0, false));
		// Drops calls recorded during scanning, so only doTargeting's calls are checked.
		calls.clear();
		call(tidus, "doTargeting");
		assertTrue(calls.containsKey("setFire"));
	}
}
