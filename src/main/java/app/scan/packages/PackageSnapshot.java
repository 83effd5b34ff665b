/*
 * Captures a package's activity components so that two captures can be compared. fromPackage
 * splits activities into plain components and aliases, collects alias labels and ScanEngine icon
 * hashes, looks up a cached verdict and checks for a launcher entry. Snapshots are compared
 * through diffSets, which yields a SetDiff of string lists. A SetDiff can then be measured or
 * pruned by Hamming distance between hex strings.
 */
package app.scan.packages;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.lambada.cs.CleanState;

import app.context.AppContext;
import app.core.MessageAnalyzer;
import app.core.TldMatcher;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.core.TextNormalizer;
import tracker.ScanRecord;
import engine.ScanEngine;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class PackageSnapshot {
	@NonNull public final Set<String> componentNames;
	@NonNull public final Set<String> aliasNames;
	@NonNull public final Set<String> iconDigests;
	@NonNull public final Set<String> labels;
	@NonNull public final String packageName;
	/**
	 * Holds the verdict of the cached scan record passed in by fromPackage, or null when no record
	 * exists.
	 */
	public final String label;

	public final boolean hasLauncher;

	public PackageSnapshot(@NonNull final String packageName, final String label,
			final boolean hasLauncher,
			@NonNull final Set<String> components,
			@NonNull final Set<String> aliased,
			@NonNull final Set<String> icons,
			@NonNull final Set<String> labels) {
		this.packageName = packageName;
		this.label = label;
		this.hasLauncher = hasLauncher;
		this.componentNames = components;
		this.aliasNames = aliased;
		this.labels = labels;
		this.iconDigests = icons;
	}

	@NonNull
	public static PackageSnapshot fromPackage(@NonNull final List<ActivityInfo> activities,
			@NonNull final List<ResolveInfo> mainReceivers,
			@NonNull final String packageName,
			@NonNull final AppContext context,
			@NonNull final ScanEngine engine) {
		PackageManager manager = context.getPackageManager();
		final Set<String> components = new HashSet<>();
		final Set<String> aliasNames = new HashSet<>();
		final Set<String> icons = new HashSet<>();
		final Set<String> labels = new HashSet<>();
		final Set<Integer> seenIcons = new HashSet<>();

		for (ActivityInfo activity : activities) {
			String name = activity.name;
			// Activities with a targetActivity are aliases, and only aliases contribute labels and
			// icon hashes.
			if (activity.targetActivity == null) {
				components.add(name);
			} else {
				aliasNames.add(name);

				try {
					// Label and icon failures are caught separately, so a failed label still lets
					// the icon be hashed. Each failure is reported and the loop continues.
					CharSequence labelFull = activity.loadLabel(manager);
					final String label = labelFull == null ? null : labelFull.toString();
					if (label != null) {
						labels.add(label);
					}
				} catch (Exception e) {
					ExceptionReporter.getInstance().handleException(e);
				}

				try {
					// Icons are deduplicated by resource id. A later alias sharing an id skips
					// hashing, but its label was already added above. The id is marked seen even
					// when the hash is null, so it is not retried.
					if (seenIcons.contains(activity.icon)) {
						continue;
					}

					seenIcons.add(activity.icon);
					@Nullable String hash = engine.getIconHash(packageName, activity);
					if (hash != null) {
						icons.add(hash);
					}
				} catch (Exception e) {
					ExceptionReporter.getInstance().handleException(e);
				}
			}
		}

		String verdict = null;
		CleanState state = CleanState.getInstance(AppContext.requireInstance());
		ScanRecord record = state.getCacheEntry(packageName, false);
		if (record != null) {
			verdict = record.verdict;
		}

		boolean mainReceiver = false;
		for (ResolveInfo receiver : mainReceivers) {
			// The launcher flag is true when any entry in mainReceivers belongs to this package.
			// An empty list gives false.
			if (receiver.activityInfo.packageName.equals(packageName)) {
				mainReceiver = true;
				break;
			}
		}

		return new PackageSnapshot(packageName, verdict, mainReceiver, components, aliasNames, icons, labels);
	}

	/**
	 * With htype 0 the strings are compared as they are; any other value compares the hashNames
	 * output. Example: this {x, y} against other {y, z} gives added [x] and removed [z].
	 */
	@NonNull public SetDiff diffSets(@NonNull final Set<String> set0,
			@NonNull final Set<String> set1,
			final int htype) {

		// hash the original sets if necessary
		final Set<String> a = htype == 0 ? set0 : hashNames(set0, htype);
		final Set<String> b = htype == 0 ? set1 : hashNames(set1, htype);
		// Equal sets yield an invalid SetDiff with empty lists, so callers test isValid to tell
		// "no change" from a real diff.
		if (a.equals(b)) {
			return new SetDiff();
		}

		Set<String> added = new HashSet<>(a);
		Set<String> subtracted = new HashSet<>(b);
		added.removeAll(b);
		subtracted.removeAll(a);

		return new SetDiff(new ArrayList<>(subtracted), new ArrayList<>(added));
	}

	@NonNull
	public SetDiff diffComponents(@NonNull final PackageSnapshot snapshotOther) {
		// Icon digests are compared without hashing.
		return diffSets(iconDigests, snapshotOther.iconDigests, 0);
	}

	@NonNull
	public SetDiff diffLabels(@NonNull final PackageSnapshot snapshotOther) {
		// Labels are compared as hashes of type 318 from hashNames, so the diff holds hash values
		// rather than label text.
		return diffSets(this.labels, snapshotOther.labels, 318);
	}

	@NonNull
	public Set<String> getComponentNames() {
		// Returns a copy, so changes by the caller do not alter the snapshot.
		return new HashSet<>(componentNames);
	}

	@NonNull
	public Set<String> getAliasNames() {
		return new HashSet<>(aliasNames);
	}

	public String getLabel() {
		return label;
	}

	public Set<String> hashNames(@NonNull final Set<String> names, final int type) {
		final Set<String> result = new HashSet<>();
		for (String name : names) {
			// A new analyzer is built per name. Names hashing to the same value collapse in the
			// set, so the result can be smaller than the input.
			MessageAnalyzer ma = new MessageAnalyzer(new TextNormalizer(),
					TldMatcher.getInstance(), name, ExceptionReporter.getInstance(),
					LmbLogger.getInstance());
			result.add(ma.hash(type).getValue());
		}
		return result;
	}

	public boolean hasLauncher() {
		return hasLauncher;
	}

	public boolean containsComponent(@NonNull final String componentName) {
		return componentNames.contains(componentName) || aliasNames.contains(componentName);
	}

	/* Difference between two string sets; not valid when the sets were equal. */
	public static class SetDiff {
		@NonNull
		public final List<String> added;
		@NonNull
		public final List<String> removed;
		public final boolean valid;

		public SetDiff() {
			// An invalid diff is used when the compared sets were equal.
			this(false, null, null);
		}

		public SetDiff(@NonNull List<String> removed, @NonNull List<String> added) {
			this(true, removed, added);
		}

		public SetDiff(boolean valid, List<String> rem, List<String> add) {
			this.valid = valid;
			// Null lists become empty ArrayLists, so hasAdded and hasRemoved never see null.
			this.added = add == null ? new ArrayList<>() : add;
			this.removed = rem == null ? new ArrayList<>() : rem;
		}

		public long hammingDistance(final String hex0, final String hex1) {
			// Both strings are parsed as base-16 numbers, and non-hex input throws
			// NumberFormatException. Example: "f" xor "e" is binary 0001, a distance of 1.
			final BigInteger value0 = new BigInteger(hex0, 16);
			final BigInteger value1 = new BigInteger(hex1, 16);
			return value0.xor(value1).bitCount();
		}

		public long minDistance() {
			// -1 is the sentinel for no comparable pair. Otherwise the minimum covers every
			// removed/added pair, with the first pair as the starting value.
			if (!valid || !hasAdded() || !hasRemoved()) {
				return -1L;
			}

			long min = hammingDistance(removed.get(0), added.get(0));
			for (int i = 0; i < removed.size(); i++) {
				for (int j = 0; j < added.size(); j++) {
					long dist = hammingDistance(removed.get(i), added.get(j));
					min = Math.min(min, dist);
				}
			}

			return min;
		}

		public boolean isValid() {
			return valid;
		}

		/**
		 * Both members of any pair within maxDistance are dropped, and 0 removes only identical
		 * hashes. Removal happens after all pairs are compared, so every pair is checked against
		 * the full lists. The lists must be mutable, as they are when built by diffSets.
		 */
		public void removeSimilar(final int maxDistance) {
			if (!valid || !hasAdded() || !hasRemoved()) {
				return;
			}

			Set<String> removedSet = new HashSet<>();
			for (String ha : removed) {
				for (String hb : added) {
					final long hammingDist = hammingDistance(ha, hb);
					if (hammingDist <= maxDistance) {
						removedSet.add(ha);
						removedSet.add(hb);
					}
				}
			}
			added.removeAll(removedSet);
			removed.removeAll(removedSet);
		}

		public JSONArray addedJson() {
			return new JSONArray(added);
		}

		public JSONArray removedJson() {
			return new JSONArray(removed);
		}

		public boolean hasAdded() {
			return !added.isEmpty();
		}

		public boolean hasRemoved() {
			return !removed.isEmpty();
		}

	}
}
