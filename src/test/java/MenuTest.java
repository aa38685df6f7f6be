/*
 * Succeeds only if Phone.startToMenu returns without failing.
 */
import org.junit.Test;

public class MenuTest {
    @Test
    public void theGamePassesTheIntroAndLoadingAndShowsTheMainMenu() throws Exception {
        Phone.startToMenu();
    }
}
