/*
 * Stand-in for the host platform: the plug-ins registered at an extension point. No extension is
 * installed unless one is registered (register), so callers run their own path.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class PluginProxy<A> {
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();

    private final List<A> plugins = new ArrayList<>();

    /** Installs a plug-in at an extension point. */
    public static void register(String extPointName, Object plugin) {
        REGISTERED.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(plugin);
    }

    public static <A> PluginProxy<A> create(Class<A> type, String extPointName) {
        PluginProxy<A> proxy = new PluginProxy<>();
        for (Object plugin : REGISTERED.getOrDefault(extPointName, new ArrayList<>())) {
            proxy.plugins.add(type.cast(plugin));
        }
        return proxy;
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
