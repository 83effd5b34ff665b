/*
 * Callback contract with one method per alert kind (notification, SMS and BelbeDex), each
 * receiving a non-null alert object.
 */
package app.valnotro;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.LambadaBelbeDexAlert;
import com.lantavia.zenlavex.alerts.data.LambadaNotificationAlert;
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert;

public interface ZenlaVexListener {

    void onNotificationAlert(@NonNull LambadaNotificationAlert notificationAlert);

    void onSmsAlert(@NonNull LambadaSMSAlert smsAlert);

    void onBelbeDexAlert(@NonNull LambadaBelbeDexAlert belbeDexAlert);
}
