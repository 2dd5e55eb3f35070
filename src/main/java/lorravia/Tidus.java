package lorravia;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;

import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Tidus extends TeamRobot {
	private static Point2D.Double currentLocation, destination;
	private static double[] recentAngles = new double[5]; 
	private static Rectangle2D.Double field;
	private static final double PI = Math.PI;
	private static HashMap<String, Enemy> enemies;
	private static Enemy target;
	private static int destX, destY;
	private static int counter = 0;
	
	public void onPaint(Graphics2D g) {
		g.setColor(Color.RED);
		g.fillRect(destX,destY,10,10);
	}
	
	/*
	 * run(): Main game code
	 */
	public void run() {
		//Set robot options
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		setColors(new Color(45,90,120),Color.black, Color.black);
		
		//Set field zone
		field = new Rectangle2D.Double(50,50,getBattleFieldWidth()-100,getBattleFieldHeight()-100);

		//Initialize hashmap
		enemies = new HashMap<String, Enemy>();
		
		//Main loop
		while(true) {
			currentLocation = new Point2D.Double(getX(),getY());
			
			doTargeting();
			
			evaluateDestinations();
			
			move();
			
			setTurnRadarRightRadians(1);
			
			execute();
		}
	}
	
	/*
	 * doTargeting(): Gun targeting
	 */
	private void doTargeting() {
		// Target stays null until the first enemy scan, so the exception just skips aiming this
		// turn.
		try {
			if(isTeammate(target.name)) {
				return;
			}

			//Head-on targeting
			out.println("test fire");
			
			Point2D.Double targetPoint = new Point2D.Double(target.x,target.y);
			setTurnGunRightRadians(Utils.normalRelativeAngle(absoluteBearing(currentLocation,targetPoint) - getGunHeadingRadians()));
			// Power falls with own energy: 20 gives 3, 8 gives 1, 2 gives 0; above 20 it exceeds
			// 3.
			setFire(3-((20-getEnergy())/6));
		} catch (NullPointerException e) { }
	}
	
	/*
	 * evaluateDestinations(): Finding best destination
	 */
	private void evaluateDestinations() {
		//Set width of points to analyze (60 degrees)
		double range = PI/3;
		//Start of range = robot heading minus range/2
		double start = getHeadingRadians() - range/2;
		//End of range = start plus range
		double max = start + range;
		// The highest score wins; if no candidate qualifies, the previous destination is kept.
		double newRisk = 0, bestRisk = -99999;
		
		try {
			// About 21 candidate angles across the 60 degrees, each at a random distance of 50 to
			// 150.
			for(double d = start; d < max; d += 0.05) {
				//Get destination at new angle
				Point2D.Double newDestination = getDestination(currentLocation,d,50+Math.random()*100);
				//Get risk at destination
				newRisk = getRisk(newDestination);
				//If the point is in the field && not used recently && scores higher than the best so far
				if(field.contains(newDestination) && !usedRecently(d) && newRisk > bestRisk) {
					bestRisk = newRisk;
					destination = newDestination;
				}
			}
		} catch (NullPointerException e) { }
	}
	
	/*
	 * usedRecently(): Check if the angle was used recently
	 */
	private boolean usedRecently(double d) {
		try {
			for(int i = 0; i < recentAngles.length; i++) {
				// Stored angles are relative to the heading, so the candidate is converted the
				// same way before comparing.
				if(Math.abs(Utils.normalRelativeAngle(d - getHeadingRadians()) - recentAngles[i]) < 0.1) return true;
			}
			return false;
		} catch (NullPointerException e) { return false; }
	}
	
	/*
	 * move(): Turn toward the destination and set the move distance
	 */
	private void move() {
		try {
			double angle = Utils.normalRelativeAngle(absoluteBearing(currentLocation,destination) - getHeadingRadians());
			
			// Each stored angle within 0.1 rad shifts this one by 0.1, steering away from repeats.
			for(int i = 0; i < 5; i++) {
				if(Math.abs(recentAngles[i] - angle) < 0.1) {
					angle += 0.1;
				}
			}
			
			// Five-slot ring buffer; the counter wraps to 0 after the fifth entry.
			recentAngles[counter++] = angle;
			if(counter == 5) counter = 0;
			
			destX = (int)destination.x;
			destY = (int)destination.y;
			
			out.println("angle: " + angle);
			
			setTurnRightRadians(angle);

			// Larger turns get shorter or reversed moves; within PI/16 the robot drives the full
			// 100.
			if(Math.abs(angle) > PI) setAhead(-100);
			else if(Math.abs(angle) > PI/4) setAhead(-20);
			else if(Math.abs(angle) > PI/8) setAhead(30);
			else if(Math.abs(angle) > PI/16) setAhead(40);		
			else setAhead(100);
		} catch (NullPointerException e) { }
	}
	
	/*
	 * getRisk(): Analyze a destination, returns a number evaluating its "riskiness"
	 */
	private double getRisk(Point2D.Double destination) {
		//Risk evaluation begins at 0
		double risk = 0;
		//Iterate through enemies
		Iterator<Enemy> iterate = enemies.values().iterator();
		while(iterate.hasNext()) {
			Enemy enemy = iterate.next();
			//Dead and disabled enemies pose no risk
			if(!enemy.alive || enemy.energy == 0) continue;
			//Absolute bearing from this robot to the enemy
			double scanAngle = enemy.bearing+getHeadingRadians();
			//Returns absolute bearing to the destination from the enemy
			double absAngleFromEnemy = Math.atan2(destination.x-enemy.x, destination.y-enemy.y);
			//Finds difference between those two (normalized between -PI & +PI)
			double diffAngle = Utils.normalRelativeAngle(Math.abs(absAngleFromEnemy-scanAngle));
			
			//Destination-enemy distance^2
			double enemyRisk = Math.pow(destination.distance(enemy.x, enemy.y),2);
			//Angle difference term
			enemyRisk += 5*(PI-diffAngle);
			//Scale by enemy energy
			risk += enemyRisk / enemy.energy;
		}
		return risk;
	}
	
	public void onScannedRobot(ScannedRobotEvent e) {
		//Teammates are not enemies
		if(isTeammate(e.getName())) return;
		Enemy en;

		//Get information about enemy from database (or make an empty one)
		if(!enemies.containsKey(e.getName())) {
			en = new Enemy();
			enemies.put(e.getName(), en);
		}
		else en = enemies.get(e.getName());	
	
		//Update enemy information
		double absBearing = e.getBearingRadians()+getHeadingRadians();
		en.name = e.getName();
		en.energy = e.getEnergy();
		en.bearing = e.getBearingRadians();
		en.heading = e.getHeadingRadians();
		en.speed = e.getVelocity();
		// Robocode angles run clockwise from north, so sin gives x and cos gives y.
		en.x = getX()+Math.sin(absBearing)*e.getDistance();
		en.y = getY()+Math.cos(absBearing)*e.getDistance();
		en.distance = e.getDistance();
		en.alive = true;
		
		//Update current target if necessary
		if( enemies.size() == 1 || en.distance < target.distance || !target.alive) {
			target = en;
		}
	}
	
	public void onRobotDeath(RobotDeathEvent e) {
		//Mark enemy as dead
		Enemy en = enemies.get(e.getName());
		if(en != null) en.alive = false;
	}

	/**
	 * atan2(dx, dy) yields the same north-based, clockwise angle.
	 */
	public static double absoluteBearing(Point2D.Double source, Point2D.Double target) {
		return Math.atan2(target.x - source.x, target.y - source.y);
	}
	
	public static Point2D.Double getDestination(Point2D.Double source, double angle, double length) {
		return new Point2D.Double(source.x + Math.sin(angle)*length, source.y + Math.cos(angle)*length);
	}
}
