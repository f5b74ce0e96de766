package yo.activity;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchUpdTest {
	@Test
	public void t() throws Exception {
		com.google.android.play.core.appupdate.AppUpdateManager m = AppUpdateManagerFactory.create(org.robolectric.RuntimeEnvironment.getApplication());
		System.out.println("SCRATCH manager " + m.getClass());
		com.google.android.gms.tasks.Task<com.google.android.play.core.appupdate.AppUpdateInfo> t = m.getAppUpdateInfo();
		t.addOnSuccessListener(i -> System.out.println("SCRATCH ok " + i));
		t.addOnFailureListener(e -> System.out.println("SCRATCH fail " + e));
		for (int i = 0; i < 300; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5); }
		System.out.println("SCRATCH done complete=" + t.isComplete());
	}
}
