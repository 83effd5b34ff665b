/*
 * Turns accessibility data into a behavioral alert. It keeps the data's start and end as a time
 * range, copies the name, folds the category into 0, 1 or 4, and maps the event type to a numeric
 * kind.
 */
package alert.filter;

import androidx.annotation.NonNull;

import accessibility.AccessibilityData;
import util.range.TimeRange;

public class BxAlert extends TimeRange {
    public final int category;
    @NonNull
    public final String name;
    public final int kind;

    public BxAlert(@NonNull final AccessibilityData data) {
        super(data.getStart(), data.getEnd());

        this.name     = data.getName();
        // Any category other than 0 or 1 becomes 4, so 2 and 7 both give 4; AlertFilter then
        // applies the one-minute window to every category except 0.
        this.category = data.getCategory() == 0
                ? 0
                : data.getCategory() == 1
                        ? 1
                        : 4;

        // Kinds 1 to 9 each stand for one event type, and the final field is assigned exactly once
        // on every branch.
        switch (data.getType()) {
            case LMB_ACC_WEBVIEW_LAUNCHED:
                this.kind = 1;
                break;
            case LMB_ACC_LOGIN:
                this.kind = 2;
                break;
            case LMB_ACC_OVERLAY:
                this.kind = 3;
                break;
            case LMB_ACC_PAYMENT:
                this.kind = 4;
                break;
            case LMB_ACC_ADVERTISEMENT:
                this.kind = 5;
                break;
            case LMB_ACC_ACTIVITY_OBSCURE:
                this.kind = 6;
                break;
            case LMB_APP_HIDDEN_APP:
                this.kind = 7;
                break;
            case LMB_APP_ICON_CHANGED:
                this.kind = 8;
                break;
            case LMB_APP_LABEL_CHANGED:
                this.kind = 9;
                break;
            // All seven permission-related prompts share kind 10.
            case LMB_PERM_DEFAULT_SMS:
            case LMB_PERM_ACCESSIBILITY:
            case LMB_ACC_DEVICE_ADMIN_PROMPT:
            case LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS:
            case LMB_PERM_INSTALL_FROM_UNKNOWN_SOURCES:
            case LMB_PERM_OVERLAY:
            case LMB_PERM_DEV_ADMIN:
                this.kind = 10;
                break;

            // Types not listed here get kind 0.
            default:
                this.kind = 0;
                break;
        }
    }

    public int getCategory() {
        return this.category;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    public int getKind() {
        return this.kind;
    }

    @Override
    @NonNull
    public String toString() {
        return "BX alert: " + this.name;
    }
}
