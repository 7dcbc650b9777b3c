/* Stand-in for FML's cpw.mods.fml.common.eventhandler.EventBus (Forge for Minecraft 1.7.10): only the members the mod and the stand-ins call. */
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls the public @SubscribeEvent methods with one parameter of every registered object, each with the events its
 * parameter type accepts. Events may be posted from any thread; handlers run on the posting thread.
 */
public class EventBus {
    private final List<Object> targets = new CopyOnWriteArrayList<Object>();
    private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

    public void register(Object target) {
        for (Object registered : targets)
            if (registered == target)
                return;
        targets.add(target);
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                listeners.add(new Object[] {target, method});
            }
        }
    }

    public boolean post(Event event) {
        for (Object[] listener : listeners) {
            Method method = (Method) listener[1];
            if (!method.getParameterTypes()[0].isInstance(event))
                continue;
            try {
                method.invoke(listener[0], event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                if (cause instanceof Error)
                    throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // This always returns false here, while FML's bus returns whether a cancelable event was
        // canceled.
        return false;
    }
}
