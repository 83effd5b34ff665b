package filters

/**
 * A filter over items of type [T] (see app.adfilter.AdKeywords). No caller in the tree uses a
 * filtering method yet, so none is declared here.
 */
interface Filter<T>
