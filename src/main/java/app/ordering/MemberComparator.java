/*
 * Orders member descriptors by a rank for their kind, highest first, and then by name, with hidden
 * members grouped at the top.
 */
package app.ordering;

import model.ClassDescriptor;
import model.ConstructorDescriptor;
import model.FunctionDescriptor;
import model.MemberDescriptor;
import model.PropertyDescriptor;
import model.TypeAliasDescriptor;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class MemberComparator implements Comparator<MemberDescriptor> {
    public static final MemberComparator INSTANCE = new MemberComparator();

    @Nullable
    public static Integer compareMembers(MemberDescriptor first, MemberDescriptor second) {
        // Subtracting first from second puts higher ranks earlier: a class (7) against a plain
        // function (4) gives 4 - 7 = -3, so the class comes first.
        int rankDiff = rankOf(second) - rankOf(first);
        if (rankDiff != 0) {
            return Integer.valueOf(rankDiff);
        }
        // Two hidden members compare equal without a name check; a hidden member and a visible one
        // already differ by rank.
        if (EditorOwner.isHidden(first) && EditorOwner.isHidden(second)) {
            return 0;
        }
        int byName = first.getName().compareTo(second.getName());
        // Equal names yield null, which compare turns into 0.
        return byName != 0 ? Integer.valueOf(byName) : null;

    }

    /**
     * The checks run in this order, so a member matching several kinds takes the first rank.
     * Properties without a setter rank above those with one, and functions without an extension
     * rank above extension functions.
     */
    public static int rankOf(MemberDescriptor member) {
        if (EditorOwner.isHidden(member)) {
            return 8;
        } else if (member instanceof ClassDescriptor) {
            return 7;
        } else if (member instanceof PropertyDescriptor) {
            return ((PropertyDescriptor) member).getSetter() == null ? 6 : 5;
        } else if (member instanceof FunctionDescriptor) {
            return ((FunctionDescriptor) member).getExtension() == null ? 4 : 3;
        } else if (member instanceof ConstructorDescriptor) {
            return 2;
        } else {
            return member instanceof TypeAliasDescriptor ? 1 : 0;
        }
    }

    @Override
    public int compare(MemberDescriptor first, MemberDescriptor second) {
        Integer result = compareMembers(first, second);
        return result != null ? result : 0;
    }
}
