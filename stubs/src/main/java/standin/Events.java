/* Stand-in for the Paper server API: the plug-in manager. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.logging.Level;

import org.bukkit.event.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class Events implements PluginManager {

    private record Handler(EventHandler mark, Class<?> type, Listener listener, Method method, Plugin plugin) {
    }

    // Sorted by priority, LOWEST first; replaced whole on each registration.
    private volatile List<Handler> handlers = List.of();

    // Takes the public @EventHandler methods that have one Event parameter.
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        List<Handler> list = new ArrayList<>(handlers);
        // Only public methods count here; Bukkit also registers non-public declared @EventHandler
        // methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler mark = method.getAnnotation(EventHandler.class);
            Class<?>[] types = method.getParameterTypes();
            if (mark != null && types.length == 1 && Event.class.isAssignableFrom(types[0])) {
                method.setAccessible(true);
                list.add(new Handler(mark, types[0], listener, method, plugin));
            }
        }
        list.sort(Comparator.comparing(h -> h.mark().priority()));
        handlers = List.copyOf(list);
    }

    // A handler's exception is logged and the others still run.
    public void callEvent(Event event) {
        // No thread check: Paper throws IllegalStateException for an async event on the main
        // thread or a sync one off it.
        for (Handler h : handlers) {
            if (!h.type().isInstance(event)
                    || h.mark().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException ex) {
                Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + h.listener().getClass().getName(), cause);
            }
        }
    }
}
