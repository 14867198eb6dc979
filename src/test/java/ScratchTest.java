import org.junit.Test;
public class ScratchTest {
    @Test public void start() throws Exception {
        Headless.device();
        new Game();
    }
}
