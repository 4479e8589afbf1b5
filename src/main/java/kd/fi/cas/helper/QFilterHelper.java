package kd.fi.cas.helper;

import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Edits list query conditions.
 */
public class QFilterHelper {

    /**
     * Takes every condition on the given properties out of the filters, nested ones included; a
     * filter left without conditions is removed from the list. An expression with parameters that
     * has such a condition nested in it is kept whole.
     */
    public static void removeFilter(List<QFilter> filters, Set<String> properties) {
        if (filters == null || properties == null || properties.isEmpty()) {
            return;
        }
        ListIterator<QFilter> it = filters.listIterator();
        while (it.hasNext()) {
            QFilter filter = it.next();
            if (filter == null) {
                continue;
            }
            QFilter kept = without(filter, properties);
            if (kept == null) {
                it.remove();
            } else if (kept != filter) {
                it.set(kept);
            }
        }
    }

    /** The filter without its conditions on the properties: itself when it has none, null when nothing is left. */
    private static QFilter without(QFilter filter, Set<String> properties) {
        boolean baseRemoved = properties.contains(filter.getProperty());
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        boolean changed = baseRemoved;
        QFilter[] children = new QFilter[nests.size()];
        for (int i = 0; i < children.length; i++) {
            QFilter child = nests.get(i).getFilter();
            children[i] = without(child, properties);
            changed |= children[i] != child;
        }
        if (!changed) {
            return filter;
        }
        QFilter result = null;
        if (!baseRemoved) {
            result = baseOf(filter);
            if (result == null) {
                return filter;
            }
        }
        for (int i = 0; i < children.length; i++) {
            if (children[i] == null) {
                continue;
            }
            if (result == null) {
                // a kept child becomes the root: copied, so the conditions joined to it below do
                // not change the original filter
                result = children[i] == nests.get(i).getFilter() ? children[i].copy() : children[i];
            } else if ("OR".equalsIgnoreCase(nests.get(i).getOp())) {
                result.or(children[i]);
            } else {
                result.and(children[i]);
            }
        }
        return result;
    }

    /** The filter's own condition without the ones joined to it; null for an expression with parameters. */
    private static QFilter baseOf(QFilter filter) {
        if (filter.getCP() == null || filter.getCP().isEmpty()) {
            return filter.getProperty().indexOf('?') >= 0 ? null : QFilter.of(filter.getProperty());
        }
        return new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
    }
}
