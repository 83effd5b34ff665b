package app.monitor;

import android.accessibilityservice.AccessibilityService;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import accessibility2.NodeEventListener;
import alerting.AlertRequest;
import app.context.AppContext;
import chat.source.ChatMessage;
import com.lantavia.zenlavex.alerts.data.LambadaBelbeDexAlert;
import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;
import control.settings.ZenlaVexControl;

/**
 * Chat protection's accessibility listener (AccessibilitySensor registers it while its session
 * runs): the text a watched chat app (ZenlaVexControl's social apps) shows is searched for links,
 * and a text with links becomes a chat alert (LambadaBelbeDexAlert) handed to the scam check. The
 * same text of the same app is checked once.
 */
public class AccessibilityMonitorImpl implements NodeEventListener {
    @NonNull
    private final AppContext context;
    private final Map<String, String> lastText = new ConcurrentHashMap<>();
    private volatile boolean running = false;

    public AccessibilityMonitorImpl(@NonNull AppContext context) {
        this.context = context;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
        lastText.clear();
    }

    @Override
    public void onNodeEvent(@NonNull AccessibilityService accessibilityService, @NonNull String packageName,
                            @NonNull String className, @NonNull AccessibilityEvent event,
                            AccessibilityNodeInfo sourceNode, boolean trackedAppChanged) {
        if (!running || !ZenlaVexControl.getInstance(context).getSocialApps().contains(packageName)) {
            return;
        }
        final StringBuilder text = new StringBuilder();
        for (CharSequence part : event.getText()) {
            text.append(part).append('\n');
        }
        if (sourceNode != null && sourceNode.getText() != null) {
            text.append(sourceNode.getText());
        }
        final String content = text.toString();
        if (content.equals(lastText.put(packageName, content))) {
            return;
        }
        final List<String> urls = new ArrayList<>();
        final Matcher matcher = Patterns.WEB_URL.matcher(content);
        while (matcher.find()) {
            if (!urls.contains(matcher.group())) {
                urls.add(matcher.group());
            }
        }
        if (urls.isEmpty()) {
            return;
        }
        // Received or sent cannot be told from the text alone (direction 2).
        final LambadaBelbeDexAlert alert =
                new LambadaBelbeDexAlert(new ChatMessage(packageName, System.currentTimeMillis(), urls, 2));
        new AlertRequest() {
            @NonNull
            @Override
            public LambadaZenlaVex getAlert() {
                return alert;
            }
        }.execute();
    }

    @Override
    public void onPackageChanged(@NonNull String packageName) {
    }
}
