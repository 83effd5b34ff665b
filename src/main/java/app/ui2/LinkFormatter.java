/*
 * Renders HTML into a TextView and makes every link open through a view intent. setHtmlLinks
 * parses the HTML, swaps each URLSpan for a ClickableSpan over the same range and flags, and turns
 * on LinkMovementMethod so taps reach the spans. On a click, the intent is aimed at the first
 * activity that resolves it, or launched without a target when none resolve, and a missing handler
 * is ignored.
 */
package app.ui2;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class LinkFormatter {

    public static void makeSpanClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK,
                // which is set below.
                Context context = view.getContext().getApplicationContext();
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(span.getURL()));

                PackageManager packageManager = context.getPackageManager();
                // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, as
                // startActivity requires.
                List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (!resolveInfoList.isEmpty()) {
                    // Naming the first match as an explicit component means the system does not
                    // ask which app should open the link.
                    ActivityInfo activityInfo = resolveInfoList.get(0).activityInfo;
                    ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    intent.setComponent(componentName);
                    context.startActivity(intent);
                } else {
                    // Nothing resolved, but the launch is still tried, and
                    // ActivityNotFoundException is swallowed.
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no activity can handle the link
                    }
                }
            }
        };
        // The new span reuses the original range and flags; removing the URLSpan afterwards leaves
        // only the custom click handler.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    public static void setHtmlLinks(TextView textView, String text) {
        CharSequence sequence = Html.fromHtml(text);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // The spans are gathered into an array first, so replacing them in the loop does not
        // disturb the iteration.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for (URLSpan span : urls) {
            makeSpanClickable(strBuilder, span);
        }
        textView.setText(strBuilder);
        // Without LinkMovementMethod, taps would not reach the clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
