package unnamed;

import org.junit.Test;

public class ScratchTest {
    @Test(timeout = 120000)
    public void explore() throws Exception {
        Game.boot();
        Game.press(-5); Game.press(-2); Game.press(-5); Game.press(-2); Game.press(-5);
        Car[] cars = (Car[]) Game.get(Game.canvas, "raceCars");
        Thread.sleep(3300);
        for (int t = 0; t < 40; t++) {
            Thread.sleep(1000);
            Stage r = LevelManager.race;
            StringBuffer b = new StringBuffer("SCR t" + t);
            for (int i = 1; i < 4; i++) b.append(" | prog " + r.getStatus(cars[i]).progress + " lap " + r.getStatus(cars[i]).lap + " pl " + r.getStatus(cars[i]).place + " sp " + cars[i].controller.speed + " d " + Screen.distance(cars[i].body.position, pos(r.nodeFor(cars[i]))) + " fin " + r.getStatus(cars[i]).finished);
            System.out.println(b);
        }
    }
    static FixedVector3D pos(PathNode n) { FixedVector3D v = new FixedVector3D(); n.getPosition(v); return v; }
}
