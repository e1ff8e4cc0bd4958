// Stand-in for the overlay-window library's starter: it starts the given window service with the
// window id and the bundle as extras.
package overlay.window.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActivityStarter {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DATA = "data";

    public static void start(Context context, Class<?> service, int id, Bundle data) {
        Intent intent = new Intent(context, service);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_DATA, data);
        context.startService(intent);
    }
}
