/*
 * Stand-in for the host platform: the plug-ins installed at an extension point. This host has no
 * extension installed, so a proxy holds no plug-in and callers run their own path.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<A> {
    private final List<A> plugins = new ArrayList<>();

    public static <A> PluginProxy<A> create(Class<A> type, String extPointName) {
        return new PluginProxy<>();
    }

    public List<A> getPlugins() {
        return plugins;
    }

    /** Calls each plug-in in turn and gives their answers in the same order. */
    public <R> List<R> callReplace(Function<A, R> call) {
        List<R> results = new ArrayList<>();
        for (A plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
