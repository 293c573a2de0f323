// Stand-in for the obfuscated library class a.b.c.h, MainActivity's base class, which no registry
// serves: a plain Activity, so that the setup screen runs on the platform's own Activity.
package a.b.c;

import android.app.Activity;

public class h extends Activity {
}
