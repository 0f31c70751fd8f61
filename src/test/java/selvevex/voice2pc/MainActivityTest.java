package selvevex.voice2pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startScreenOpensTheOtherScreens() {
        MainActivity main = Host.start(true);
        main.findViewById(R.id.bt_conectar).performClick();
        assertTrue(Host.next(main) instanceof ConexaoActivity);
    }
}
