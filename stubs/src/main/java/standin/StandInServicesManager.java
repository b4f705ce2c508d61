/* Stand-in for the Paper server, written for HeliosCore: not Paper's code. */
package standin;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Keeps providers per service; load returns the one of highest priority, the first registered among equals. */
public final class StandInServicesManager implements ServicesManager {
    private record Registration(Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final Map<Class<?>, List<Registration>> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<Registration> registrations = providers.computeIfAbsent(service, key -> new CopyOnWriteArrayList<>());
        // No ServiceRegisterEvent is fired here, nor a ServiceUnregisterEvent on removal, unlike
        // Bukkit's services manager.
        registrations.add(new Registration(provider, plugin, priority));
        registrations.sort(Comparator.comparing(Registration::priority).reversed());
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        providers.values().forEach(registrations -> registrations.removeIf(registration -> registration.plugin() == plugin));
    }

    @Override
    public <T> T load(Class<T> service) {
        List<Registration> registrations = providers.getOrDefault(service, List.of());
        return registrations.isEmpty() ? null : service.cast(registrations.getFirst().provider());
    }
}
