// Stand-in for a background-service plugin's Service (not served): a plain Service that ApiCompat
// can start in the foreground.
package id.flutter.flutter_background_service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BackgroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
