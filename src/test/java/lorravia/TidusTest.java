package lorravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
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

/*
 * Plays Tidus in the real Robocode engine; the robots directory is target/classes (-DROBOTPATH, set in pom.xml).
 */
public class TidusTest {
	private static RobocodeEngine engine;
	private static BattleResults[] results;
	private static List<ITurnSnapshot> turns = new ArrayList<ITurnSnapshot>();

	@BeforeClass
	public static void startEngine() {
		engine = new RobocodeEngine(new File("target/robocode"));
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

	private static void battle(String robots) {
		turns.clear();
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
				moved |= turn.getRobots()[i].getX() != turns.get(0).getRobots()[i].getX();
			}
			assertTrue(moved);
		}
	}

	@Test
	public void teamHitsEnemyMoreOftenThanItsOwnMembers() {
		battle("lorravia.TidusTeam*,lorravia.Tidus*");
		assertEquals(2, results.length);
		int enemyHits = 0, memberHits = 0;
		for(ITurnSnapshot turn : turns) {
			IRobotSnapshot[] robots = turn.getRobots();
			for(IBulletSnapshot bullet : turn.getBullets()) {
				IRobotSnapshot owner = robots[bullet.getOwnerIndex()];
				if(bullet.getState() != BulletState.HIT_VICTIM || owner.getTeamIndex() < 0) continue;
				if(robots[bullet.getVictimIndex()].getContestantIndex() == owner.getContestantIndex()) memberHits++;
				else enemyHits++;
			}
		}
		assertTrue(enemyHits > memberHits);
	}

	@Test
	public void bearingAndDestination() {
		Point2D.Double origin = new Point2D.Double(100, 100);
		assertEquals(0, Tidus.absoluteBearing(origin, new Point2D.Double(100, 200)), 1e-9);
		assertEquals(Math.PI / 2, Tidus.absoluteBearing(origin, new Point2D.Double(200, 100)), 1e-9);
		assertEquals(-Math.PI / 2, Tidus.absoluteBearing(origin, new Point2D.Double(0, 100)), 1e-9);
		assertEquals(Math.PI, Tidus.absoluteBearing(origin, new Point2D.Double(100, 0)), 1e-9);
		Point2D.Double east = Tidus.getDestination(origin, Math.PI / 2, 50);
		assertEquals(150, east.x, 1e-9);
		assertEquals(100, east.y, 1e-9);
		Point2D.Double there = Tidus.getDestination(origin, 1, 80);
		assertEquals(1, Tidus.absoluteBearing(origin, there), 1e-9);
		assertEquals(80, origin.distance(there), 1e-9);
	}
}
