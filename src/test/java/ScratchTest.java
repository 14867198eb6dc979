import org.junit.Test;
import java.awt.image.BufferedImage;
import java.io.File;
public class ScratchTest {
    static void shot(String n) throws Exception {
        int[] px = new int[240*320];
        Game.screen.getRGB(px, 0, 240, 0, 0, 240, 320);
        BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0,0,240,320,px,0,240);
        javax.imageio.ImageIO.write(b, "png", new File("/tmp/h_" + n + ".png"));
    }
    static void steps(int n) { for (int i = 0; i < n; i++) Game.step(); }
    static void press(Game g, int key, int frames) { g.keyPressed(key); steps(frames); g.keyReleased(key); }
    @Test public void start() throws Exception {
        Headless.device();
        Game g = new Game();
        Player2 p = (Player2) Game.actors.get(0);
        Player2 v = (Player2) Game.actors.get(1);
        steps(1); shot("0");
        // put the villager right of the player
        v.roam = new int[]{0,0,0,0};
        press(g, '6', 1);  // right
        System.out.println("player " + p.getX() + "," + p.getY());
        // teleport by walking: place villager adjacent
        v.at[0]=p.getX()+16; v.at[1]=p.getY(); v.at[10]=v.at[0]<<8; v.at[11]=v.at[1]<<8; v.setOffsetX(v.at[0]);
        press(g, '6', 2); steps(1);
        press(g, '5', 1);
        System.out.println("dialogs " + Game.dialogs.getCount());
        shot("talk");
        press(g, '5', 1);
        System.out.println("dialogs " + Game.dialogs.getCount());
        press(g, -7, 1); shot("menu");
        press(g, '8', 1); press(g, '5', 2); shot("battle0");
        System.out.println("scene " + Game.scene + " state " + BattleScene.state);
        steps(40); shot("battle1");
        press(g, '2', 1); shot("cmdmagic"); press(g, '5', 1); shot("magiclist");
        press(g, '8', 1); press(g, '8', 1); press(g, '8', 1); press(g, '8', 1); shot("magiclist2");
        press(g, -7, 1); press(g, '2', 1); press(g, '8', 1); press(g, '5', 1); shot("itemlist");
        press(g, '5', 1); shot("itemtarget"); press(g, '5', 1); steps(3); shot("itemuse");
        System.out.println("items " + Game.itemAmounts[1][0]);
        System.out.println("scene " + Game.scene + " state " + BattleScene.state);
    }
}
