// Stand-in for androidx.appcompat's AppCompatActivity (not served by the registries): an Activity
// whose support fragment manager hands on to the platform FragmentManager.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
